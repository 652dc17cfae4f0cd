/*
 * Sends a batch salary payment (trade code 300002) in two parts: pack writes a pipe-delimited
 * detail file, uploads it through FileUtil, and then returns an XML request that names that file.
 * The request body takes the payer details and the batch number from the first payment and adds
 * the record count and the summed amount. parse reads the bank's reply head, stores any serial
 * number on the payments, and sets every payment in the batch to submitted or unknown. match
 * routes payments whose sub-business type is pay_for_salary here, and QrySalaryPaymentImpl is the
 * default class for querying their results.
 */
package kd.ebg.aqap.banks.srb.cmp.services.payment.salary;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Common;
import kd.ebg.aqap.banks.srb.cmp.services.utils.FileUtil;
import kd.ebg.aqap.banks.srb.cmp.services.utils.Packer;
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
 * 代发工资-交易码300002
 */

public class SalaryPaymentImpl extends AbstractPayImpl implements IPay {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(SalaryPaymentImpl.class);

    @Override
    public int getBatchSize() {
        return 0;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments sent by this class are followed up with QrySalaryPaymentImpl unless another
        // query class is configured.
        return QrySalaryPaymentImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // The list must not be empty: get(0) below supplies the package id, payer account and
        // explanation, so an empty batch skips the loop and then fails at the first get(0).
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        StringBuilder msg = new StringBuilder();
        // The header line holds six field names, which matches field_num 6 in the request; each
        // detail line also ends with a trailing "|".
        msg.append("acno").append("|").append("cur_code").append("|").append("acname").append("|")
                .append("cardflag").append("|").append("amt").append("|").append("postscript").append("|");
        // Running sum of the amounts truncated to two places, as each detail line below is. It
        // becomes the "amt" total, so the total matches the sum of the detail lines.
        BigDecimal totalAmt = new BigDecimal("0.00");
        for (int i = 0; i < paymentInfos.size(); i++) {
            // 交易金额
            BigDecimal amt = paymentInfos.get(i).getAmount();
            totalAmt = totalAmt.add(amt.setScale(2, BigDecimal.ROUND_DOWN));

            // CRLF is written before each record rather than after it, so the file has no line
            // break after the last record.
            msg.append("\r\n");
            msg.append(paymentInfos.get(i).getIncomeAccNo()).append("|"); // 收款账号
            msg.append(paymentInfos.get(i).getCurrency()).append("|"); // 币种
            msg.append(paymentInfos.get(i).getIncomeAccName()).append("|"); // 收款人名称
            // The card/passbook flag is left blank, but the separator is still written so each
            // line keeps six fields.
            msg.append("").append("|"); // 卡折标志
            // ROUND_DOWN truncates and does not round: amounts 10.005 and 20.019 are written as
            // 10.00 and 20.01, and the total becomes 30.01.
            String amount = amt.setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
            msg.append(amount).append("|"); // 发生金额
            msg.append(paymentInfos.get(i).getExplanation()).append("|"); // 附言

        }

        String tr_code = "300002";
        // The common head is built from the trade code and the first payment's package id, and the
        // body element is then taken from it by name.
        Element ap = Packer.createCommonHead(tr_code, paymentInfos.get(0).getPackageId(), "1");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", paymentInfos.get(0).getAccNo());// 付款方账号
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos.get(0).getCurrency());// 付款方账户币种
        JDomUtils.addChild(body, "pay_acname", paymentInfos.get(0).getAccName());// 付款方名称
        JDomUtils.addChild(body, "pay_accaddr", "");// 付款方地址
        JDomUtils.addChild(body, "as_flag", "0");// 代理行/分行标志
        JDomUtils.addChild(body, "as_acno", "");// 代理行账号
        JDomUtils.addChild(body, "as_acname", "");// 代理行名称
        JDomUtils.addChild(body, "vir_acno", "");
        JDomUtils.addChild(body, "vir_acname", "");
        JDomUtils.addChild(body, "supply_item", "0001");// 主供应商
        // The batch number and the file name both come from the package id, so the request points
        // to the file uploaded below.
        JDomUtils.addChild(body, "batch_no", paymentInfos.get(0).getPackageId());// 批次号
        // The count and record_num both equal the number of payments, and each payment is one line
        // of the file.
        JDomUtils.addChild(body, "count", "" + paymentInfos.size() );// 批量数量
        // This is the sum of the truncated amounts, so it matches the detail lines exactly.
        JDomUtils.addChild(body, "amt", totalAmt.toPlainString()); // 发送总金额
        JDomUtils.addChild(body, "purpose", paymentInfos.get(0).getExplanation()); // 用途
        JDomUtils.addChild(body, "postscript", paymentInfos.get(0).getExplanation()); // 附言
        JDomUtils.addChild(body, "qry_auth", "");
        String fileName = paymentInfos.get(0).getPackageId() + ".txt";
        JDomUtils.addChild(body, "file_name", fileName);// 文件名
        JDomUtils.addChild(body, "field_num", ""+6);// 域个数
        JDomUtils.addChild(body, "record_num", ""+paymentInfos.size());// 记录数

        // The request context's charset is used here and again in parse, so the request and its
        // reply use the same encoding.
        String charset = RequestContextUtils.getCharset();
        String requestXml = JDomUtils.root2StringWithoutXMLDeclaration(ap, charset);
        log.info("---代发文件内容:", msg.toString());
        try{
            // The upload runs inside pack. Any failure is rethrown as a service exception, so no
            // request message is produced for a batch whose file was not uploaded.
            FileUtil fileUtil = new FileUtil();
            //上传文件
            fileUtil.uploadFile(fileName,msg.toString());
        }catch(Exception e){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("###[代发工资]上传文件失败",
                    "SalaryPaymentImpl_0","ebg-aqap-banks-srb-cmp", new Object[0]),e);
        }

        return Common.createCommonMsg(requestXml);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspMsg) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String charset = RequestContextUtils.getCharset();
        // The reply is decoded with the same context charset as the request, and its head supplies
        // both the response code and the serial number.
        Element ap = JDomUtils.string2Root(rspMsg, charset);
        Element head = ap.getChild("head");
        BankResponse response = Common.parseBankResponse(head);

        String serialNo = "";
        // An exception while reading serial_no is only logged, so a reply without it still goes on
        // to set the payment states.
        try {
            serialNo = head.getChildTextTrim("serial_no");
        } catch (Exception e) {
           log.info("获取serial_no异常"+e);
        }
        // Only a non-empty serial number is stored, under the SRBSerialNo field of every payment
        // in the batch.
        if(!StringUtils.isEmpty(serialNo)) {
            PaymentInfoSysFiled.set(paymentInfos, "SRBSerialNo", serialNo);
        }
        // Only code 0_0000 counts as accepted (SUBMITED). Any other code sets UNKNOWN rather than
        // failed, so the result stays open for the query class.
        if ("0_0000".equals(response.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "SalaryPaymentImpl_1","ebg-aqap-banks-srb-cmp", new Object[0]), response.getResponseCode(), response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "SalaryPaymentImpl_2","ebg-aqap-banks-srb-cmp", new Object[0]), response.getResponseCode(), response.getResponseMessage());
        }

        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "300002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资 (300002交易)", "SalaryPaymentImpl_3", "ebg-aqap-banks-srb-cmp",
                new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The match ignores case, so PAY_FOR_SALARY also selects this class.
        return "pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

}
