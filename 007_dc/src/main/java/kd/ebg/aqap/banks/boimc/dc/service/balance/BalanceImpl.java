/*
 * Queries the current balance of one account. pack builds a GBK XML Message whose Head carries the
 * balance transaction code and a timestamp, and whose Body/List/Map holds the account number.
 * parse reads the reply and checks the head through ResponseChecker. It then takes the first List
 * item, checks its account number and its own return code, and fills one BalanceInfo with the book
 * balance, available balance and currency. A missing item, a different account or a non-success
 * code each ends in a service exception, so a returned response holds exactly one entry.
 */
package kd.ebg.aqap.banks.boimc.dc.service.balance;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.boimc.dc.service.BOIMC_Constants;
import kd.ebg.aqap.banks.boimc.dc.service.ResponseChecker;
import kd.ebg.aqap.banks.boimc.dc.service.utils.BigDecimalHelper;
import kd.ebg.aqap.banks.boimc.dc.service.utils.DateFormatter;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.ITodayBatchBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;

/**
 * 账户余额查询
 *
 */
public class BalanceImpl extends AbstractBalanceImpl implements ITodayBatchBalance {

    EBGLogger logger = EBGLogger.getInstance().getLogger(BalanceImpl.class);

    @Override
    public String getDeveloper() {
        // Neither a developer nor a business code is reported; this getter and getBizCode both
        // return null.
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日余额查询", "BalanceImpl_14", "ebg-aqap-banks-boimc-dc" );
    }


