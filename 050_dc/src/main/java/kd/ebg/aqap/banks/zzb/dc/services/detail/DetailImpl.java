/*
 * Fetches an account's transactions, both same-day and historical, page by page with transaction
 * B2EAcDetailQry. The framework keeps a 0-based current page: pack sends it plus one as PageIndex,
 * and parse decides from the record count and TotalNum whether more pages follow, advancing the
 * current page if so. Each record becomes a DetailInfo whose JSON key and receipt number come from
 * TransDate, JnlNo, DCFlag and Amount. Within one page, a repeated receipt number gets a sequence
 * suffix.
 */
package kd.ebg.aqap.banks.zzb.dc.services.detail;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.zzb.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Packer;
import kd.ebg.aqap.banks.zzb.dc.services.ZZB_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 交易明细查询（当日及历史），按页查询，每页 PAGE_SIZE 条
 * 明细的唯一性和回单号按 TransDate、JnlNo、DCFlag、Amount（见 ZzbMetaDataImpl）
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private static final String TRANCODE = "B2EAcDetailQry";

    /**
     * Used both as the PageSize sent to the bank and in parse's last-page test, so the two always
     * agree.
     */
    private static final int PAGE_SIZE = 50;

    private static final String PROJECT = "ebg-aqap-banks-zzb-dc";

    @Override
    public boolean isSupportPage() {
        return true;
    }

    /**
     * 页码：框架从 "0" 开始，银行的 PageIndex 从 1 开始
     */
    @Override
    public String pack(BankDetailRequest request) {
        // Example: current page "0" sends PageIndex 1, and "2" sends 3.
        int pageIndex = Integer.parseInt(getCurrentPage()) + 1;
        Element root = ZZB_Packer.buildMessage(TRANCODE, Sequence.gen18Sequence());
        Element body = root.getChild("Body");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        JDomUtils.addChild(body, "AcNo", request.getAcnt().getAccNo()); // 账号
        // Example: 2025-03-01 is sent as 20250301.
        JDomUtils.addChild(body, "BeginDate", request.getStartDate().format(formatter)); // 起始日期
        JDomUtils.addChild(body, "EndDate", request.getEndDate().format(formatter)); // 结束日期
        JDomUtils.addChild(body, "PageSize", String.valueOf(PAGE_SIZE)); // 每页条数
        JDomUtils.addChild(body, "PageIndex", String.valueOf(pageIndex)); // 页码
        return ZZB_Packer.toXml(root);
    }

    /**
     * 应答 Body：TotalNum 总条数，List 下每个 Map 一条明细：
     * TransDate、TransTime、JnlNo 流水号、DCFlag（D 借/支出，C 贷/收入）、Amount、Balance、Currency、OppAcNo、OppAcName、OppBankName、Remark
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String rspStr) {
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        BankResponse headRsp = ZZB_Parser.parserCommonInfo(root);
        // Any code other than success aborts the whole query with the code and the bank's message.
        if (!BankBusinessConfig.SUCCESS_CODE.equals(headRsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("明细查询失败：%1$s %2$s",
                    "DetailImpl_0", PROJECT, new Object[0]), headRsp.getResponseCode(), headRsp.getResponseMessage()));
        }
        Element body = JDomUtils.getChildElementNotNull(root, "Body");
        Element list = body.getChild("List");
        // A Body without a List is read as an empty page, which the check below treats as the last
        // one.
        List<Element> records = list == null ? new ArrayList<Element>(0) : list.getChildren("Map");

        BankAcnt acnt = request.getAcnt();
        List<DetailInfo> details = new ArrayList<>(records.size());
        // Fresh for each page, so duplicate receipt numbers are only numbered within one response.
        Map<String, Integer> receiptCount = new HashMap<>(16);
        for (Element record : records) {
            details.add(toDetailInfo(request, acnt, record, receiptCount));
        }

        // Recomputed from the same current page as in pack, since it is only advanced further
        // down.
        int pageIndex = Integer.parseInt(getCurrentPage()) + 1;
        String totalNum = body.getChildTextTrim("TotalNum");
        // Example with TotalNum 120: pages 1 and 2 return 50 records each (50 and 100 are below
        // 120), and page 3 returns 20, fewer than 50, so it is the last. With TotalNum 100, page 2
        // ends the query because 2*50 >= 100.
        boolean lastPage = records.size() < PAGE_SIZE
                || (!StringUtils.isEmpty(totalNum) && (long) pageIndex * PAGE_SIZE >= Long.parseLong(totalNum));
        setLastPage(lastPage);
        if (!lastPage) {
            // The 1-based index just read equals the next 0-based page. Example: after current
            // page "0", it becomes "1" and the next pack sends PageIndex 2.
            setCurrentPage(String.valueOf(pageIndex));
        }
        return new EBBankDetailResponse(details);
    }

    private DetailInfo toDetailInfo(BankDetailRequest request, BankAcnt acnt, Element record, Map<String, Integer> receiptCount) {
        DetailInfo info = new DetailInfo();
        info.setAccNo(acnt.getAccNo());
        info.setAccName(acnt.getAccName());
        info.setBankName(acnt.getBankName());
        String currency = record.getChildTextTrim("Currency");
        // An empty record currency falls back to the request's currency.
        info.setCurrency(StringUtils.isEmpty(currency) ? request.getBankCurrency() : currency);

        String transDate = JDomUtils.getChildTextTrimNotNull(record, "TransDate",
                ResManager.loadKDString("交易日期", "DetailImpl_1", PROJECT, new Object[0]));
        String transTime = record.getChildTextTrim("TransTime");
        // TransDate must be yyyyMMdd; an unparsable date fails the whole page.
        info.setTransDate(LocalDate.parse(transDate, DateTimeFormatter.ofPattern("yyyyMMdd")));
        if (StringUtils.isEmpty(transTime)) {
            // Without a TransTime the transaction time is midnight of its date.
            info.setTransTime(info.getTransDate().atStartOfDay());
        } else {
            // Example: 20250301 plus 093015 gives 2025-03-01T09:30:15.
            info.setTransTime(LocalDateTime.parse(transDate + transTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        }

        String dcFlag = JDomUtils.getChildTextTrimNotNull(record, "DCFlag",
                ResManager.loadKDString("借贷标志", "DetailImpl_2", PROJECT, new Object[0]));
        String amount = JDomUtils.getChildTextTrimNotNull(record, "Amount",
                ResManager.loadKDString("交易金额", "DetailImpl_3", PROJECT, new Object[0]));
        BigDecimal amt = new BigDecimal(amount);
        // D fills the debit and C the credit, with the other side set to zero. Any other flag
        // aborts parsing of the whole page.
        if ("D".equalsIgnoreCase(dcFlag)) {
            info.setDebitAmount(amt);
            info.setCreditAmount(BigDecimal.ZERO);
        } else if ("C".equalsIgnoreCase(dcFlag)) {
            info.setDebitAmount(BigDecimal.ZERO);
            info.setCreditAmount(amt);
        } else {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的借贷标志不合法：%s",
                    "DetailImpl_4", PROJECT, new Object[0]), dcFlag));
        }
        String balance = record.getChildTextTrim("Balance");
        // The running balance is optional and stays unset when blank.
        if (!StringUtils.isEmpty(balance)) {
            info.setBalance(new BigDecimal(balance));
        }
        info.setOppAccNo(nullAsBlank(record.getChildTextTrim("OppAcNo")));
        info.setOppAccName(nullAsBlank(record.getChildTextTrim("OppAcName")));
        info.setOppBankName(nullAsBlank(record.getChildTextTrim("OppBankName")));
        info.setExplanation(nullAsBlank(record.getChildTextTrim("Remark")));
        String jnlNo = nullAsBlank(record.getChildTextTrim("JnlNo"));
        info.setBankDetailNo(jnlNo);

        // 与 ZzbMetaDataImpl 的明细唯一规则、流水号规则使用的字段一致
        JSONObject json = new JSONObject(true);
        json.put("TransDate", transDate);
        json.put("JnlNo", jnlNo);
        json.put("DCFlag", dcFlag);
        // The amount is stored as the bank's raw text, so 50.00 and 50.0 give different keys.
        json.put("Amount", amount);
        String jsonStr = json.toJSONString();
        info.setJsonMap(jsonStr);

        // The receipt number depends on the account, the transaction date and the key string built
        // above.
        String receiptNo = MatchRule.getInstance().getReceiptNo(acnt.getAccNo(), LocalDateUtil.formatDate(info.getTransDate()), jsonStr);
        // 同一回单号再次出现时加 4 位序号，保持唯一
        Integer count = receiptCount.get(receiptNo);
        // Example: the first occurrence stores 0 and keeps its number, the second gets the suffix
        // -0001, and the third gets -0002.
        if (count == null) {
            receiptCount.put(receiptNo, 0);
        } else {
            receiptCount.put(receiptNo, count + 1);
            receiptNo = receiptNo + "-" + String.format("%04d", count + 1);
        }
        info.setReceiptNo(receiptNo);
        return info;
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        // Detail is a query, so the connection does not ask for signing.
        ZZB_Packer.configFactory(factory, TRANCODE, false);
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return TRANCODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询", "DetailImpl_5", PROJECT, new Object[0]);
    }
}
