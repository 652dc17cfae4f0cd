/*
 * Turns the bank's reply to a transfer submission into a payment state for the payments in the
 * request. The reply string is parsed with the request charset and its header is checked through
 * Parser.checkResponse. Only a response code of "000000" leads on to reading Result from the Param
 * element; any other code marks the payments UNKNOWN and throws. Result "1" means the bank took
 * the message, so the payments become SUBMITED and wait for a later result query; "0", "2" and
 * unrecognized values leave them UNKNOWN. The same list handed to setPaymentState is then wrapped
 * in the returned response.
 */
package kd.ebg.aqap.banks.psbc.srdc.service.payment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.psbc.srdc.Parser;
import kd.ebg.aqap.banks.psbc.srdc.util.DomHelper;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayParser {
    private static final Logger log = LoggerFactory.getLogger(PayParser.class);
    public PayParser(){

    }
    //接收直联返回
    public EBBankPayResponse parser(BankPayRequest request, String rspStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse bankResponse = Parser.checkResponse(root,ResManager.loadKDString("转账支付", "PayParser_0", "ebg-aqap-banks-psbc-srdc", new Object[0]));

        // Only the exact string "000000" counts as success; a null or any other code takes this
        // branch. It records the bank code and message on the payments, then raises a service
        // exception, so no response object is returned.
        if (!"000000".equals(bankResponse.getResponseCode())) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("银行返回未知的交易状态", "PayParser_1", "ebg-aqap-banks-psbc-srdc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage() );
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回未知的交易状态，银行响应码：%1$s银行响应消息：%2$s", "PayParser_11", "ebg-aqap-banks-psbc-srdc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage()));
        } else {
            Element Param = DomHelper.getChildElementNotNull(root, "Param");
            String Result = DomHelper.getChildTextNotNull(Param, "Result", ResManager.loadKDString("接收转账指令结果", "PayParser_5", "ebg-aqap-banks-psbc-srdc", new Object[0]));
            // Bank_Serial and Trans_Date are read only to be logged; neither is written to the
            // payments here.
            String Bank_Serial = DomHelper.getChildTextNullAsBlank(Param, "Bank_Serial");
            String Trans_Date = DomHelper.getChildTextNullAsBlank(Param, "Trans_Date");
            log.info("Bank_Serial(转账银行流水号):"+Bank_Serial);
            log.info("Trans_Date(转账日期):"+Trans_Date);

            if("0".equals(Result)){ //请求报文失败, 记未知, 稍后同步结果
                // This branch and the next two pass the same localized text as both description
                // and bank message, with Result as the bank status code.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("银行金融服务平台请求报文失败，请稍后同步付款结果。","PayParser_6", "ebg-aqap-banks-psbc-srdc", new Object[0]), Result, ResManager.loadKDString("银行金融服务平台请求报文失败，请稍后同步付款结果。","PayParser_6", "ebg-aqap-banks-psbc-srdc", new Object[0]));
            }else if("1".equals(Result)){//请求报文成功, 记已提交, 需要查询结果
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, ResManager.loadKDString("银行金融服务平台请求报文成功，请稍后同步付款结果。","PayParser_7", "ebg-aqap-banks-psbc-srdc", new Object[0]), Result, ResManager.loadKDString("银行金融服务平台请求报文成功，请稍后同步付款结果。","PayParser_7", "ebg-aqap-banks-psbc-srdc", new Object[0]) );
            }else if("2".equals(Result)) {//不确定请求报文是否成功, 记未知
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("不确定银行金融服务平台请求报文是否成功，请稍后同步付款结果。","PayParser_8", "ebg-aqap-banks-psbc-srdc", new Object[0]), Result,ResManager.loadKDString("不确定银行金融服务平台请求报文是否成功，请稍后同步付款结果。","PayParser_8", "ebg-aqap-banks-psbc-srdc", new Object[0]) );
            } else { //未识别的状态码, 记未知
                // Unlike the known codes, an unrecognized Result goes into the message text
                // through %s, and the bank status code is left empty; for example, Result "7"
                // yields a message that names 7.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, String.format(ResManager.loadKDString("返回银企未能理解的交易状态码:%s,请向银行反馈。","PayParser_12", "ebg-aqap-banks-psbc-srdc", new Object[0]), Result), "", String.format(ResManager.loadKDString("返回银企未能理解的交易状态码:%s,请向银行反馈。","PayParser_12", "ebg-aqap-banks-psbc-srdc", new Object[0]), Result));
            }
            // A response is built only on this path; every Result value reaches it, including
            // unrecognized ones.
            return new EBBankPayResponse(paymentInfos);
        }
    }
}
