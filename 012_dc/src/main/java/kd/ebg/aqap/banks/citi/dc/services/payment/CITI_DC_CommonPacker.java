/*
 * Builds the parts of a pain.001 credit transfer file that all three payment methods share.
 * packPayXmlhead appends GrpHdr under the caller's CstmrCdtTrfInitn element, and packPayXmlPmtInfo
 * appends one PmtInf after it, in which the caller then places the transactions. Both methods read
 * batch-wide values only from the first payment: the batch sequence id, account, currency, method
 * and booking time. The list must therefore be non-empty, and values on the later entries are not
 * read here. Payer name, street, city and BIC are looked up in BankBusinessConfig by that account
 * number. getPaymentMethod decides both the LclInstrm code and, through isAch, the service level,
 * so both always agree.
 */
package kd.ebg.aqap.banks.citi.dc.services.payment;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import kd.ebg.aqap.banks.citi.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.citi.dc.utils.Helper;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * 花旗付款文件（pain.001.001.03）中三种付款方式共用的部分：组头 GrpHdr 和付款信息 PmtInf（付款方、付款账户、付款行）。
 * 付款方式按付款判断，与各付款实现的 match 一致：境外付款（overseaPay）为 CBFT，加急为 DFT，其余为 ACH。
 */
public class CITI_DC_CommonPacker {

    /** 本版本付款账户所在国家（花旗中国大陆） */
    public static final String DEBTOR_COUNTRY = "CN";

    /**
     * ISO local date-time with no zone or fraction, so 9:05:07 prints as T09:05:07 after the date.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private CITI_DC_CommonPacker() {
    }

    /**
     * 组头：报文号（银行批次流水号）、创建时间、笔数、空的控制总额（由调用方在累计各笔金额后填写）、发起方
     */
    public static Element packPayXmlhead(List<PaymentInfo> paymentInfos, Element cstmrCdtTrfInitn, Namespace ns) {
        // get(0) throws IndexOutOfBoundsException on an empty list, before any element is added.
        PaymentInfo first = paymentInfos.get(0);
        Element grpHdr = JDomUtils.addChild(cstmrCdtTrfInitn, "GrpHdr").setNamespace(ns);
        JDomUtils.addChild(grpHdr, "MsgId", first.getBankBatchSeqID()).setNamespace(ns);
        // Taken from the system clock each time the header is packed, so packing the same batch
        // again gives a different CreDtTm.
        JDomUtils.addChild(grpHdr, "CreDtTm", LocalDateTime.now().format(DATE_TIME)).setNamespace(ns);
        JDomUtils.addChild(grpHdr, "NbOfTxs", String.valueOf(paymentInfos.size())).setNamespace(ns);
        // Added empty; if no caller fills it, the file carries an empty CtrlSum element.
        JDomUtils.addChild(grpHdr, "CtrlSum").setNamespace(ns);
        Element initgPty = JDomUtils.addChild(grpHdr, "InitgPty").setNamespace(ns);
        // Same name rule as Dbtr, but here it is not cut to 140 characters.
        JDomUtils.addChild(initgPty, "Nm", getDebtorName(first)).setNamespace(ns);
        return grpHdr;
    }

