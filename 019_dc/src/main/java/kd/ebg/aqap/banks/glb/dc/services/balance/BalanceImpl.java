/*
 * Runs one balance query for a single account over HTTP. pack builds an ebank XML message from a
 * shared head built from the CBE010101 code and a body holding the account number, signs head plus
 * body through GLBPacker and assembles the final string by hand. parse reads the reply, accepts
 * only return code 000000 with an echoed account matching the request, and turns the balance
 * fields into one BalanceInfo. Any other code or a mismatched account is logged and thrown as a
 * service exception.
 */
package kd.ebg.aqap.banks.glb.dc.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBPacker;
import kd.ebg.aqap.banks.glb.dc.services.utils.GLBStringUtils;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

/**
 * 桂林银行直联版余额查询BalanceImpl接口实现
 *
 */
public class BalanceImpl extends AbstractBalanceImpl implements IBalance {
    private static EBGLogger ebgLogger = EBGLogger.getInstance().getLogger(BalanceImpl.class);


    /**
     *  配置设置工厂
     * @param factory 设置 URI /corporbank/httpAccess
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        // Every balance request goes to this path as UTF-8 XML.
        factory.setUri("/corporbank/httpAccess");
        factory.setHttpHeader(
                "Content-Type",
                "text/xml; charset=UTF-8"
        );

    }

    /**
     * 余额查询请求报文组织
     * @param bankBalanceRequest
     * @return
     */
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {

        //XML 公共部分组装
        Element ebank_root = new Element("ebank");
        // getBizCode supplies the request type written into the head.
        JDomUtils.addChild(ebank_root,GLBPacker.getHeadPackerData(getBizCode()));
        JDomUtils.addChild(ebank_root,getBalanceRequestBody(bankBalanceRequest));    //余额查询特殊部分组装
        //签名
        String headtosign=JDomUtils.element2StringPlain(ebank_root.getChild("head"),RequestContextUtils.getCharset());
        String bodytosign=JDomUtils.element2StringPlain(ebank_root.getChild("body"),RequestContextUtils.getCharset());
        String reqstMsg=headtosign+bodytosign;
        String sign=GLBPacker.sign(reqstMsg);
        // The sign element joins the tree only so it can be serialized with its tags; the tree
        // itself is not sent, since the result is the XML declaration, then ebank, then the signed
        // text and the sign element each passed through replaceBlank, then the closing tag.
        JDomUtils.addChild(ebank_root,"sign",sign);
        sign=JDomUtils.element2StringPlain(ebank_root.getChild("sign"),RequestContextUtils.getCharset());
        //组接请求字符串
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"+"<ebank>"+GLBStringUtils.replaceBlank(reqstMsg)+GLBStringUtils.replaceBlank(sign)+"</ebank>";

    }
    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseXml) {

        String encoding = RequestContextUtils.getCharset();
        //XML 节点解析
        Element ebenk =JDomUtils.string2Root(responseXml, encoding);
        Element head =ebenk.getChild("head");
        // Only 000000 counts as success; any other value, including a missing retCode, goes to the
        // error branch.
        String retcode = head.getChildText("retCode");
        //解析余额信息
        if ("000000".equalsIgnoreCase(retcode)) {

            BalanceInfo balanceInfo = new BalanceInfo();
            Element body =ebenk.getChild("body");
            // The echoed accountNo is compared untrimmed and case-insensitively; if the element is
            // missing, getChildText gives null and a NullPointerException is raised instead of the
            // service exception.
            if(!body.getChildText("accountNo").equalsIgnoreCase(bankBalanceRequest.getAcnt().getAccNo())){
                String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，请求查询的账户（%s","BalanceImpl_7","ebg-aqap-banks-glb-dc",new Object[]{}),bankBalanceRequest.getAcnt().getAccNo())
                        + String.format(ResManager.loadKDString("）和返回结果的账户（%s）不一致！","BalanceImpl_8","ebg-aqap-banks-glb-dc",new Object[]{}),body.getChildText("accountNo"));
                ebgLogger.error(resMsg);
                throw EBExceiptionUtil.serviceException(resMsg);
            }

            // Amounts become BigDecimal keeping the bank's scale, so "1234.50" stays 1234.50; a
            // missing or non-numeric value throws.
            balanceInfo.setCurrentBalance(new BigDecimal(body.getChildText("balance")));    //当前余额
            balanceInfo.setAvailableBalance(new BigDecimal(body.getChildText("balanceAvailable")));    //可用余额
            // Currency is copied from the request, not read from the reply.
            balanceInfo.setBankCurrency(bankBalanceRequest.getBankCurrency());
            BankAcnt bankAcnt = new BankAcnt();
            balanceInfo.setBankAcnt(bankAcnt);
            // Balance time is the local clock at parse time, not a time sent by the bank.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
            // The account stored on the result is the trimmed echo from the reply.
            String accNo = body.getChildTextTrim("accountNo");
            bankAcnt.setAccNo(accNo);

            return new EBBankBalanceResponse(Lists.newArrayList( balanceInfo));

        } else {    //解析异常信息
            // If retMessage is absent, String.format prints null in the message.
            String retMessage =head.getChildText("retMessage");

            String resMsg = String.format(ResManager.loadKDString("本次余额查询异常，异常返回码：%s","BalanceImpl_9","ebg-aqap-banks-glb-dc",new Object[]{}),retcode) + String.format(ResManager.loadKDString("，异常信息：%s","BalanceImpl_10","ebg-aqap-banks-glb-dc",new Object[]{}),retMessage);
            ebgLogger.error(resMsg);
            throw EBExceiptionUtil.serviceException(resMsg);
        }
    }


    @Override
    public String getDeveloper() {
        return null;
    }

    /**
     * 银行原子服务编码requestType
     *
     * @return
     */
    @Override
    public String getBizCode() {
        // pack places this code as the request type in the message head.
        return "CBE010101";
    }

    @Override
    public String getBizDesc(){
        return ResManager.loadKDString("CBE010101,查询余额交易","BalanceImpl_6","ebg-aqap-banks-glb-dc",new Object[]{});
    }

    /**
     * 余额查询body部分组装
     * @param request
     * @return
     */
    public Element getBalanceRequestBody(BankBalanceRequest request) {
        // Only the account number is sent; the request's currency is not included in the body.
        Element body = new Element("body");     //报文体节点
        JDomUtils.addChild(body,"accountNo",request.getAcnt().getAccNo());
        return body;
    }


}
