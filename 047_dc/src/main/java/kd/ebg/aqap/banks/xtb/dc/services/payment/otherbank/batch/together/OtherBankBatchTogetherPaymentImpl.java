/*
 * Sends one cross-bank batch debit (统一支付跨行批量代扣) and reads the bank's first reply. pack takes the
 * batch-level fields from the first payment and writes one pipe-delimited record per payment. It
 * uploads that text as a file, waits on the upload, and then names the file in the XML body. parse
 * reads only the reply header: code "0000" marks the whole batch SUBMITED, and any other code
 * marks it UNKNOWN. OtherBankBatchTogetherQueryPayImpl, returned by defaultQueryClass, resolves
 * each payment's final state.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment.otherbank.batch.together;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.GLBParser;
import kd.ebg.aqap.banks.xtb.dc.utils.IOUtils;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 统一支付跨行批量代扣
 */
public class OtherBankBatchTogetherPaymentImpl extends AbstractPayImpl implements IPay {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(OtherBankBatchTogetherPaymentImpl.class);
    /**
     * Business code used in the request header and returned by getBizCode.
     */
    private final String TRANCODE2 = "303215";

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments that parse leaves SUBMITED or UNKNOWN are settled through this query class.
        return OtherBankBatchTogetherQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {

        // Expects at least one payment, since index 0 is read without a check; batch number, payer
        // account and currency come from the first entry only, so every entry is taken to share
        // them.
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element ebank_root = new Element("ap");

        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData2(TRANCODE2, paymentInfos, "1"));

        String bankBatchSeqId = paymentInfos[0].getBankBatchSeqId();

        Element body = JDomUtils.addChild(ebank_root, "body");

        JDomUtils.addChild(body, "batch_no", bankBatchSeqId);
        JDomUtils.addChild(body, "acno", paymentInfos[0].getAccNo());
        JDomUtils.addChild(body, "cur_code", paymentInfos[0].getCurrency());

        // File layout is a header line and then one record per payment, each field ending in "|"
        // and each line in CRLF; e.g. account 6222, name A, amount 10.00, note rent gives
        // "6222|A|10.00|rent|\r\n".
        StringBuilder content = new StringBuilder();
        content.append("pay_acno|pay_acname|amt|postscript|\r\n");
        // Running total of all amounts, e.g. 10.00 + 5.50 gives 15.50, sent as amt; count is the
        // number of records written.
        BigDecimal totalamt = new BigDecimal("0.00");
        for (int i = 0; i < paymentInfos.length; i++) {
            content.append(paymentInfos[i].getIncomeAccNo())
                    .append("|")
                    .append(paymentInfos[i].getIncomeAccName())
                    .append("|")
                    .append(paymentInfos[i].getAmount())
                    .append("|")
                    .append(paymentInfos[i].getExplanation())
                    .append("|")
                    .append("\r\n");
            totalamt = totalamt.add(paymentInfos[i].getAmount());
        }

        JDomUtils.addChild(body, "amt", String.valueOf(totalamt));
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.length));
        JDomUtils.addChild(body, "purpose", "10");
        JDomUtils.addChild(body, "postscript", "10");
        // The bank's count fields are sent empty here; the file itself carries the records.
        JDomUtils.addChild(body, "field_num", "");
        JDomUtils.addChild(body, "record_num", "");

        //上传文件
        Date now = new Date();
        String date = DateTimeUtils.format(now, "yyyyMMddHHmmss");
        // File name is the batch sequence id, "@" and a yyyyMMddHHmmss timestamp, so resending the
        // same batch in a later second produces a new file.
        String file_name = bankBatchSeqId + "@" + date;

        // Upload and waitForUpload both run before file_name is added, so the request is built
        // only after the upload has been waited on; this makes pack do file I/O before anything is
        // sent.
        IOUtils.uploadFileFromLocal(file_name, content.toString());

        IOUtils.waitForUpload(file_name);

        JDomUtils.addChild(body, "file_name", file_name);

        // Serialized without an XML declaration in the context charset; the same createCommonMsg
        // wrapping is both logged and returned.
        String requestXml = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, RequestContextUtils.getCharset());

        logger.info("行外转账请求报文，内容：" + TCommon.createCommonMsg(requestXml));

        return TCommon.createCommonMsg(requestXml);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        logger.info("接受到的报文信息为：" + rspStr);
        String encoding = RequestContextUtils.getCharset();
        // parseRecvMsg strips the transport wrapping that createCommonMsg adds before the XML is
        // parsed.
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
        Element head = bank_root.getChild("head");
        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();
        // Only "0000" means the batch was accepted. Every other code leaves all payments UNKNOWN
        // with an empty description, and nothing is set to FAIL here, so the query decides.
        if ("0000".equals(headRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "OtherBankBatchTogetherPaymentImpl_0", "ebg-aqap-banks-xtb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
        } else { // 去查询
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return TRANCODE2;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("统一支付跨行批量代扣", "OtherBankBatchTogetherPaymentImpl_1", "ebg-aqap-banks-xtb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Returns false for every payment.
        return false;
    }
}
