/*
 * Builds the XML request for a balance query and wraps it for sending. The request goes to one of
 * two trade codes, one for ordinary accounts and one for collection accounts, and both share the
 * same body-building step. That step adds a query-type head, then a body holding the account
 * number and currency. It serializes the XML without a declaration and hands it to TCommon, which
 * adds the declaration.
 */
package kd.ebg.aqap.banks.xtb.dc.services.balance;

import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 余额查询请求：普通账户 200108，归集账户 220203；应答由 BalanceParser 解析
 */
public class BalancePacker {

    private static final String TRADE_CODE = "200108";

    private static final String CASH_POOL_TRADE_CODE = "220203";

    private BalancePacker() {
    }

    /**
     * 普通账户余额查询（200108）
     */
    public static String pack(BankBalanceRequest request) {
        return packBalance(TRADE_CODE, request);
    }

    /**
     * 归集账户余额查询（220203），应答为多记录数据
     */
    public static String cashPoolPack(BankBalanceRequest request) {
        return packBalance(CASH_POOL_TRADE_CODE, request);
    }

    /**
     * Both public entry points end here, and only the trade code in the head differs between them.
     */
    private static String packBalance(String tradeCode, BankBalanceRequest request) {
        Element root = new Element("ap");
        // File flag "0" means no upload file goes with the request, and GLBPacker generates a new
        // request number for each call.
        JDomUtils.addChild(root, GLBPacker.getHeadPackerData(tradeCode, "0"));
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo()); // 账号
        String currency = request.getBankCurrency();
        // A null or empty currency still produces an empty cur_code element, so the body always
        // has both children.
        JDomUtils.addChild(body, "cur_code", StringUtils.isEmpty(currency) ? "" : currency); // 币种
        // Serializes with the bank login's charset, and createCommonMsg then prefixes a
        // declaration naming that same charset.
        String requestXml = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        return TCommon.createCommonMsg(requestXml);
    }
}
