/*
 * Request envelope for account sync that adds a SyncAccountBody payload to EBRequest through a
 * plain getter and setter.
 */
package kd.ebg.aqap.common.entity.biz.syncaccount;

import kd.ebg.aqap.common.entity.EBRequest;

public class SyncAccountRequest extends EBRequest {

    private SyncAccountBody body;

    public SyncAccountBody getBody() {
        return body;
    }

    public void setBody(SyncAccountBody body) {
        this.body = body;
    }
}
