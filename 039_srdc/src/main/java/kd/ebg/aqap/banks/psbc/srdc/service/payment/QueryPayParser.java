/*
 * Reads the bank's answer to a 1007 result query and sets a state on each payment in the request.
 * After the reply is parsed with the request charset and its header is checked through
 * Parser.checkResponse, a code other than "000000" marks the payments UNKNOWN and throws.
 * Otherwise the Result text under Param picks FAIL, SUCCESS, SUBMITED or UNKNOWN, and Result is
 * kept as the bank status code in every branch. Anything not matched falls to UNKNOWN rather than
 * to FAIL, and the list that was updated is returned inside an EBBankPayResponse.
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

public class QueryPayParser {
    private static final Logger log = LoggerFactory.getLogger(QueryPayParser.class);
    public QueryPayParser(){

    }
    //银企结果返回报文解析
    public EBBankPayResponse parser(BankPayRequest request, String rspStr) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());

        BankResponse bankResponse = Parser.checkResponse(root,ResManager.loadKDString("交易结果查询", "QueryPayParser_0", "ebg-aqap-banks-psbc-srdc", new Object[0]));

        // A failed query says nothing about the payment itself, so the payments go to UNKNOWN, not
        // FAIL, before the exception is thrown.
        if (!"000000".equals(bankResponse.getResponseCode())) { //请求失败
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("银行返回未知的交易状态", "QueryPayParser_1", "ebg-aqap-banks-psbc-srdc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回未知的交易状态，银行响应码：%1$s银行响应消息：%2$s", "QueryPayParser_11", "ebg-aqap-banks-psbc-srdc", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage()));
        } else { // 请求成功, 取出响应信息
            // Result must be present under Param, because it alone decides the state below.
            Element Param = DomHelper.getChildElementNotNull(root, "Param");
            String Result = DomHelper.getChildTextNotNull(Param, "Result", ResManager.loadKDString("接收转账指令结果", "QueryPayParser_5", "ebg-aqap-banks-psbc-srdc", new Object[0]));
            // The serial and Book_Date (held in Trans_Date) are only logged, not written to the
            // payments.
            String Bank_Serial =   DomHelper.getChildText(Param,"Bank_Serial");
            String  Trans_Date = DomHelper.getChildText(Param, "Book_Date");
            log.info("Bank_Serial(转账银行流水号):"+Bank_Serial);
            log.info("Book_Date(记账日期):"+Trans_Date);

            // Each two-code branch treats both codes alike; for example, Result "9" produces the
            // same FAIL entry as "0".
            if("0".equals(Result)||"9".equals(Result)){ //银行状态为0或9, 记失败
                // The branches here pass an empty description and a short localized label as the
                // bank message, whereas PayParser fills the description with a full sentence.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", Result,ResManager.loadKDString("失败", "QueryPayParser_6", "ebg-aqap-banks-psbc-srdc", new Object[0]));
            }else if("1".equals(Result)||"8".equals(Result)){ //银行状态为1或8, 记成功
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS, "", Result, ResManager.loadKDString("成功", "QueryPayParser_7", "ebg-aqap-banks-psbc-srdc", new Object[0]) );
            }else if("4".equals(Result)){ // 银行状态为4-待审核, 记已提交
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED, "", Result,ResManager.loadKDString("待审核", "QueryPayParser_8", "ebg-aqap-banks-psbc-srdc", new Object[0]) );
            }else if("2".equals(Result)) { //银行状态为2-不确定, 记未知
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", Result,ResManager.loadKDString("不确定", "QueryPayParser_9", "ebg-aqap-banks-psbc-srdc", new Object[0]) );
            } else { //未识别的状态码, 记未知
                // An unrecognized Result is still passed as the bank status code, even though the
                // label is generic.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, "", Result,ResManager.loadKDString("交易状态未知", "QueryPayParser_10", "ebg-aqap-banks-psbc-srdc", new Object[0]));
            }
            return new EBBankPayResponse(paymentInfos);
        }
    }
}