    /**
     * 付款信息：编号、付款方法 TRF、笔数、服务等级（ACH 为 NURG，DFT、CBFT 为 URGP）、要求执行日、付款方、付款账户、付款行；
     * 各笔 CdtTrfTxInf 由调用方加在返回的元素下，命名空间与 cstmrCdtTrfInitn 相同
     */
    public static Element packPayXmlPmtInfo(List<PaymentInfo> paymentInfos, Element cstmrCdtTrfInitn) {
        // The namespace comes from the parent, so every child matches it without a namespace
        // parameter.
        Namespace ns = cstmrCdtTrfInitn.getNamespace();
        PaymentInfo first = paymentInfos.get(0);
        String accNo = first.getAccNo();
        Helper helper = new Helper();

        Element pmtInf = JDomUtils.addChild(cstmrCdtTrfInitn, "PmtInf").setNamespace(ns);
        JDomUtils.addChild(pmtInf, "PmtInfId", first.getBankBatchSeqID()).setNamespace(ns);
        JDomUtils.addChild(pmtInf, "PmtMtd", "TRF").setNamespace(ns);
        JDomUtils.addChild(pmtInf, "NbOfTxs", String.valueOf(paymentInfos.size())).setNamespace(ns);

        Element pmtTpInf = JDomUtils.addChild(pmtInf, "PmtTpInf").setNamespace(ns);
        Element svcLvl = JDomUtils.addChild(pmtTpInf, "SvcLvl").setNamespace(ns);
        // isAch calls getPaymentMethod again, so an urgent domestic payment (DFT) and an overseas
        // one (CBFT) both get URGP, and only ACH gets NURG.
        JDomUtils.addChild(svcLvl, "Cd", isAch(first) ? "NURG" : "URGP").setNamespace(ns);
        Element lclInstrm = JDomUtils.addChild(pmtTpInf, "LclInstrm").setNamespace(ns);
        JDomUtils.addChild(lclInstrm, "Prtry", getPaymentMethod(first)).setNamespace(ns);

        JDomUtils.addChild(pmtInf, "ReqdExctnDt", getExecutionDate(first)).setNamespace(ns);

        // Dbtr 付款方
        Element dbtr = JDomUtils.addChild(pmtInf, "Dbtr").setNamespace(ns);
        // Trimmed, then cut to 140 characters; a 150-character name keeps its first 140.
        JDomUtils.addChild(dbtr, "Nm", helper.formatStringByLength(getDebtorName(first), 140)).setNamespace(ns);
        Element dbtrPstlAdr = JDomUtils.addChild(dbtr, "PstlAdr").setNamespace(ns);
        String street = BankBusinessConfig.getPayCompanyStreet(accNo);
        // An empty street only skips StrtNm; PstlAdr is still written, because Ctry below is added
        // unconditionally.
        if (!StringUtils.isEmpty(street)) {
            JDomUtils.addChild(dbtrPstlAdr, "StrtNm", helper.formatStringByLength(street, 70)).setNamespace(ns);
        }
        String city = BankBusinessConfig.getBankCity(accNo);
        if (!StringUtils.isEmpty(city)) {
            JDomUtils.addChild(dbtrPstlAdr, "TwnNm", helper.formatStringByLength(city, 35)).setNamespace(ns);
        }
        JDomUtils.addChild(dbtrPstlAdr, "Ctry", DEBTOR_COUNTRY).setNamespace(ns);

        // DbtrAcct 付款账户
        Element dbtrAcct = JDomUtils.addChild(pmtInf, "DbtrAcct").setNamespace(ns);
        Element dbtrAcctId = JDomUtils.addChild(dbtrAcct, "Id").setNamespace(ns);
        Element othr = JDomUtils.addChild(dbtrAcctId, "Othr").setNamespace(ns);
        JDomUtils.addChild(othr, "Id", accNo).setNamespace(ns);
        // The currency of the first payment; in the tests, CBFT payments use the USD account and
        // the others the CNY account.
        JDomUtils.addChild(dbtrAcct, "Ccy", first.getCurrency()).setNamespace(ns);

        // DbtrAgt 付款行
        Element dbtrAgt = JDomUtils.addChild(pmtInf, "DbtrAgt").setNamespace(ns);
        Element finInstnId = JDomUtils.addChild(dbtrAgt, "FinInstnId").setNamespace(ns);
        String bic = BankBusinessConfig.getBicCode(accNo);
        if (!StringUtils.isEmpty(bic)) {
            // Trimmed but not shortened; with no BIC configured, FinInstnId holds only PstlAdr.
            JDomUtils.addChild(finInstnId, "BIC", bic.trim()).setNamespace(ns);
        }
        Element agtPstlAdr = JDomUtils.addChild(finInstnId, "PstlAdr").setNamespace(ns);
        JDomUtils.addChild(agtPstlAdr, "Ctry", DEBTOR_COUNTRY).setNamespace(ns);
        return pmtInf;
    }

    /**
     * 付款方式：CBFT（境外付款）、DFT（境内加急）、ACH（境内普通）
     */
    public static String getPaymentMethod(PaymentInfo info) {
        // The overseas check runs before the urgent flag and ignores case, so an urgent payment
        // with subBizType OverseaPay still gives CBFT.
        if ("overseaPay".equalsIgnoreCase(info.getSubBizType())) {
            return "CBFT";
        }
        return info.is2Urgent() ? "DFT" : "ACH";
    }

    private static boolean isAch(PaymentInfo info) {
        return "ACH".equals(getPaymentMethod(info));
    }

    /**
     * 付款公司英文名称（业务参数），未配置时用付款账户名称
     */
    private static String getDebtorName(PaymentInfo info) {
        String name = BankBusinessConfig.getPayCompany(info.getAccNo());
        // Both a null and an empty configured name fall back to the account name.
        return StringUtils.isEmpty(name) ? info.getAccName() : name;
    }

    /**
     * 预约时间在将来时为预约日期，否则为当天
     */
    private static String getExecutionDate(PaymentInfo info) {
        LocalDateTime bookingTime = info.getBookingTime();
        // The booking time must be strictly after now; a null, past or current time gives today. A
        // booking for tomorrow at 08:00 gives tomorrow's date, while one later today still gives
        // today's date.
        LocalDate date = bookingTime != null && bookingTime.isAfter(LocalDateTime.now()) ? bookingTime.toLocalDate() : LocalDate.now();
        return date.format(DATE);
    }
}
