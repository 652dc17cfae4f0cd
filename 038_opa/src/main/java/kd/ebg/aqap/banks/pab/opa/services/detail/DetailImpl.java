/*
 * Fetches account transaction details page by page and maps each record to a DetailInfo.
 * commonDetail resets the page counter to 1 and calls the base class's doBiz until the last-page
 * flag is set, adding each page's rows and advancing the page after every round. pack reads the
 * current page into the 4013 request. parse reads the reply, sets the last-page flag and converts
 * each list element through toDetailInfo. The page counter and flag are instance state shared by
 * these calls.
 */
package kd.ebg.aqap.banks.pab.opa.services.detail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.opa.PabOpaBankBusinessConfig;
import kd.ebg.aqap.banks.pab.opa.services.PackerHelper;
import kd.ebg.aqap.banks.pab.opa.services.PageUtil;
import kd.ebg.aqap.banks.pab.opa.services.ParserHelper;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.CurrencyUtils;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 查询账户当日历史交易明细（4013），当日与历史共用；按页号从 1 起逐页查询，EndFlag 为 Y 时为最后一页
 * 每条明细的 accNo、AcctDate、HostTrace、DetailSerialNo 记入 jsonMap，作为明细唯一性规则的字段
 */
public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    private static final String PROJECT = "ebg-aqap-banks-pab-opa";

    @Override
    public boolean isSupportPage() {
        return true;
    }

    @Override
    public EBBankDetailResponse commonDetail(BankDetailRequest request) {
        // 平安银行页号从 1 开始
        List<DetailInfo> details = new ArrayList<>(16);
        // Both values are reset first, so a reused instance starts at page 1 and enters the loop.
        setCurrentPage("1");
        setLastPage(false);
        // The loop ends only when parse sets the last-page flag, or when an exception leaves it.
        while (!isLastPage()) {
            EBBankDetailResponse response = doBiz(request);
            // A null response or null list adds nothing, but the page still advances.
            if (response != null && response.getDetails() != null) {
                details.addAll(response.getDetails());
            }
            // The page is kept as a string, so "1" is parsed and becomes "2" for the next request.
            setCurrentPage(String.valueOf(Integer.parseInt(getCurrentPage()) + 1));
        }
        return new EBBankDetailResponse(details);
    }

    @Override
    public String pack(BankDetailRequest request) {
        Element result = new Element("Result");
        JDomUtils.addChild(result, "AcctNo", request.getAcnt().getAccNo());// 账号
        JDomUtils.addChild(result, "CcyCode", request.getBankCurrency());// 币种
        // BASIC_ISO_DATE gives yyyyMMdd, so 2025-03-05 is sent as 20250305.
        JDomUtils.addChild(result, "BeginDate", request.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));// 起始日期
        JDomUtils.addChild(result, "EndDate", request.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));// 截止日期
        // Reads the counter commonDetail sets, so each request asks for the page currently being
        // fetched.
        JDomUtils.addChild(result, "PageNo", getCurrentPage());// 页号
        JDomUtils.addChild(result, "Reserve", "");// 备注
        JDomUtils.addChild(result, "OrderMode", "002");// 排序方式：002 日期降序
        // The body is serialised without indentation or line breaks. It is then wrapped in a
        // header with the request sequence, code 4013 and the customer ID.
        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(result, RequestContextUtils.getCharset());
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4013", xmlStr, request.getHeader().getCustomerID());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        List<DetailInfo> details = new ArrayList<>(16);
        BankResponse bankRsp = new BankResponse();
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);
        // A null code also fails this test.
        if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            // 出错时结束翻页，避免继续请求下一页
            setLastPage(true);
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细查询失败 :%s", "DetailImpl_0", PROJECT, new Object[0]),
                    StringUtils.catWithSpace(bankRsp.getResponseCode(), bankRsp.getResponseMessage())));
        }
        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());
        // Each repeated list element is one transaction row of this page.
        List<?> list = root.getChildren("list");
        String endFlag = root.getChildTextTrim("EndFlag");// Y 结束，N 未结束
        // EndFlag decides first: Y ends paging, and N ends it only when the page has no rows.
        // Without a flag, paging ends if the header says there are no more packets or the page is
        // empty. For example, N with 0 rows stops, and a missing flag with more-packets true and 5
        // rows continues.
        if ("Y".equalsIgnoreCase(endFlag)) {
            setLastPage(true);
        } else if ("N".equalsIgnoreCase(endFlag)) {
            setLastPage(list.isEmpty());
        } else {
            setLastPage(!pageUtil.isMorePage() || list.isEmpty());
        }

        // The map lives for one page only, so repeated receipt numbers are counted within a page,
        // not across pages.
        Map<String, Integer> countMap = new HashMap<>(16);
        for (Object item : list) {
            details.add(toDetailInfo(request, (Element) item, countMap));
        }
        return new EBBankDetailResponse(details);
    }

    /**
     * Maps one list element to a DetailInfo. It throws for an unknown DcFlag, an empty AcctDate or
     * a bad date or time.
     */
    private DetailInfo toDetailInfo(BankDetailRequest request, Element listElement, Map<String, Integer> countMap) {
        String acctDate = listElement.getChildTextTrim("AcctDate");// 主机记账日期
        String txTime = listElement.getChildTextTrim("TxTime");// 交易时间 HHMMSS
        String hostTrace = listElement.getChildTextTrim("HostTrace");// 主机流水号
        String detailSerialNo = listElement.getChildTextTrim("DetailSerialNo");// 明细序号
        String tranAmount = listElement.getChildTextTrim("TranAmount");// 交易金额
        String dcFlag = listElement.getChildTextTrim("DcFlag");// 借贷标志 D/C
        String acctBalance = listElement.getChildTextTrim("AcctBalance");// 账户余额
        String purpose = listElement.getChildTextTrim("Purpose");// 用途
        String abstractDesc = listElement.getChildTextTrim("AbstractStr_Desc");// 摘要说明

        DetailInfo detail = new DetailInfo();
        detail.setAccNo(request.getAcnt().getAccNo());
        detail.setAccName(request.getAcnt().getAccName());
        detail.setBankName(request.getAcnt().getBankName());
        // The bank's currency code is converted to the ISO code.
        detail.setCurrency(CurrencyUtils.convert2Iso(listElement.getChildTextTrim("CcyCode")));
        detail.setBankDetailNo(detailSerialNo);
        detail.setUseCn(purpose);
        // The explanation source follows configuration: purpose alone, purpose and abstract
        // merged, or abstract alone. When merging, nulls become empty, so purpose 货款 with no
        // abstract gives "货款/".
        if (PabOpaBankBusinessConfig.isPurposeAsAbstract()) {
            detail.setExplanation(purpose);
        } else if (PabOpaBankBusinessConfig.isMergeAsAbstract()) {
            detail.setExplanation((purpose == null ? "" : purpose) + "/" + (abstractDesc == null ? "" : abstractDesc));
        } else {
            detail.setExplanation(abstractDesc);
        }

        // For a credit, the Out* account paid in and is the counterpart. For a debit, the In*
        // account is the counterpart. The opposite amount is set to zero.
        if ("C".equalsIgnoreCase(dcFlag)) {
            detail.setOppAccNo(listElement.getChildTextTrim("OutAcctNo"));
            detail.setOppAccName(listElement.getChildTextTrim("OutAcctName"));
            detail.setOppBankName(listElement.getChildTextTrim("OutBankName"));
            detail.setCreditAmount(new BigDecimal(tranAmount));
            detail.setDebitAmount(BigDecimal.ZERO);
        } else if ("D".equalsIgnoreCase(dcFlag)) {
            detail.setOppAccNo(listElement.getChildTextTrim("InAcctNo"));
            detail.setOppAccName(listElement.getChildTextTrim("InAcctName"));
            detail.setOppBankName(listElement.getChildTextTrim("InBankName"));
            detail.setDebitAmount(new BigDecimal(tranAmount));
            detail.setCreditAmount(BigDecimal.ZERO);
        } else {
            // Any flag other than C or D aborts the whole page with this exception.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的DcFlag[借贷标志]不可知,期望值是C或D.当前返回值DcFlag=%s",
                    "DetailImpl_1", PROJECT, new Object[0]), dcFlag));
        }

        if (StringUtils.isEmpty(acctDate)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的'主机记账日期'为空,无法确定交易明细的交易时间.", "DetailImpl_2", PROJECT, new Object[0]));
        }
        try {
            // A missing time means midnight, and a short time is left-padded with zeros. 93015
            // becomes 093015, so 20250305 + 093015 parses as 2025-03-05 09:30:15.
            String time = StringUtils.isEmpty(txTime) ? "000000" : String.format("%6s", txTime).replace(' ', '0');
            LocalDateTime transTime = LocalDateTime.parse(acctDate + time, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            detail.setTransTime(transTime);
            detail.setTransDate(transTime.toLocalDate());
        } catch (Exception e) {
            // Any parse failure, including a bad date, is rethrown with the parser's message
            // attached.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("交易明细查询：交易时间格式异常.%s", "DetailImpl_3", PROJECT, new Object[0]), e.getMessage()), e);
        }
        // The balance is left unset when the bank sends none.
        if (!StringUtils.isEmpty(acctBalance)) {
            detail.setBalance(new BigDecimal(acctBalance));
        }

        // Starts from the record's structured JSON from the match rule, or an empty object when
        // that is null. It then writes the four uniqueness fields, overwriting any keys of the
        // same name.
        JSONObject json = JSON.parseObject(MatchRule.getInstance().getDetailJsonWithStructuredData(listElement));
        if (json == null) {
            json = new JSONObject();
        }
        json.put("accNo", detail.getAccNo());
        json.put("AcctDate", acctDate);
        json.put("HostTrace", hostTrace);
        json.put("DetailSerialNo", detailSerialNo);
        String jsonStr = json.toJSONString();
        detail.setJsonMap(jsonStr);
        // A receipt number repeated within the page gets a counter suffix. The first keeps the
        // plain number with count 0, the second gets -0001 and the third -0002.
        String receiptNo = MatchRule.getInstance().getReceiptNo(detail.getAccNo(), acctDate, jsonStr);
        if (countMap.containsKey(receiptNo)) {
            int count = countMap.get(receiptNo) + 1;
            countMap.put(receiptNo, count);
            receiptNo += "-" + String.format("%04d", count);
        } else {
            countMap.put(receiptNo, 0);
        }
        detail.setReceiptNo(receiptNo);
        // The host trace number is stored as the business reference.
        DetailSysFiled.set(detail, "bizRefNo", hostTrace);
        return detail;
    }

    @Override
    public String getDeveloper() {
        return "dev";
    }

    @Override
    public String getBizCode() {
        // The same code that pack puts in the request header.
        return "4013";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询账户当日历史交易明细", "DetailImpl_4", PROJECT, new Object[0]);
    }
}
