/*
 * Body is a single String; null until setBody, with no length or blank check.
 */
package kd.ebg.aqap.common.entity.biz.register;

import kd.ebg.aqap.common.entity.EBRequest;

/**
 * 客户注册请求，请求体为客户名称
 */
public class RegisterRequest extends EBRequest {
    private String body;

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
