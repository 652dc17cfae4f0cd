/*
 * Asks the bank how a capital allocation transfer turned out and sets each matching payment's
 * state from the processing state of each returned record. pack reads the BatchNo that
 * TransferSameBankImpl.parse stored on the payment and asks for the first page of records in that
 * batch. parse checks the response head, then pairs each returned record with a payment by
 * receiving account and amount. configFactory sets the request URI and content type used to send
 * the message. Payments that no record matches keep the state they already had.
 */
package kd.ebg.aqap.banks.zzb.dc.services.payment.allocation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class QueryTransferImpl extends AbstractQueryPayImpl implements IQueryPay {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(QueryTransferImpl.class);
    /**
     * Transaction code used in the message head, in the URI path and as the business code.
     */
    private static final String TRANCODE = "B2EFundcollectRecordDetailQry";

    @Override
    public int getBatchSize() {
        // One payment per query, so pack can take every value it needs from the first entry.
        return 1;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo firstPayInfo = paymentInfos.get(0);
        Element ebank_root = new Element("Message");

        // The head serial is the payment's bank batch sequence id, not a newly generated sequence.
        JDomUtils.addChild(ebank_root, ZZB_Packer.buildHead(TRANCODE, firstPayInfo.getBankBatchSeqId()));

        Element body = new Element("Body");
        // BatchNo comes from the payment's system fields, where TransferSameBankImpl.parse stores
        // it.
        JDomUtils.addChild(body, "BatchNo", PaymentInfoSysFiled.get(firstPayInfo, "BatchNo"));
        // Only page 1 with up to 50 records is requested, and no later page is fetched.
        JDomUtils.addChild(body, "PageSize", "50");
        JDomUtils.addChild(body, "PageIndex", "1");
        JDomUtils.addChild(ebank_root, body);
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(ebank_root, encoding);
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        String encoding = RequestContextUtils.getCharset();
        Element bank_root = JDomUtils.string2Root(rspStr, encoding);
        Element body = bank_root.getChild("Body");
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(bank_root);
        String bankStatus = headRsp.getResponseCode();
        // Any head code other than 000000 aborts the whole query with an exception and sets no
        // payment state.
        if (!"000000".equals(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("支付结果查询失败 :%s", "QueryTransferImpl_9", "ebg-aqap-banks-zzb-dc", new Object[0]), headRsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element list = body.getChild("List");
        List<Element> lists = list.getChildren("Map");
        // An empty record list marks every payment in the request UNKNOWN.
        if (lists.size() == 0) {
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
                    ResManager.loadKDString("交易状态未知", "QueryTransferImpl_1", "ebg-aqap-banks-zzb-dc", new Object[0]), bankStatus, headRsp.getResponseMessage());
        } else {
            for (Element element : lists) {
                String amount = element.getChildText("Amount");
                if (StringUtils.isEmpty(amount)) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("返回的报文格式错误,金额为空",
                            "QueryTransferImpl_2", "ebg-aqap-banks-zzb-dc", new Object[0]));
                }
                String accNo = element.getChildText("AcNo");
                // The amount goes through new BigDecimal, so a non-numeric value throws
                // NumberFormatException, and a record that matches no payment aborts the query.
                PaymentInfo paymentInfo = EBGBusinessUtils.selectPaymentInfo(paymentInfos, accNo, new BigDecimal(amount));
                if (paymentInfo == null) {
                    throw EBExceiptionUtil
                            .serviceException(ResManager.loadKDString("根据返回报文的收款帐号和金额找不到相应的付款记录！",
                                    "QueryTransferImpl_3", "ebg-aqap-banks-zzb-dc", new Object[0]));
                }
                String returnCode = JDomUtils.getChildText(element, "ProcessState");
                logger.info("返回码为：" + returnCode + "--" + bankStatus);
                // OK and FL are matched with case, but BH ignores case, so a ProcessState of bh
                // becomes SUBMITED while ok falls through to UNKNOWN.
                if ("OK".equals(returnCode)) {
                    //交易成功
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                            ResManager.loadKDString("交易成功", "QueryTransferImpl_4", "ebg-aqap-banks-zzb-dc", new Object[0]),
                            bankStatus, ResManager.loadKDString("交易成功", "QueryTransferImpl_4", "ebg-aqap-banks-zzb-dc", new Object[0]));
                    continue;
                }
                if ("FL".equals(returnCode)) {
                    // 交易失败
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                            ResManager.loadKDString("交易失败", "QueryTransferImpl_5", "ebg-aqap-banks-zzb-dc", new Object[0]),
                            bankStatus, headRsp.getResponseMessage());
                    continue;
                }
                if ("UC".equals(returnCode) || "BH".equalsIgnoreCase(returnCode)) {
                    EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                            ResManager.loadKDString("银行处理中", "QueryTransferImpl_6", "ebg-aqap-banks-zzb-dc", new Object[0]),
                            bankStatus, headRsp.getResponseMessage());
                    continue;
                }
                //其它状态
                EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易未确认", "QueryTransferImpl_7", "ebg-aqap-banks-zzb-dc", new Object[0]),
                        bankStatus, headRsp.getResponseMessage());
            }
        }
        // The response wraps the same list the request holds, so the states set above on its
        // entries are what the caller receives.
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return TRANCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("上划下拨同步接口", "QueryTransferImpl_8", "ebg-aqap-banks-zzb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Builds /eb2e/B2EFundcollectRecordDetailQry.do? followed by the configured userPassword
        // bank parameter, SIGDATA=0 and the zh_CN locale; the transfer request sends SIGDATA=1
        // instead.
        String reqURI = "/eb2e/" + TRANCODE + ".do?";
        reqURI += "userPassword=" + RequestContextUtils.getBankParameterValue("userPassword")
                + "&SIGDATA=0&_locale=zh_CN";
        factory.setUri(reqURI);
        factory.setHttpHeader("content-type", "text/xml; charset=UTF-8");
    }
}
