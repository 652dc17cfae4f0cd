/*
 * Reads the bank's reply to a payment result query and writes a state onto each queried payment.
 * The public entry rejects an empty reply and delegates to the overload, which cuts the XML body
 * out of the raw text, strips its default namespace and parses it. The namespace value decides
 * between two reply kinds. An error reply fails every payment. A result reply holds detail
 * elements whose BizState maps VR00 to SUCCESS, VR01 to SUBMITED and VR02 to FAIL; details are
 * matched to payments by position for one record and by ListCode for several.
 */
package kd.ebg.aqap.banks.adbc.dc.services.payment.batchPay;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class QueryPayParser {
    private EBGLogger logger = EBGLogger.getInstance().getLogger(QueryPayParser.class);

    public void parseQueryPay(PaymentInfo[] paymentInfos, String rspStr) {

        if(StringUtils.isEmpty(rspStr)){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回的报文为空！", "QueryPayParser_0", "ebg-aqap-banks-adbc-dc", new Object[0]));
        }
        try {
            parseQueryPay(rspStr, paymentInfos);
        }  catch (EBServiceException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("本次支付结果查询响应报文有误", "QueryPayParser_1", "ebg-aqap-banks-adbc-dc", new Object[0]),e);
        }
    }

    public void parseQueryPay(String rspStr, PaymentInfo[] paymentInfos) {
        logger.info("解析批量支付结果查询报文开始-----");
        String str_processCode = "";
        String str_processResult = "";
        // The XML body follows the first "}\r\n", and the substring starts just after that brace;
        // when the marker is absent, indexOf gives -1, so the whole reply is kept.
        int first = rspStr.indexOf("}\r\n");
        String xmlStr = rspStr.substring(first+1,rspStr.length());
        // Takes the text from " xmlns=" up to and including the quote before the first '">'; for
        // <Root xmlns="eb.com.900.1"> that is ` xmlns="eb.com.900.1"`. Removing it leaves elements
        // in no namespace, so getChild by plain name finds them.
        String xmlns = xmlStr.substring(xmlStr.indexOf(" xmlns="),xmlStr.indexOf("\">") + 1);
        String xmlStr2 = xmlStr.replace(xmlns,"");

        Element bankData;
        try {
            bankData = JDomUtils.string2Root(xmlStr2, "UTF-8");
            // This namespace marks an error reply: its single RspnInfo result text becomes both
            // message and bank message for every payment, all set to FAIL.
            if(" xmlns=\"eb.com.900.1\"".equals(xmlns)){
                Element rspnInfo = bankData.getChild("RspnInfo");
                str_processCode = rspnInfo.getChildTextTrim("ProcessCode");
                str_processResult = rspnInfo.getChildTextTrim("ProcessResult");
                for(int i=0; i<paymentInfos.length; i++){
                    EBGBusinessUtils.setPaymentState(paymentInfos[i], PaymentState.FAIL, str_processResult,
                            str_processCode, str_processResult);
                }
            }else {
                Element payResult = bankData.getChild("PayResult");
                Element totalRecord = payResult.getChild("TotalRecord");
                String totalNumber = totalRecord.getChildTextTrim("TotalNumber"); //区分一笔和多笔：多笔时逐条明细循环匹配
                // TotalNumber must parse as an integer; 0 or 1 takes the single path, which reads
                // only the first Paydetails element and writes only to paymentInfos[0].
                if(Integer.parseInt(totalNumber) <= 1){
                    Element payDetails = payResult.getChild("Paydetails");
                    String str_bizState = payDetails.getChildTextTrim("BizState");

                    Element rspnInfo = payDetails.getChild("RspnInfo");
                    str_processCode = rspnInfo.getChildTextTrim("ProcessCode");
                    str_processResult = rspnInfo.getChildTextTrim("ProcessResult");
                    logger.info(str_processCode+"-------"+str_processResult);
                    // 2 失败
                    if ("VR02".equals(str_bizState)) {
                        EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.FAIL,
                                ResManager.loadKDString("交易失败", "QueryPayParser_3", "ebg-aqap-banks-adbc-dc", new Object[0]),
                                str_processCode, str_processResult);
                    } else if ("VR00".equals(str_bizState)) {
                        // 1 成功
                        EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUCCESS,
                                ResManager.loadKDString("交易成功", "QueryPayParser_4", "ebg-aqap-banks-adbc-dc", new Object[0]),
                                str_processCode, ResManager.loadKDString("成功", "QueryPayParser_6", "ebg-aqap-banks-adbc-dc", new Object[0]));
                    } else if ("VR01".equals(str_bizState)) {
                        // 0 处理中
                        EBGBusinessUtils.setPaymentState(paymentInfos[0], PaymentState.SUBMITED,
                                ResManager.loadKDString("银行处理中", "QueryPayParser_5", "ebg-aqap-banks-adbc-dc", new Object[0]),
                                str_processCode, str_processResult);
                    }
                }else {
                    List<Element> paydetailsList = payResult.getChildren("Paydetails");
                    // With no Paydetails element the else branch marks every payment UNKNOWN with
                    // an empty code and message.
                    if(paydetailsList!=null && paydetailsList.size()>=1){
                        for(int i=0;i<paydetailsList.size();i++){
                            Element payDetails = paydetailsList.get(i);
                            String str_bizState = payDetails.getChildTextTrim("BizState");
                            Element rspnInfo = payDetails.getChild("RspnInfo");
                            str_processCode = rspnInfo.getChildTextTrim("ProcessCode");
                            str_processResult = rspnInfo.getChildTextTrim("ProcessResult");
                            String str_originalListCode = payDetails.getChildTextTrim("OriginalListCode");
                            // A detail's OriginalListCode is compared with each payment's ListCode
                            // system field; the first equal payment takes the state and the loop
                            // stops, so a payment with no matching detail keeps its previous
                            // state.
                            for(int j=0;j<paymentInfos.length;j++){
                                String listCode = PaymentInfoSysFiled.get(paymentInfos[j], "ListCode");
                                //对比定位 重构报文返回码 明细唯一编号
                                if(!listCode.equals(str_originalListCode)){
                                    continue;
                                }else {
                                    logger.info("listCode-------"+listCode);
                                    logger.info("str_bizState-------"+str_bizState);
                                    // 2 失败
                                    if ("VR02".equals(str_bizState)) {
                                        EBGBusinessUtils.setPaymentState(paymentInfos[j], PaymentState.FAIL,
                                                ResManager.loadKDString("交易失败", "QueryPayParser_3", "ebg-aqap-banks-adbc-dc", new Object[0]),
                                                str_processCode, str_processResult);
                                    } else if ("VR00".equals(str_bizState)) {
                                        // 1 成功
                                        EBGBusinessUtils.setPaymentState(paymentInfos[j], PaymentState.SUCCESS,
                                                ResManager.loadKDString("交易成功", "QueryPayParser_4", "ebg-aqap-banks-adbc-dc", new Object[0]),
                                                str_processCode, str_processResult);
                                    } else if ("VR01".equals(str_bizState)) {
                                        // 0 处理中
                                        EBGBusinessUtils.setPaymentState(paymentInfos[j], PaymentState.SUBMITED,
                                                ResManager.loadKDString("银行处理中", "QueryPayParser_5", "ebg-aqap-banks-adbc-dc", new Object[0]),
                                                str_processCode, str_processResult);
                                    }
                                    break;
                                }
                            }
                        }
                    }else {
                        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                                ResManager.loadKDString("交易结果未知", "QueryPayParser_2", "ebg-aqap-banks-adbc-dc", new Object[0]),
                                "", "");
                    }
                }
            }

        } catch (Exception e) {
            // Any failure here, such as malformed XML, a missing element or a non-numeric
            // TotalNumber, is logged and rethrown as a service exception carrying the cause.
            logger.info("构造字节流失败{}", e.getMessage());
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析支付结果查询报文失败", "QueryPayParser_7", "ebg-aqap-banks-adbc-dc", new Object[0]), e);
        }

    }

}
