/*
 * Queries the current-day balance of one account, transaction 4001. pack sends the account number
 * and bank currency code, with an empty CcyType, under a message head keyed by the request
 * header's customer ID. parse rejects non-success codes and reads the account fields from the
 * body. It then insists the returned account matches the requested one and returns a list holding
 * a single BalanceInfo built from the balance amounts.
 */
package kd.ebg.aqap.banks.pab.opa.services.balance;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.opa.services.PackerHelper;
import kd.ebg.aqap.banks.pab.opa.services.PageUtil;
import kd.ebg.aqap.banks.pab.opa.services.ParserHelper;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

public class TodayBalanceImpl extends AbstractBalanceImpl implements IBalance{

    @Override
    public String pack(BankBalanceRequest request) {
        Element Result = new Element("Result");
        JDomUtils.addChild(Result,"Account",request.getAcnt().getAccNo());
        JDomUtils.addChild(Result,"CcyType","");
        JDomUtils.addChild(Result,"CcyCode",request.getBankCurrency());
        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());
        // The last head argument is the header's customer ID, whereas the sign-up transactions
        // pass the group ID.
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4001", xmlStr, request.getHeader().getCustomerID());
    }

    @Override
    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
        BankResponse bankRsp = new BankResponse();
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);
        // Non-success codes throw before any body field is read.
        if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("余额查询失败 :%s", "TodayBalanceImpl_6", "ebg-aqap-banks-pab-opa", new Object[0]), StringUtils.catWithSpace(bankRsp.getResponseCode(), bankRsp.getResponseMessage()));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        // 解析账户信息，包括余额
        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());
        String account = root.getChildTextTrim("Account");//账号
        String ccyCode = root.getChildTextTrim("CcyCode");//货币代码
        String ccyType = root.getChildTextTrim("CcyType");//钞汇标识
        String accountName = root.getChildTextTrim("AccountName");//账户名称
        String bal = root.getChildTextTrim("Balance");//用户可用余额（账户可用余额）=账面余额-止付额-保留余额+暂转存金额
        String totalAmount = root.getChildTextTrim("TotalAmount");//用户余额（账号存款余额）
        String accountType = root.getChildTextTrim("AccountType");//账户类型
        String accountStatus = root.getChildTextTrim("AccountStatus");//账户状态
        String holdBalance = root.getChildTextTrim("HoldBalance");//保留余额
        String stopBalance = root.getChildTextTrim("StopBalance");//止付额度
        String lastBalance = root.getChildTextTrim("LastBalance");//上日余额
        String hRate1 = root.getChildTextTrim("HRate1");//钞卖
        String xDRate2 = root.getChildTextTrim("XDRate2");//汇卖
        //校验账户
        if (!request.getAcnt().getAccNo().equalsIgnoreCase(account)) {
            // The returned account is compared case-insensitively with the requested one; a
            // missing Account element also fails the check, and the exception names both values.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("请求账号[%1$s]与返回账号[%2$s]不一致。", "TodayBalanceImpl_7", "ebg-aqap-banks-pab-opa", new Object[0]), request.getAcnt().getAccNo(), account));
        }
        // 构建返回值
        BalanceInfo balance = new BalanceInfo();
        balance.setBankAcnt(request.getAcnt());
        // The currency is taken from the response, not from the request.
        balance.setBankCurrency(ccyCode);
        // Current balance comes from the deposit balance TotalAmount; it is converted without an
        // emptiness check, so an absent or blank value throws.
        balance.setCurrentBalance(new BigDecimal(totalAmount));
        // Available balance is set only when Balance is non-empty, for example "1200.50" becomes
        // 1200.50; otherwise it stays unset.
        if (!StringUtils.isEmpty(bal)) {
            balance.setAvailableBalance(new BigDecimal(bal));
        }
        // The timestamp is the local clock at parse time, not a value taken from the response.
        balance.setBalanceDateTime(LocalDateTime.now());
        return new EBBankBalanceResponse(Lists.newArrayList(balance));
    }

    @Override
    public String getDeveloper() {
        return "dev sample";
    }

    @Override
    public String getBizCode() {
        // Unlike the sign-up classes, the business code here is a localized label that embeds the
        // number 4001 rather than the bare code.
        return ResManager.loadKDString("企业帐户单帐户余额查询 [4001]", "TodayBalanceImpl_4", "ebg-aqap-banks-pab-opa", new Object[0]);
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当日余额", "TodayBalanceImpl_5", "ebg-aqap-banks-pab-opa", new Object[0]);
    }

}
