/*
 * A carrier bean for a network proxy reply, with plain getters and setters and no logic. The
 * string fields are null until set.
 */
package kd.ebg.aqap.common.framework.communication.bean;

/**
 * 网络代理的响应
 * data 是前置机的响应报文，或 exception 为 true 时代理的错误信息；signature 是代理对 data 的签名
 */
public class OTResponse {

    private String data;

    private String signature;

    /**
     * False unless set, so a reply that carries no flag reads as a normal response.
     */
    private boolean exception;

    private String errorCode;

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean isException() {
        return exception;
    }

    public void setException(boolean exception) {
        this.exception = exception;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