    // 封装报文
    @Override
    public String pack(BankBalanceRequest bankBalanceRequest) {
        // A null request is rejected before any element is built.
        if (bankBalanceRequest == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询余额的账号信息为空", "BalanceImpl_0", "ebg-aqap-banks-boimc-dc"));
        }
        BankAcnt bankAcnt = bankBalanceRequest.getAcnt();

        Element root = new Element("Message");

        Element Head = new Element("Head");
        JDomUtils.addChild(root, Head);
        JDomUtils.addChild(Head, "TrsCode", BOIMC_Constants.TRSCODE_BALANCE);
        JDomUtils.addChild(Head, "ERPTrsTimestamp", DateFormatter.format2DateTime(new Date()));

        Element Body = new Element("Body");
        JDomUtils.addChild(root, Body);
        Element List = new Element("List");
        JDomUtils.addChild(Body, List);

        // The account check runs after Head and Body are created, but a throw here discards that
        // partial tree. Both a null account and a null account number fail the same way.
        if (bankAcnt == null || bankAcnt.getAccNo() == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询余额业务缺少账号信息", "BalanceImpl_1", "ebg-aqap-banks-boimc-dc"));
        }

        logger.info("账号：" + bankAcnt.getAccNo());
        // Only one Map entry is written, so each request asks about exactly one account.
        Element Map = new Element("Map");
        JDomUtils.addChild(List, Map);
        JDomUtils.addChild(Map, "AcNo", bankAcnt.getAccNo());

        // The request is serialized in GBK, the same charset parse uses to read the reply.
        String reqMsg = JDomUtils.root2String(root, BOIMC_Constants.GBK);
        logger.info("封装报文如下:" + reqMsg);
        return reqMsg;
    }


    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String bankResponse) {

        BankAcnt bankAcnt = request.getAcnt();
        request.getBankCurrency();

        BalanceInfo balanceInfo = new BalanceInfo();
        // The reply is decoded as GBK to match the request.
        Element root = JDomUtils.string2Root(bankResponse, BOIMC_Constants.GBK);
        // The head-level return code is checked first, so a failed reply throws before Body is
        // read.
        ResponseChecker.checkResponse(root, ResManager.loadKDString("余额查询业务", "BalanceImpl_2", "ebg-aqap-banks-boimc-dc"));
        Element body = JDomUtils.getChildElementNotNull(root, "Body");

        Element List = JDomUtils.getChildElementNotNull(body, "List");
        java.util.List<Element> children = List.getChildren();
        // An empty List means the bank sent no account item, which is treated as an error, not as
        // a zero balance.
        if (children == null || children.size() == 0) {
            logger.error("查询余额返回结果数为空");
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的结果数为空", "BalanceImpl_3", "ebg-aqap-banks-boimc-dc"));
        }
        // Only the first item is read; any further items are ignored.
        Element elChild = children.get(0);

        String acNo = JDomUtils.getChildTextNotNull(elChild, "AcNo");
        // The returned number must match the requested one exactly. For example, a request for
        // account A that receives an item for account B throws with a message naming both B and A.
        if (!acNo.equals(bankAcnt.getAccNo())) {
            logger.error("银行返回的账号:" + acNo + "与请求的不相符:" + bankAcnt.getAccNo());
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回的帐号%1$s不等于查询的帐号%2$s", "BalanceImpl_15", "ebg-aqap-banks-boimc-dc"), acNo, bankAcnt.getAccNo()));
        }
        // This item-level ReturnCode is separate from the head's IBSReturnCode. The head can
        // succeed while the item fails, and both must equal 000000 to reach the balance fields.
        String returnCode = JDomUtils.getChildTextNotNull(elChild, "ReturnCode", ResManager.loadKDString("响应码", "BalanceImpl_6", "ebg-aqap-banks-boimc-dc"));
        String returnMsg = JDomUtils.getChildTextNotNull(elChild, "ReturnMsg", ResManager.loadKDString("响应消息", "BalanceImpl_7", "ebg-aqap-banks-boimc-dc"));
        if (BOIMC_Constants.SUCCESS_CODE.equals(returnCode)) {

            String bankCurrency = JDomUtils.getChildTextNotNull(elChild, "Currency", ResManager.loadKDString("币种", "BalanceImpl_8", "ebg-aqap-banks-boimc-dc"));
            String balance = JDomUtils.getChildTextNotNull(elChild, "Balance", ResManager.loadKDString("账面余额", "BalanceImpl_9", "ebg-aqap-banks-boimc-dc"));
            String availBal = JDomUtils.getChildTextNotNull(elChild, "AvailBal", ResManager.loadKDString("可用余额", "BalanceImpl_10", "ebg-aqap-banks-boimc-dc"));
            // BankAcType must be present but is only logged; it is never stored in the
            // BalanceInfo.
            String bankAcType = JDomUtils.getChildTextNotNull(elChild, "BankAcType", ResManager.loadKDString("账户属性", "BalanceImpl_11", "ebg-aqap-banks-boimc-dc"));

            logger.info("账号: " + acNo + ", 账面余额：" + balance + ", 可用余额：" + availBal + ", 币种：" + bankCurrency + ", 账户属性：" + bankAcType);

            balanceInfo.setBankAcnt(bankAcnt);
            // The balance time is the local clock at parse time, not a time taken from the bank's
            // reply.
            balanceInfo.setBalanceDateTime(LocalDateTime.now());
            // Both balance strings go through BigDecimalHelper.convert along with their field
            // labels.
            balanceInfo.setCurrentBalance(BigDecimalHelper.convert(balance, ResManager.loadKDString("账面余额", "BalanceImpl_9", "ebg-aqap-banks-boimc-dc")));
            balanceInfo.setAvailableBalance(BigDecimalHelper.convert(availBal, ResManager.loadKDString("可用余额", "BalanceImpl_10", "ebg-aqap-banks-boimc-dc")));
            balanceInfo.setBankCurrency(bankCurrency);
        } else {
            // A non-success item code is logged with the account, then raised with the code and
            // message filled into %1$s and %2$s.
            logger.error("账号" + acNo + "失败, 交易状态码：" + returnCode + ", 返回信息：" + returnMsg);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("本次查询反回了非正常码；%1$s返回码描述：%2$s", "BalanceImpl_16", "ebg-aqap-banks-boimc-dc"
            ), returnCode, returnMsg));
        }
        // The list is sized for the single BalanceInfo this method can produce.
        java.util.List<BalanceInfo> balanceInfos = new ArrayList<>(1);
        balanceInfos.add(balanceInfo);
        return new kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse(balanceInfos);
    }
}
