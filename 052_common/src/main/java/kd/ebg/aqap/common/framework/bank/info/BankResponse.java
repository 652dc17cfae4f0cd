/*
 * Plain pair of return code and message; neither is checked here, and what a code means is left to
 * the reader.
 */
package kd.ebg.aqap.common.framework.bank.info;

/**
 * 前置机或银行的应答结果：返回码及返回信息
 */
public class BankResponse {
    private String responseCode;
    private String responseMessage;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
