// Stand-in replacement for the CZB (浙商银行) open platform SDK class
// com.czb.sap.sdk.inf.ApiHeader, written for this project (not the vendor's code).
package com.czb.sap.sdk.inf;

/**
 * Header of an API call: the interface name (msgtype) and the caller's trace number.
 */
public class ApiHeader {

    /** Interface name, e.g. yqwfw_qryAccBalance. */
    private String msgtype;

    /** Caller's unique trace number of this call. */
    private String traceno;

    public String getMsgtype() {
        return msgtype;
    }

    public void setMsgtype(String msgtype) {
        this.msgtype = msgtype;
    }

    public String getTraceno() {
        return traceno;
    }

    public void setTraceno(String traceno) {
        this.traceno = traceno;
    }
}
