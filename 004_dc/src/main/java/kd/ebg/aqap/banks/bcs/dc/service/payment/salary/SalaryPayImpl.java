/*
 * Builds and parses the bank request that submits a batch of salary payments. pack writes one
 * pipe-delimited line per payment into a detail file and uploads that file under the batch's
 * package id. It then returns an XML message whose batch fields come from the first payment and
 * whose total is the sum of every amount. parse stores the bank's serial_no on each payment as
 * HRXJBSerialNo, which SalaryQueryPayImpl.pack later sends, and marks the batch as submitted or
 * unknown. match routes salary payments of version HRXJB_DC to this class, and defaultQueryClass
 * names the query class that finishes the flow.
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
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发工资
 */
public class SalaryPayImpl extends AbstractPayImpl implements IPay {

    EBGLogger log = EBGLogger.getInstance().getLogger(SalaryPayImpl.class);

    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The outcome of a batch sent here is settled by SalaryQueryPayImpl, which needs the
        // serial number that parse stores.
        return SalaryQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // 拼装上传的明细文件内容
        StringBuilder sb = new StringBuilder("acno|cur_code|acname|cardflag|amt|postscript|opp_bankno|opp_bankname|seqno|reserved1|reserved2|");
        sb.append("\r\n");

        BigDecimal totalAmt = new BigDecimal("0.00");
        for (int i = 0; i < paymentInfos.size(); i++) {
            BigDecimal amt = paymentInfos.get(i).getAmount();
            // The header total adds the unrounded amounts, while each line writes its amount cut
            // to two decimals, so 12.345 adds 12.345 to the total but appears as 12.34 in the
            // file.
            totalAmt = totalAmt.add(amt);
            sb.append(paymentInfos.get(i).getIncomeAccNo()).append("|");
            sb.append(paymentInfos.get(i).getCurrency()).append("|");
            sb.append(paymentInfos.get(i).getIncomeAccName()).append("|");
            // The cardflag column is left empty.
            sb.append("|");
            String amount = amt.setScale(2, BigDecimal.ROUND_DOWN).toPlainString();
            sb.append(amount).append("|");
            sb.append(paymentInfos.get(i).getExplanation()).append("|")
                    .append(paymentInfos.get(i).getIncomeCnaps()).append("|")
                    .append(paymentInfos.get(i).getIncomeBankName()).append("|")
                    .append(paymentInfos.get(i).getBankDetailSeqId()).append("|")
                    .append(paymentInfos.get(i).is2SameBank() ? "0" : "1").append("|")
                    .append("|");
            sb.append("\r\n");
        }

        /*
         * 拼装HRXJB头
         */
        String tr_code = "300002";
        // Batch-level fields are read from the first payment, so an empty list throws here, and
        // that payment's payer account, currency and explanation stand for the whole batch; the
        // package id is also passed as the request number.
        Element ap = Packer.createCommonHead(tr_code, paymentInfos.get(0).getPackageId(), "1");
        Element body = ap.getChild("body");
        JDomUtils.addChild(body, "pay_acno", paymentInfos.get(0).getAccNo());
        JDomUtils.addChild(body, "pay_cur_code", paymentInfos.get(0).getCurrency());
        JDomUtils.addChild(body, "pay_acname", paymentInfos.get(0).getAccName());
        JDomUtils.addChild(body, "pay_accaddr", "");
        JDomUtils.addChild(body, "as_flag", "0");
        JDomUtils.addChild(body, "as_acno", "");
        JDomUtils.addChild(body, "as_acname", "");
        JDomUtils.addChild(body, "vir_acno", "");
        JDomUtils.addChild(body, "vir_acname", "");
        JDomUtils.addChild(body, "supply_item", "0001"); // 默认就是0001
        JDomUtils.addChild(body, "batch_no", paymentInfos.get(0).getPackageId());
        JDomUtils.addChild(body, "amt", totalAmt.toPlainString());
        JDomUtils.addChild(body, "count", String.valueOf(paymentInfos.size()));
        JDomUtils.addChild(body, "purpose", paymentInfos.get(0).getExplanation());
        JDomUtils.addChild(body, "postscript", paymentInfos.get(0).getExplanation());
        JDomUtils.addChild(body, "qry_auth", "");
        // The same name is used for the upload below, and the file name in the XML must match the
        // uploaded file.
        String fileName = paymentInfos.get(0).getPackageId() + ".txt";
        JDomUtils.addChild(body, "file_name", fileName);
        JDomUtils.addChild(body, "field_num", "6");
        JDomUtils.addChild(body, "record_num", String.valueOf(paymentInfos.size()));

        String encoding = RequestContextUtils.getCharset();
        String xmlMsg = JDomUtils.root2StringWithoutXMLDeclaration(ap, encoding);

        /*
         * 上传文件,要求文件名和XML中的一致
         */
        try {
            // The upload runs before the message is returned, so a failed upload is rethrown as a
            // service exception and pack returns no message.
            FileUploadUtil fileUtil = new FileUploadUtil();
            fileUtil.setFileContent(sb.toString());
            fileUtil.doBiz(fileName);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("[代发工资]上传文件失败", "SalaryPayImpl_0", "ebg-aqap-banks-bcs-dc", new Object[0]), e);
        }

        return Common.createCommonMsg(xmlMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        // The bank envelope is unwrapped before the XML is parsed.
        rspStr = Common.parseRecvMsg(rspStr);
        Element ap = JDomUtils.string2Root(rspStr, encoding);

        Element head = ap.getChild("head");
        BankResponse response = Common.parseBankResponse(head);

        //提交成功后，业务流水号serial_no，用于后续查询
        String serialNo = "";
        try {
            // A missing serial_no element gives null, and the isEmpty check below then skips
            // storing it; a missing head throws here and is rethrown as a service exception.
            serialNo = head.getChildTextTrim("serial_no");
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取serial_no异常", "SalaryPayImpl_1", "ebg-aqap-banks-bcs-dc", new Object[0]), e);
        }
        if (!StringUtils.isEmpty(serialNo)) {
            // The serial number is stored on every payment in the batch and is sent as serial_no
            // by SalaryQueryPayImpl.pack.
            PaymentInfoSysFiled.set(paymentInfos, "HRXJBSerialNo", serialNo);
        }

        /*
         * 响应码为0_0000时置为已提交，否则结果未知
         */
        if ("0_0000".equals(response.getResponseCode())) {
            // Any other code gives UNKNOWN rather than FAIL, so the outcome is left to the later
            // query.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行处理中", "SalaryPayImpl_2", "ebg-aqap-banks-bcs-dc", new Object[0]), response.getResponseCode(), response.getResponseMessage());
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知", "SalaryPayImpl_3", "ebg-aqap-banks-bcs-dc", new Object[0]), response.getResponseCode(), response.getResponseMessage());
        }
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "sk";
    }

    @Override
    public String getBizCode() {
        return "300002";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资", "SalaryPayImpl_4", "ebg-aqap-banks-bcs-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Both conditions must hold: the sub business type is compared without case, and the bank
        // version must be HRXJB_DC.
        return "pay_for_salary".equalsIgnoreCase(paymentInfo.getSubBizType())
                && paymentInfo.getBankVersionID().equalsIgnoreCase("HRXJB_DC");
    }

}
