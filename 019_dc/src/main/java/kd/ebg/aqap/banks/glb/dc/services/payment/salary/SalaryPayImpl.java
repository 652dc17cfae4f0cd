/*
 * Sends a batch of salary payments to the bank as one signed XML request and records the bank's
 * batch-level answer on every payment in it. The body takes the payer account from the first
 * payment and the current month from the clock. It carries the batch total and count and one row
 * per payment. The request is signed the same way as the status query. A reply with status 90
 * stores the returned batchNo on all payments and marks them SUBMITED. QrySalaryPayImpl, the
 * default query class, later sends that number to learn each payment's final state.
 */
package kd.ebg.aqap.banks.glb.dc.services.payment.salary;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.glb.dc.services.utils.GLBPacker;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBParser;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBStringUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

/**
 * Description:发工资
 *
 */
public class SalaryPayImpl extends AbstractPayImpl implements IPay{
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SalaryPayImpl.class);

    @Override
    public int getBatchSize() {
        // At most 100 payments go in one batch, the same number the status query asks for in one
        // page.
        return 100;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Final per-payment results come from this query class, which reads the batchNo stored by
        // parse.
        return QrySalaryPayImpl.class;
    }


    @Override
    public String pack(BankPayRequest bankPayRequest) {


        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        Element ebank_root = new Element("ebank");
        // 银企互连头部
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(getBizCode()));
        // 报文体
        JDomUtils.addChild(ebank_root, getTransferInRequestBody(paymentInfos));
        // 获取待签名字符串 headtosign /bodytosign
        String headtosign = JDomUtils.element2StringPlain(ebank_root.getChild("head"), RequestContextUtils.getCharset());
        String bodytosign = JDomUtils.element2StringPlain(ebank_root.getChild("body"), RequestContextUtils.getCharset());
        // The signature covers the serialized head immediately followed by the serialized body.
        String reqstMsg = headtosign + bodytosign;
        // 签名 signValue
        String sign = GLBPacker.sign(reqstMsg);
        // 签名节点
        JDomUtils.addChild(ebank_root, "sign", sign);
        sign = JDomUtils.element2StringPlain(ebank_root.getChild("sign"), RequestContextUtils.getCharset());
        return "<?xml version=\"1.0\" encoding=\"" + RequestContextUtils.getCharset() + "\" ?>" + "<ebank>" + GLBStringUtils.replaceBlank(reqstMsg) + GLBStringUtils.replaceBlank(sign) + "</ebank>";
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String responseText) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        String encoding = RequestContextUtils.getCharset();
        Element ebank_root = JDomUtils.string2Root(responseText, encoding);
        Element head = ebank_root.getChild("head");
        Element body = ebank_root.getChild("body");

        BankResponse headRsp = GLBParser.parseHeader(head);

        String bankStatus = headRsp.getResponseCode();
        // A failed header does not show whether the batch was taken, so every payment is marked
        // UNKNOWN with the header code and message, and the body is not read.
        if(!"000000".equals(headRsp.getResponseCode())) {//处理失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankStatus, headRsp.getResponseMessage());
            return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
        }

        String errMsg = body.getChildTextTrim("errMsg");
        String status = body.getChildTextTrim("status");

        // Status 90 means the batch was accepted, not paid. The payments become SUBMITED, and the
        // stored batchNo is what the later query sends.
        if ("90".equals(status)) {
            String batchNo = body.getChildTextTrim("batchNo");
            PaymentInfoSysFiled.set(paymentInfos, "batchNo", batchNo);
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", status, "");
        }
        /**
         * 发送失败
         * 99
         * */
        else if ("99".equals(status)) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", status, errMsg);
        }
        else {
            // Any other status, including an empty or missing one, leaves the whole batch UNKNOWN
            // with the bank's errMsg.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", status, errMsg);
        }


        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "CBE070710";
    }

    @Override
    public String getBizDesc() {
        return "";
    }



    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Reports no payment as matching this implementation.
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        factory.setUri("/corporbank/httpAccess");// 设置后缀
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");// 设置请求头
    }

    /**
     * 组装请求节点 body
     */
    private Element getTransferInRequestBody(PaymentInfo[] infos) {
        Element body = new Element("body");
        // 付款单位账号
        JDomUtils.addChild(body, "payAccount", infos[0].getAccNo());
        // 缴费月份
        JDomUtils.addChild(body, "payMonth", LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMM")));
        // 企业编号
        JDomUtils.addChild(body, "companyId", "001");
        // 批量交易总金额
        JDomUtils.addChild(body, "totalAmount", BigDecimalHelper.plain2(calcTotalAmt(infos)));
        // 总数
        JDomUtils.addChild(body, "totalNumber", Integer.toString(infos.length));
        // 是否明细工资 0：否 1：是
        JDomUtils.addChild(body, "showDetail", "0");
        // 工资明细
        Element list = JDomUtils.addChild(body, "list");
        for (PaymentInfo paymentInfo : infos) {
            Element row = JDomUtils.addChild(list, "row");
            // 收款单位账号
            JDomUtils.addChild(row, "recAccount", paymentInfo.getIncomeAccNo());
            // 收款单位名称
            JDomUtils.addChild(row, "recAccountName", paymentInfo.getIncomeAccName());
            // 交易金额
            JDomUtils.addChild(row, "payAmount", paymentInfo.getAmount().toString());
            // 附言
            JDomUtils.addChild(row, "payRem", paymentInfo.getExplanation());
            // 员工代码
            JDomUtils.addChild(row, "employeeId", "123");
        }
        return body;
    }

    private BigDecimal calcTotalAmt(PaymentInfo[] paymentInfos) {
        // Starts from 0.00 and folds in each payment's amount in array order; for example, amounts
        // 100.00 and 250.50 give 350.50. An empty array yields 0.00.
        BigDecimal total = new BigDecimal("0.00");
        for (int i = 0; i < paymentInfos.length; i++) {
            total = BigDecimalHelper.add(total, paymentInfos[i].getAmount());
        }
        return total;
    }
}
