/*
 * Shared base of the two ADBC transfer services. Each subclass passes in its message type, which
 * also serves as its business code, and its own resource key for send failures. Results are left
 * to QueryPayImpl. Sending and receiving both use Packer.ENCODING, so the bytes agree with what
 * Packer writes and Parser reads.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.adbc.dc.services.Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 单笔转账、批量转账的公共部分：业务编码为报文类型，报文按 UTF-8 收发
 */
public abstract class ADBCPayImpl extends AbstractPayImpl implements IPay {

    protected final EBGLogger logger = EBGLogger.getInstance().getLogger(getClass());

    /**
     * Set once per subclass and returned as the business code.
     */
    private final String msgType;

    /**
     * Resource key of the send-failure text, so each subclass keeps its own key for the same
     * message.
     */
    private final String sendFailedResKey;

    /**
     * @param msgType          报文类型
     * @param sendFailedResKey 发送失败提示的资源键
     */
    protected ADBCPayImpl(String msgType, String sendFailedResKey) {
        this.msgType = msgType;
        this.sendFailedResKey = sendFailedResKey;
    }

    @Override
    public String getDeveloper() {
        return "Kingdee";
    }

    @Override
    public String getBizCode() {
        return msgType;
    }

    /**
     * 付款结果由支付结果查询确认
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    /**
     * 报文按 UTF-8 发送
     */
    @Override
    public void send(OutputStream outputStream, String message) {
        try {
            outputStream.write(message.getBytes(Packer.ENCODING));
            // flush makes sure no part of the request stays buffered while the reply is awaited.
            outputStream.flush();
        } catch (IOException e) {
            // An IOException is rethrown as a connection exception rather than a service
            // exception.
            throw EBExceiptionUtil.connectionException(ResManager.loadKDString("向前置机发送报文失败", sendFailedResKey, "ebg-aqap-banks-adbc-dc", new Object[0]), e);
        }
    }

    /**
     * 应答按 UTF-8 读取
     */
    @Override
    public String recv(InputStream inputStream) {
        return readFully(inputStream, Packer.ENCODING);
    }
}
