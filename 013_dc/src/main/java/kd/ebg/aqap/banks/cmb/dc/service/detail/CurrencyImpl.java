/*
 * Queries one account's currency by sending a GetAccInfo XML request that names the account's
 * branch and account number. The reply is checked in two steps: first the bank's head response
 * code, then that the account's currency matches the currency the caller asked about. The
 * inherited doBiz drives the exchange, with pack building the request body and parse reading the
 * reply. The result is a one-entry balance list that carries only the currency code and sets no
 * amounts.
 */
package kd.ebg.aqap.banks.cmb.dc.service.detail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cmb.dc.area.CMBStore;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Packer;
import kd.ebg.aqap.banks.cmb.dc.service.CMB_DC_Parser;
import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.atomic.IBalance;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.utils.CurrencyUtils;
import kd.ebg.aqap.common.model.BankAcnt;

import org.jdom.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrencyImpl extends AbstractBalanceImpl implements IBalance {
    private static Logger logger = LoggerFactory.getLogger(CurrencyImpl.class);

    /**
     * Hands the request to the inherited doBiz, which works through this class's pack and parse.
     */
    public EBBankBalanceResponse balance(BankBalanceRequest request) {
        return doBiz(request);
    }

    @Override
    public String pack(BankBalanceRequest request) {
        BankAcnt acnt = request.getHeader().getAcnt();
        String accNo = acnt.getAccNo();
        String branchNo = acnt.getAreaCode();
        // The branch code comes from the account's area code first; only when that is empty is the
        // province mapped to a branch through CMBStore. If both are empty, branchNo keeps the area
        // code's empty value and is still written to BBKNBR.
        if (StringUtils.isEmpty(branchNo)) {
            String province = acnt.getProvince();
            if (!StringUtils.isEmpty(province)) {
                branchNo = CMBStore.getInstance().matchProvince(province).getBranchBankCode();
            }
        }

        Element root = CMB_DC_Packer.packRoot("GetAccInfo");
        Element sdkacinfx = JDomUtils.addChild(root, "SDKACINFX");
        JDomUtils.addChild(sdkacinfx, "BBKNBR", branchNo);
        JDomUtils.addChild(sdkacinfx, "ACCNBR", accNo);
        EBContext context = EBContext.getContext();
        // The same context charset is used to read the reply in parse, so request and response
        // encodings stay consistent.
        String encoding = context.getCharsetName();
        return JDomUtils.root2String(root, encoding);
    }

    public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {

        EBContext context = EBContext.getContext();
        String encoding = context.getCharsetName();
        Element root = JDomUtils.string2Root(responseStr, encoding);


        //Head check
        BankResponse headRsp = CMB_DC_Parser.parseINFO(root);
        // Only the code "0" counts as success; a null code also fails this test, so any other
        // reply raises a service exception naming the code and the bank's message.
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("招行响应码:%1$s;出错原因为:%2$s", "CurrencyImpl_5", "ebg-aqap-banks-cmb-dc", new Object[0]),headRsp.getResponseCode(), headRsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        // The body must contain an NTQACINFZ element; its CCYNBR child is the only field this
        // method keeps.
        Element ntqacinfz = root.getChild("NTQACINFZ");
        ntqacinfz.getChildTextTrim("ACCNBR");
        String currType = ntqacinfz.getChildTextTrim("CCYNBR");

        // The list holds a single entry because GetAccInfo describes a single account.
        List<BalanceInfo> balances = new ArrayList<>(1);
        BalanceInfo info = new BalanceInfo();
        balances.add(info);
        info.setBankCurrency(currType);

        // The currency check ignores case, so a requested "CNY" matches a returned "cny". On a
        // mismatch, the exception names both currencies by display name so the caller can retry
        // with the account's real currency.
        if (!request.getHeader().getBankCurrency().equalsIgnoreCase(currType)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询币别(%1$s)与账户实际币别不符，请以'%2$s'作为余额查询的条件", "CurrencyImpl_6", "ebg-aqap-banks-cmb-dc", new Object[0]), CurrencyUtils.getCurrencyName(request.getHeader().getBankCurrency()), CurrencyUtils.getCurrencyName(currType)));
        }
        return new EBBankBalanceResponse(balances);
    }


    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // Matches the root name passed to packRoot in pack.
        return "GetAccInfo";
    }

    public String getBizDesc() {
        return "";
    }

    /**
     * The parent configuration runs first, and the XML content type is then set on the factory it
     * prepared.
     */
    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // 设置请求参数的样式
        factory.setHttpHeader("Content-Type", "text/xml");
    }
}
