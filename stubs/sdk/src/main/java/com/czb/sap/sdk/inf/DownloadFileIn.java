// Stand-in replacement for the CZB (浙商银行) open platform SDK class
// com.czb.sap.sdk.inf.DownloadFileIn, written for this project (not the vendor's code).
package com.czb.sap.sdk.inf;

/**
 * Request to download a file that an earlier API call announced by its file id.
 */
public class DownloadFileIn {

    private String traceno;

    /** File id given back by the API call, e.g. the detailFileName of a detail query. */
    private String fileid;

    public String getTraceno() {
        return traceno;
    }

    public void setTraceno(String traceno) {
        this.traceno = traceno;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }
}
