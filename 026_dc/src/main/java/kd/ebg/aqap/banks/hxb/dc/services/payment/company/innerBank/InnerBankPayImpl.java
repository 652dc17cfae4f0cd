/*
 * Submits one company payment through the bank's xhj0016 transfer interface as a '#'-separated
 * message, then maps the reply code onto a payment state. match routes capital allocations here
 * only when they go to the same bank. Other payments come here whenever the 0016 switch is
 * configured on; without it, only ordinary "pay" payments to a non-individual payee at the same
 * bank qualify. Because the switch can send other-bank payments here, pack writes a same-bank or
 * other-bank attribute. Status follow-up uses InnerBankQueryPayImpl.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.company.innerBank;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.hxb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.hxb.dc.utils.HXB_DC_Constants;
import kd.ebg.aqap.banks.hxb.dc.utils.Packer;
import kd.ebg.aqap.banks.hxb.dc.utils.ResponseStrUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

public class InnerBankPayImpl extends AbstractPayImpl implements IPay, HXB_DC_Constants {
    @Override
    public int getBatchSize() {
        // One payment per request; pack rejects a list of more than one.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return InnerBankQueryPayImpl.class;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "xhj0016";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("对公同行付款", "InnerBankPayImpl_0", "ebg-aqap-banks-hxb-dc", new Object[0]);
    }

    /**
     * 同行对公付款匹配0016接口
     * 同行调拨的，也同样匹配0016接口
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // A capital allocation to another bank returns false here: the 0016 switch is checked only
        // in the else branch, so it never applies to allocations.
        if ("pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            //同行调拨情况
            if (paymentInfo.is2SameBank()) {
                return true;
            }
        } else {
            //非同行调拨，则判断是否配置对公强制走0016接口
            if (BankBusinessConfig.isCompany2use0016()) {
                return true;
            } else {
                if ("pay".equalsIgnoreCase(paymentInfo.getSubBizType()) &&
                        !paymentInfo.is2Individual() && paymentInfo.is2SameBank()) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The first element is read before the size check, so an empty list fails with an index
        // exception, not the service exception.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        if (paymentInfos.size() > 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("转账交易（新意）(xhj0016)接口不支持批量付款", "InnerBankPayImpl_1", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        StringBuilder sb = new StringBuilder();
        sb.append(this.getBizCode()).append('#');
        //操作时间
        String testTime = EBContext.getContext().getParameter().getBankParameter("TEST_TIME");
        if (!StringUtils.isEmpty(testTime)) {
            sb.append(testTime);
        } else {
            sb.append(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        }
        sb.append('#');
        // Other-bank payments are reachable only through the 0016 configuration switch in match.
        if (paymentInfo.is2SameBank()) {
            //交易属性：1行内转帐,2他行转他行
            sb.append("1");
        } else {
            sb.append("2");
        }
        sb.append('#');
        //5047企业端流水号
        sb.append(paymentInfo.getPackageId()).append('#');
        //3137付款方证件号码:无需传值
        sb.append("9999999999").append('#');
        //3122付款人账户:
        sb.append(paymentInfo.getAccNo()).append('#');
        //9032交易金额:
        sb.append(paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_DOWN).toString()).append('#');
        //3003收款人帐号:
        sb.append(paymentInfo.getIncomeAccNo()).append('#');
        //3015收款人户名:
        sb.append(paymentInfo.getIncomeAccName()).append('#');
        //5110收款方银行名称:
        sb.append(paymentInfo.getIncomeBankName()).append('#');
        //5111收款人银行地址:
        sb.append(paymentInfo.getIncomeBankAddress()).append('#');
        //5261支付行号:
        if (!StringUtils.isEmpty(paymentInfo.getIncomeCnaps())) {
            sb.append(paymentInfo.getIncomeCnaps());
        } else {
            sb.append(" ");
        }
        sb.append('#');
        //7118附言
        if (BankBusinessConfig.isAddKDFlagToPay()) {
            if (!StringUtils.isEmpty(paymentInfo.getExplanation())) {
                sb.append(Packer.getKDExp(paymentInfo));
            } else {
                sb.append(Packer.getKDExp(paymentInfo, ""));
            }
        } else {
            sb.append(paymentInfo.getExplanation());
        }
        sb.append('#');
        //6108经办柜员:
        sb.append(" ");
        sb.append('#');
        //6097授权柜员:
        sb.append(" ");
        sb.append('#');
        // The message ends with "#@@@@" after the last field.
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseString) {
        responseString = ResponseStrUtil.process(responseString);
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        String[] array = StringUtils.split(responseString, "#");
        if (array == null || array.length < 1) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空", "InnerBankPayImpl_2", "ebg-aqap-banks-hxb-dc", new Object[0]));
        }
        try {
            //响应码
            String responseCode = array[0];
            String responseMsg = "";
            // With at least three fields, fields 1 and 2 are reported as the enterprise serial
            // number and reserved field 1; otherwise the reply code itself is shown. This text is
            // used only in the UNKNOWN branch.
            if (array.length > 2) {
                responseMsg = String.format(ResManager.loadKDString("企业端流水号:%1$s;备用域1:%2$s", "InnerBankPayImpl_11", "ebg-aqap-banks-hxb-dc", new Object[0]), array[1], array[2]);
            } else {
                responseMsg = String.format(ResManager.loadKDString("报文标识:%s", "InnerBankPayImpl_12", "ebg-aqap-banks-hxb-dc", new Object[0]), array[0]);
            }

            // 000000 only means the bank accepted the order, so the state becomes SUBMITED with an
            // empty code and message. EL4114 gives FAIL with "account or card number invalid", and
            // any other code gives UNKNOWN.
            if ("000000".equalsIgnoreCase(responseCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                        ResManager.loadKDString("银行已接收", "InnerBankPayImpl_6", "ebg-aqap-banks-hxb-dc", new Object[0]), "", "");
            } else if ("EL4114".equalsIgnoreCase(responseCode)) {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                        ResManager.loadKDString("交易失败", "InnerBankPayImpl_7", "ebg-aqap-banks-hxb-dc", new Object[0]), responseCode,
                        ResManager.loadKDString("账号或卡号无效", "InnerBankPayImpl_8", "ebg-aqap-banks-hxb-dc", new Object[0]));
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易结果未知", "InnerBankPayImpl_9", "ebg-aqap-banks-hxb-dc", new Object[0]), responseCode, responseMsg);
            }
        } catch (Exception e) {
            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                    String.format(ResManager.loadKDString("交易结果未知:%s", "InnerBankPayImpl_13", "ebg-aqap-banks-hxb-dc", new Object[0]), e.getMessage()), "", "");
        }
        return new EBBankPayResponse(request.getPaymentInfos());
    }
}
