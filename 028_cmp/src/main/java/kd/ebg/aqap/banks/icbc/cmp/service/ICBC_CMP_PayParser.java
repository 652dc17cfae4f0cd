/*
 * Applies a bank payment reply to a batch of PaymentInfo objects in place. parsePay and
 * parsePayNew both decode the reply through ICBC_CMP_Parser, parse its eb element and check the
 * header return code. On a nonzero code they set one state for the whole batch; otherwise each rd
 * record goes to parsePayRd, which updates the matching payment. parsePayNew also accepts records
 * packed in a Base64 zip child. The bank parameter simplifyRspCode4Cpic decides whether bank
 * status strings hold bare codes or tagged XML fragments.
 */
package kd.ebg.aqap.banks.icbc.cmp.service;

import java.io.IOException;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.ICBC_CMP_FailErrorCodes;
import kd.ebg.aqap.banks.icbc.cmp.service.payment.ICBC_CMP_ResultMap;
import kd.ebg.aqap.banks.icbc.cmp.service.utils.ZipUtils;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class ICBC_CMP_PayParser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ICBC_CMP_PayParser.class);


    /**
     * eb, pub and fSeqno must be present; if one is missing, the call ends in a
     * NullPointerException rather than a state change. Decoding failures throw before any payment
     * is touched.
     */
    public static void parsePay(List<PaymentInfo> paymentInfos, String rspStr) {
        String retMsgDecoded = ICBC_CMP_Parser.decodeRsp(rspStr, true);

        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        String simplifyRspCode4Cpic = parameter.getBankParameter("simplifyRspCode4Cpic");
        boolean cpic = "true".equalsIgnoreCase(simplifyRspCode4Cpic);
        String encoding = context.getCharsetName();
        Element root = JDomUtils.string2Root(retMsgDecoded, encoding);
        Element eb = root.getChild("eb");

        Element pub = eb.getChild("pub");
        String fSeqno = pub.getChild("fSeqno").getText();
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);

        // With the flag on, a code B001 is stored as B001; otherwise it is stored as
        // <RetCode>B001</RetCode>.
        String bankStatus = "";
        if (cpic)
            bankStatus = headRsp.getResponseCode();
        else
            bankStatus = "<RetCode>" + headRsp.getResponseCode() + "</RetCode>";

        if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {//0为成功

            // Codes listed by ICBC_CMP_FailErrorCodes mark the whole batch FAIL; any other nonzero
            // code marks it UNKNOWN.
            if (ICBC_CMP_FailErrorCodes.isFailed(headRsp.getResponseCode())) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", bankStatus, headRsp.getResponseMessage());
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
            }
            return;
        }
        Element out = eb.getChild("out");
        // A success header without out gives no per-record results. A non-empty batch becomes
        // SUBMITED with a note to query later, and an empty list takes the UNKNOWN call.
        if (null == out) {//缺省逻辑
            if (0 != paymentInfos.size()) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("工行接收了批量付款，请稍后查询状态", "ICBC_CMP_PayParser_0", "ebg-aqap-banks-icbc-cmp"), bankStatus, headRsp.getResponseMessage());
                return;
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
                return;
            }
        }
        // parsePayRd skips records whose fSeqno and iSeqno match no payment, and payments with no
        // record keep their current state.
        List<Element> list = out.getChildren("rd");
        parsePayRd(paymentInfos, cpic, fSeqno, list);
    }

    /**
     * Same flow as parsePay, except that records may arrive compressed in an out/zip child. When
     * that child is present it is used instead of the plain rd children.
     */
    public static void parsePayNew(List<PaymentInfo> paymentInfos, String rspStr) {
        String retMsgDecoded = ICBC_CMP_Parser.decodeRsp(rspStr, true);

        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        String simplifyRspCode4Cpic = parameter.getBankParameter("simplifyRspCode4Cpic");
        boolean cpic = "true".equalsIgnoreCase(simplifyRspCode4Cpic);
        String encoding = context.getCharsetName();
        Element root = JDomUtils.string2Root(retMsgDecoded, encoding);
        Element eb = root.getChild("eb");
        Element pub = eb.getChild("pub");
        String fSeqno = pub.getChild("fSeqno").getText();
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);

        String bankStatus = "";
        if (cpic)
            bankStatus = headRsp.getResponseCode();
        else
            bankStatus = "<RetCode>" + headRsp.getResponseCode() + "</RetCode>";

        if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {

            if (ICBC_CMP_FailErrorCodes.isFailed(headRsp.getResponseCode())) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", bankStatus, headRsp.getResponseMessage());
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
            }
            return;
        }
        Element out = eb.getChild("out");

        String qryfSeqno = eb.getChildTextTrim("QryfSeqno");

        if (out == null) {//缺省逻辑
            if (!paymentInfos.isEmpty()) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("工行接收了批量付款，请稍后查询状态", "ICBC_CMP_PayParser_0", "ebg-aqap-banks-icbc-cmp"), bankStatus, headRsp.getResponseMessage());
                return;
            }
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
            return;

        }
        List<Element> list = null;
        String zipStr = out.getChildText("zip");//解析zip里面的明文
        if (zipStr != null) {
            try {
                // The zip text is Base64-decoded and unzipped, then read in the context charset.
                byte[] zipByte = ZipUtils.unZipandUnbase64(zipStr);
                String zipContent = new String(zipByte, EBContext.getContext().getCharsetName());
                // The unzipped text is a run of sibling rd elements with no single root, so it is
                // wrapped in a zip element before parsing; e.g. <rd>..</rd><rd>..</rd> becomes one
                // document whose root holds both records.
                zipContent = "<zip>" + zipContent + "</zip>";
                logger.info("解压缩银行返回明文：" + zipContent);
                Element zip = JDomUtils.string2Root(zipContent, EBContext.getContext().getCharsetName());
                list = zip.getChildren("rd");
            } catch (IOException ioException) {
                // When unzipping fails, the whole batch is marked UNKNOWN before the exception is
                // thrown, so the caller gets both the state and the error.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("解压缩zip内容出现异常", "ICBC_CMP_PayParser_1", "ebg-aqap-banks-icbc-cmp"), bankStatus, headRsp.getResponseMessage());
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解压缩zip内容出现异常", "ICBC_CMP_PayParser_1", "ebg-aqap-banks-icbc-cmp"), ioException);
            }
        } else {//按照以前规则解析
            list = out.getChildren("rd");
        }
        parsePayRd(paymentInfos, cpic, fSeqno, list);

    }


    /**
     * Each rd is matched to a payment by the batch fSeqno and its own iSeqno. The previous status
     * is copied to backStatus before the new one is set. The status message ends as the new
     * state's Chinese name, or as the B0083 advice.
     */
    private static void parsePayRd(List<PaymentInfo> paymentInfos, boolean cpic, String fSeqno, List<Element> list) {
        for (int i = 0; i < list.size(); i++) {
            Element rd = list.get(i);
            String iSeqno = rd.getChildText("iSeqno");
            String iRetCode = rd.getChildText("iRetCode");
            String iRetMsg = rd.getChildText("iRetMsg");
            String result = rd.getChildText("Result");

            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, fSeqno, iSeqno);
            if (null != paymentInfo) {
                String bankStatus = "";
                // E.g. iRetCode E1 with Result 6 gives E1 when the flag is on, and
                // <iRetCode>E1</iRetCode> <Result>6</Result> otherwise.
                if (cpic)
                    bankStatus = iRetCode;
                else
                    bankStatus = "<iRetCode>" + iRetCode + "</iRetCode> <Result>" + result + "</Result>";

                paymentInfo.setBankStatus(bankStatus);

                // A non-empty iRetMsg is kept as the bank message; without one, the advice mapped
                // from Result is set as the status message.
                if (StringUtils.isEmpty(iRetMsg)) {
                    paymentInfo.setStatusMsg(ICBC_CMP_ResultMap.convertResult2Advice(result));
                } else {
                    paymentInfo.setBankMsg(iRetMsg);
                }

                // Result 7 gives SUCCESS, 6 or 8 gives FAIL, and anything else gives SUBMITED,
                // including a missing Result, whose text is null.
                if ("7".equalsIgnoreCase(result)) {//付款成功
                    paymentInfo.setBackStatus(paymentInfo.getStatus());
                    paymentInfo.setStatus(PaymentState.SUCCESS.getId());
                    paymentInfo.setStatusName(PaymentState.SUCCESS.getEnName());
                    paymentInfo.setStatusMsg(PaymentState.SUCCESS.getCnName());
                } else if ("6".equalsIgnoreCase(result) || "8".equalsIgnoreCase(result)) {//付款失败
                    paymentInfo.setBackStatus(paymentInfo.getStatus());
                    paymentInfo.setStatus(PaymentState.FAIL.getId());
                    paymentInfo.setStatusName(PaymentState.FAIL.getEnName());
                    paymentInfo.setStatusMsg(PaymentState.FAIL.getCnName());
                    // B0083 on a failed record replaces the generic failure message with advice to
                    // check the payee account.
                    if ("B0083".equalsIgnoreCase(iRetCode)) {
                        paymentInfo.setStatusMsg(ResManager.loadKDString("银企中间件建议您检查收款账号,付款失败的原因可能是:工行的同行支付时,收款账号填写错误", "ICBC_CMP_PayParser_2", "ebg-aqap-banks-icbc-cmp"));
                    }
                } else {//已发送待处理
                    paymentInfo.setBackStatus(paymentInfo.getStatus());
                    paymentInfo.setStatus(PaymentState.SUBMITED.getId());
                    paymentInfo.setStatusName(PaymentState.SUBMITED.getEnName());
                    paymentInfo.setStatusMsg(PaymentState.SUBMITED.getCnName());
                }
            }
        }
    }

    /**
     * Returns bankDetailSeqId with the prefix from BizNoUtil when BankBusinessConfig enables
     * adding the KD flag for payments; otherwise returns an empty string.
     */
    public static String getRef(String bankDetailSeqId) {
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            return BizNoUtil.prefix_cont(bankDetailSeqId);
        }
        return "";
    }


}
