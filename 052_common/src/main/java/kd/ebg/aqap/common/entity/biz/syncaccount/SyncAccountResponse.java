/*
 * Response envelope for account sync; it carries the same SyncAccountBody type as
 * SyncAccountRequest, held in one settable field.
 */
package kd.ebg.aqap.common.entity.biz.syncaccount;

import kd.ebg.aqap.common.entity.EBResponse;

public class SyncAccountResponse extends EBResponse {

    private SyncAccountBody body;

    public SyncAccountBody getBody() {
        return body;
    }

    public void setBody(SyncAccountBody body) {
        this.body = body;
    }
}
