/*
 * Reads the QFACCTMEAS reply and fills in only the available balance of a BalanceInfo the caller
 * already holds. After the header check, business config switches choose which field of eb/out
 * holds the amount: AvaPayAmt, the third part of the pipe-separated RepReserved2, or ABanlance by
 * default.
 */
package kd.ebg.aqap.banks.icbc.cmp.service.balance;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbc.cmp.BankBusinessConfig;
import kd.ebg.aqap.banks.icbc.cmp.service.ICBC_CMP_Parser;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.utils.ParserUtils;

import org.jdom.Element;

public class QFACCTMEASParser {

    /**
     * Mutates the balance passed in rather than returning one; its other fields are left
     * unchanged.
     */
    public void parseQFACCTMEASMessage(BalanceInfo balance, String rspStr) {
        String retMsg = ICBC_CMP_Parser.decodeRsp(rspStr, true);
        String encoding = RequestContextUtils.getCharset();
        Element root = JDomUtils.string2Root(retMsg, encoding);
        Element eb = root.getChild("eb");
        Element pub = eb.getChild("pub");//头部信息
        BankResponse headRsp = ICBC_CMP_Parser.parseHeader(pub);
        // Unlike the balance parsers, the code here is compared case-sensitively; anything but "0"
        // throws, with the code and message joined by spaces.
        if (!"0".equals(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("可用余额信息查询失败 :%s",
                    "QFACCTMEASParser_1", "ebg-aqap-banks-icbc-cmp", new Object[0]),
                    StringUtils.catWithSpace(new String[]{headRsp.getResponseCode(), headRsp.getResponseMessage()}));
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element out = eb.getChild("out");

        // The AvaPayAmt setting is checked first, so if both config flags are on, RepReserved2 is
        // never consulted.
        if (BankBusinessConfig.isAvailableBalanceFromQFACCTMEASAvaPayAmt()) {
            String AvaPayAmt = JDomUtils.getChildText(out, "AvaPayAmt");
            balance.setAvailableBalance(ParserUtils.convertCentStr2Yuan(AvaPayAmt));
        } else if (BankBusinessConfig.isAvailableBalanceFromQFACCTMEASReserved2()) {
            String RepReserved2 = JDomUtils.getChildText(out, "RepReserved2");
            // RepReserved2 用'|'分隔,格式为：账户余额|冻结金额|可用余额|透支额度|扩展金额|移植标记
            // '|'是正则特殊符号,需转义
            String[] RepReserved2Arr = RepReserved2.split("\\|", -1);
            // With fewer than four parts the available balance is not set at all.
            if (RepReserved2Arr.length >= 4) {
                // 可用余额字段对应可用余额信息
                balance.setAvailableBalance(ParserUtils.convertCentStr2Yuan(RepReserved2Arr[2]));
            }
        } else {
            String ABanlance = JDomUtils.getChildText(out, "ABanlance");
            balance.setAvailableBalance(ParserUtils.convertCentStr2Yuan(ABanlance));
        }
    }
}
