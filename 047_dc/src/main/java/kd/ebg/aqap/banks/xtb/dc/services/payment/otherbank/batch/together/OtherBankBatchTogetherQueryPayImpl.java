/*
 * Queries the outcome of a batch sent by OtherBankBatchTogetherPaymentImpl and sets each payment's
 * state. pack sends the batch number, the cms_corp_no bank parameter and the day of the original
 * request. parse marks everything UNKNOWN if the header code is not "0000" or the record count is
 * not positive. Otherwise it reads the detail records, either inline or from a downloaded file
 * depending on the head's file_flag, and splits them with GLBParser.parseMFS. parsepayInfo matches
 * each row to a payment by account and amount and maps the row status to SUCCESS, FAIL or UNKNOWN;
 * a payment with no matching row keeps its current state.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.together;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.IOUtils;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 统一支付跨行批代查询
 */
public class OtherBankBatchTogetherQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(OtherBankBatchTogetherQueryPayImpl.class);
    /**
     * Business code sent in the header and returned by getBizCode.
     */
    private static final String transCode = "303223";

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {

        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element ebank_root = new Element("ap");

        // The header is built from the code alone, without the payment array used by the pay
        // request.
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(transCode, "0"));

        // A missing cms_corp_no parameter is sent as an empty element, so the tag is always
        // present.
        String cms_corp_no = RequestContextUtils.getParameter().getBankParameter("cms_corp_no");
        Element body = new Element("body");
        String bankBatchSeqId = paymentInfos[0].getBankBatchSeqId();
        // tr_acdt is the first payment's request time as yyyyMMdd, so the query names the day the
        // batch was submitted, not today.
        String time = paymentInfos[0].getRequestTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));

        JDomUtils.addChild(body, "batch_no", bankBatchSeqId);
        if (cms_corp_no != null) {
            JDomUtils.addChild(body, "cms_corp_no", cms_corp_no);
        } else {
            JDomUtils.addChild(body, "cms_corp_no", "");
        }
        JDomUtils.addChild(body, "tr_acdt", time);
        JDomUtils.addChild(ebank_root, body);

        String encoding = RequestContextUtils.getCharset();
        String requestMessage = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, encoding);

        return TCommon.createCommonMsg(requestMessage);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        logger.info("接受到的报文信息为：" + rspStr);
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
        Element head = bank_root.getChild("head");
        Element body = bank_root.getChild("body");
        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();

        // A failed query header leaves every payment UNKNOWN rather than FAIL, since it says
        // nothing about the payments themselves.
        if (!"0000".equals(bankStatus)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "OtherBankBatchTogetherQueryPayImpl_0", "ebg-aqap-banks-xtb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }

        // Absent or empty counts stay -1; non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");
        int recordNum = -1;
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);
        }
        int fieldNum = -1;
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);
        }
        String content = null;

        // Zero or missing records, e.g. record_num "0" or no tag at all, ends the parse with every
        // payment UNKNOWN.
        if ((recordNum <= 0)) {
            logger.error("###本次批量对外支付查询返回结果为空。");
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, ResManager.loadKDString("批量对外支付查询返回结果为空", "OtherBankBatchTogetherQueryPayImpl_1", "ebg-aqap-banks-xtb-dc", new Object[0]));
            return new EBBankPayResponse(paymentInfos);
        }

        // 解析明细
        if ("0".equals(head.getChildTextTrim("file_flag"))) { // 0-逐笔 。 1-打包
            String serial_record = body.getChildTextTrim("serial_record");
            content = serial_record;
        } else if ("1".equals(head.getChildTextTrim("file_flag"))) {
            String file_name = body.getChildTextTrim("file_name");
            content = IOUtils.downloadFileFromLocal(file_name);
        }

        // Each row is read by index below, so rows need at least 11 fields: status at 3, account
        // at 5, amount at 10.
        String[][] rs = GLBParser.parseMFS(content, recordNum, fieldNum);

        parsepayInfo(bankPayRequest.getPaymentInfoAsArray(), rs);

        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Walks every detail row and updates only the payment it matches; rows that match no payment
     * are skipped. An empty amount aborts the whole update with a service exception.
     */
    private static void parsepayInfo(PaymentInfo[] paymentInfos, String[][] rs) {
        for (int i = 0; i < rs.length; i++) {
            String accnbr = rs[i][5];
            String trsamt = rs[i][10];
            String TransStatus = rs[i][3];
            if (StringUtils.isEmpty(trsamt)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("邢台银行返回的报文格式错误,金额TRSAMT 为空", "OtherBankBatchTogetherQueryPayImpl_2", "ebg-aqap-banks-xtb-dc", new Object[0]));
            }
            BigDecimal amount = new BigDecimal(trsamt.trim());
            // setScale(2) without a rounding mode pads "10.5" to 10.50 but throws
            // ArithmeticException for "10.505", because dropping a nonzero digit needs rounding.
            amount = amount.setScale(2);
            // Matching uses the account and the two-decimal amount, so a row pairs with a payment
            // only if both agree.
            PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, accnbr, amount);
            if (null != paymentInfo) {
                // 0-交易成功, 1-交易失败, 其他-交易未确认
                if ("0".equals(TransStatus)) { // 交易成功
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "OtherBankBatchTogetherQueryPayImpl_3", "ebg-aqap-banks-xtb-dc", new Object[0]), TransStatus, ResManager.loadKDString("交易成功", "OtherBankBatchTogetherQueryPayImpl_3", "ebg-aqap-banks-xtb-dc", new Object[0]));
                } else if ("1".equals(TransStatus)) {// 交易失败
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "OtherBankBatchTogetherQueryPayImpl_4", "ebg-aqap-banks-xtb-dc", new Object[0]), TransStatus, ResManager.loadKDString("交易失败", "OtherBankBatchTogetherQueryPayImpl_4", "ebg-aqap-banks-xtb-dc", new Object[0]));
                } else { // 交易未确认
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "OtherBankBatchTogetherQueryPayImpl_0", "ebg-aqap-banks-xtb-dc", new Object[0]), TransStatus, ResManager.loadKDString("交易结果未知", "OtherBankBatchTogetherQueryPayImpl_5", "ebg-aqap-banks-xtb-dc", new Object[0]));
                }
            }
        }
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return transCode;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询统一支付跨行批量代扣结果", "OtherBankBatchTogetherQueryPayImpl_6", "ebg-aqap-banks-xtb-dc", new Object[0]);
    }
}
