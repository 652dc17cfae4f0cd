/*
 * Builds the XML request strings for payment-result queries on top of CMB_DC_Packer.packRoot, and
 * serialises each one with the context charset. Apart from the batch branch of packQueryPay, which
 * writes one record per payment, each method reads only the first payment for the dates or the
 * process number. Process numbers come from the REQNUBR system field; getReqnbr falls back to the
 * bank reference and throws a service exception when both are empty. No state is kept, and every
 * member is static.
 */
package kd.ebg.aqap.banks.cmb.dc.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 招行付款结果查询的请求报文，每种请求与 CMB_DC_QueryPayParser 中读取其应答的方法一一对应：
 * <ul>
 * <li>packQueryPay：支付（Payment）的结果。对公支付 N02031 在启用 "批量同步接口"（BankBusinessConfig.isBatchQueryInterface）
 * 且各笔都有流程实例号时按流程实例号查询（NTSTLINF，应答 NTQPAYQYZ，parseBatchQueryPay），否则按业务类型、日期与业务参考号查询
 * （NTQRYSTY，应答 NTSTLLSTZ，parseQueryBatchPay）；</li>
 * <li>packQueryIndividulPay：代发代扣批次（AgentRequest、NTAGCAPY）的结果（GetAgentInfo，应答 NTAGCINQZ，parseQueryIndividualPay）；</li>
 * <li>packQueryIndividualDetail：代发代扣批次的明细（GetAgentDetail，应答 NTQATDQYZ，parseQueryIndividualDetail）；</li>
 * <li>packQueryBatchIndividualDetail：大批量代发的明细（NTAGDINF，应答 NTAGCDTLY1，parseQueryBatchIndividualDetail）。</li>
 * </ul>
 */
public class CMB_DC_QueryPayPacker {

    /**
     * 付款时银行返回的流程实例号，保存在付款信息的系统字段中
     */
    public static final String REQNUBR = "REQNUBR";

    private CMB_DC_QueryPayPacker() {
    }

    /**
     * 查询支付结果
     *
     * @param paymentInfos 要查询的付款
     * @param buscod       付款时的业务类型，如 N02031
     * @param yurref       第一笔付款的业务参考号
     */
    public static String packQueryPay(List<PaymentInfo> paymentInfos, String buscod, String yurref) {
        Element root;
        // The batch interface is offered for company direct pay (N02031) only.
        if ("N02031".equals(buscod) && BankBusinessConfig.isBatchQueryInterface() && allHaveReqnbr(paymentInfos)) {
            // Each payment gets its own NTSTLINFX carrying its own process number, so one request
            // covers the whole list. An empty list also passes allHaveReqnbr and yields a root
            // that holds only INFO.
            root = CMB_DC_Packer.packRoot("NTSTLINF");
            for (PaymentInfo paymentInfo : paymentInfos) {
                Element ntstlinfx = JDomUtils.addChild(root, "NTSTLINFX");
                JDomUtils.addChild(ntstlinfx, "REQNBR", PaymentInfoSysFiled.get(paymentInfo, REQNUBR));// 流程实例号
            }
        } else {
            // This branch handles every other business type, the batch-query config being off, or
            // any payment without REQNUBR. It writes a single record whose dates describe only the
            // first payment, and it sends yurref exactly as the caller gave it.
            root = CMB_DC_Packer.packRoot("NTQRYSTY");
            Element ntqrystyx = JDomUtils.addChild(root, "NTQRYSTYX");
            JDomUtils.addChild(ntqrystyx, "BUSCOD", buscod);// 业务类型
            PaymentUtil.addDate(ntqrystyx, paymentInfos.get(0));// 起止日期
            JDomUtils.addChild(ntqrystyx, "YURREF", yurref);// 业务参考号
        }
        return JDomUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

    /**
     * 查询代发代扣批次的结果
     *
     * @param paymentInfos 同一批次的付款
     * @param buscod       业务类型：N03010 代发工资、N03020 代发、N03030 代扣
     * @param yurref       批次的业务参考号
     */
    public static String packQueryIndividulPay(List<PaymentInfo> paymentInfos, String buscod, String yurref) {
        // The batch is found by yurref plus the date range of the first payment.
        // CMBAgentInfoQueryPayImpl builds yurref with PaymentUtil.getAgentYurref, the same rule
        // the pay side used when it sent the batch.
        Element root = CMB_DC_Packer.packRoot("GetAgentInfo");
        Element sdkatsqyx = JDomUtils.addChild(root, "SDKATSQYX");
        JDomUtils.addChild(sdkatsqyx, "BUSCOD", buscod);// 业务类型
        PaymentUtil.addDate(sdkatsqyx, paymentInfos.get(0));// 起止日期
        JDomUtils.addChild(sdkatsqyx, "DATFLG", "A");// 日期类型：A 经办日期
        JDomUtils.addChild(sdkatsqyx, "YURREF", yurref);// 业务参考号
        return JDomUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

    /**
     * 按流程实例号查询代发代扣批次中每笔的结果
     */
    public static String packQueryIndividualDetail(List<PaymentInfo> paymentInfos) {
        // The whole batch shares one process number, so only the first payment's is sent. If none
        // is known, getReqnbr throws before the message is serialised.
        Element root = CMB_DC_Packer.packRoot("GetAgentDetail");
        Element sdkatdqyx = JDomUtils.addChild(root, "SDKATDQYX");
        JDomUtils.addChild(sdkatdqyx, "REQNBR", getReqnbr(paymentInfos.get(0)));// 流程实例号
        return JDomUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

    /**
     * 按流程实例号查询大批量代发中每笔的结果，应答以交易序号 TRXSEQ 对应各笔
     */
    public static String packQueryBatchIndividualDetail(List<PaymentInfo> paymentInfos) {
        // This follows the same rule as packQueryIndividualDetail: one process number, taken from
        // the first payment, for the whole large batch.
        Element root = CMB_DC_Packer.packRoot("NTAGDINF");
        Element ntagdinfx = JDomUtils.addChild(root, "NTAGDINFX");
        JDomUtils.addChild(ntagdinfx, "REQNBR", getReqnbr(paymentInfos.get(0)));// 流程实例号
        return JDomUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

    /**
     * Returns false at the first payment whose REQNUBR system field is empty. An empty list
     * returns true.
     */
    private static boolean allHaveReqnbr(List<PaymentInfo> paymentInfos) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            if (StringUtils.isEmpty(PaymentInfoSysFiled.get(paymentInfo, REQNUBR))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 流程实例号：系统字段 REQNUBR，没有时用银行参考号（批次查询时两者同时记下）
     */
    private static String getReqnbr(PaymentInfo paymentInfo) {
        // Example: with REQNUBR empty and the bank reference set to some value, that bank
        // reference is sent as REQNBR.
        String reqnbr = PaymentInfoSysFiled.get(paymentInfo, REQNUBR);
        if (StringUtils.isEmpty(reqnbr)) {
            reqnbr = paymentInfo.getBankRefID();
        }
        // When both are empty, a localised service exception is thrown, so no detail request is
        // built.
        if (StringUtils.isEmpty(reqnbr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("没有银行返回的流程实例号，无法查询代发明细", "CMB_DC_QueryPayPacker_0",
                    "ebg-aqap-banks-cmb-dc", new Object[0]));
        }
        return reqnbr;
    }
}
