/*
 * Builds the NTOPRAGP agent-clearing request for payments whose sub-business type is
 * "pay_for_agentpay", and reads the bank's reply to it. pack writes one header carrying the
 * business mode, then one detail element per payment. parse hands the bank reply to
 * CMB_DC_PayParser, which records results on the request's payment objects. Results are later
 * checked through AgentQueryPayImpl, which is named as the default query class. The reported batch
 * size is 1000, and requests go out with an XML content type.
 */
package kd.ebg.aqap.banks.cmb.dc.service.payment.agent;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_PayParser;
import kd.ebg.aqap.banks.cmb.dc.service.payment.PaymentUtil;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

/**
 * 定义支付的接口实现
 *
 */
public class AgentPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public EBBankPayResponse pay(BankPayRequest bankPayRequest) {
        return doBiz(bankPayRequest);
    }

    @Override
    public int getBatchSize() {
        // The batch size reported to the framework. pack writes one NTOPRAGPX1 detail for each
        // payment in the request, so this also caps the detail count.
        return 1000;
    }

    /**
     * AgentPayImpl 支付业务的实现;AgentQueryPayImpl 就是对应这个支付业务的查询
     *@return
     */
    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return AgentQueryPayImpl.class;
    }

    /**
     * 开发者
     * @return
     */
    @Override
    public String getDeveloper() {
        return "";
    }
    /**
     * 交易码
     *
     * @return
     */
    @Override
    public String getBizCode() {
        return "Payment";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("招商银行代理清算申请经办","AgentPayImpl_0", "ebg-aqap-banks-cmb-dc",new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
         // The match ignores case, and a null sub-business type simply gives false.
         return "pay_for_agentpay".equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        EBContext ebContext = EBContext.getContext();
        // The context charset is used both to cut NUSAGE by bytes and to serialize the finished
        // XML.
        String encoding = ebContext.getCharsetName();
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        Element requestRoot = CMB_DC_Packer.packRoot("NTOPRAGP");

        Element head = JDomUtils.addChild(requestRoot,"NTOPRMODX");
        // The business mode comes from the bank parameter "BUSMOD4AgentPay". It is written once in
        // the header, so it applies to every detail below.
        String BUSMOD = ebContext.getParameter().getBankParameter("BUSMOD4AgentPay");
        JDomUtils.addChild(head, "BUSMOD", BUSMOD);

        for (int i = 0; i < paymentInfos.size(); i++) {
            String dbtbbk = paymentInfos.get(i).getAreaCode();
            Element body = JDomUtils.addChild(requestRoot,"NTOPRAGPX1");
            // YURREF is the per-payment reference that AgentQueryPayImpl later uses as the key to
            // match status records. Both classes must therefore take it from
            // PaymentUtil.getBankDetailSeqId.
            JDomUtils.addChild(body, "YURREF", PaymentUtil.getBankDetailSeqId(paymentInfos.get(i)));

            // 预期执行日期,格式为yyyyMMdd,仅在预约时间晚于当前时间时传送
            if (null != paymentInfos.get(i).getBookingTime() && paymentInfos.get(i).getBookingTime().isAfter(LocalDateTime.now())) {
               // Only the date part is sent, because the pattern drops the time of day.
               JDomUtils.addChild(body,"EPTDAT", paymentInfos.get(i).getBookingTime().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            }
            // 扣款方账号
            JDomUtils.addChild(body,"DBTACC",paymentInfos.get(i).getAccNo());
            JDomUtils.addChild(body,"DBTBBK",dbtbbk);
            JDomUtils.addChild(body,"TRSAMT",paymentInfos.get(i).getAmount().toString());
            JDomUtils.addChild(body,"CCYNBR",paymentInfos.get(i).getCurrency());
            // 加急为F,否则为N
            String stlchn = paymentInfos.get(i).getUrgent() ?  "F" : "N";
            JDomUtils.addChild(body,"STLCHN" ,stlchn);
            // Y - 本行 N - 非本行
            JDomUtils.addChild(body,"BNKFLG",paymentInfos.get(i).getSameBank() ? "Y" : "N");
            // 手续费承担方式
            JDomUtils.addChild(body,"CHGFOR","O");
            // 用途,NUSAGE 按62字节截取
            JDomUtils.addChild(body,"NUSAGE",StringUtils.substringChinese(paymentInfos.get(i).getExplanation(), encoding,62));
            // BUSNAR carries the full explanation, while NUSAGE above gets the shortened copy. So
            // a long or multi-byte text is cut only in NUSAGE.
            JDomUtils.addChild(body,"BUSNAR",paymentInfos.get(i).getExplanation());
            // 收款人账号
            JDomUtils.addChild(body,"CRTACC",paymentInfos.get(i).getIncomeAccNo());
            JDomUtils.addChild(body,"CRTNAM",paymentInfos.get(i).getIncomeAccName());

            // 收款人开户行地址
            JDomUtils.addChild(body,"CRTADR",paymentInfos.get(i).getIncomeBankAddress());
            // 收款行联行号,有值时才传送
            if( !  StringUtils.isEmpty(paymentInfos.get(i).getIncomeCnaps())  ) {
                JDomUtils.addChild(body,"BRDNBR",paymentInfos.get(i).getIncomeCnaps());
            }
            JDomUtils.addChild(body,"CRTBNK",paymentInfos.get(i).getIncomeBankName());
            // 收款人开户行所在省
            JDomUtils.addChild(body,"CRTPVC",paymentInfos.get(i).getIncomeProvince());
            // 收款人开户行所在城市
            JDomUtils.addChild(body,"CRTCTY",paymentInfos.get(i).getIncomeCity());
            // These notification fields, and CRTSQN below, are written as empty elements rather
            // than left out.
            JDomUtils.addChild(body,"NTFCH1","");
            JDomUtils.addChild(body,"NTFCH2","");


            JDomUtils.addChild(body,"CRTSQN","");

            // 收款行名称
            String bankName = paymentInfos.get(i).getBankName();
            JDomUtils.addChild(body,"RMTBNK", StringUtils.isEmpty(bankName) ? paymentInfos.get(i).getBankName() : bankName);
        }
        // The serialized document becomes the request body, encoded in the context charset.
        return JDomUtils.root2String(requestRoot, encoding);
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String bankLinkString) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // Any return value from the parser is not used. The response wraps the same request list,
        // so whatever states the parser sets on those PaymentInfo objects is what the caller
        // receives.
        CMB_DC_PayParser.parseAgentPay(paymentInfos, bankLinkString);
        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }


    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The text/xml header is set after the superclass configuration, so it is added on top of
        // the shared connection settings.
        factory.setHttpHeader("Content-Type","text/xml");
    }

}
