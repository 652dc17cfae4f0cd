/*
 * Shared pieces for NBCBEBankData requests. add writes the three header children onto a root made
 * by the caller, in the order opName, customerId, sessionId. configConnection points a connection
 * factory at URI with an XML content type naming the request charset. Callers append opReq and
 * signData only after add, so the header children come first in the message.
 */
package kd.ebg.aqap.banks.nbcb.dc.service;

import kd.ebg.aqap.banks.nbcb.dc.NbcbDcMetaDataImpl;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 宁波银行直连报文 NBCBEBankData 的公共部分与连接设置
 * 报文头依次为 opName（服务名，如 srv004_batchAccountInfoQuery）、customerId（网银客户号）、sessionId（登录会话）；
 * 之后由各交易加 opReq 与 signData
 */
public class NBCBEBankDataHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(NBCBEBankDataHelper.class);

    /**
     * 直连服务的访问路径
     */
    public static final String URI = "/directlink/httpAccess";

    /**
     * 加报文头
     *
     * @param NBCBEBankData 报文根节点
     * @param sessionId     登录会话号，登录交易与免登录时为 -1
     * @param opName        银行服务名
     * @param bizType       银企业务类型，记入日志
     */
    public static void add(Element NBCBEBankData, String sessionId, String opName, EBBizType bizType) {
        JDomUtils.addChild(NBCBEBankData, "opName", opName);
        String customerId = RequestContextUtils.getBankParameterValue(NbcbDcMetaDataImpl.customerId);
        // A missing customerId parameter is sent as an empty element rather than left out.
        JDomUtils.addChild(NBCBEBankData, "customerId", customerId == null ? "" : customerId);
        JDomUtils.addChild(NBCBEBankData, "sessionId", sessionId);
        logger.info("宁波银行请求：" + opName + " " + bizType);
    }

    /**
     * 交易连接：HTTP POST 到直连服务路径，报文按前置机字符集编码
     */
    public static void configConnection(ConnectionFactory factory) {
        factory.setUri(URI);
        // The charset in the header comes from the request context, e.g. GBK gives
        // "application/xml;charset=GBK", the same charset PayPacker uses to write the message.
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
    }
}
