/*
 * Holds only the header, which stays null until setHeader; subclasses add a body field of their
 * own type.
 */
package kd.ebg.aqap.common.entity;

/**
 * 业务请求的基类，子类带各自的请求体
 */
public class EBRequest {
    private EBHeader header;

    public EBHeader getHeader() {
        return header;
    }

    public void setHeader(EBHeader header) {
        this.header = header;
    }
}
