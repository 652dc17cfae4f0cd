/*
 * Builds and parses the bank query that checks the outcome of a batch of individual payments. pack
 * logs in, then writes an XML Transaction whose request names the batch through the first
 * payment's bank batch sequence id. parse reads the reply's voucher status Vchr_St. For statuses
 * 700 and 800 it matches each INST_GRP detail to a payment by a key that joins account number,
 * account name, amount and explanation. getDetailStatus builds that key the same way, and states
 * are written directly onto the request's PaymentInfo objects.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.payment.individual;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.CCBHCBankResponse;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonPacker;
import kd.ebg.aqap.banks.ccb.ccip.services.CommonParser;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.services.payment.CommonQuerypayImpl;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class IndividualQueryPayImpl extends CommonQuerypayImpl {

    /**
     * Passed to LoginUtils.login, so the login done before each query logs under this class.
     */
    private EBGLogger logger = EBGLogger.getInstance().getLogger(IndividualQueryPayImpl.class);

    @Override
    public int getBatchSize() {
        // Batch limit reported to the framework: up to 200 payments are resolved from a single
        // query reply.
        return 200;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Also passed to CommonPacker.packCommonHeader in pack, together with a fresh sequence
        // number, so it identifies this query in every outgoing header.
        return "P1CLP1055";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("CCB_CCIP_银企直联客户交易接口说明_代收代付_V1.0_20160728.pdf", "IndividualQueryPayImpl_0", "ebg-aqap-banks-ccb-ccip", new Object[0]);
    }

    @Override
    public String pack(BankPayRequest request) {
        // 每次接口调用前进行登录
        LoginUtils.login(logger);
        // 组装请求的根元素
        Element root = new Element("Transaction");

        //Transaction_Body
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        //request
        Element req = JDomExtUtils.addChild(body, "request");
        //获取报文头
        Element header = CommonPacker.packCommonHeader(getBizCode(), Sequence.genSequence());

        // The header is built apart from the body and attached to the same root, with a new
        // Sequence.genSequence value on each call.
        root.addContent(header);

        //请求参数直接这块加进去
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // Only the first payment is read, because the query names the batch by its bank batch
        // sequence id alone. An empty payment list throws IndexOutOfBoundsException from get(0).
        PaymentInfo info = paymentInfos.get(0);
        JDomExtUtils.addChildCDData(req, "Txn_SN", info.getBankBatchSeqId());
        // The customer id comes from the bank parameter custid of the current request context.
        JDomExtUtils.addChildCDData(req, "EBnk_SvAr_ID", RequestContextUtils.getBankParameterValue("custid"));
        // Sent empty, so only Txn_SN and the customer id carry values taken from the batch.
        JDomExtUtils.addChildCDData(req, "EtrUnt_ID", "");
        JDomExtUtils.addChildCDData(req, "VchID", "");
        JDomExtUtils.addChildCDData(req, "Ret_Rslt_Cd", "1");
        JDomExtUtils.addChildCDData(req, "Fmt_File_TpCd", "0");

        // Serialized with the context charset, which parse also uses to read the reply.
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * 解析查询结果
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        EBBankPayResponse ebBankPayResponse = new EBBankPayResponse();
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        /**
         * 1.解析前置信息
         * 2.前置失败的话，全部置为交易未确认，并带上返回的错误码和错误信息
         */
        CCBHCBankResponse bankResp = CommonParser.getBankPreResponse(responseStr);
        // If the common pre-response check fails, every payment becomes UNKNOWN with the bank's
        // code and message. The method then returns an empty response without reading the body, so
        // the states exist only on the request's PaymentInfo objects.
        if (!bankResp.isSuccess()) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行处理中，或银行返回未知结果，请联系银行确认交易结果。", "IndividualQueryPayImpl_1", "ebg-aqap-banks-ccb-ccip", new Object[0]),
                    bankResp.getResponseCode(), bankResp.getResponseMessage());
            return ebBankPayResponse;
        }
        /**
         * 根据凭证状态Vchr_St及明细状态判断各笔交易的结果
         */
        Element root = JDomExtUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");
        //凭证状态
        String Vchr_St = JDomExtUtils.getChildText(response, "Vchr_St");
        // Vchr_St is compared case-insensitively. A missing status is null, matches no branch and
        // falls through to the final UNKNOWN branch.
        if ("700".equalsIgnoreCase(Vchr_St)) {
            List<Element> INST_GRP = response.getChildren("INST_GRP");
            //说明只有一笔，只需第一级就行
            if ((INST_GRP == null || INST_GRP.isEmpty()) && paymentInfos.size() == 1) {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUCCESS,
                        ResManager.loadKDString("交易成功", "IndividualQueryPayImpl_2", "ebg-aqap-banks-ccb-ccip", new Object[0]), Vchr_St,
                        ResManager.loadKDString("交易成功", "IndividualQueryPayImpl_2", "ebg-aqap-banks-ccb-ccip", new Object[0]));
            } else {
                //按明细逐笔判断状态
                Map<String, BankResponse> resultMap = getDetailStatus(INST_GRP);
                // A payment whose key has no detail keeps whatever state it had. Detail code 2
                // maps to SUCCESS, 3 to FAIL, 1 or 0 to SUBMITED, and anything else to UNKNOWN,
                // each keeping the detail's code and Err_Rsn.
                for (PaymentInfo paymentInfo : paymentInfos) {
                    StringBuilder key = new StringBuilder();
                    // The key must match getDetailStatus exactly. The payment amount is appended
                    // in its own string form, while the detail amount is rescaled to two decimals.
                    // A payment amount must therefore print as 100.50 to match SRP_TxnAmt 100.5.
                    key.append(paymentInfo.getIncomeAccNo()).append(paymentInfo.getIncomeAccName()).append(paymentInfo.getAmount()).append(paymentInfo.getExplanation());
                    //相应状态
                    BankResponse bankResponse = resultMap.get(key.toString());

                    if (bankResponse != null) {
                        //如果明细已登记，则明细返回为2.
                        if ("2".equalsIgnoreCase(bankResponse.getResponseCode())) {
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                                    ResManager.loadKDString("交易成功", "IndividualQueryPayImpl_2", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                        } else if ("3".equalsIgnoreCase(bankResponse.getResponseCode())) {
                            //3.登记失败，明细表返回3.
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                                    ResManager.loadKDString("交易失败", "IndividualQueryPayImpl_3", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                        } else if ("1".equalsIgnoreCase(bankResponse.getResponseCode()) || "0".equalsIgnoreCase(bankResponse.getResponseCode())) {
                            //1.明细信息待登记，已申请登记，等待登记
                            //0.明细信息待审批
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                                    ResManager.loadKDString("银行处理中", "IndividualQueryPayImpl_4", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                        } else {
                            //其他无法判断，全部置为交易未确认
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                                    ResManager.loadKDString("交易未确认", "IndividualQueryPayImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                        }
                    }
                }

            }
        } else if ("800".equalsIgnoreCase(Vchr_St)) {
            //状态根据明细列表中的状态认定
            List<Element> INST_GRP = response.getChildren("INST_GRP");
            // A response without details marks every payment unconfirmed.
            if (INST_GRP == null || INST_GRP.isEmpty()) {
                //无明细时全部设置为交易未确认
                String RDsc = JDomExtUtils.getChildText(response, "RDsc");
                // The response's RDsc text becomes the message and 800 the response code for every
                // payment.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易未确认", "IndividualQueryPayImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]), Vchr_St,RDsc);
            } else {
                // Under 800 only detail code 3 is treated as final (FAIL). Every other matched
                // detail, including code 2, becomes UNKNOWN, and unmatched payments stay
                // unchanged.
                Map<String, BankResponse> resulutMap = getDetailStatus(INST_GRP);
                for (PaymentInfo paymentInfo : paymentInfos) {
                    StringBuilder key = new StringBuilder();
                    key.append(paymentInfo.getIncomeAccNo()).append(paymentInfo.getIncomeAccName()).append(paymentInfo.getAmount()).append(paymentInfo.getExplanation());
                    //相应状态
                    BankResponse bankResponse = resulutMap.get(key.toString());
                    if (bankResponse != null) {
                        if ("3".equalsIgnoreCase(bankResponse.getResponseCode())) {
                            //3.登记失败，明细表返回3.
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                                    ResManager.loadKDString("交易失败", "IndividualQueryPayImpl_3", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                        } else {
                            //其他明细状态无法确认，设置为交易未确认
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                                    ResManager.loadKDString("交易未确认", "IndividualQueryPayImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]), bankResponse.getResponseCode(), bankResponse.getResponseMessage());
                        }
                    }
                }
            }
        } else if ("901".equalsIgnoreCase(Vchr_St) || "902".equalsIgnoreCase(Vchr_St) || "903".equalsIgnoreCase(Vchr_St) || "904".equalsIgnoreCase(Vchr_St) || "200".equalsIgnoreCase(Vchr_St) || "400".equalsIgnoreCase(Vchr_St) || "401".equalsIgnoreCase(Vchr_St)) {
            //以下状态为处理中
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "IndividualQueryPayImpl_4", "ebg-aqap-banks-ccb-ccip", new Object[0]), Vchr_St,
                    ResManager.loadKDString("银行账务系统已处理", "IndividualQueryPayImpl_6", "ebg-aqap-banks-ccb-ccip", new Object[0]));
        } else {
            // Any voucher status not listed above, including a missing one, marks the whole batch
            // UNKNOWN with Vchr_St as the code.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易未确认", "IndividualQueryPayImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]), Vchr_St,
                    ResManager.loadKDString("交易未确认", "IndividualQueryPayImpl_5", "ebg-aqap-banks-ccb-ccip", new Object[0]));
        }
        // Only this path attaches the payment list to the returned response.
        ebBankPayResponse.setPaymentInfos(paymentInfos);
        return ebBankPayResponse;
    }


    /**
     * 取明细的状态
     * 以账号、户名、金额（两位小数）、用途拼接为键，值为明细的状态码和错误原因
     */
    public Map<String, BankResponse> getDetailStatus(List<Element> list) {
        // One entry is made per detail. If two details build the same key, the later one
        // overwrites the earlier, and two payments with the same key both read that single status.
        Map<String, BankResponse> map = new HashMap<>(16);
        for (Element element : list) {
            String TrdPCt_AccNo = JDomExtUtils.getChildText(element, "TrdPCt_AccNo");
            String TrdPCt_Nm = JDomExtUtils.getChildText(element, "TrdPCt_Nm");
            String SRP_TxnAmt = JDomExtUtils.getChildText(element, "SRP_TxnAmt");
            String SCSP_Smy_Dsc = JDomExtUtils.getChildText(element, "SCSP_Smy_Dsc");
            StringBuilder sb = new StringBuilder();
            try {
                // A missing account, name or summary is appended as the text null. setScale(2)
                // without a rounding mode turns 100 into 100.00 and 100.5 into 100.50, but throws
                // ArithmeticException for 100.505. A missing or non-numeric amount also throws,
                // and any such failure becomes a service exception that stops the whole parse.
                sb.append(TrdPCt_AccNo).append(TrdPCt_Nm).append(new BigDecimal(SRP_TxnAmt).setScale(2).toString()).append(SCSP_Smy_Dsc);
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("金额必须是两位小数", "IndividualQueryPayImpl_7", "ebg-aqap-banks-ccb-ccip", new Object[0]), e);
            }
            String SCSP_Txn_StCd = JDomExtUtils.getChildText(element, "SCSP_Txn_StCd");
            String Err_Rsn = JDomExtUtils.getChildText(element, "Err_Rsn");
            BankResponse bankResponse = new BankResponse();

            // SCSP_Txn_StCd becomes the code that parse tests against 0 to 3, and Err_Rsn becomes
            // the message copied onto the matched payment.
            bankResponse.setResponseCode(SCSP_Txn_StCd);
            bankResponse.setResponseMessage(Err_Rsn);
            map.put(sb.toString(), bankResponse);
        }
        return map;
    }
}
