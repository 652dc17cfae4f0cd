/*
 * Template for bank sign-in: configFactory points the factory at the subclass's uri, and doBiz
 * hands pack and parse to the inherited exchange together with the four login process flags,
 * returning parse's result as the sign-in value. The template has no fields, so nothing from one
 * sign-in carries into the next.
 */
package kd.ebg.aqap.business.login;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;

/**
 * 银行签到（登录）的模板
 * doBiz 组装签到报文，连接前置机发送并接收，parse 取出签到结果（如会话ID）；每次调用都重新签到，
 * 是否复用结果、复用多久（getTimeout）由调用方决定
 */
public abstract class AbstractLoginImpl extends AbstractBankXmlImpl {

    /**
     * 组装签到报文
     */
    public abstract String pack();

    /**
     * 解析签到应答，返回签到结果；签到失败时抛出异常
     */
    public abstract String parse(String responseStr);

    /**
     * 签到请求的 uri，null 时不设置
     */
    public abstract String getConnectionURI();

    /**
     * 签到结果的有效期，单位秒
     */
    public abstract int getTimeout();

    /**
     * 设置签到请求的 uri
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        // A null uri leaves the factory's uri untouched.
        String uri = getConnectionURI();
        if (uri != null) {
            factory.setUri(uri);
        }
    }

    /**
     * 签到一次：组装、连接、发送接收、解析，各步骤记录在上下文的签到处理标志中
     * 出错时把异常记入上下文，并以业务异常抛出
     */
    public String doBiz() {
        // The flags follow the step order pack, connection, connected, parse, alongside the two
        // method references.
        return exchange(new int[]{LOGIN_PROCESS_PACK, LOGIN_PROCESS_CONNECTION, LOGIN_PROCESS_CONNECTED, LOGIN_PROCESS_PARSE},
                this::pack, this::parse);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("银行签到", "AbstractLoginImpl_0", "ebg-aqap-business");
    }
}
