/*
 * Builds the request text for querying a submitted payment batch. Both public methods share one
 * query body, keyed by the first payment's bank batch sequence. Each serializes that body in the
 * context charset and wraps it in a message head. They differ only in the head call: the second
 * method passes two extra arguments to the packer.
 */
package kd.ebg.aqap.banks.icbc.cmp.service;

import java.util.List;

import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 付款指令查询报文（QPAYENT、QPAYPER 等）：按提交时的指令包序列号（银行批次流水号）查询整包结果，
 * 应答中 QryfSeqno 为该序列号、各 rd 的 QryiSeqno 为提交时的分录序号。查询不签名。
 */
public class ICBC_CMP_QueryPayPacker {

    /**
     * 查询旧版（明文 rd）接口提交的付款
     */
    public static String packQueryPay(List<PaymentInfo> paymentInfos, String transCode) {
        String requestMessage = JDomUtils.root2String(createQueryRoot(paymentInfos, transCode),
                EBContext.getContext().getCharsetName());
        return ICBC_CMP_Packer.createMessageWithHead(requestMessage, transCode);
    }

    /**
     * 查询压缩接口提交的付款：应答的 rd 压缩在 out/zip 中
     */
    public static String packQueryPayNew(List<PaymentInfo> paymentInfos, String transCode) {
        String requestMessage = JDomUtils.root2String(createQueryRoot(paymentInfos, transCode),
                EBContext.getContext().getCharsetName());
        return ICBC_CMP_Packer.createMessageWithHead(requestMessage, transCode, "0.0.1.0", 1);
    }

    private static Element createQueryRoot(List<PaymentInfo> paymentInfos, String transCode) {
        Element root = ICBC_CMP_Packer.createICBCCMPRoot(transCode);
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");
        // Only the first payment is read, so every entry passed in is taken to belong to one
        // batch. An empty list throws IndexOutOfBoundsException.
        JDomUtils.addChild(in, "QryfSeqno", paymentInfos.get(0).getBankBatchSeqID()); // 指令包序列号
        JDomUtils.addChild(in, "QrySerialNo", ""); // 空时查询整包
        JDomUtils.addChild(in, "ReqReserved1", "");
        JDomUtils.addChild(in, "ReqReserved2", "");
        return root;
    }
}
