/*
 * Sends the salary result detail query (trade 200201) for one batch and turns the bank's reply
 * into a state for each payment. pack takes the submit date, the bank serial and the batch number
 * from the first payment only, so all payments in one request are treated as one batch. Packer
 * builds the common head, and Common adds the declaration and the length head. parse checks the
 * reply head, then reads pipe-separated records, either inline or from a downloaded file. It pairs
 * each record with one payment not yet matched, and setState maps the record's status code to a
 * payment state.
 */
package kd.ebg.aqap.banks.srb.cmp.services.payment.salary;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Common;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Constants;
import kd.ebg.aqap.banks.srb.cmp.services.utils.FileUtil;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Packer;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Parser;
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
 * 代发工资结果明细查询-交易码200201
 * 按代发时的批次号（包号）和银行返回的流水号查询批次内每笔明细的处理状态
 */
public class QrySalaryPaymentImpl extends AbstractQueryPayImpl implements IQueryPay, Constants {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(QrySalaryPaymentImpl.class);

    private static final String PROJECT = "ebg-aqap-banks-srb-cmp";

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Only the first payment supplies the query keys, and get(0) throws when the request holds
        // no payments.
        PaymentInfo first = paymentInfos.get(0);
        Element ap = Packer.createCommonHead(TR_CODE_SALARY_QUERY, RequestContextUtils.getRequestContext().getBankRequestSeq(), FILE_FLAG_NONE);
        Element body = ap.getChild("body");
        // 代发提交日期：同一批次在同一天提交
        LocalDateTime submitTime = first.getSubmitSuccessTime() != null ? first.getSubmitSuccessTime() : first.getRequestTime();
        String trAcdt = submitTime == null ? "" : submitTime.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        // The bank serial is read from the payment's SRBSerialNo system field, and a missing value
        // is sent as an empty element.
        String serialNo = PaymentInfoSysFiled.get(first, "SRBSerialNo");
        JDomUtils.addChild(body, "tr_acdt", trAcdt); // 提交日期
        JDomUtils.addChild(body, "serial_no", serialNo == null ? "" : serialNo); // 代发时银行返回的流水号
        JDomUtils.addChild(body, "batch_no", first.getPackageId()); // 批次号
        // The XML is rendered without a declaration because createCommonMsg prepends its own, in
        // the same charset, before adding the 8-digit length head.
        String requestXml = JDomUtils.root2StringWithoutXMLDeclaration(ap, Common.getCharset());
        return Common.createCommonMsg(requestXml);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspMsg) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // parseRecvMsg drops everything before the first '<', which removes the length head before
        // the XML is parsed.
        Element ap = JDomUtils.string2Root(Common.parseRecvMsg(rspMsg), Common.getCharset());
        Element head = ap.getChild("head");
        BankResponse response = Common.parseBankResponse(head);
        // 查询交易本身不成功时，付款结果仍不确定，保持未知由下次查询确认
        if (!SUCCESS_CODE.equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QrySalaryPaymentImpl_0", PROJECT, new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }

        Element body = JDomUtils.getChildElementNotNull(ap, "body");
        // toInt returns -1 for a blank value, so a missing record_num fails the empty check and a
        // missing field_num fails the field-count check below.
        int recordNum = toInt(body.getChildTextTrim("record_num"));
        int fieldNum = toInt(body.getChildTextTrim("field_num"));
        if (recordNum <= 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("本次查询返回记录为空",
                    "QrySalaryPaymentImpl_1", PROJECT, new Object[0]));
        }
        // At least 12 fields are needed because the highest index read is SALARY_REC_BATCH_NO,
        // which is 11; any extra fields are carried along but never read.
        if (fieldNum < SALARY_REC_FIELD_NUM) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行响应报文字段数不足",
                    "QrySalaryPaymentImpl_2", PROJECT, new Object[0]));
        }

        String serialRecord;
        // A file_flag of 1 means the records are in the file named by body.file_name; any other
        // value, including a missing flag, takes serial_record from the body.
        if (FILE_FLAG_FILE.equals(head.getChildTextTrim("file_flag"))) {
            // 明细较多时银行以文件返回，通过金蝶代理程序下载
            String fileName = JDomUtils.getChildTextTrimNotNull(body, "file_name",
                    ResManager.loadKDString("文件名", "QrySalaryPaymentImpl_3", PROJECT, new Object[0]));
            log.info("代发工资结果明细查询返回文件：" + fileName);
            serialRecord = new FileUtil().downloadFile(fileName);
        } else {
            serialRecord = body.getChildTextTrim("serial_record");
        }

        String[][] records = splitRecords(serialRecord, recordNum, fieldNum);
        // 同一批次中收款人、金额相同的多笔逐笔对应：已对应过的付款不再参与匹配；银行没有返回的付款保持原状态
        Set<PaymentInfo> matched = Collections.newSetFromMap(new IdentityHashMap<PaymentInfo, Boolean>());
        for (String[] record : records) {
            PaymentInfo paymentInfo = null;
            // Candidates are scanned in request order, so among payments that look identical, the
            // earlier payment takes the earlier record.
            for (PaymentInfo candidate : paymentInfos) {
                if (!matched.contains(candidate) && Parser.findPaymentInfo(candidate, record[SALARY_REC_BATCH_NO],
                        record[SALARY_REC_ACNO], record[SALARY_REC_ACNAME], record[SALARY_REC_AMT]) != null) {
                    paymentInfo = candidate;
                    break;
                }
            }
            // A record that matches no remaining payment is skipped without error, and a payment
            // that no record claims keeps the state it already had.
            if (paymentInfo == null) {
                continue;
            }
            matched.add(paymentInfo);
            setState(paymentInfo, record[SALARY_REC_STAT], record[SALARY_REC_ERR_MSG]);
        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 明细状态：9 成功；1、6、7 失败；0、2、3、4、5、A 处理中；其他未知
     */
    private void setState(PaymentInfo paymentInfo, String stat, String errMsg) {
        if ("9".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                    ResManager.loadKDString("交易成功", "QrySalaryPaymentImpl_4", PROJECT, new Object[0]), stat, errMsg);
        } else if ("1".equals(stat) || "6".equals(stat) || "7".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                    ResManager.loadKDString("交易失败", "QrySalaryPaymentImpl_5", PROJECT, new Object[0]), stat, errMsg);
        } else if ("0".equals(stat) || "2".equals(stat) || "3".equals(stat) || "4".equals(stat)
                || "5".equals(stat) || "A".equals(stat)) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "QrySalaryPaymentImpl_6", PROJECT, new Object[0]), stat, errMsg);
        } else {
            // Any code outside the listed sets, including a null status, becomes UNKNOWN rather
            // than FAIL, so an unrecognised code never marks a payment as failed.
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易结果未知", "QrySalaryPaymentImpl_0", PROJECT, new Object[0]), stat, errMsg);
        }
    }

    /**
     * serial_record 按 "|" 拆分，首行为 fieldNum 个字段名，其后每 fieldNum 个字段为一条记录
     */
    private String[][] splitRecords(String content, int recordNum, int fieldNum) {
        // Line breaks are removed first, so a header row and records sent on separate lines still
        // form one pipe-separated sequence.
        String[] fields = StringUtils.split(content == null ? "" : content.replace("\r", "").replace("\n", ""), "|");
        int available = fields == null ? 0 : fields.length;
        // The product is computed in long so that a large recordNum times fieldNum cannot overflow
        // int. It needs the header row plus recordNum rows; for example, recordNum 2 with fieldNum
        // 12 needs at least 36 tokens, and any tokens beyond that are ignored.
        if (((long) recordNum + 1L) * fieldNum > available) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行响应报文记录数或字段数与返回内容不一致",
                    "QrySalaryPaymentImpl_7", PROJECT, new Object[0]));
        }
        String[][] records = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; i++) {
            for (int j = 0; j < fieldNum; j++) {
                // Row i starts after the header row, at (i+1)*fieldNum; with fieldNum 12, the
                // second record (i = 1) takes tokens 24 to 35.
                records[i][j] = fields[(i + 1) * fieldNum + j];
            }
        }
        return records;
    }

    private static int toInt(String value) {
        if (StringUtils.isEmpty(value)) {
            return -1;
        }
        try {
            // A non-numeric value is reported in a service exception that carries the raw text,
            // instead of surfacing as a NumberFormatException.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的数值不合法：%s",
                    "QrySalaryPaymentImpl_8", PROJECT, new Object[0]), value), e);
        }
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // This is the same trade code that pack writes into the request head.
        return TR_CODE_SALARY_QUERY;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资结果明细查询 (200201交易)", "QrySalaryPaymentImpl_9", PROJECT, new Object[0]);
    }
}
