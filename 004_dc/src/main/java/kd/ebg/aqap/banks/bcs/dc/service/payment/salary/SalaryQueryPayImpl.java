/*
 * Queries the outcome of a salary batch sent by SalaryPayImpl and sets each payment's state from
 * the bank's detail records. pack sends the package id, the HRXJBSerialNo value stored at submit
 * time, and the submit date. parse checks the head code, reads the detail text either from a
 * downloaded file or from the serial_record element, and cuts that text into rows with
 * parseRecord. findPaymentInfo ties each row to a payment by batch number, account, name and
 * amount, and payments with no matching row are not touched by the per-row step.
 */
package kd.ebg.aqap.banks.bcs.dc.service.payment.salary;

import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bcs.dc.service.proxy.FileDownLoadUtil;
import kd.ebg.aqap.banks.bcs.dc.util.Common;
import kd.ebg.aqap.banks.bcs.dc.util.Packer;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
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
 * 代发工资查询
 */
public class SalaryQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    EBGLogger log = EBGLogger.getInstance().getLogger(SalaryQueryPayImpl.class);

    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // Only the first payment is read, so its package id, serial number and submit time stand
        // for the whole batch.
        PaymentInfo paymentInfo = bankPayRequest.getPaymentInfos().get(0);
        String tr_code = "200201";
        // The request number comes from the request context's bank sequence, while the submit
        // message used the package id.
        String req_no = RequestContextUtils.getRequestContext().getBankRequestSeq();
        Element ap = Packer.createCommonHead(tr_code, req_no, "0");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "batch_no", paymentInfo.getPackageId());
        JDomUtils.addChild(body, "serial_no", PaymentInfoSysFiled.get(paymentInfo, "HRXJBSerialNo"));
        JDomUtils.addChild(body, "cms_corp_no", "");
        // The submit time is formatted as eight digits in year, month, day order, so it must be
        // set before this query runs.
        String d = paymentInfo.getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(body, "tr_acdt", d);
        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        return Common.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        rspStr = Common.parseRecvMsg(rspStr);
        Element ap = JDomUtils.string2Root(rspStr, encoding);

        Element head = ap.getChild("head");
        BankResponse response = Common.parseBankResponse(head);
        // A failed head code marks the whole batch UNKNOWN, not FAIL, because nothing is known
        // about single records.
        if (!"0_0000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "SalaryQueryPayImpl_0", "ebg-aqap-banks-bcs-dc", new Object[0]), response.getResponseCode(), response.getResponseMessage());
        } else {
            Element body = ap.getChild("body");
            String record_num = body.getChildTextTrim("record_num");
            String field_num = body.getChildTextTrim("field_num");

            // -1 marks a missing value; non-numeric text makes Integer.parseInt throw
            // NumberFormatException.
            int recordNum = -1;
            if (!StringUtils.isEmpty(record_num)) {
                recordNum = Integer.parseInt(record_num);
            }
            int fieldNum = -1;
            if (!StringUtils.isEmpty(field_num)) {
                fieldNum = Integer.parseInt(field_num);
            }

            // This covers both a missing record_num (-1) and zero, and the raw text is put into
            // the message.
            if (recordNum < 1) {
                //银行未返回记录时，设置为未知
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, String.format(ResManager.loadKDString("交易结果未知，银行返回记录条数=%s", "SalaryQueryPayImpl_6", "ebg-aqap-banks-bcs-dc", new Object[0]), record_num), "", "");
                return new EBBankPayResponse(paymentInfos);
            }

            //file_flag为1时从银行推送文件读取明细，否则取报文中的serial_record
            String content;
            String file_flag = head.getChildTextTrim("file_flag");
            // file_flag is read from the head, while file_name and serial_record are read from the
            // body.
            if ("1".equals(file_flag)) {
                String file_name = body.getChildTextTrim("file_name");
                log.info("本次[代发工资结果明细查询]获取银行推送文件" + file_name);
                try {
                    FileDownLoadUtil fileUtil = new FileDownLoadUtil();
                    content = fileUtil.doBiz(file_name);
                } catch (Exception e) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("[代发工资结果查询]获取银行推送文件失败", "SalaryQueryPayImpl_2", "ebg-aqap-banks-bcs-dc", new Object[0]), e);
                }
            } else {
                log.info("本次[代发工资结果明细查询]响应报文");
                content = body.getChildTextTrim("serial_record");
            }
            log.info("本次[代发工资结果明细查询]的具体内容：" + content);

            // Each returned row has exactly fieldNum columns.
            String[][] rs = parseRecord(content, recordNum, fieldNum);

            for (int i = 0; i < rs.length; i++) {
                // Columns up to index 11 are read, so shorter rows are skipped; if fieldNum is
                // below 12, every row is skipped and no state changes.
                if (rs[i].length < 12) {
                    continue;
                }
                String ACNO = rs[i][1];
                String ACNAME = rs[i][3];
                String AMT = rs[i][5];
                String SUMMARY = rs[i][6];

                String STAT = rs[i][9]; // 交易状态
                String ERR_MSG = rs[i][10]; // 错误说明
                String BATCH_NO = rs[i][11]; // 批量号

                // The amount is compared as plain text, so scale matters: a stored 100.00 matches
                // "100.00" but not "100".
                PaymentInfo payInfo = findPaymentInfo(paymentInfos, BATCH_NO, ACNO, ACNAME, AMT);

                if (null != payInfo) {
                    // Status 9 sets SUCCESS and 6 sets FAIL with the bank's error text; any other
                    // status sets UNKNOWN and keeps the status and error text.
                    if ("9".equals(STAT)) { // 成功
                        EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "SalaryQueryPayImpl_3", "ebg-aqap-banks-bcs-dc", new Object[0]), STAT, ResManager.loadKDString("交易成功", "SalaryQueryPayImpl_3", "ebg-aqap-banks-bcs-dc", new Object[0]));
                    } else if ("6".equals(STAT)) { // 失败
                        EBGBusinessUtils.setPaymentState(payInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "SalaryQueryPayImpl_4", "ebg-aqap-banks-bcs-dc", new Object[0]), STAT, ERR_MSG);
                    } else {
                        EBGBusinessUtils.setPaymentState(payInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "SalaryQueryPayImpl_0", "ebg-aqap-banks-bcs-dc", new Object[0]), STAT, ERR_MSG);
                    }
                }
            }
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Scans the list in order and returns the first payment that matches, so among payments with
     * equal account, name and amount the earliest always wins; it returns null when none match.
     */
    private PaymentInfo findPaymentInfo(List<PaymentInfo> infos, String BATCH_NO, String ACNO, String ACNAME, String AMT) {
        // The package id is taken once from the first payment, so a row whose batch number differs
        // from it matches no payment.
        String packageId = infos.get(0).getPackageId();
        for (PaymentInfo pay : infos) {
            if (packageId.equals(BATCH_NO)
                    && pay.getIncomeAccNo().equals(ACNO)
                    && pay.getIncomeAccName().equals(ACNAME)
                    && pay.getAmount().toPlainString().equals(AMT)) {
                return pay;
            }
        }
        return null;
    }

    /**
     * Splits the whole text on pipes into one flat token list and rebuilds rows of fieldNum
     * tokens, treating the first fieldNum tokens as the header.
     */
    private String[][] parseRecord(String serial_record, int recordNum, int fieldNum) {
        final String[] allrecord = StringUtils.split(serial_record, "|");
        log.info("[代发工资结果明细查询] fieldNum =" + fieldNum + ", recordNum =" + recordNum + ", allrecord.length =" + allrecord.length);

        // Non-positive counts, including the -1 markers from parse, give an empty array.
        if (fieldNum <= 0 || recordNum <= 0) {
            return new String[0][];
        }
        // Only complete groups count, minus the header: with 40 tokens and fieldNum 12, 40/12 is 3
        // and 3 - 1 gives 2. A requested recordNum of 5 is then cut to 2, row 0 reads tokens 12 to
        // 23, row 1 reads 24 to 35, and the last 4 tokens are ignored.
        int availableRecords = allrecord.length / fieldNum - 1;
        if (availableRecords <= 0) {
            return new String[0][];
        }
        if (recordNum > availableRecords) {
            recordNum = availableRecords;
        }

        // 跳过第一行表头
        String[][] r2 = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
                r2[i][j] = allrecord[(i + 1) * fieldNum + j];
            }
        }
        return r2;
    }

    @Override
    public String getDeveloper() {
        return "sk";
    }

    @Override
    public String getBizCode() {
        return "200201";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资查询", "SalaryQueryPayImpl_5", "ebg-aqap-banks-bcs-dc", new Object[0]);
    }
}
