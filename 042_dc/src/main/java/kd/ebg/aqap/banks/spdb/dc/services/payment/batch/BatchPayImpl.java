package kd.ebg.aqap.banks.spdb.dc.services.payment.batch;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.spdb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.spdb.dc.services.CommonUtils;
import kd.ebg.aqap.banks.spdb.dc.services.Packer;
import kd.ebg.aqap.banks.spdb.dc.services.ParserRsp;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.utils.PackerUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 大批量支付（8802），代发工资选用 8802 时由付款前置处理指定
 * 每笔明细为 "|" 分隔的要素集：0 明细流水号、1 付款账号、2 付款户名、3 金额、4 系统标记（0 同行 1 跨行）、5 同城异地标志、
 * 6 收款行行号、7 收款行名称、8 收款账号、9 收款户名、10 收款人类别（0 对公 1 对私）、11 附言；
 * 银行受理后返回受理编号（acceptNo），记入付款的银行参考号，结果由 QueryBatchPayImpl（8805）按受理编号查询
 */
public class BatchPayImpl extends AbstractPayImpl implements IPay {

    private static final String PROJECT = "ebg-aqap-banks-spdb-dc";

    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryBatchPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return isSalary(paymentInfo) && BankBusinessConfig.isUse8802ForSalary();
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        PaymentInfo first = paymentInfos[0];
        Element body = new Element("body");
        JDomUtils.addChild(body, "elecChequeNo", first.getBankBatchSeqID());// 电子凭证号
        JDomUtils.addChild(body, "acctNo", first.getAccNo());// 付款账号
        JDomUtils.addChild(body, "acctName", first.getAccName());// 付款户名
        JDomUtils.addChild(body, "totalNumber", String.valueOf(paymentInfos.length));// 总笔数
        JDomUtils.addChild(body, "totalAmount", PackerUtils.getTotalAmount(paymentInfos));// 总金额
        Element lists = JDomUtils.addChild(body, "lists");
        for (PaymentInfo paymentInfo : paymentInfos) {
            Element list = JDomUtils.addChild(lists, "list");
            StringBuilder content = new StringBuilder();
            content.append(paymentInfo.getBankDetailSeqID()).append('|')
                    .append(paymentInfo.getAccNo()).append('|')
                    .append(paymentInfo.getAccName()).append('|')
                    .append(paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).append('|')
                    .append(paymentInfo.is2SameBank() ? "0" : "1").append('|')
                    .append(paymentInfo.is2SameCity() ? "0" : "1").append('|')
                    .append(nullAsBlank(paymentInfo.getIncomeCnaps())).append('|')
                    .append(nullAsBlank(paymentInfo.getIncomeBankName())).append('|')
                    .append(paymentInfo.getIncomeAccNo()).append('|')
                    .append(paymentInfo.getIncomeAccName()).append('|')
                    .append(paymentInfo.is2Individual() ? "1" : "0").append('|')
                    .append(nullAsBlank(CommonUtils.getExplanationForSalary(paymentInfo)));
            JDomUtils.addChild(list, "detailedContent", content.toString());
        }
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        String signedMsg = Signature.getInstance().sign(srcSign);
        return Packer.packToReqMsg("8802", signedMsg);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        BankResponse rsp = ParserRsp.parseRsp(responseStr);
        if ("EYY8968".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", rsp.getResponseCode(), rsp.getResponseMessage());
        } else if (!"AAAAAAA".equalsIgnoreCase(rsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", rsp.getResponseCode(), rsp.getResponseMessage());
        } else {
            String rspData = Signature.getInstance().validateSignedData(responseStr);
            Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
            String acceptNo = body.getChildTextTrim("acceptNo");// 受理编号
            for (PaymentInfo paymentInfo : paymentInfos) {
                paymentInfo.setBankRefID(acceptNo);
            }
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "BatchPayImpl_0", PROJECT, new Object[0]), rsp.getResponseCode(), acceptNo);
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "8802";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("大批量支付(8802)", "BatchPayImpl_1", PROJECT, new Object[0]);
    }
}
