/*
 * Builds and reads the 4047 batch request for salary payments, handling only payments that the
 * inherited isSalary accepts. Before packing, it looks up a fee item code and an agreement number
 * by payer account in BankBusinessConfig, and it refuses the batch if either is missing. pack then
 * writes a Result header from the first payment plus one HOResultSet4047R per payment, with
 * PayType 1 and a per-row other-bank flag, and wraps it with transaction code 4047. parse sets the
 * whole batch to SUBMITED or UNKNOWN. Per-payment results come from the 4048 QueryPayImpl in this
 * package, which looks the batch up by the ThirdVoucher written here.
 */
package kd.ebg.aqap.banks.pab.dc.services.payment.salary;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.pab.dc.services.PackerHelper;
import kd.ebg.aqap.banks.pab.dc.services.PageUtil;
import kd.ebg.aqap.banks.pab.dc.services.ParserHelper;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.BigDecimalHelper;

import org.jdom.Element;

public class PayImpl extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        return 500;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "li hua";
    }

    @Override
    public String getBizCode() {
        return ResManager.loadKDString("代发代扣申请XML接口[4047]", "PayImpl_6", "ebg-aqap-banks-pab-dc");
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("代发工资", "PayImpl_8", "ebg-aqap-banks-pab-dc");
    }

    @Override
    public boolean match(PaymentInfo info) {
        return isSalary(info);
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();

        // Both settings are looked up for the first payment's account only, and the whole batch is
        // sent under that account. An empty batch fails on index 0 before either lookup.
        String busiType = BankBusinessConfig.getSalaryBusiType(paymentInfos[0].getAccNo());//代收付的费项代码
        // A null or empty fee item code throws a service exception naming the account before any
        // XML is built, so no request goes out without it.
        if (null == busiType || busiType.length() == 0) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("'代收付的费项代码'不能为空，请到【查询与支付】，'银企账户'的附加属性中维护账号[%s]的'代收付的费项代码'",
                            "PayImpl_13", "ebg-aqap-banks-pab-dc"),
                            paymentInfos[0].getAccNo()));
        }
        String agreeNo = BankBusinessConfig.getSalaryAgreeNo(paymentInfos[0].getAccNo());
        // The agreement number gets the same check, made after the fee item code, so when both are
        // missing only the fee item code is reported.
        if (null == agreeNo || agreeNo.length() == 0) {
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("'委托单位协议号'不能为空，请到【查询与支付】，'银企账户'的附加属性中维护账号[%s]的'委托单位协议号'",
                            "PayImpl_14", "ebg-aqap-banks-pab-dc"),
                            paymentInfos[0].getAccNo()));
        }

        // Unlike the income packer, AGREE_NO and BusiType carry the configured values and PayType
        // is 1.
        Element Result = new Element("Result");

        //批次号
        JDomUtils.addChild(Result, "ThirdVoucher", paymentInfos[0].getBankBatchSeqId());

        //协议号
        JDomUtils.addChild(Result, "AGREE_NO", agreeNo);

        //业务类型
        JDomUtils.addChild(Result, "BusiType", busiType);

        //业务种类
        JDomUtils.addChild(Result, "PayType", "1");

        //币种
        JDomUtils.addChild(Result, "Currency", paymentInfos[0].getCurrency());

        //是否为他行记账
        JDomUtils.addChild(Result, "OthBankFlag", "");

        //付款账号
        JDomUtils.addChild(Result, "SrcAccNo", paymentInfos[0].getAccNo());

        //本批次总笔数
        JDomUtils.addChild(Result, "TotalNum", String.valueOf(paymentInfos.length));

        //本批次总金额，循环累加后写入
        Element totalAmountElement = JDomUtils.addChild(Result, "TotalAmount");

        //结算类型
        JDomUtils.addChild(Result, "SettleType", "1");

        // The scale-2 start keeps two decimals in the running total; for example, amounts 2500 and
        // 3000.75 sum to 2500.00 and then 5500.75.
        BigDecimal totalAmont = new BigDecimal("0.00");

        // Each pass adds one amount and one detail row, so the rows always agree with TotalNum,
        // which was taken from the array length.
        for (int i = 0; i < paymentInfos.length; i++) {
            totalAmont = totalAmont.add(paymentInfos[i].getAmount());

            // Each row also carries its own OthBankFlag, which is N when is2SameBank is true and Y
            // otherwise, while the header-level OthBankFlag stays empty.
            Element HOResultSet4047R = JDomUtils.addChild(Result, "HOResultSet4047R");

            //明细流水号
            JDomUtils.addChild(HOResultSet4047R, "SThirdVoucher", paymentInfos[i].getBankDetailSeqId());

            //内部流水号
            JDomUtils.addChild(HOResultSet4047R, "CstInnerFlowNo", "");

            //是否异地标志，同城为N，否则为Y
            JDomUtils.addChild(HOResultSet4047R, "OthAreaFlag", paymentInfos[i].is2SameCity() ? "N" : "Y");

            //证件类型
            JDomUtils.addChild(HOResultSet4047R, "IdType", "");

            //证件号
            JDomUtils.addChild(HOResultSet4047R, "IdNo", "");

            //对方开户行名称，收款方开户行名称
            JDomUtils.addChild(HOResultSet4047R, "OppBankName", paymentInfos[i].getIncomeBankName());

            //对方账号，收款方银行账号
            JDomUtils.addChild(HOResultSet4047R, "OppAccNo", paymentInfos[i].getIncomeAccNo());

            //对方名称，收款方银行账号对应名称
            JDomUtils.addChild(HOResultSet4047R, "OppAccName", paymentInfos[i].getIncomeAccName());

            //他行标志，Y：他行，N：本行
            JDomUtils.addChild(HOResultSet4047R, "OthBankFlag", paymentInfos[i].is2SameBank() ? "N" : "Y");

            //对方联行号
            JDomUtils.addChild(HOResultSet4047R, "OppBranchId", paymentInfos[i].getIncomeCnaps());

            //省份 收款方银行账号所在省
            JDomUtils.addChild(HOResultSet4047R, "Province", paymentInfos[i].getIncomeProvince());

            //城市，收款方银行账号所在市
            JDomUtils.addChild(HOResultSet4047R, "City", paymentInfos[i].getIncomeCity());

            //本笔金额，保留两位小数
            JDomUtils.addChild(HOResultSet4047R, "Amount", BigDecimalHelper.plain2(paymentInfos[i].getAmount()));

            //摘要
            JDomUtils.addChild(HOResultSet4047R, "PostScript", paymentInfos[i].getExplanation());
        }

        // TotalAmount was placed ahead of SettleType earlier and receives the summed value only
        // here, after every detail row has been added.
        totalAmountElement.setText(BigDecimalHelper.plain2(totalAmont));

        // The XML is serialised compactly in the request charset and sent with a header that holds
        // transaction code 4047 and the context's request sequence.
        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4047", xmlStr);
    }

    /**
     * 解析4047响应，受理成功时置为已提交
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        BankResponse bankRsp = new BankResponse();
        // ParserHelper sets the bank's response code and message on bankRsp and returns the body
        // as a PageUtil.
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);

        // A code other than 000000 (ignoring case) marks every payment UNKNOWN, not FAIL, and
        // keeps the bank's code and message, leaving the outcome to the 4048 query.
        if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", bankRsp.getResponseCode(),
                    bankRsp.getResponseMessage());

            return new EBBankPayResponse(request.getPaymentInfos());
        }

        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());

        // A success code marks every payment SUBMITED; whether each one succeeded or failed is
        // settled later by the 4048 query.
        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", bankRsp.getResponseCode(),
                bankRsp.getResponseMessage());

        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
