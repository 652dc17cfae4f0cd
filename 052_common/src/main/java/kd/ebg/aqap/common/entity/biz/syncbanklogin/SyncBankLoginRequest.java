/*
 * Request envelope for bank login sync, adding a SyncBankLoginRequestBody to EBRequest; the field
 * stays null until setBody is called.
 */
package kd.ebg.aqap.common.entity.biz.syncbanklogin;

import kd.ebg.aqap.common.entity.EBRequest;

public class SyncBankLoginRequest extends EBRequest {

    private SyncBankLoginRequestBody body;

    public SyncBankLoginRequestBody getBody() {
        return body;
    }

    public void setBody(SyncBankLoginRequestBody body) {
        this.body = body;
    }
}
