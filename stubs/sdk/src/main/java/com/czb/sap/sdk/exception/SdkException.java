// Stand-in replacement for the CZB (浙商银行) open platform SDK class
// com.czb.sap.sdk.exception.SdkException, written for this project (not the vendor's code).
package com.czb.sap.sdk.exception;

/**
 * A call to the bank's open platform failed: the request could not be sent, or the platform
 * answered with an HTTP error. The error code says which, the error params hold the details.
 */
public class SdkException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCode;

    private final String errorParams;

    public SdkException(String errorCode, String errorParams) {
        super(errorCode + " " + errorParams);
        this.errorCode = errorCode;
        this.errorParams = errorParams;
    }

    public SdkException(String errorCode, String errorParams, Throwable cause) {
        super(errorCode + " " + errorParams, cause);
        this.errorCode = errorCode;
        this.errorParams = errorParams;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorParams() {
        return errorParams;
    }
}
