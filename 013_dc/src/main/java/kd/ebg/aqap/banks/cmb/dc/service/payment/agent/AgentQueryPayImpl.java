/*
 * Queries the NTAGPLST list for payments that AgentPayImpl sent, and turns each returned record
 * into a payment state. pack sends the first payment's date fields, plus the reference when there
 * is only one payment. parse checks the reply header and builds a map from reference to status out
 * of the NTAGPLSTZ1 records. It then looks up each payment by the same reference that AgentPayImpl
 * wrote as YURREF. A failed header or an empty record list sets every payment to UNKNOWN, not
 * FAIL.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.agent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 定义支付的查询接口实现
 *
 */
public class AgentQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {

    @Override
    public EBBankPayResponse queryPay(BankPayRequest bankPayRequest) {
        return doBiz(bankPayRequest);
    }

    @Override
    public int getBatchSize() {
        return 1000;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "NTAGPLST";
    }

    @Override
    public String getBizDesc() {
        return "";
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Claims payments whose stored implementation class name equals AgentPayImpl's name,
        // ignoring case. This ties the query to that pay class.
        return paymentInfo.getImplClassName().equalsIgnoreCase(AgentPayImpl.class.getName());
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        EBContext ebContext = EBContext.getContext();
        String encoding = ebContext.getCharsetName();
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Expects a non-empty list. The date fields for the whole query come from the first
        // payment only, so other payments in a batch are queried with that payment's dates.
        PaymentInfo firstPaymentInfo = paymentInfos.get(0);
        Element requestRoot = CMB_DC_Packer.packRoot("NTAGPLST");

        Element head = JDomUtils.addChild(requestRoot,"NTAGPLSTX1");
        PaymentInfo info = firstPaymentInfo;
        PaymentUtil.addDate(head,info);
        JDomUtils.addChild(head, "DATFLG", "A");

        // 仅一笔时按业务参考号查询
        if (paymentInfos.size() == 1) {
            String seqId = PaymentUtil.getBankDetailSeqId(info);
            JDomUtils.addChild(head, "YURREF", seqId);
        }
        return JDomUtils.root2String(requestRoot, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String bankLinkString) {
        EBContext ebContext = EBContext.getContext();
        String encoding = ebContext.getCharsetName();
        Element bankXmlResponse = JDomUtils.string2Root(bankLinkString, encoding);
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        BankResponse headRsp = CMB_DC_Parser.parseINFO(bankXmlResponse);
        // Header code "0" is the only case that reads detail records. Any other code marks every
        // payment UNKNOWN, carrying the bank's code and message.
        if ("0".equalsIgnoreCase(headRsp.getResponseCode())) {
            List<Element> ntagprtnzs = bankXmlResponse.getChildren("NTAGPLSTZ1");
            // A successful header with no NTAGPLSTZ1 records also leaves every payment UNKNOWN.
            if (null != ntagprtnzs && ntagprtnzs.size() > 0) {
                Map<String, BankResponse> detailStatusMap = getDetailStatus(ntagprtnzs);
                for (PaymentInfo paymentInfo : paymentInfos) {
                    String key = PaymentUtil.getBankDetailSeqId(paymentInfo);
                    BankResponse bankResponse = detailStatusMap.get(key);
                    // A payment with no record under its reference becomes UNKNOWN. It carries the
                    // header code and message, because there is no detail record to take them
                    // from.
                    if (null == bankResponse) {
                        EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                                ResManager.loadKDString("无法从结果集中匹配该笔明细状态","AgentQueryPayImpl_0", "ebg-aqap-banks-cmb-dc",new Object[0]), headRsp.getResponseCode(), headRsp.getResponseMessage());
                    } else {
                        // REQSTS FIN with RTNFLG S gives SUCCESS. FIN with any other flag, for
                        // example RTNFLG "F", gives FAIL. Any REQSTS value other than FIN gives
                        // SUBMITED. Both comparisons ignore case.
                        if ("FIN".equalsIgnoreCase(bankResponse.getResponseCode())) {
                            if ("S".equalsIgnoreCase(bankResponse.getResponseMessage())) {
                                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                                        ResManager.loadKDString("交易成功","AgentQueryPayImpl_1", "ebg-aqap-banks-cmb-dc",new Object[0])
                                        ,ResManager.loadKDString("银行处理成功","AgentQueryPayImpl_2", "ebg-aqap-banks-cmb-dc",new Object[0]),
                                        bankResponse.getResponseMessage());
                            } else {
                                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                                        ResManager.loadKDString("交易失败","AgentQueryPayImpl_3", "ebg-aqap-banks-cmb-dc",new Object[0]),
                                        ResManager.loadKDString("银行处理失败","AgentQueryPayImpl_4", "ebg-aqap-banks-cmb-dc",new Object[0]),
                                        bankResponse.getResponseMessage());
                            }
                        }else{
                            EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                                    ResManager.loadKDString("处理中","AgentQueryPayImpl_5", "ebg-aqap-banks-cmb-dc",new Object[0]),
                                    ResManager.loadKDString("银行处理中","AgentQueryPayImpl_6", "ebg-aqap-banks-cmb-dc",new Object[0]),
                                    ResManager.loadKDString("银行处理中，请稍后再查或联系银行进行查证。","AgentQueryPayImpl_7", "ebg-aqap-banks-cmb-dc",new Object[0]));
                        }
                    }
                }
            } else {
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                        ResManager.loadKDString("同步支付结果失败","AgentQueryPayImpl_8", "ebg-aqap-banks-cmb-dc",new Object[0]),headRsp.getResponseCode(), headRsp.getResponseMessage());
            }
        } else {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("银行返回不确定状态码请联系银行处理","AgentQueryPayImpl_9", "ebg-aqap-banks-cmb-dc",new Object[0]),headRsp.getResponseCode(), headRsp.getResponseMessage());
        }
        // The same payment objects whose states were set above are wrapped and returned.
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    /**
     * Stores each record's REQSTS and RTNFLG in a BankResponse's code and message fields, keyed by
     * YURREF. If two records share a reference, the later one replaces the earlier one in the map.
     */
    private Map<String, BankResponse> getDetailStatus(List<Element> ntagprtnzs) {
        Map<String, BankResponse> result = new HashMap<String, BankResponse>(16);
        for (Element node : ntagprtnzs) {
            String yurref = JDomUtils.getChildText(node, "YURREF");
            String reqsts = JDomUtils.getChildText(node, "REQSTS");
            String rtnflg = JDomUtils.getChildText(node, "RTNFLG");
            BankResponse bankResponse = new BankResponse();
            // REQSTS 为 FIN 表示交易完成, RTNFLG 为 S 表示成功
            bankResponse.setResponseCode(reqsts);
            bankResponse.setResponseMessage(rtnflg);
            result.put(yurref, bankResponse);
        }
        return result;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // Requests go out with a text/xml content type, added after the superclass configuration.
        factory.setHttpHeader("Content-Type","text/xml");
    }

}
