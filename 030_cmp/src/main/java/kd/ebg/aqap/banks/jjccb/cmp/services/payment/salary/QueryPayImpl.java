/*
 * Queries the bank for the results of a batch salary payment in two rounds. pack builds a 200100
 * request for the first payment's submit date; parse reads that reply and finds the bank serial
 * number whose batch number equals the request's bank batch id. It then sends a 200201 detail
 * request through BatchQueryHelper and maps each detail record's status code onto the matching
 * payment. In both replies the records arrive inline in serial_record, or through a downloaded
 * file when the head's file_flag is "1". They are split on "|" into a grid whose first row is
 * skipped.
 */
package kd.ebg.aqap.banks.jjccb.cmp.services.payment.salary;

import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.jjccb.cmp.services.util.Common;
import kd.ebg.aqap.banks.jjccb.cmp.services.util.FileDownloadUtil;
import kd.ebg.aqap.banks.jjccb.cmp.services.util.Packer;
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
 * 批量代发结果查询：200100、200201
 */
public class QueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    private EBGLogger log = EBGLogger.getInstance().getLogger(QueryPayImpl.class);

    /**
     * At most 200 payments are queried in one request.
     */
    public int getBatchSize() {
        return 200;
    }

    /**
     * Needs a non-empty payment list whose first entry has a submit success time, because the
     * query date is read only from that entry.
     */
    public String pack(BankPayRequest bankPayRequest) {
        String tr_code = "200100";
        Element root = Packer.createCommonHead(tr_code, RequestContextUtils.getRequestContext().getBankRequestSeq(), "0");
        Element body = root.getChild("body");
        //同一批次肯定是同一天的
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String date = paymentInfos.get(0).getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(body, "start_date", date);
        JDomUtils.addChild(body, "end_date", date);

        String xmlMsg = JDomUtils.root2StringWithoutXMLDecAndPrettyFormat(root, RequestContextUtils.getCharset());
        return Common.createCommonMsg(xmlMsg);
    }

    /**
     * A reply code other than "0_0000" marks every payment UNKNOWN without reading the body.
     * Otherwise the body must hold at least one record, or a service exception is thrown.
     */
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        BankResponse bankResponse = Common.parseBankResponse(head);
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }
        Element body = root.getChild("body");
        String record_num = body.getChildTextTrim("record_num");
        String field_num = body.getChildTextTrim("field_num");
        // -1 stands for an absent count; it later fails the recordNum <= 0 test or checkFieldNum.
        int recordNum = -1;
        if (!StringUtils.isEmpty(record_num)) {
            recordNum = Integer.parseInt(record_num);
        }
        int fieldNum = -1;
        if (!StringUtils.isEmpty(field_num)) {
            fieldNum = Integer.parseInt(field_num);
        }

        if (recordNum <= 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("本次查询返回记录为空", "QueryPayImpl_5", "ebg-aqap-banks-jjccb-cmp", new Object[0]));
        } else {
            //recordNum > 0 确定批次流水号
            String file_flag = head.getChildTextTrim("file_flag");
            String serial_record = "";
            if ("1".equals(file_flag)) {
                log.info("本次批量代发结果查询返回'文件'");
                String file_name = body.getChildTextTrim("file_name");
                try {
                    serial_record = new FileDownloadUtil().doBiz(file_name);
                } catch (Exception e) {
                    log.error("从金蝶代理程序获取批量代发结果查询文件发生异常", e);
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("[批量代发结果查询]获取文件失败", "QueryPayImpl_6", "ebg-aqap-banks-jjccb-cmp", new Object[0]), e);
                }
            } else {
                serial_record = body.getChildTextTrim("serial_record");
            }

            // Each summary record needs column 0 (serial number) and column 1 (batch number).
            checkFieldNum(fieldNum, 2);
            String[][] mfs = parseMFS(serial_record, recordNum, fieldNum);

            String serial_no = "";
            // The first record whose batch number matches wins; later matches are ignored.
            for (int i = 0; i < mfs.length; i++) {
                String[] record = mfs[i];
                //某笔记录的批次号为入参指定的批次号
                String batchNo = record[1];
                if ((paymentInfos.get(0)).getBankBatchSeqId().equals(batchNo)) {
                    serial_no = record[0];
                    break;
                }
            }
            // Reached when no record matches, and also when the matching record's serial column is
            // empty.
            if (StringUtils.isEmpty(serial_no)) {
                //查询返回的记录中找不到对应的批次号,状态未知
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        String.format(ResManager.loadKDString("根据批次号:%1$s在银行响应报文中未找到对应的银行流水号",
                                "QueryPayImpl_10", "ebg-aqap-banks-jjccb-cmp", new Object[0]), paymentInfos.get(0).getBankBatchSeqId()),
                        bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
            } else {
                //按批次流水号查询明细：200201
                String requestStr = pack200201(paymentInfos, serial_no);
                String response = BatchQueryHelper.sendAndReceive(requestStr);
                return parse200201(paymentInfos, response);
            }
        }
    }

    /**
     * Works like the summary parse, but each of the 12-plus columns is per payment. Rows that
     * match no payment are skipped, so those payments keep whatever state they already had.
     */
    private EBBankPayResponse parse200201(List<PaymentInfo> paymentInfos, String response) {
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        Element head = root.getChild("head");
        BankResponse bankResponse = Common.parseBankResponse(head);
        if (!"0_0000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            return new EBBankPayResponse(paymentInfos);
        }
        Element body = root.getChild("body");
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

        if (recordNum <= 0) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("本次查询返回记录为空", "QueryPayImpl_5", "ebg-aqap-banks-jjccb-cmp", new Object[0]));
        } else {
            //recordNum > 0 解析批次内每笔明细的状态
            String file_flag = head.getChildTextTrim("file_flag");
            String serial_record = "";
            if ("1".equals(file_flag)) {
                log.info("本次批量代发结果明细查询返回'文件'");
                String file_name = body.getChildTextTrim("file_name");
                try {
                    serial_record = new FileDownloadUtil().doBiz(file_name);
                } catch (Exception e) {
                    log.error("从金蝶代理程序获取批量代发结果明细查询文件发生异常", e);
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("[批量转账结果明细查询]获取文件失败", "QueryPayImpl_9", "ebg-aqap-banks-jjccb-cmp", new Object[0]), e);
                }
            } else {
                serial_record = body.getChildTextTrim("serial_record");
            }


            // Index 11 (batch number) is the highest column read below, so at least 12 fields are
            // needed.
            checkFieldNum(fieldNum, 12);
            String[][] mfs = parseMFS(serial_record, recordNum, fieldNum);

            for (int i = 0; i < mfs.length; i++) {
                String ACNO = mfs[i][1];
                String ACNAME = mfs[i][3];
                String AMT = mfs[i][5];
                String SUMMARY = mfs[i][6];
                String STAT = mfs[i][9];
                String ERR_MSG = mfs[i][10];
                String BATCH_NO = mfs[i][11];
                // Columns used: 1 payee account, 3 payee name, 5 amount, 9 status code, 10 error
                // message, 11 batch number.
                PaymentInfo payInfo = findPaymentInfo(paymentInfos, BATCH_NO, ACNO, ACNAME, AMT);
                if (null != payInfo) {
                    // Status mapping: "9" is SUCCESS; "1", "6" and "7" are FAIL; "0", "2", "3",
                    // "4", "5" and "A" are SUBMITED; any other code, including empty, is UNKNOWN.
                    if ("9".equals(STAT)) {
                        EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUCCESS, ResManager.loadKDString("交易成功", "QueryPayImpl_1", "ebg-aqap-banks-jjccb-cmp", new Object[0]), STAT, ResManager.loadKDString("交易成功", "QueryPayImpl_1", "ebg-aqap-banks-jjccb-cmp", new Object[0]));
                    } else {
                        if (!"1".equals(STAT) && !"6".equals(STAT) && !"7".equals(STAT)) {
                            if (!"0".equals(STAT) && !"2".equals(STAT) && !"3".equals(STAT) && !"4".equals(STAT) && !"5".equals(STAT) && !"A".equals(STAT)) {
                                EBGBusinessUtils.setPaymentState(payInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "QueryPayImpl_0", "ebg-aqap-banks-jjccb-cmp", new Object[0]), STAT, ERR_MSG);
                            } else {
                                EBGBusinessUtils.setPaymentState(payInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "QueryPayImpl_3", "ebg-aqap-banks-jjccb-cmp", new Object[0]), STAT, ERR_MSG);
                            }
                        } else {
                            EBGBusinessUtils.setPaymentState(payInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败", "QueryPayImpl_2", "ebg-aqap-banks-jjccb-cmp", new Object[0]), STAT, ERR_MSG);
                        }
                    }
                }
            }

        }
        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * Returns the first payment that matches, or null. The batch number is compared with the first
     * payment's package id, so that test is the same for every element; only account, name and
     * amount separate payments within the batch.
     */
    private PaymentInfo findPaymentInfo(List<PaymentInfo> infos, String BATCH_NO, String ACNO, String ACNAME, String AMT) {
        String packageId = infos.get(0).getPackageId();
        for (PaymentInfo pay : infos) {
            //按批次号、收方账号、收方户名、金额匹配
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
     * Asks for the details of one bank serial number on the first payment's submit date, also
     * passing the batch's bank batch id.
     */
    private String pack200201(List<PaymentInfo> paymentInfos, String serial_no) {
        String tr_code = "200201";
        Element root = Packer.createCommonHead(tr_code, RequestContextUtils.getRequestContext().getBankRequestSeq(), "");
        Element body = root.getChild("body");
        String date = paymentInfos.get(0).getSubmitSuccessTime().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        JDomUtils.addChild(body, "tr_acdt", date);
        JDomUtils.addChild(body, "serial_no", serial_no);
        JDomUtils.addChild(body, "batch_no", paymentInfos.get(0).getBankBatchSeqId());
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        return Common.createCommonMsg(xmlMsg);
    }

    // 按"|"拆分，跳过首行fieldNum个字段后按记录数、字段数组成二维数组
    private String[][] parseMFS(String content, int recordNum, int fieldNum) {
        String[] allRecord = StringUtils.split(content, "|");
        // A null split result is treated as zero tokens, so it fails the size check instead of
        // throwing a NullPointerException.
        int available = allRecord == null ? 0 : allRecord.length;
        // The product is computed in long so that large counts from the bank cannot overflow int
        // and slip past the check. A recordNum of 0 passes here and gives an empty array.
        if (recordNum < 0 || fieldNum <= 0 || ((long) recordNum + 1L) * (long) fieldNum > (long) available) {
            throw EBExceiptionUtil.serviceException("银行响应报文记录数或字段数与返回内容不一致");
        }
        String[][] result = new String[recordNum][fieldNum];
        for (int i = 0; i < recordNum; ++i) {
            for (int j = 0; j < fieldNum; ++j) {
                // Row i is read from offset (i + 1) * fieldNum, which skips the first row of
                // tokens.
                result[i][j] = allRecord[(i + 1) * fieldNum + j];
            }
        }
        return result;
    }

    /**
     * Guards the fixed column indexes the callers read, so a short reply throws a service
     * exception instead of an ArrayIndexOutOfBoundsException.
     */
    private void checkFieldNum(int fieldNum, int minFields) {
        if (fieldNum < minFields) {
            throw EBExceiptionUtil.serviceException("银行响应报文字段数不足");
        }
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public String recv(InputStream inputStream) {
        // The raw stream is read by the parent class first, then unwrapped by Common.parseRecvMsg
        // before parse sees it.
        return Common.parseRecvMsg(super.recv(inputStream));
    }
}
