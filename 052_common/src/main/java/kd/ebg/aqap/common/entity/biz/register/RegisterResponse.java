/*
 * Primitive boolean body, so an unset response reads false, the same as already registered.
 */
package kd.ebg.aqap.common.entity.biz.register;

import kd.ebg.aqap.common.entity.EBResponse;

/**
 * 客户注册结果：本次新注册为true，此前已注册为false
 */
public class RegisterResponse extends EBResponse {
    private boolean body;

    public boolean getBody() {
        return body;
    }

    public void setBody(boolean body) {
        this.body = body;
    }
}
