/*
 * Builds, signs and parses a single same-bank transfer request for the bank's corporate XML
 * interface. pack() assembles an ebank root with a head from GLBPacker and a body of payer, payee,
 * amount and flag fields. It sends the head and body text to the signing service and concatenates
 * the result into the final XML string. parse() hands the response to GLBTransferParser, which
 * sets the payment's state and stores the bank's orderFlowNo. QryTransferSameBankImpl later reads
 * that orderFlowNo when it queries the outcome.
 */
package kd.ebg.aqap.banks.glb.dc.services.payment.samebank;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBPacker;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBStringUtils;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBTransferParser;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;

public class TransferSameBankImpl extends AbstractPayImpl implements IPay {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(TransferSameBankImpl.class);
    @Override
    public int getBatchSize() {
        // One payment per request, which matches pack() rejecting any list with more than one
        // entry.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Status queries go through QryTransferSameBankImpl, whose packer needs the orderFlowNo
        // that parse() stores on the payment.
        return QryTransferSameBankImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {    //拼装银企直连报文
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // 不支持批量付款，拒绝多于1笔的付款单
        if (paymentInfos.size() > 1) {
            // A multi-entry list fails here, before any head is built or any signing call is made.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("CBE020100行内转账不支持批量付款", "TransferSameBankImpl_0", "ebg-aqap-banks-glb-dc", new Object[0]));
        }
        PaymentInfo paymentInfo = paymentInfos.get(0);

        //----------------------------添加请求报文-------------------------//
        //1.获取请求报文头
        Element ebank_root = new Element("ebank");
        // The head carries this class's biz code as serviceId, plus a new serial number and
        // request time.
        JDomUtils.addChild(ebank_root, GLBPacker.getHeadPackerData(getBizCode()));
        //2.获取请求报文体
        Element body = new Element("body");
        JDomUtils.addChild(body, "payAccount", paymentInfo.getAccNo());                //付款账号
        JDomUtils.addChild(body, "payAccountName", paymentInfo.getAccName());        //付款户名
        JDomUtils.addChild(body, "recAccount", paymentInfo.getIncomeAccNo());        //收款账号
        JDomUtils.addChild(body, "recAccountName", paymentInfo.getIncomeAccName());    //收款人户名
        JDomUtils.addChild(body, "payAmount", paymentInfo.getAmount().toString());    //付款金额
        JDomUtils.addChild(body, "currencyType", paymentInfo.getCurrency());        //币种
        String Summary = paymentInfo.getExplanation();
        // Remarks longer than 60 characters are cut, so a 75-character explanation keeps only its
        // first 60.
        if (!StringUtils.isEmpty(Summary) && Summary.length() > 60) {
            Summary = Summary.substring(0, 60);
        }
        if (StringUtils.isEmpty(Summary)) {
            // A null or empty explanation, including one still empty after the check above, falls
            // back to a localized default remark.
            Summary = ResManager.loadKDString("银企直联转账", "TransferSameBankImpl_1", "ebg-aqap-banks-glb-dc", new Object[0]);
        }
        JDomUtils.addChild(body, "payRem", Summary);        //支付说明，截取前60个字符
        // Same business code that GLBTransforQueryPacker sends when querying a same-bank payment.
        JDomUtils.addChild(body, "businessCode", "020100");    //业务代码
        JDomUtils.addChild(body, "recBankType", "0");//收付方式
        JDomUtils.addChild(body, "confirmCode", "9999");
        // Payments to individuals are sent with 1 and all others with 0.
        if (paymentInfo.is2Individual()) {
            JDomUtils.addChild(body, "pubPriFlag", "1");//对公对私标志，1：对私；0：对公
        } else {
            JDomUtils.addChild(body, "pubPriFlag", "0");//对公对私标志，1：对私；0：对公
        }
        //3.对请求报文头+体进行电签
        JDomUtils.addChild(ebank_root, body);//签名对象是head和body两个节点一起签名的
        // Head and body are serialized separately and joined. The signature covers exactly this
        // head-then-body text, so their order must not change.
        String headtosign = JDomUtils.element2StringPlain(ebank_root.getChild("head"), RequestContextUtils.getCharset());
        String bodytosign = JDomUtils.element2StringPlain(ebank_root.getChild("body"), RequestContextUtils.getCharset());
        String reqstMsg = headtosign + bodytosign;
        String sign = GLBPacker.sign(reqstMsg);
        //4.组合为请求报文
        JDomUtils.addChild(ebank_root, "sign", sign);//签名内容sign节点
        sign = JDomUtils.element2StringPlain(ebank_root.getChild("sign"), RequestContextUtils.getCharset());
        // The message is built by string concatenation instead of serializing the root.
        // replaceBlank is applied to the same text that sign() stripped before signing, so the
        // sent head and body match the signed bytes.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<ebank>" + GLBStringUtils.replaceBlank(reqstMsg) + GLBStringUtils.replaceBlank(sign) + "</ebank>";
    }

    /**
     * 解析银行响应报文并更新交易状态
     * Parses the bank's response message and updates the payment states
     *
     * @param bankPayRequest   The general request包含一次请求的所有关键数据 which includes all key data in one request
     * @param rspStr           The bank's response响应的报文 text
     * @return the response built from the request's payment infos
     */
    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String rspStr) {
        PaymentInfo[] paymentInfos = bankPayRequest.getPaymentInfoAsArray();
        // Only the first payment is updated by the parser, which fits the one-payment batch size.
        GLBTransferParser.parseTransfer(paymentInfos, rspStr);

        return new EBBankPayResponse(bankPayRequest.getPaymentInfos());
    }

    @Override
    public String getDeveloper() {
        return "li_lei";
    }

    /**
     * 本类所属的交易代码 交易代码：用于路由该类
     * TransCode rely on which the factory could find right implement class of transaction
     *
     * @return the specific TransCode of this class
     */
    @Override
    public String getBizCode() {
        // This code routes requests to this class and is also sent as the head's serviceId.
        return "CBE020100";
    }

    /**
     * 本类所属的交易描述
     * TransDesc is the business name
     *
     * @return the specific TransDesc of this class
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "TransferSameBankImpl_2", "ebg-aqap-banks-glb-dc", new Object[0]);
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Same endpoint and XML content type as the query class.
        factory.setUri("/corporbank/httpAccess");
        factory.setHttpHeader("Content-Type", "text/xml; charset=UTF-8");
    }

}
