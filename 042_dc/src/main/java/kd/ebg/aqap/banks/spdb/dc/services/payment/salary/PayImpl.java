package kd.ebg.aqap.banks.spdb.dc.services.payment.salary;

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
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.utils.PackerUtils;
import kd.ebg.aqap.common.framework.utils.UseConvertor;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 代发工资文件提交（5652）：按单位编号（银企账户附加属性）提交一批代发明细；
 * 银行受理后返回业务委托编号，记入每笔付款，结果由本包的 QueryPayImpl（5630）查询，没有委托编号时先按 5626 找回
 */
public class PayImpl extends AbstractPayImpl implements IPay {

    private static final String PROJECT = "ebg-aqap-banks-spdb-dc";

    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return isSalary(paymentInfo) && !BankBusinessConfig.isUse8802ForSalary();
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        PaymentInfo first = paymentInfos[0];
        String unitNo = UseConvertor.isSalary(first) ? BankBusinessConfig.getUnitNo(first.getAccNo())
                : BankBusinessConfig.getUnitNoOther(first.getAccNo());
        if (StringUtils.isEmpty(unitNo) || unitNo.trim().isEmpty()) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("代发业务的‘单位编号’不能为空.请咨询银行获取并在银企云的'银企账户'的附加属性中进行维护。",
                    "PayImpl_11", PROJECT, new Object[0]));
        }
        Element body = new Element("body");
        JDomUtils.addChild(body, "unitNo", unitNo.trim());// 单位编号
        JDomUtils.addChild(body, "elecChequeNo", first.getBankBatchSeqID());// 电子凭证号
        JDomUtils.addChild(body, "acctNo", first.getAccNo());// 支付账号
        JDomUtils.addChild(body, "acctName", first.getAccName());// 支付户名
        JDomUtils.addChild(body, "totalNumber", String.valueOf(paymentInfos.length));// 总笔数
        JDomUtils.addChild(body, "totalAmount", PackerUtils.getTotalAmount(paymentInfos));// 总金额
        Element lists = JDomUtils.addChild(body, "lists");
        for (PaymentInfo paymentInfo : paymentInfos) {
            Element list = JDomUtils.addChild(lists, "list");
            JDomUtils.addChild(list, "payeeAcctNo", paymentInfo.getIncomeAccNo());// 收款账号
            JDomUtils.addChild(list, "payeeName", paymentInfo.getIncomeAccName());// 户名
            JDomUtils.addChild(list, "amount", paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            // 查询结果按收款账号、金额与备注对应付款，备注须与查询时比对的一致
            JDomUtils.addChild(list, "note", CommonUtils.getExplanationForSalary(paymentInfo));
        }
        String srcSign = JDomUtils.root2StringWithoutXMLDeclaration(body, RequestContextUtils.getCharset());
        String signedMsg = Signature.getInstance().sign(srcSign);
        return Packer.packToReqMsg("5652", signedMsg);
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
            String entrustSeqNo = body.getChildTextTrim("entrustSeqNo");// 业务委托编号
            if (!StringUtils.isEmpty(entrustSeqNo)) {
                Packer.setEntrustSeqNo(paymentInfos, entrustSeqNo);
            }
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "PayImpl_12", PROJECT, new Object[0]), rsp.getResponseCode(), entrustSeqNo);
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        return "5652";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("5652代发工资文件提交", "PayImpl_13", PROJECT, new Object[0]);
    }
}
