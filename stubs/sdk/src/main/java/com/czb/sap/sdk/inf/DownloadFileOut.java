// Stand-in replacement for the CZB (浙商银行) open platform SDK class
// com.czb.sap.sdk.inf.DownloadFileOut, written for this project (not the vendor's code).
package com.czb.sap.sdk.inf;

/**
 * A downloaded file: its raw bytes.
 */
public class DownloadFileOut {

    private final byte[] body;

    public DownloadFileOut(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return body;
    }
}
