/*
 * Submits a salary batch in two steps. pack writes every payment as one pipe-separated row of a
 * text file and builds the 300002 request from the first payment plus batch totals. It uploads the
 * file through MyccbFileProxy and only then returns the request text. parse reads the reply head,
 * stores the bank's serial number on the payments under SERIAL_NO and marks them SUBMITED or
 * UNKNOWN. The final result comes from QueryPayImpl, which reads SERIAL_NO back and reuses
 * tradeDate.
 */
package kd.ebg.aqap.banks.myccb.dc.services.payment.salary;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.myccb.dc.MyccbDcMetaDataImpl;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbPacker;
import kd.ebg.aqap.banks.myccb.dc.services.MyccbParser;
import kd.ebg.aqap.banks.myccb.dc.services.proxy.MyccbFileProxy;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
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
 * 代发工资（300002）
 * 明细写成文件（首行为字段名，字段以 "|" 分隔）经前置机代理程序上传，报文带文件名、总金额和笔数；
 * 交易日期取登录配置的测试时间（testTime，测试环境用），为空时取当天
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(PayImpl.class);

    /**
     * Resource project key passed to every ResManager.loadKDString call in this class.
     */
    private static final String PROJECT = "ebg-aqap-banks-myccb-dc";

    /**
     * 代发文件的字段，与文件首行一致
     */
    static final String[] FILE_FIELDS = {"seqno", "acno", "acname", "cur_code", "amt", "bank_flag", "opp_bankno", "opp_bankname", "postscript"};

    /**
     * 银行受理后返回的业务流水号，存入付款供查询使用
     */
    static final String SERIAL_NO = "MYCCB_SALARY_SERIAL_NO";

    @Override
    public int getBatchSize() {
        // At most 500 payments go into one file and one request, the same size QueryPayImpl uses
        // for its queries.
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Only payments accepted by the inherited isSalary check are packed by this class.
        return isSalary(paymentInfo);
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The first payment supplies payer account, currency, payer name, package id and purpose
        // for the whole batch, so the batch should share these values; an empty list fails here
        // with an index error.
        PaymentInfo first = paymentInfos.get(0);

        StringBuilder file = new StringBuilder();
        // Each name is followed by '|', so the header ends with a separator just like every data
        // row; the nine names give nine separators.
        for (String field : FILE_FIELDS) {
            file.append(field).append('|');
        }
        file.append("\r\n");
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (PaymentInfo paymentInfo : paymentInfos) {
            // The amount is truncated, not rounded, to two decimals before it is both written and
            // summed, so the request total equals the sum of the file rows; e.g. 100.009 is
            // written and added as 100.00.
            BigDecimal amt = paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_DOWN);
            totalAmt = totalAmt.add(amt);
            // Columns follow FILE_FIELDS order: seqno is the bank detail sequence id that
            // QueryPayImpl later matches against returned records, bank_flag is 0 for a same-bank
            // payee and 1 otherwise, and the last three columns are blank rather than "null" when
            // unset.
            file.append(paymentInfo.getBankDetailSeqId()).append('|')
                    .append(paymentInfo.getIncomeAccNo()).append('|')
                    .append(paymentInfo.getIncomeAccName()).append('|')
                    .append(paymentInfo.getCurrency()).append('|')
                    .append(amt.toPlainString()).append('|')
                    .append(paymentInfo.is2SameBank() ? "0" : "1").append('|')
                    .append(nullAsBlank(paymentInfo.getIncomeCnaps())).append('|')
                    .append(nullAsBlank(paymentInfo.getIncomeBankName())).append('|')
                    .append(nullAsBlank(paymentInfo.getExplanation())).append('|')
                    .append("\r\n");
        }

        // The file name is built from the package id, e.g. package P001 gives P001.txt, and the
        // same name is sent in file_name below.
        String fileName = first.getPackageId() + ".txt";
        // The package id doubles as the request number in the common head for trade code 300002.
        Element ap = MyccbPacker.createCommonHead("300002", first.getPackageId(), "1");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", first.getAccNo());// 付款账号
        JDomUtils.addChild(body, "pay_cur_code", first.getCurrency());// 币种
        JDomUtils.addChild(body, "pay_acname", first.getAccName());// 付款户名
        JDomUtils.addChild(body, "batch_no", first.getPackageId());// 批次号
        JDomUtils.addChild(body, "tr_acdt", tradeDate());// 交易日期
        // Sum of the truncated row amounts, e.g. rows 300.00 and 400.00 give 700.00.
        JDomUtils.addChild(body, "amt", totalAmt.toPlainString());// 总金额
        // count and record_num both carry the number of payments, which is also the number of data
        // rows in the file.
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.size()));// 总笔数
        JDomUtils.addChild(body, "purpose", first.getExplanation());// 用途
        JDomUtils.addChild(body, "file_name", fileName);
        // Number of columns per row, 9, matching the header line of the file.
        JDomUtils.addChild(body, "field_num", String.valueOf(FILE_FIELDS.length));
        JDomUtils.addChild(body, "record_num", String.valueOf(paymentInfos.size()));

        // 文件须先于交易报文到达前置机，上传失败则不发代发请求
        try {
            new MyccbFileProxy().upload(fileName, file.toString());
        } catch (Exception e) {
            // Any upload failure, including a non-0000 reply from the proxy, ends pack with a
            // service exception that keeps the cause, so no request text is returned.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("[代发工资]上传文件失败", "PayImpl_0", PROJECT), e);
        }
        return MyccbPacker.createCommonMsg(ap);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element ap = MyccbParser.parseRoot(rspStr);
        Element head = ap.getChild("head");
        BankResponse response = MyccbParser.parseBankResponse(head);
        // The serial number is stored whatever the response code is, so a later query can still
        // send it; an empty value leaves the payments unchanged.
        String serialNo = JDomUtils.getChildTextNullAsBlank(head, "serial_no");
        if (!StringUtils.isEmpty(serialNo)) {
            PaymentInfoSysFiled.set(paymentInfos, SERIAL_NO, serialNo);
        }
        // Only the success code marks the batch SUBMITED; any other code marks it UNKNOWN rather
        // than FAIL, leaving the outcome to the result query.
        if (MyccbParser.SUCCESS.equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PayImpl_1", PROJECT), response.getResponseCode(), response.getResponseMessage());
        } else {
            log.info("代发工资提交返回：" + response.getResponseCode() + " " + response.getResponseMessage());
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "PayImpl_2", PROJECT), response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 交易日期：配置了测试时间时用测试时间，否则当天，格式 yyyyMMdd
     */
    static String tradeDate() {
        // The testTime bank parameter overrides the date; a value with spaces around it is trimmed
        // before use.
        String testTime = RequestContextUtils.getBankParameterValue(MyccbDcMetaDataImpl.testTime);
        if (!StringUtils.isEmpty(testTime) && !testTime.trim().isEmpty()) {
            return testTime.trim();
        }
        // Without testTime, today's date as eight digits in yyyyMMdd form.
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    /**
     * Keeps optional file columns empty instead of printing "null".
     */
    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // Same trade code as the request head built in pack.
        return "300002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资", "PayImpl_3", PROJECT);
    }
}
