/*
 * Template for signing data through the signing service. configFactory applies the subclass's uri
 * and headers, and getConnection asks the factory for its sign connection. doBiz runs pack and
 * parse through the inherited exchange under the sign process flags. Because pack takes no
 * argument, the data to sign has to reach it through the subclass's own state.
 */
package kd.ebg.aqap.business.sign;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.frame.AbstractBankXmlImpl;

/**
 * 报文签名的模板：把待签数据发给签名服务（前置机的签名端口），取回签名
 * sign 保存待签数据后调用 doBiz；pack 组装签名请求，parse 取出签名
 */
public abstract class AbstractSignImpl extends AbstractBankXmlImpl {

    /**
     * 对数据签名，返回签名结果
     */
    public abstract String sign(String unSignedData);

    /**
     * 组装签名请求
     */
    public abstract String pack();

    /**
     * 解析签名应答，返回签名；签名失败时抛出异常
     */
    public abstract String parse(String responseData);

    /**
     * 签名请求的 uri，null 时不设置
     */
    public abstract String getConnectionURI();

    /**
     * 签名请求的 http 头，null 时不设置
     */
    public abstract Map<String, String> getHttpHeader();

    /**
     * 设置签名请求的 uri 和 http 头
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        String uri = getConnectionURI();
        // A null uri leaves the factory's uri untouched.
        if (uri != null) {
            factory.setUri(uri);
        }
        Map<String, String> headers = getHttpHeader();
        // Headers are applied in the map's iteration order; a null or empty map sets none.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                factory.setHttpHeader(header.getKey(), header.getValue());
            }
        }
    }

    /**
     * 连接签名端口
     */
    @Override
    public IConnection getConnection(ConnectionFactory factory) {
        return factory.createSignConnection();
    }

    /**
     * 签名一次：组装、连接、发送接收、解析，各步骤记录在上下文的签名处理标志中
     * 出错时把异常记入上下文，并以业务异常抛出
     */
    public String doBiz() {
        // These are the same four steps as sign-in, in the same order, but a failure is recorded
        // under the sign flag set.
        return exchange(new int[]{SIGN_PROCESS_PACK, SIGN_PROCESS_CONNECTION, SIGN_PROCESS_CONNECTED, SIGN_PROCESS_PARSE},
                this::pack, this::parse);
    }

    @Override
    public String getDeveloper() {
        // Developer and business code are left empty; only the description is localized.
        return "";
    }

    @Override
    public String getBizCode() {
        return "";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("报文签名", "AbstractSignImpl_0", "ebg-aqap-business");
    }
}
