/*
 * Builds the detail query request for a collection account over a date range and logs it. The head
 * is a query-type head with no file. The body carries the account, the currency and both range
 * ends as eight-digit dates. TCommon then adds the XML declaration.
 */
package kd.ebg.aqap.banks.xtb.dc.services.detail;

import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.xtb.dc.utils.GLBPacker;
import kd.ebg.aqap.banks.xtb.dc.utils.TCommon;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

/**
 * 归集账户明细查询请求（200103）；应答由 CashPoolDetailParser 解析
 */
public class CashPoolDetailPacker {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(CashPoolDetailPacker.class);

    private static final String TRADE_CODE = "200103";

    public String packCashPoolDetail(BankDetailRequest request) {
        // The pattern has no separators, so a date is written as four year digits, two month
        // digits and two day digits in one run.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        Element root = new Element("ap");
        JDomUtils.addChild(root, GLBPacker.getHeadPackerData(TRADE_CODE, "0"));
        Element body = JDomUtils.addChild(root, "body");
        JDomUtils.addChild(body, "acno", request.getAcnt().getAccNo()); // 账号
        String currency = request.getBankCurrency();
        // An empty or null currency is sent as an empty element rather than being left out.
        JDomUtils.addChild(body, "cur_code", StringUtils.isEmpty(currency) ? "" : currency); // 币种
        // getStartDate and getEndDate must be non-null, because calling format on null throws
        // NullPointerException before any XML is produced.
        JDomUtils.addChild(body, "start_date", request.getStartDate().format(formatter)); // 起始日期
        JDomUtils.addChild(body, "end_date", request.getEndDate().format(formatter)); // 结束日期
        String requestXml = JDomUtils.root2StringWithoutXMLDeclaration(root, RequestContextUtils.getCharset());
        String message = TCommon.createCommonMsg(requestXml);
        // The whole message, declaration included, goes to the info log.
        logger.info("归集账户明细查询请求报文，内容：" + message);
        return message;
    }
}
