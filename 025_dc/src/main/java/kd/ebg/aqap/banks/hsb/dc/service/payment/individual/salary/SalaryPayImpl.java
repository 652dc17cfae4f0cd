/*
 * Packs a salary batch into an upload file plus a batch message, then reads the bank's acceptance
 * reply. pack writes a header row and then one '|'-terminated row per payment, cutting each amount
 * to two decimals and adding it to a running total. It uploads the file, named after the package
 * id, before it builds the message body from the first payment's payer fields together with the
 * total, the count and the file name. parse stores the reply head's serial number on every payment
 * and marks them all SUBMITED or UNKNOWN. The final result is left to SalaryQueryPayImpl, the
 * class that defaultQueryClass returns.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSBUtils;
import kd.ebg.aqap.banks.hsb.dc.HSB_DCFileHelper;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Parser;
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
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发工资（300002交易）：收款明细写成文件经前置机文件端口上传，再发送批次报文；结果由 SalaryQueryPayImpl（200201交易）查询
 * 文件首行为字段名，每条明细一行、各字段以 "|" 结尾：明细流水号|收款账号|币种|收款户名|金额|附言|
 */
public class SalaryPayImpl extends AbstractPayImpl implements IPay {

    /** 应答头中的银行流水号保存在付款信息的系统字段中，查询时带上 */
    public static final String SERIAL_NO_KEY = "HSBSerialNo";

    /**
     * Header row of the upload file; every field, the last one included, ends with '|', just like
     * the data rows below it.
     */
    private static final String FILE_HEAD = "seqno|acno|cur_code|acname|amt|postscript|";

    /**
     * Fields per row sent as field_num; it must stay equal to the six columns of FILE_HEAD.
     */
    private static final String FIELD_NUM = "6";

    @Override
    public int getBatchSize() {
        // Largest number of payments this class takes in one batch.
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The payer account, currency, name, use, package id, batch id and explanation all come
        // from the first payment, so the list must not be empty and its payments are taken to
        // share these values.
        PaymentInfo first = paymentInfos.get(0);
        StringBuilder file = new StringBuilder(FILE_HEAD).append("\r\n");
        BigDecimal total = BigDecimal.ZERO;
        for (PaymentInfo paymentInfo : paymentInfos) {
            // Amounts are truncated, not rounded: 100.567 becomes 100.56. The total is added up
            // from the truncated values, so the body's amt always equals the sum of the file rows;
            // for example 300.00 and 400.00 give 700.00.
            BigDecimal amount = paymentInfo.getAmount().setScale(2, RoundingMode.DOWN);
            total = total.add(amount);
            file.append(paymentInfo.getBankDetailSeqId()).append('|')
                    .append(paymentInfo.getIncomeAccNo()).append('|')
                    .append(paymentInfo.getCurrency()).append('|')
                    .append(paymentInfo.getIncomeAccName()).append('|')
                    .append(amount.toPlainString()).append('|')
                    .append(nullAsBlank(paymentInfo.getExplanation())).append('|')
                    .append("\r\n");
        }
        // The same package id is also sent as batch_no, so file_name and batch_no refer to the
        // same batch.
        String fileName = first.getPackageId() + ".txt";
        // The upload must succeed before any message is built; on failure a service exception is
        // thrown and no batch message is sent.
        try {
            HSB_DCFileHelper.uploadFile(fileName, file.toString());
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("[代发工资]上传文件失败",
                    "SalaryPayImpl_1", "ebg-aqap-banks-hsb-dc", new Object[0]), e);
        }

        // Common head built from this class's biz code 300002 and the first payment's bank batch
        // id.
        Element ap = HSB_DC_Packer.createCommonHead(getBizCode(), first.getBankBatchSeqId(), "1");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", first.getAccNo()); // 付款账号
        JDomUtils.addChild(body, "pay_cur_code", first.getCurrency()); // 付款币种
        JDomUtils.addChild(body, "pay_acname", first.getAccName()); // 付款户名
        JDomUtils.addChild(body, "supply_item", HSBUtils.getHsbUseCode(first.getUseCn())); // 代发项目（用途代码）
        JDomUtils.addChild(body, "batch_no", first.getPackageId()); // 批次号
        JDomUtils.addChild(body, "amt", total.toPlainString()); // 总金额
        // count and record_num both hold the number of payments, which is also the number of data
        // rows in the file.
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.size())); // 总笔数
        JDomUtils.addChild(body, "purpose", nullAsBlank(first.getExplanation())); // 用途
        JDomUtils.addChild(body, "file_name", fileName); // 文件名
        JDomUtils.addChild(body, "field_num", FIELD_NUM); // 每行字段数
        JDomUtils.addChild(body, "record_num", String.valueOf(paymentInfos.size())); // 记录数
        return HSB_DC_Packer.createMsg(ap);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element ap = HSB_DC_Packer.parseRoot(responseStr);
        BankResponse response = HSB_DC_Parser.parseResponeCode(ap);
        // Serial number read from the reply head; when it is empty nothing is stored.
        String serialNo = ap.getChild("head").getChildTextTrim(HSBUtils.SERIAL_NO);
        if (!StringUtils.isEmpty(serialNo)) {
            // Written into every payment's system fields under SERIAL_NO_KEY, where the query can
            // pick it up.
            PaymentInfoSysFiled.set(paymentInfos, SERIAL_NO_KEY, serialNo);
        }
        // 受理成功只表示银行已收到批次，最终结果由 200201 查询
        if (!HSB_DC_Parser.isFailed(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "SalaryPayImpl_2", "ebg-aqap-banks-hsb-dc", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            // A failed code marks all payments UNKNOWN, not FAIL, so their final state is left to
            // the query.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "SalaryPayImpl_3", "ebg-aqap-banks-hsb-dc", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * StringBuilder.append(null) would write the text "null" into the file or the purpose field; a
     * blank goes there instead.
     */
    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Relies on the inherited isSalary check to decide whether this class handles the payment.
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
        return ResManager.loadKDString("代发工资(300002交易)", "SalaryPayImpl_4", "ebg-aqap-banks-hsb-dc", new Object[0]);
    }
}
