/*
 * Builds transaction detail for both today and history queries from statement files instead of a
 * bank request. pack turns the date range into one file name per day, and commonDetail reads those
 * files through CitiUtil and runs parse on each. parse walks the matching statements, stores their
 * end-of-day balances as a side effect and turns each entry into a DetailInfo. Most values are
 * read through getPath, which yields null instead of failing when an element on the path is
 * missing.
 */
package kd.ebg.aqap.banks.citi.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.citi.dc.utils.CitiUtil;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.aqap.proxy.oversea.repository.OverseaBalanceRepository;

import org.jdom.Element;
import org.jdom.Namespace;

/**
 * 花旗交易明细（当日、历史）：不发报文，读取银行放在 SFTP 上的每日对账单（camt.053，文件名见 CitiUtil），
 * 查询区间内每天一个文件，银行还没有放的日期没有明细。
 * 每个对账单的日终余额存入境外余额表（余额查询读取）。每个 Ntry 为一笔明细：CdtDbtInd 为 CRDT 是收入、DBIT 是支出；对方取 TxDtls/RltdPties 中的对手方（支出取 Cdtr，收入取 Dbtr）。
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);

    private static final String PROJECT = "ebg-aqap-banks-citi-dc";

    private static final String SEPARATOR = ",";

    @Override
    public EBBankDetailResponse commonDetail(BankDetailRequest request) {
        // Any failure is recorded on the request context when one exists and is rethrown as a
        // service exception, so one bad file fails the whole query.
        try {
            String names = pack(request);
            // An empty range gives an empty name string, which becomes an empty list instead of
            // one blank name.
            List<String> fileNames = StringUtils.isEmpty(names) ? new ArrayList<>(1) : Arrays.asList(names.split(SEPARATOR));
            Map<String, String> files = CitiUtil.readFilesFromBank(fileNames);
            List<DetailInfo> details = new ArrayList<>(16);
            for (Map.Entry<String, String> file : files.entrySet()) {
                logger.info("解析花旗对账单：" + file.getKey());
                // Details are appended file by file in the map's iteration order; no sorting
                // happens here.
                details.addAll(parse(request, file.getValue()).getDetails());
            }
            return new EBBankDetailResponse(details);
        } catch (Exception e) {
            EBContext context = RequestContextUtils.getRequestContext();
            if (context != null) {
                context.setExceptionMsg(e);
            }
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 要读取的对账单文件名，按日期逗号分隔
     */
    @Override
    public String pack(BankDetailRequest request) {
        String accNo = request.getAcnt().getAccNo();
        StringBuilder sb = new StringBuilder();
        // Start and end are both included, so three days give three names joined by commas; a
        // start after the end gives an empty string.
        for (LocalDate day = request.getStartDate(); !day.isAfter(request.getEndDate()); day = day.plusDays(1)) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(CitiUtil.getStatementFileName(accNo, day));
        }
        return sb.toString();
    }

    /**
     * 解析一个对账单文件中本账户、本币种的明细
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        BankAcnt acnt = request.getAcnt();
        String currency = request.getBankCurrency();
        // The file is parsed with the request's charset, and the root namespace is reused for
        // every child lookup because camt.053 elements are namespaced.
        Element document = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Namespace ns = document.getNamespace();
        Element bkToCstmrStmt = document.getChild("BkToCstmrStmt", ns);
        if (bkToCstmrStmt == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行对账单格式不对，缺少BkToCstmrStmt",
                    "DetailImpl_0", PROJECT, new Object[0]));
        }
        List<DetailInfo> details = new ArrayList<>(16);
        List<?> stmts = bkToCstmrStmt.getChildren("Stmt", ns);
        for (Object stmtObj : stmts) {
            Element stmt = (Element) stmtObj;
            String stmtAccNo = getPath(stmt, ns, "Acct", "Id", "Othr", "Id");
            // A statement without an account id is kept; only a statement that names another
            // account is skipped.
            if (stmtAccNo != null && !stmtAccNo.equals(acnt.getAccNo())) {
                continue;
            }
            // The balance is saved for each matching statement on every parse, so repeated queries
            // store it again.
            saveBalance(stmt, ns, acnt.getAccNo());
            List<?> entries = stmt.getChildren("Ntry", ns);
            for (Object entryObj : entries) {
                Element entry = (Element) entryObj;
                Element amt = entry.getChild("Amt", ns);
                String ccy = amt == null ? null : amt.getAttributeValue("Ccy");
                // An entry is dropped only when both currencies are known and differ; an entry
                // with no currency takes the request currency.
                if (!StringUtils.isEmpty(currency) && !StringUtils.isEmpty(ccy) && !currency.equalsIgnoreCase(ccy)) {
                    continue;
                }
                details.add(toDetail(entry, ns, acnt, StringUtils.isEmpty(ccy) ? currency : ccy));
            }
        }
        return new EBBankDetailResponse(details);
    }

    /**
     * 对账单的日终余额（CLBD，可用余额 CLAV，上日余额 OPBD）存入境外余额表，余额查询（BalanceImpl）取其中最新的一条
     */
    private static void saveBalance(Element stmt, Namespace ns, String accNo) {
        // Keyed by balance type code; a later Bal with the same code replaces an earlier one.
        Map<String, BigDecimal> balances = new HashMap<>(8);
        String currency = getPath(stmt, ns, "Acct", "Ccy");
        LocalDate date = null;
        for (Object balObj : stmt.getChildren("Bal", ns)) {
            Element bal = (Element) balObj;
            BigDecimal amount = new BigDecimal(bal.getChildTextTrim("Amt", ns));
            // Bal amounts are unsigned, so DBIT turns 100.00 into -100.00.
            balances.put(getPath(bal, ns, "Tp", "CdOrPrtry", "Cd"), "DBIT".equals(bal.getChildTextTrim("CdtDbtInd", ns)) ? amount.negate() : amount);
            // The account currency wins; otherwise the currency of the first Bal amount is kept.
            currency = currency != null ? currency : bal.getChild("Amt", ns).getAttributeValue("Ccy");
            if ("CLBD".equals(getPath(bal, ns, "Tp", "CdOrPrtry", "Cd"))) {
                // Only the CLBD balance supplies the date, so date is set whenever closing is
                // found below.
                date = LocalDate.parse(getPath(bal, ns, "Dt", "Dt"), DateTimeFormatter.ISO_LOCAL_DATE);
            }
        }
        BigDecimal closing = balances.get("CLBD");
        // Without CLBD nothing is saved; CLAV falls back to the closing amount, and OPBD may be
        // null.
        if (closing != null) {
            // The closing balance is stamped at 23:59:59 of its date.
            SpringContextUtil.getBean(OverseaBalanceRepository.class).save(accNo, currency, date.atTime(LocalTime.of(23, 59, 59)),
                    closing, balances.getOrDefault("CLAV", closing), balances.get("OPBD"));
        }
    }

    private DetailInfo toDetail(Element entry, Namespace ns, BankAcnt acnt, String currency) {
        DetailInfo info = new DetailInfo();
        info.setAccNo(acnt.getAccNo());
        info.setAccName(acnt.getAccName());
        info.setBankName(acnt.getBankName());
        info.setCurrency(currency);

        BigDecimal amount = new BigDecimal(entry.getChildTextTrim("Amt", ns));
        // Any indicator other than CRDT, including a missing one, is booked as a debit; the amount
        // itself stays positive.
        boolean credit = "CRDT".equalsIgnoreCase(entry.getChildTextTrim("CdtDbtInd", ns));
        if (credit) {
            info.setCreditAmount(amount);
            info.setDebitAmount(BigDecimal.ZERO);
        } else {
            info.setDebitAmount(amount);
            info.setCreditAmount(BigDecimal.ZERO);
        }

        // The booking date is preferred over the value date, and within each of them Dt is
        // preferred over DtTm.
        String bookingDate = getDate(entry, ns, "BookgDt");
        if (bookingDate == null) {
            bookingDate = getDate(entry, ns, "ValDt");
        }
        if (bookingDate == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行对账单的明细缺少记账日期",
                    "DetailImpl_1", PROJECT, new Object[0]));
        }
        // More than 10 characters means a date-time. Only the first 19 characters, up to the
        // seconds, are parsed, so fractions and zone offsets are dropped.
        if (bookingDate.length() > 10) {
            LocalDateTime time = LocalDateTime.parse(bookingDate.substring(0, 19), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            info.setTransTime(time);
            info.setTransDate(time.toLocalDate());
        } else {
            // A plain date gives a transaction time of midnight.
            LocalDate date = LocalDate.parse(bookingDate, DateTimeFormatter.ISO_LOCAL_DATE);
            info.setTransDate(date);
            info.setTransTime(date.atStartOfDay());
        }

        String bankRef = entry.getChildTextTrim("AcctSvcrRef", ns);
        info.setBankDetailNo(bankRef);

        Element txDtls = getElement(entry, ns, "NtryDtls", "TxDtls");
        String endToEndId = null;
        String explanation = null;
        if (txDtls != null) {
            endToEndId = getPath(txDtls, ns, "Refs", "EndToEndId");
            Element rltdPties = txDtls.getChild("RltdPties", ns);
            if (rltdPties != null) {
                // On a credit the counterparty is the debtor, and on a debit it is the creditor;
                // the same choice picks DbtrAgt or CdtrAgt below.
                String party = credit ? "Dbtr" : "Cdtr";
                info.setOppAccName(getPath(rltdPties, ns, party, "Nm"));
                // Othr/Id is read first, then IBAN.
                String oppAccNo = getPath(rltdPties, ns, party + "Acct", "Id", "Othr", "Id");
                if (oppAccNo == null) {
                    oppAccNo = getPath(rltdPties, ns, party + "Acct", "Id", "IBAN");
                }
                info.setOppAccNo(oppAccNo);
            }
            String agent = credit ? "DbtrAgt" : "CdtrAgt";
            String oppBank = getPath(txDtls, ns, "RltdAgts", agent, "FinInstnId", "Nm");
            // Falls back to the BIC when the agent has no name.
            if (oppBank == null) {
                oppBank = getPath(txDtls, ns, "RltdAgts", agent, "FinInstnId", "BIC");
            }
            info.setOppBankName(oppBank);
            explanation = getUstrd(txDtls, ns);
        }
        if (StringUtils.isEmpty(explanation)) {
            // Used when TxDtls is absent or its remittance text is empty.
            explanation = entry.getChildTextTrim("AddtlNtryInf", ns);
        }
        info.setExplanation(explanation);
        // Payments are sent with EndToEndId = bank detail sequence id, so a debit carrying one
        // points back to the payment that caused it.
        if (!credit && !StringUtils.isEmpty(endToEndId) && !"NOTPROVIDED".equalsIgnoreCase(endToEndId)) {
            // Credits and the NOTPROVIDED marker leave the link unset.
            info.setPayBankDetailSeqID(endToEndId);
        }

        // jsonMap keeps the keys that identify this line: account, booking date as yyyyMMdd,
        // AcctSvcrRef and EndToEndId.
        JSONObject json = new JSONObject();
        json.put("accNo", acnt.getAccNo());
        json.put("transDate", info.getTransDate().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        json.put("AcctSvcrRef", bankRef);
        json.put("EndToEndId", endToEndId);
        info.setJsonMap(json.toJSONString());
        return info;
    }

    /**
     * Returns the Dt text, else the DtTm text, or null when the named element is absent.
     */
    private static String getDate(Element entry, Namespace ns, String name) {
        Element dt = entry.getChild(name, ns);
        if (dt == null) {
            return null;
        }
        String date = dt.getChildTextTrim("Dt", ns);
        return date != null ? date : dt.getChildTextTrim("DtTm", ns);
    }

    /**
     * Joins every Ustrd line without a separator and trims the result; returns null when there is
     * no RmtInf.
     */
    private static String getUstrd(Element txDtls, Namespace ns) {
        Element rmtInf = txDtls.getChild("RmtInf", ns);
        if (rmtInf == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        List<?> ustrds = rmtInf.getChildren("Ustrd", ns);
        for (Object ustrd : ustrds) {
            sb.append(((Element) ustrd).getText());
        }
        return sb.toString().trim();
    }

    /**
     * Follows the path one child at a time and returns null at the first missing step, so callers
     * never dereference a missing element.
     */
    private static Element getElement(Element element, Namespace ns, String... path) {
        Element current = element;
        for (String name : path) {
            if (current == null) {
                return null;
            }
            current = current.getChild(name, ns);
        }
        return current;
    }

    /**
     * Returns the trimmed text of the element at the path, or null when the path is broken.
     */
    private static String getPath(Element element, Namespace ns, String... path) {
        Element target = getElement(element, ns, path);
        return target == null ? null : target.getTextTrim();
    }

    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return "camt.053";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询（对账单文件）", "DetailImpl_2", PROJECT, new Object[0]);
    }
}
