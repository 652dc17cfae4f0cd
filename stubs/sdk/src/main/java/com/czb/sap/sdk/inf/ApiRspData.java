// Stand-in replacement for the CZB (浙商银行) open platform SDK class
// com.czb.sap.sdk.inf.ApiRspData, written for this project (not the vendor's code).
package com.czb.sap.sdk.inf;

import java.util.Map;

/**
 * Answer of an API call: result code ("000000" is success), its description, the trace number
 * echoed back and the answer body.
 */
public class ApiRspData {

    private final String resultcode;

    private final String resultdesc;

    private final String traceno;

    private final Map<String, Object> body;

    public ApiRspData(String resultcode, String resultdesc, String traceno, Map<String, Object> body) {
        this.resultcode = resultcode;
        this.resultdesc = resultdesc;
        this.traceno = traceno;
        this.body = body;
    }

    public String getResultcode() {
        return resultcode;
    }

    public String getResultdesc() {
        return resultdesc;
    }

    public String getTraceno() {
        return traceno;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
