/*
 * Holds only the header, which stays null until setHeader; subclasses add a typed body beside it.
 */
package kd.ebg.aqap.common.entity;

/**
 * 业务应答的基类，回带请求头，子类带各自的应答体
 */
public class EBResponse {
    private EBHeader header;

    public EBHeader getHeader() {
        return header;
    }

    public void setHeader(EBHeader header) {
        this.header = header;
    }
}
