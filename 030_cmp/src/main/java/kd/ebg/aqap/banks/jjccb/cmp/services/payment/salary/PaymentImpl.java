/*
 * Sends a salary batch of up to 200 payments as trade 300002, in two steps. pack first writes a
 * header line and then one pipe-delimited line per payment, and uploads that text through
 * FileUploadUtil under the name packageId.txt. Only after the upload does it build the batch
 * message, whose body carries the payer, the totals and that file name. parse marks every payment
 * SUBMITED when the head reports success and UNKNOWN otherwise, leaving the final state to later
 * queries. Payer data for the whole batch comes from the first payment.
 */
package kd.ebg.aqap.banks.jjccb.cmp.services.payment.salary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jjccb.cmp.services.util.Common;
import kd.ebg.aqap.banks.jjccb.cmp.services.util.FileUploadUtil;
import kd.ebg.aqap.banks.jjccb.cmp.services.util.Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发工资（300002）：收款明细写成文件经金蝶代理程序放到前置机，再发送批次报文
 * 报文头 req_no 为银行批次流水号（200100 查询按它找到银行流水号），报文体 batch_no 为打包号（200201 明细记录中的批次号）。
 * 文件首行为字段名，每条明细一行，字段以 "|" 结尾：收款账号|币种|收款户名|金额|附言|收款行行号|收款行名称|明细流水号|
 */
public class PaymentImpl extends AbstractPayImpl implements IPay {

    /**
     * Eight field names, matching field_num 8 in the batch body and the eight values written on
     * each detail line.
     */
    private static final String FILE_HEAD = "acno|cur_code|acname|amt|postscript|opp_bankno|opp_bankname|seqno|";

    @Override
    public int getBatchSize() {
        // Caps each batch, and so each uploaded file, at 200 payment lines.
        return 200;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Resolves to the QueryPayImpl of this salary package, since no import names the class in
        // the payment package.
        return QueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Payer account, currency, name, package id, batch sequence and purpose are all taken from
        // this first payment; PretreatmentImpl keys packages by payer account and urgent flag.
        PaymentInfo first = paymentInfos.get(0);
        StringBuilder file = new StringBuilder(FILE_HEAD).append("\r\n");
        BigDecimal total = BigDecimal.ZERO;
        for (PaymentInfo paymentInfo : paymentInfos) {
            // Amounts are cut, not rounded, to two places: 123.456 becomes 123.45. The total adds
            // the cut values, so body/amt equals the sum of the file lines. getAmount must not
            // return null.
            BigDecimal amount = paymentInfo.getAmount().setScale(2, RoundingMode.DOWN);
            total = total.add(amount);
            // Every field, the last one included, is followed by "|", and each line ends in CRLF,
            // giving eight values per line.
            file.append(paymentInfo.getIncomeAccNo()).append('|')
                    .append(paymentInfo.getCurrency()).append('|')
                    .append(paymentInfo.getIncomeAccName()).append('|')
                    .append(amount.toPlainString()).append('|')
                    .append(nullAsBlank(paymentInfo.getExplanation())).append('|')
                    .append(nullAsBlank(paymentInfo.getIncomeCnaps())).append('|')
                    .append(nullAsBlank(paymentInfo.getIncomeBankName())).append('|')
                    .append(paymentInfo.getBankDetailSeqId()).append('|')
                    .append("\r\n");
        }
        // The same name is used for the upload and for body/file_name, which ties the batch
        // message to the uploaded file.
        String fileName = first.getPackageId() + ".txt";
        // The upload comes first because the batch message names a file the bank must already be
        // able to read. An upload failure aborts pack, so no batch message is sent.
        try {
            new FileUploadUtil().doBiz(fileName, file.toString());
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("[代发工资]上传文件失败",
                    "PaymentImpl_0", "ebg-aqap-banks-jjccb-cmp", new Object[0]), e);
        }

        // The head req_no is the bank batch sequence id, and file flag 1 marks the details as held
        // in the uploaded file.
        Element ap = Packer.createCommonHead(getBizCode(), first.getBankBatchSeqId(), "1");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", first.getAccNo()); // 付款账号
        JDomUtils.addChild(body, "pay_cur_code", first.getCurrency()); // 付款币种
        JDomUtils.addChild(body, "pay_acname", first.getAccName()); // 付款户名
        JDomUtils.addChild(body, "batch_no", first.getPackageId()); // 批次号
        JDomUtils.addChild(body, "amt", total.toPlainString()); // 总金额
        // count and record_num are both the number of payments, which equals the number of detail
        // lines in the file.
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.size())); // 总笔数
        JDomUtils.addChild(body, "purpose", nullAsBlank(first.getExplanation())); // 用途
        JDomUtils.addChild(body, "file_name", fileName); // 文件名
        JDomUtils.addChild(body, "field_num", "8"); // 每行字段数
        JDomUtils.addChild(body, "record_num", String.valueOf(paymentInfos.size())); // 记录数
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, RequestContextUtils.getCharset());
        return Common.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element ap = JDomUtils.string2Root(Common.parseRecvMsg(responseStr), RequestContextUtils.getCharset());
        BankResponse response = Common.parseBankResponse(ap.getChild("head"));
        // 受理成功只表示银行已收到批次，最终结果由 200100、200201 查询
        if (Common.SUCCESS_CODE.equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PaymentImpl_1", "ebg-aqap-banks-jjccb-cmp", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            // A head that does not report success leaves the batch UNKNOWN rather than FAIL, so
            // the later query decides its state.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PaymentImpl_2", "ebg-aqap-banks-jjccb-cmp", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Without this, StringBuilder.append would write a null String as the text "null" into the
     * file.
     */
    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Claims only the payments that isSalary accepts.
        return isSalary(paymentInfo);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "300002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资(300002)", "PaymentImpl_3", "ebg-aqap-banks-jjccb-cmp", new Object[0]);
    }
}
