/*
 * Sends a salary batch to the bank under trade code 300002 and reads the bank's first reply. pack
 * writes one pipe-separated line per payment into a file, uploads it through IOUtils, and then
 * builds an XML request. That request holds the header, the payer details, the total amount, the
 * count and the uploaded file's name. The batch id, payer account, currency, payer name and
 * postscript in the body come from the first payment only. parse looks only at the header return
 * code, so per-payment results are left to SalaryBatchQueryPaymentImpl, which defaultQueryClass
 * names.
 */
package kd.ebg.aqap.banks.xtb.dc.services.payment.salary.batch;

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

/*
 * 对公代发工资
 * 交易编码：300002
 */
public class SalaryBatchPaymentImpl extends AbstractPayImpl implements IPay {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(SalaryBatchPaymentImpl.class);
    private final String TRANCODE = "300002";

    /**
     * A request carries at most 50 payments, the same size the status query uses.
     */
    public int getBatchSize() {
        return 50;
    }

    /**
     * parse never sets a final SUCCESS or FAIL, so the framework needs this query class to settle
     * each payment later.
     */
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryBatchQueryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Index 0 is read many times below, so an empty array here fails with
        // ArrayIndexOutOfBoundsException.
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element ebank_root = new Element("ap");
        //组装请求报文
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData2(TRANCODE, paymentInfos, "1"));
        Element body = JDomUtils.addChild(ebank_root, "body");
        JDomUtils.addChild(body, "batch_no", paymentInfos[0].getBatchSeqId());
        JDomUtils.addChild(body, "pay_acno", paymentInfos[0].getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos[0].getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfos[0].getAccName());
        JDomUtils.addChild(body, "as_flag", "0");
        JDomUtils.addChild(body, "as_acno", "");
        JDomUtils.addChild(body, "as_acname", "");
        JDomUtils.addChild(body, "supply_item", "0001");
        // The first line is the column header. Each row leaves cardflag empty (two bars in a row)
        // and ends with a bar and CRLF, so a row reads "A1|CNY|N1||100.00|wages|".
        StringBuilder sb = new StringBuilder("acno|cur_code|acname|cardflag|amt|postscript|\r\n");
        // The total is summed in BigDecimal, so amounts 100.00 and 250.50 give amt "350.50" with
        // no floating-point drift.
        BigDecimal totalamount = new BigDecimal("0.00");
        for (int i = 0; i < paymentInfos.length; i++) {
            sb.append(paymentInfos[i].getIncomeAccNo())
                    .append("|")
                    .append(paymentInfos[i].getCurrency())
                    .append("|")
                    .append(paymentInfos[i].getIncomeAccName())
                    .append("|")
                    .append("|")
                    .append(paymentInfos[i].getAmount())
                    .append("|")
                    .append(paymentInfos[i].getExplanation())
                    .append("|")
                    .append("\r\n");
            totalamount = totalamount.add(paymentInfos[i].getAmount());
        }
        String bankBatchSeqId = paymentInfos[0].getBatchSeqId();
        Date now = new Date();
        String date = DateTimeUtils.format(now, "yyyyMMddHHmmss");
        // The name is the batch id, "@" and a 14-digit timestamp. The same string goes into
        // file_name below, so the bank can find the file uploaded on the next line.
        String filename = bankBatchSeqId + "@" + date;
        // The upload runs inside pack, before the message is returned, so the file is already in
        // place when the request is sent.
        IOUtils.uploadFileFromLocal(filename, sb.toString());
        JDomUtils.addChild(body, "amt", totalamount.toString());
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.length));
        JDomUtils.addChild(body, "purpose", "");
        JDomUtils.addChild(body, "postscript", paymentInfos[0].getExplanation());
        JDomUtils.addChild(body, "file_name", filename);
        // The XML goes out without a declaration, in the request context's charset, and
        // createCommonMsg then wraps it into the outgoing message.
        String requestXml = JDomUtils.root2StringWithoutXMLDeclaration(ebank_root, RequestContextUtils.getCharset());
        logger.info("代发请求报文，内容：" + TCommon.createCommonMsg(requestXml));
        return TCommon.createCommonMsg(requestXml);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        logger.info("接受到的报文信息为：" + rspStr);
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(TCommon.parseRecvMsg(rspStr), encoding);
        Element head = bank_root.getChild("head");
        BankResponse headRsp = GLBParser.parseHeader(head);
        String bankStatus = headRsp.getResponseCode();
        // "0000" means only that the bank accepted the batch, so every payment becomes SUBMITED.
        // Any other code makes all of them UNKNOWN, so no payment is marked failed from this reply
        // alone.
        if ("0000".equals(bankStatus)) {
            //银行处理中
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "SalaryBatchPaymentImpl_0", "ebg-aqap-banks-xtb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
        } else {
            //未明
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认", "SalaryBatchPaymentImpl_1", "ebg-aqap-banks-xtb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return TRANCODE;
    }

    @Override
    public String getBizDesc() {
        // The trade code is joined into the text before the resource lookup.
        return ResManager.loadKDString("代发工资，交易码：" + TRANCODE, "SalaryBatchPaymentImpl_2", "ebg-aqap-banks-xtb-dc", new Object[0]);
    }


}
