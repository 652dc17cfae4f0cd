/*
 * Builds and reads the XML messages for the bank's balance query. pack writes one Map per
 * requested account under Body/AcList, with the account number and a fixed CNY currency, and
 * serializes it in the context charset. parse decodes the reply in that same charset and rejects
 * any header code other than "00000000". It then turns each Body/List/Map into a BalanceInfo. The
 * class also fixes interface code 10000000, a limit of 10, synchronous mode and an XML
 * Content-Type header.
 */
package kd.ebg.aqap.banks.gzc.dc.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzc.dc.service.GZC_DC_Packer;
import kd.ebg.aqap.banks.gzc.dc.service.GZC_DC_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.atomic.IBatchBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

public class BatchBalanceImpl extends AbstractBalanceImpl implements IBatchBalance, IBalance {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(BatchBalanceImpl.class);
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {

        // The shared packer puts the interface code from getBizCode into the root header.
        Element root = GZC_DC_Packer.packRoot(
                getBizCode());
        Element body = JDomUtils.addChild(root, "Body");
        Element tranList = new Element("AcList");
        List<BankAcnt> bankAcntList = bankBalanceRequest.getBankAcntList();
        List<Element> list = new ArrayList<>(16);
        // An empty account list produces an empty AcList element.
        for (BankAcnt bankAcnt : bankAcntList) {
            Element map = new Element("Map");
            Element accNo = new Element("AC_NO");
            accNo.setText(bankAcnt.getAccNo());
            // 每个账户需要独立的币种节点，同一节点不能挂在多个父节点下
            Element acct = new Element("ACCT_CCY_CD");
            // Currency is always "CNY", whatever currency the request header carries.
            acct.setText("CNY");
            JDomUtils.addChild(map, accNo);
            JDomUtils.addChild(map, acct);
            list.add(map);
        }
        // setContent replaces any existing children of AcList with the collected Map nodes in
        // request order.
        tranList.setContent(list);
        JDomUtils.addChild(body, tranList);
        // parse reads the context charset again, so both directions use the same encoding.
        String encoding = EBContext.getContext().getCharsetName();
        return JDomUtils.root2String(root, encoding);
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest bankBalanceRequest, String responseStr) {

        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(responseStr, encoding);
        BankResponse headRsp = GZC_DC_Parser.parseINFO(root);
        // Only "00000000" (case-insensitive) counts as success. Any other code throws a service
        // exception carrying the bank's code and message, and no balances are returned.
        if (!"00000000".equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("赣州银行响应码:%1$s;出错原因为:%2$s",
                    "BatchBalanceImpl_3", "ebg-aqap-banks-gzc-dc"), headRsp.getResponseCode(), headRsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        // Replies are read from Body/List/Map, while requests use AcList. If either element is
        // absent, getChild returns null and the next call fails.
        Element body = root.getChild("Body");
        Element tranList = body.getChild("List");
        List list = tranList.getChildren("Map");

        List<BalanceInfo> balances = new ArrayList<>(16);
        for (int i = 0; i < list.size(); i++) {
            Element node = (Element) list.get(i);
            BalanceInfo info = new BalanceInfo();

            String accNo = node.getChildTextTrim("AC_NO");
            node.getChildTextTrim("ACCT_CCY_CD");
            String balance = node.getChildTextTrim("Balance");
            String availBal = node.getChildTextTrim("AvailBal");
            log.info("解析到赣州银行返回的'当前余额'为" + balance +" ‘可用余额’为" + availBal);
            // The trimmed text goes straight into BigDecimal, so "1234.50" becomes 1234.50. A
            // missing tag gives null, which throws NullPointerException, and non-numeric text
            // throws NumberFormatException.
            info.setAvailableBalance(new BigDecimal(availBal));
            info.setCurrentBalance(new BigDecimal(balance));
            // A fresh BankAcnt carries only the account number the bank returned.
            BankAcnt bankAcnt = new BankAcnt();
            bankAcnt.setAccNo(accNo);
            info.setBankAcnt(bankAcnt);
            // Currency is copied from the request header, not from the reply's ACCT_CCY_CD.
            info.setBankCurrency(bankBalanceRequest.getHeader().getBankCurrency());
            balances.add(info);
        }
        return new EBBankBalanceResponse(balances);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    /**
     * 获取银行接口代码
     */
    @Override
    public String getBizCode() {
        return "10000000";
    }

    /**
     * 获取银行接口描述
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史余额查询",
                "BatchBalanceImpl_2", "ebg-aqap-banks-gzc-dc");
    }

    @Override
    public int limit() {
        return 10;
    }

    @Override
    public boolean async() {
        return false;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The header is set after super.configFactory so it is added on top of the base class's
        // factory settings.
        factory.setHttpHeader("Content-Type", "application/xml;charset=utf-8");
    }
}
