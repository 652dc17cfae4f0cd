/*
 * Sends a single direct transfer (code xhj1007) to an account at another bank and records the
 * bank's immediate acknowledgement. match decides which payments use this path. pack builds the
 * '#'-separated request from one PaymentInfo, and parse reads the reply code to set SUBMITED, FAIL
 * or UNKNOWN. SUBMITED is not final here: defaultQueryClass names OutterBankQueryPayImpl, whose
 * xhj0019 query reads the later success or failure.
 */
package kd.ebg.aqap.banks.hxb.dc.services.payment.company.outterBank;

import java.math.BigDecimal;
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
import kd.ebg.aqap.common.model.PaymentInfo;

public class OutterBankPayImpl extends AbstractPayImpl implements IPay,HXB_DC_Constants{

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments sent here are followed up by OutterBankQueryPayImpl.
        return OutterBankQueryPayImpl.class;
    }


    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "xhj1007";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("直通转账","OutterBankPayImpl_0","ebg-aqap-banks-hxb-dc",new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // A capital-allocation payment qualifies whenever the payee is not at the same bank. A
        // plain "pay" payment also needs a payee that is not an individual, and any other sub-type
        // returns false. For example, a "pay" payment to an individual at another bank does not
        // match.
        if ("pay_for_capital_allocation".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            if (!paymentInfo.is2SameBank()) {
                return true;
            }
        } else if ("pay".equalsIgnoreCase(paymentInfo.getSubBizType())) {
            if (!paymentInfo.is2Individual() && !paymentInfo.is2SameBank()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String pack(BankPayRequest request) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // get(0) runs before the size check. An empty list therefore throws an index exception
        // rather than the service exception below.
        PaymentInfo paymentInfo = paymentInfos.get(0);
        if(paymentInfos.size() > 1){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("直通转账(xhj1007)接口不支持批量付款","OutterBankPayImpl_1","ebg-aqap-banks-hxb-dc",new Object[0]));
        }
        StringBuilder sb = new StringBuilder();
        sb.append("xhj1007");
        sb.append('#');
        sb.append(paymentInfo.getPackageId());
        sb.append('#');
        sb.append(paymentInfo.getAccNo());
        sb.append('#');
        // The amount is rounded to two decimals with HALF_DOWN, so 10.005 becomes "10.00" and
        // 10.006 becomes "10.01".
        sb.append(paymentInfo.getAmount().setScale(2, BigDecimal.ROUND_HALF_DOWN).toString());
        sb.append('#');
        // The payee fields follow in a fixed order: bank address, CNAPS code, bank name, account
        // name, account number.
        sb.append(paymentInfo.getIncomeBankAddress());
        sb.append('#');
        sb.append(paymentInfo.getIncomeCnaps());
        sb.append('#');
        sb.append(paymentInfo.getIncomeBankName());
        sb.append('#');
        sb.append(paymentInfo.getIncomeAccName());
        sb.append('#');
        sb.append(paymentInfo.getIncomeAccNo());
        sb.append('#');
        // A constant "0" field always comes before the explanation field.
        sb.append("0");
        sb.append('#');
        // When BankBusinessConfig turns this on, the explanation passes through Packer.getKDExp,
        // and an empty explanation uses the overload with "" instead. When it is off, the raw
        // explanation is appended.
        if(BankBusinessConfig.isAddKDFlagToPay()){
            if(! StringUtils.isEmpty(paymentInfo.getExplanation())){
                sb.append(Packer.getKDExp(paymentInfo));
            }else{
                sb.append(Packer.getKDExp(paymentInfo, ""));
            }
        }else{
            sb.append(paymentInfo.getExplanation());
        }
        sb.append('#');
        sb.append("@@@@");
        return sb.toString();
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        responseStr = ResponseStrUtil.process(responseStr);
        PaymentInfo paymentInfo = request.getPaymentInfos().get(0);
        String[] elements = StringUtils.split(responseStr, "#");
        if (elements != null && elements.length >= 1) {
            try {
                String responseCode = elements[0];
                String responseMsg = "";
                // With three or more fields, elements 1 and 2 go into the message as fee and
                // balance. Otherwise the message only echoes the code.
                if (elements.length > 2) {
                    responseMsg = String.format(ResManager.loadKDString("手续费:%1$s;余额:%2$s","OutterBankPayImpl_11","ebg-aqap-banks-hxb-dc",new Object[0]),elements[1],elements[2]);
                } else {
                    responseMsg = String.format(ResManager.loadKDString("报文标识:%s","OutterBankPayImpl_12","ebg-aqap-banks-hxb-dc",new Object[0]),elements[0]);
                }

                // "000000" means only that the bank accepted the transfer, so the state is
                // SUBMITED with empty code and message. EL4114 is the only code mapped to FAIL, as
                // an invalid account or card. All other codes stay UNKNOWN for the follow-up query
                // to settle.
                if ("000000".equalsIgnoreCase(responseCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED, ResManager.loadKDString("银行已接收","OutterBankPayImpl_6","ebg-aqap-banks-hxb-dc",new Object[0]), "", "");
                } else if ("EL4114".equalsIgnoreCase(responseCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL, ResManager.loadKDString("交易失败","OutterBankPayImpl_7","ebg-aqap-banks-hxb-dc",new Object[0]), responseCode,ResManager.loadKDString("账号或卡号无效","OutterBankPayImpl_8","ebg-aqap-banks-hxb-dc",new Object[0]));
                } else {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","OutterBankPayImpl_9","ebg-aqap-banks-hxb-dc",new Object[0]), responseCode,responseMsg);
                }
            } catch (Exception e) {
                // Any exception while reading the fields is caught here. The payment is marked
                // UNKNOWN with the exception text, and a response is still returned.
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN, String.format(ResManager.loadKDString("交易结果未知:%s","OutterBankPayImpl_13","ebg-aqap-banks-hxb-dc",new Object[0]),e.getMessage()), "","");
            }
            return new EBBankPayResponse(request.getPaymentInfos());
        } else {
            // A null or field-less split result is treated as an empty reply and throws.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空","OutterBankPayImpl_2","ebg-aqap-banks-hxb-dc",new Object[0]));
        }
    }
}
