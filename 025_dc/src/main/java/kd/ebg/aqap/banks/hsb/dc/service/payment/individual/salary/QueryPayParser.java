/*
 * Reads the 200201 salary batch result and updates the given payments' states in place. A failed
 * reply marks all payments UNKNOWN, and a reply without usable rows leaves them unchanged.
 * Otherwise the rows, from a file or from serial_record, are split by HSB_DC_Packer.parseRecords,
 * matched to payments and mapped through HSBPayHelper.setStateByStat. The same list is returned on
 * all three paths.
 */
package kd.ebg.aqap.banks.hsb.dc.service.payment.individual.salary;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hsb.dc.HSB_DCFileHelper;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Packer;
import kd.ebg.aqap.banks.hsb.dc.HSB_DC_Parser;
import kd.ebg.aqap.banks.hsb.dc.service.payment.HSBPayHelper;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发工资结果明细查询（200201交易）应答
 * record_num、field_num 为记录数、字段数；file_flag=1 时记录在 file_name 文件中，否则在 serial_record 中。
 * 记录以 "|" 分隔，首行为字段名；各字段依次为：明细流水号、收款账号、币种、收款户名、金额、流水状态、错误信息。
 */
public class QueryPayParser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);

    /**
     * Column positions within a row; index 2, the currency, is not read.
     */
    private static final int SEQ_NO = 0;
    private static final int ACNO = 1;
    private static final int ACNAME = 3;
    private static final int AMT = 4;
    private static final int STAT = 5;
    private static final int ERR_MSG = 6;
    /**
     * A field_num below 7 would put ERR_MSG, index 6, outside a row.
     */
    private static final int MIN_FIELD_NUM = 7;

    public static EBBankPayResponse parseQueryPay(List<PaymentInfo> paymentInfos, String responseStr) {
        Element ap = HSB_DC_Packer.parseRoot(responseStr);
        BankResponse response = HSB_DC_Parser.parseResponeCode(ap);
        if (HSB_DC_Parser.isFailed(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QueryPayParser_0", "ebg-aqap-banks-hsb-dc", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        Element head = ap.getChild("head");
        Element body = JDomUtils.getChildElementNotNull(ap, "body");
        int recordNum = HSB_DC_Packer.toInt(body.getChildTextTrim("record_num"));
        int fieldNum = HSB_DC_Packer.toInt(body.getChildTextTrim("field_num"));
        // A field_num that is too small raises no error here; it is treated like zero rows, and
        // the payments keep their states.
        if (recordNum <= 0 || fieldNum < MIN_FIELD_NUM) {
            // 银行还没有批次明细，状态不变，稍后再查
            logger.info("徽商银行代发结果查询未返回明细，记录数：" + recordNum + "，字段数：" + fieldNum);
            return new EBBankPayResponse(paymentInfos);
        }
        String content;
        if ("1".equals(head.getChildTextTrim("file_flag"))) {
            content = HSB_DCFileHelper.readFile(JDomUtils.getChildTextTrimNotNull(body, "file_name",
                    ResManager.loadKDString("文件名", "QueryPayParser_1", "ebg-aqap-banks-hsb-dc", new Object[0])));
        } else {
            content = JDomUtils.getChildTextNullAsBlank(body, "serial_record");
        }
        String[][] records = HSB_DC_Packer.parseRecords(content, recordNum, fieldNum);
        for (String[] record : records) {
            // Rows that match no payment are skipped, and payments that no row matches keep their
            // previous state.
            PaymentInfo paymentInfo = findPaymentInfo(paymentInfos, record);
            if (paymentInfo != null) {
                HSBPayHelper.setStateByStat(paymentInfo, record[STAT], record[ERR_MSG]);
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 先按明细流水号找，没有时按收款账号、户名和金额（按数值比较）找
     */
    private static PaymentInfo findPaymentInfo(List<PaymentInfo> paymentInfos, String[] record) {
        PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, record[SEQ_NO]);
        if (paymentInfo != null) {
            return paymentInfo;
        }
        for (PaymentInfo pay : paymentInfos) {
            // Account and name must match exactly as trimmed text, while amounts compare by value.
            // The first matching payment wins, so two payees with identical account, name and
            // amount both resolve to the earlier one.
            if (record[ACNO].equals(pay.getIncomeAccNo()) && record[ACNAME].equals(pay.getIncomeAccName())
                    && pay.getAmount() != null && isSameAmount(pay.getAmount(), record[AMT])) {
                return pay;
            }
        }
        return null;
    }

    private static boolean isSameAmount(BigDecimal amount, String text) {
        try {
            // compareTo ignores scale, so 100.0 matches a payment of 100.00, where equals would
            // not.
            return amount.compareTo(new BigDecimal(text)) == 0;
        } catch (NumberFormatException e) {
            // Unparseable amount text counts as no match instead of failing the whole reply.
            return false;
        }
    }
}
