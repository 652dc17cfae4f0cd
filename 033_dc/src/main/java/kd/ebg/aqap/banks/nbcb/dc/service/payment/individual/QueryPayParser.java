/*
 * Reads the bank's answer to a wage-agency result query and sets the state of each payment it can
 * match. A retCode other than 0000 fails the whole list with errorMsg. Otherwise each row under
 * opRep/opResult/list is matched to a request payment by receiving account and amount, and its
 * orderState, which may come as a two-digit or a one-digit code, picks the state. Payments with no
 * matching row keep whatever state they had, and the response always wraps the full input list.
 */
package kd.ebg.aqap.banks.nbcb.dc.service.payment.individual;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.nbcb.dc.service.DomHelper;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class QueryPayParser {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);


    //查询实现
    public static EBBankPayResponse parseQueryPay(List<PaymentInfo> paymentInfos, String rspStr) {
        // Unlike in PayParser, this parse call is outside any try, so an unreadable reply throws
        // out of this method instead of marking payments UNKNOWN.
        Element NBCBEBankData = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        String retCode = JDomUtils.getChildText(NBCBEBankData, "retCode");
        String errorMsg = JDomUtils.getChildText(NBCBEBankData, "errorMsg");

        //交易失败
        if (!retCode.equals("0000")) {
            logger.info("批次失败");
            // Every payment in the list is failed with the bank's errorMsg, and no row data is
            // read.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, "", "", errorMsg);
        } else {
            try {
                logger.info("解析状态");
                Element opRep = DomHelper.getChildElementNotNull(NBCBEBankData, "opRep");
                Element opResult = DomHelper.getChildElementNotNull(opRep, "opResult");

                Element list = DomHelper.getChildElementNotNull(opResult, "list");
                // Rows are handled in order. Any exception from a row, such as a missing required
                // field or a non-numeric transferSum in new BigDecimal, jumps to the catch below
                // and ends the loop, so earlier rows keep their new states and later rows are left
                // untouched.
                List<Element> rows = list.getChildren("row");
                for (Element row : rows) {
                    //姓名
                    String userName = DomHelper.getChildTextNotNull(row, "userName");
                    //入账账号
                    String recAccount = DomHelper.getChildTextNotNull(row, "recAccount");
                    //金额
                    String transferSum = DomHelper.getChildTextNotNull(row, "transferSum");

                    //交易状态 90是交易成功

                    String orderState = DomHelper.getChildTextNotNull(row, "orderState");
                    //附言
                    String remark = DomHelper.getChildTextNullAsBlank(row, "remark");

                    logger.info("姓名:" + userName);

                    logger.info("入账账号:" + recAccount);
                    logger.info("金额:" + transferSum);
                    logger.info("交易状态:" + orderState);
                    logger.info("附言:" + remark);

                    //从请求数据集合中获取一条
                    PaymentInfo payment = EBGBusinessUtils.selectPaymentInfo(paymentInfos, recAccount, new BigDecimal(transferSum));
                    // Matching uses recAccount and transferSum parsed as a BigDecimal; a row that
                    // matches no request payment is logged and skipped without changing any state.
                    if (payment == null) {
                        logger.info("查询不到该付款数据：" + recAccount + "----" + transferSum);
                        continue;
                    }


                    // A non-empty remark becomes a localized suffix that is appended to the status
                    // message, while an empty remark is kept as it is.
                    if (false == StringUtils.isEmpty(remark)) {
                        remark = String.format(ResManager.loadKDString(" ,附言:%1$s", "QueryPayParser_20", "ebg-aqap-banks-nbcb-dc"), remark);
                    }

                    // Codes 90 or 1 mean success, 91 or 2 failure, 93 failure marked as cancelled,
                    // 94 accepted, 99 or 0 processing, and anything else UNKNOWN. Example: a row
                    // with orderState 2 and a non-empty remark sets FAIL, with a message built
                    // from 2 and the remark suffix.
                    if ("90".equals(orderState) || "1".equals(orderState)) {
                        EBGBusinessUtils.setPaymentState(payment, PaymentState.SUCCESS, String.format(ResManager.
                                loadKDString("交易状态:%1$s,%2$s", "QueryPayParser_21", "ebg-aqap-banks-nbcb-dc"), orderState, remark), orderState, "");
                    } else if ("91".equals(orderState) || "2".equals(orderState)) {
                        EBGBusinessUtils.setPaymentState(payment, PaymentState.FAIL, String.format(ResManager.
                                loadKDString("交易状态:%1$s,%2$s", "QueryPayParser_21", "ebg-aqap-banks-nbcb-dc"), orderState, remark), orderState, "");
                    } else if ("93".equals(orderState)) {
                        EBGBusinessUtils.setPaymentState(payment, PaymentState.FAIL, String.format(ResManager.
                                loadKDString("交易状态:%1$s,[被银行取消]%2$s", "QueryPayParser_22", "ebg-aqap-banks-nbcb-dc"), orderState, remark), orderState, "");
                    } else if ("94".equals(orderState)) {
                        EBGBusinessUtils.setPaymentState(payment, PaymentState.SUBMITED, String.format(ResManager.
                                loadKDString("交易状态:%1$s,[银行已受理]%2$s", "QueryPayParser_23", "ebg-aqap-banks-nbcb-dc"), orderState, remark), orderState, "");
                    } else if ("99".equals(orderState) || "0".equals(orderState)) {
                        EBGBusinessUtils.setPaymentState(payment, PaymentState.SUBMITED, String.format(ResManager.
                                loadKDString("交易状态:%1$s,[银行系统处理中]%2$s", "QueryPayParser_24", "ebg-aqap-banks-nbcb-dc"), orderState, remark), orderState, "");
                    } else {
                        EBGBusinessUtils.setPaymentState(payment, PaymentState.UNKNOWN,
                                String.format(ResManager.loadKDString("返回银企未能理解的交易状态码:%1$s,,请向银行反馈", "QueryPayParser_25",
                                        "ebg-aqap-banks-nbcb-dc"), orderState), orderState, "");
                    }

                }//end of for
            } catch (Exception e) {
                // Only the message is logged; payments not yet reached keep their prior state, and
                // the method still returns a response for the whole list.
                logger.info("获取节点失败：" + e.getMessage());
            }
        }

        return new EBBankPayResponse(paymentInfos);
    }
}
