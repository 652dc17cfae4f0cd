/*
 * Sends the bank's login request over an exchange connection and returns the parsed body of the
 * reply. login gets the request text from RequestPacker and sets an XML UTF-8 Content-Type on the
 * factory before it creates the connection. It then opens the connection, writes the request and
 * reads the reply through openConnection, send and recv from AbstractImpl, and hands the reply to
 * JDOMHelper.getBodyData.
 */
package kd.ebg.aqap.banks.crcb.dc.login;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crcb.dc.helper.JDOMHelper;
import kd.ebg.aqap.banks.crcb.dc.helper.RequestPacker;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.impl.AbstractImpl;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

public class LoginImpl extends AbstractImpl {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(LoginImpl.class);
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile LoginImpl instance;

    public static LoginImpl getInstance() {
        if (instance == null) {
            synchronized (LoginImpl.class) {
                if (instance == null) {
                    instance = new LoginImpl();
                }
            }
        }
        return instance;
    }

    /**
     * 登录逻辑中的调用处理的代码实现类
     *
     * @return map
     */
    public Map<String, Object> login() {
        try {
            String rqstStr = RequestPacker.getLoginMessage();
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            factory.setHttpHeader("Content-Type", "text/xml;charset=UTF-8");

            IConnection conn = factory.createExchangeConnection();

            logger.info("重庆农商行执行登录, 请求报文：\n" + rqstStr);
            openConnection(conn);

            try (OutputStream outputStream = conn.getOutputStream()) {
                this.send(outputStream, rqstStr);
                try (InputStream is = conn.getInputStream()) {
                    String rspStr = recv(is);

                    return JDOMHelper.getBodyData(rspStr);
                }
            }
        } catch (Exception e) {
            // A failure at any step, parsing included, is rethrown as one localized login-failure
            // service exception with the cause attached.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("登陆失败", "LoginImpl_0", "ebg-aqap-banks-crcb-dc", new Object[0]), e);
        }
    }
}
