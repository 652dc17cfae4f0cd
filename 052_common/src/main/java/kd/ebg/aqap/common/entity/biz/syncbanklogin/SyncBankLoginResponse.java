/*
 * Response envelope for bank login sync, pairing EBResponse with a SyncBankLoginResponseBody, a
 * type separate from the login request's body.
 */
package kd.ebg.aqap.common.entity.biz.syncbanklogin;

import kd.ebg.aqap.common.entity.EBResponse;

public class SyncBankLoginResponse extends EBResponse {

    private SyncBankLoginResponseBody body;

    public SyncBankLoginResponseBody getBody() {
        return body;
    }

    public void setBody(SyncBankLoginResponseBody body) {
        this.body = body;
    }
}
