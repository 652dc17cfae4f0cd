/*
 * Queries one account's available balance with transaction QFACCTMEAS and stores it, converted
 * from cents to yuan, on a BalanceInfo. queryAvailableBalance builds the request with packMessage,
 * sends it over an exchange connection to the servlet path, reads the whole reply and passes it to
 * parseMessage. parseMessage checks the header code and then reads one of three out fields, chosen
 * by BankBusinessConfig flags.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.balance;

import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Packer;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Parser;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;
import kd.ebg.aqap.common.framework.utils.ParserUtils;
import kd.ebg.aqap.common.utils.StrUtil;

import org.jdom.Element;

/**
 * 注：余额明细查询和可用余额查询在工行底层是两个交易，返回的结构也不一样。如果两个都采用，返回的余额数字会不一样。
 */
public class CashPoolBalanceUtil {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(CashPoolBalanceUtil.class);
    /**
     * Used both for the request root and for the message head, so the two always name the same
     * transaction.
     */
    private static final String transCode = "QFACCTMEAS";

    /**
     * Any failure, including a header error raised by parseMessage, is wrapped once more as a
     * service exception.
     */
    public static void queryAvailableBalance(BalanceInfo balance, String accNo) {
        try {
            String rqstStr = packMessage(accNo);
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            // The URI has to be set on the factory before createExchangeConnection, or the
            // connection will not point at this servlet path.
            factory.setUri("/servlet/ICBCCMPAPIReqServlet");
            IConnection conn = factory.createExchangeConnection();
            conn.openConnection();
            // The input try sits inside the output try, so the output stream stays open until the
            // reply has been read and parsed.
            try (OutputStream os = conn.getOutputStream()) {
                IOUtils.sendFully(os, rqstStr);
                try (InputStream is = conn.getInputStream()) {
                    String rspStr = IOUtils.readFully(is);
                    parseMessage(balance, rspStr);
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * The in node carries the account number plus two empty reserved fields.
     */
    private static String packMessage(String accNo) {
        Element root = ICBC_CMP_Packer.createICBCCMPRoot(transCode);
        Element eb = root.getChild("eb");
        Element in = JDomUtils.addChild(eb, "in");
        JDomUtils.addChild(in, "AccNo", accNo);
        JDomUtils.addChild(in, "ReqReserved1", "");
        JDomUtils.addChild(in, "ReqReserved2", "");
        //root转String
        String encoding = EBContext.getContext().getCharsetName();
        String requestMessage = JDomUtils.root2String(root, encoding);
        // The XML is serialized with the context charset first and then wrapped with the
        // transaction head.
        return ICBC_CMP_Packer.createMessageWithHead(requestMessage, transCode);
    }

    private static void parseMessage(BalanceInfo balance, String responseStr) {
        String retMsg = ICBC_CMP_Parser.decodeRsp(responseStr, true);
        String encoding = EBContext.getContext().getCharsetName();
        Element root = JDomUtils.string2Root(retMsg, encoding);
        Element eb = root.getChild("eb");
        Element pub = eb.getChild("pub");
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);
        // Example: with a non-"0" header, the logged and thrown message joins the code and the
        // bank message with no separator.
        if (!"0".equalsIgnoreCase(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("可用余额信息查询失败 :%s",
                    "CashPoolBalanceUtil_1", "ebg-aqap-banks-icbc-cmp", new Object[0]), StrUtil.join("", headRsp.getResponseCode(), headRsp.getResponseMessage()));
            logger.info(errorMsg);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element out = eb.getChild("out");
        // The flags are checked in order: AvaPayAmt first, then RepReserved2, and ABanlance when
        // neither flag is set.
        if (BankBusinessConfig.isAvailableBalanceFromQFACCTMEASAvaPayAmt()) {
            //当前账号可支付金额
            String AvaPayAmt = JDomUtils.getChildText(out, "AvaPayAmt");
            logger.info("解析到工行返回的'当前账号可支付金额'为" + AvaPayAmt + "分");
            balance.setAvailableBalance(ParserUtils.convertCentStr2Yuan(AvaPayAmt));
        } else if (BankBusinessConfig.isAvailableBalanceFromQFACCTMEASReserved2()) {
            //成员账户已借出款金额
            //成员账户ID|成员账户名称|成员账户已借出款金额|成员账户可支付金额
            String RepReserved2 = JDomUtils.getChildText(out, "RepReserved2");
            // The -1 limit keeps trailing empty fields, so "id|name|1500|" still splits into 4
            // parts. Index 2 holds the lent amount in cents, so "1500" becomes 15.00 yuan. With
            // fewer than 4 parts, the balance is left unset.
            String[] RepReserved2Arr = RepReserved2.split("\\|", -1);
            //提前判断合法性
            if (RepReserved2Arr.length >= 4) {
                //此时成员账户已借出款金额 projectedLoan
                logger.info("解析到工行返回的'成员账户已借出款金额'为" + RepReserved2Arr[2] + "分");
                balance.setAvailableBalance(ParserUtils.convertCentStr2Yuan(RepReserved2Arr[2]));
            }
        } else {
            //可用余额
            String ABanlance = JDomUtils.getChildText(out, "ABanlance");
            logger.info("解析到工行返回的'可用余额'为" + ABanlance + "分");
            // Like the other branches, the amount arrives in cents and is converted to yuan.
            balance.setAvailableBalance(ParserUtils.convertCentStr2Yuan(ABanlance));
        }
    }
}
