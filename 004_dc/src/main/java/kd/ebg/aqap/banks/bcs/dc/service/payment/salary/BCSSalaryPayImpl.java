/*
 * Submits a salary batch of up to 500 payments in two parts: a bar-separated text file of payee
 * lines, and an XML request that names the file and carries the batch totals. The first payment's
 * same-bank flag decides the file's header and columns and the bcs_khmode value for the whole
 * batch. pack builds the file content and the XML, uploads the file under "<packageId>.txt" with
 * FileUploadUtil, and only then returns the wrapped message. An upload error is rethrown as a
 * service exception, so no message is returned for that batch. parse stores the bank serial number
 * from the reply head on every payment and marks the whole batch SUBMITED or UNKNOWN by the head
 * code. SalaryQueryPayImpl, named by defaultQueryClass, handles the follow-up query.
 */
package kd.ebg.aqap.banks.bcs.dc.service.payment.salary;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bcs.dc.service.proxy.FileUploadUtil;
import kd.ebg.aqap.banks.bcs.dc.util.Common;
import kd.ebg.aqap.banks.bcs.dc.util.Packer;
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
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 业务处理：代发工资<br/>
 */
public class BCSSalaryPayImpl extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        // A single file and request can carry up to 500 payments.
        return 500;
    }

    /**
     * 业务对应的查询类，负责本业务的查询验证逻辑<br/>
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return SalaryQueryPayImpl.class;
    }

    /**
     * 该业务的报文打包逻辑<br/>
     */
    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();

        // This header ends with a bar, matching each same-bank data line, which ends with a bar
        // after POSTSCRIPT.
        String sameBankTemplate = "ACNO|CUR_CODE|ACNAME|CARDFLAG|AMT|POSTSCRIPT|";
        // The other-bank header has no trailing bar, but each data line ends with a bar after the
        // bank number.
        String otherBankTemplate = "ACNO|CUR_CODE|ACNAME|CARDFLAG|AMT|POSTSCRIPT|OPPBANKNAME|OPPBANKNO";
        // Only the first payment is checked; every later line is written with the same column
        // layout whatever its own flag says.
        boolean isSameBank = paymentInfos.get(0).is2SameBank();
        StringBuilder sb = new StringBuilder();
        if (isSameBank) {
            sb.append(sameBankTemplate).append("\r\n");
        } else {
            sb.append(otherBankTemplate).append("\r\n");
        }
        // Starting at scale 2 keeps at least two decimals in the sum, for example 0.00 + 100 +
        // 25.5 gives 125.50, which is sent as amt.
        BigDecimal totalAmt = new BigDecimal("0.00");
        for (int i = 0; i < paymentInfos.size(); i++) {
            BigDecimal amt = paymentInfos.get(i).getAmount();
            totalAmt = totalAmt.add(amt);
            sb.append(paymentInfos.get(i).getIncomeAccNo()).append("|");
            sb.append(paymentInfos.get(i).getCurrency()).append("|");
            sb.append(paymentInfos.get(i).getIncomeAccName()).append("|");
            // The card-flag column is written as '0' on every line.
            sb.append('0').append("|");
            // Each line's amount is truncated to two decimals the same way as in the single
            // payment, so 8.999 becomes "8.99".
            String amount = amt.setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
            sb.append(amount).append("|");
            sb.append(paymentInfos.get(i).getExplanation()).append("|");
            if (!isSameBank) {
                // Bank name comes before the CNAPS number, in the order of OPPBANKNAME and
                // OPPBANKNO in the header.
                sb.append(paymentInfos.get(i).getIncomeBankName()).append("|").append(paymentInfos.get(i).getIncomeCnaps()).append("|");
            }
            // Each record, including the header, ends with CRLF.
            sb.append("\r\n");
        }

        String tr_code = "300002";
        // The package id serves as head serial, batch_no and file name, which ties the request and
        // the uploaded file together; the third argument is "1" here and "0" for the single
        // payment.
        Element ap = Packer.createCommonHead(tr_code, paymentInfos.get(0).getPackageId(), "1");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "batch_no", paymentInfos.get(0).getPackageId());// 代发批次号
        JDomUtils.addChild(body, "pay_acno", paymentInfos.get(0).getAccNo());// 付款账号
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos.get(0).getCurrency());// 币种
        JDomUtils.addChild(body, "pay_acname", paymentInfos.get(0).getAccName());// 付款资产户户名
        JDomUtils.addChild(body, "as_flag", "0");// 转账类型
        JDomUtils.addChild(body, "as_acno", "");// 资产账号
        JDomUtils.addChild(body, "supply_item", "0001");// 补充类别
        JDomUtils.addChild(body, "amt", totalAmt.toPlainString());// 传输总金额
        // Equals the number of data lines written to the file, since both come from the same list.
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.size()));// 交易总笔数
        JDomUtils.addChild(body, "purpose", paymentInfos.get(0).getExplanation());// 项目名称
        JDomUtils.addChild(body, "postscript", paymentInfos.get(0).getExplanation());// 附言
        // The same name is used in file_name and passed to the upload, so the bank can match them.
        String fileName = paymentInfos.get(0).getPackageId() + ".txt";
        JDomUtils.addChild(body, "file_name", fileName);// 指定的上传文件名称
        JDomUtils.addChild(body, "yqfhbz", "0");// 原批量序号是否需要返回
        JDomUtils.addChild(body, "bcs_khmode", isSameBank ? "0" : "1");

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);
        // The upload runs inside pack, after the XML is built and before the message is returned.
        try {
            FileUploadUtil fileUtil = new FileUploadUtil();
            fileUtil.setFileContent(sb.toString());
            fileUtil.doBiz(fileName);
        } catch (Exception e) {
            throw EBExceiptionUtil
                .serviceException(ResManager.loadKDString("[代发工资]上传文件失败", "BCSSalaryPayImpl_0", "ebg-aqap-banks-bcs-dc", new Object[0]), e);
        }
        return Common.createCommonMsg(xmlMsg);
    }

    /**
     * 该业务的结果解析逻辑<br/>
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        rspStr = Common.parseRecvMsg(rspStr);
        Element ap = JDomUtils.string2Root(rspStr, encoding);

        Element head = ap.getChild("head");
        BankResponse response = Common.parseBankResponse(head);

        String serialNo = "";
        try {
            // The serial number is read from the head, not the body, and only when parsing the
            // reply.
            serialNo = head.getChildTextTrim("serial_no");// 流水号
        } catch (Exception e) {
            throw EBExceiptionUtil
                .serviceException(ResManager.loadKDString("获取serial_no异常", "BCSSalaryPayImpl_1", "ebg-aqap-banks-bcs-dc", new Object[0]), e);
        }
        // Only a non-empty serial is stored, so an absent one leaves the payments without the
        // HRXJBSerialNo field.
        if (!StringUtils.isEmpty(serialNo)) {
            // The same serial is written to every payment in the batch.
            PaymentInfoSysFiled.set(paymentInfos, "HRXJBSerialNo", serialNo);
        }

        // A single head code decides the state of every payment in the batch; any code other than
        // "0_0000" gives UNKNOWN, not FAIL.
        if ("0_0000".equals(response.getResponseCode())) {
            EBGBusinessUtils
                .setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "BCSSalaryPayImpl_2", "ebg-aqap-banks-bcs-dc", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        } else {
            EBGBusinessUtils
                .setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "BCSSalaryPayImpl_3", "ebg-aqap-banks-bcs-dc", new Object[0]),
                    response.getResponseCode(), response.getResponseMessage());
        }

        return new EBBankPayResponse(paymentInfos);
    }

    /**
     * 该业务的开发人员，例如填写name或者email<br/>
     */
    @Override
    public String getDeveloper() {
        return "dev";
    }

    /**
     * 该业务的唯一码：例如0000111<br/>
     */
    @Override
    public String getBizCode() {
        return "300002";
    }

    /**
     * 该业务的唯描述：例如单笔查询<br/>
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资", "BCSSalaryPayImpl_4", "ebg-aqap-banks-bcs-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Both checks must hold: the sub-type compared case-insensitively, and a bank version
        // equal to "BCS_DC" in any case.
        return ("pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType())) && paymentInfo.getBankVersionID().equalsIgnoreCase("BCS_DC");
    }
}
