/*
 * Builds paged transaction-history queries for one account and turns each XML reply page into
 * DetailInfo records. pack writes the account, a fixed CNY currency, the start and end dates as
 * yyyyMMdd, the page index and the page size into a Body under a root from GZC_DC_Packer. parse
 * checks the head response code through GZC_DC_Parser, advances the inherited page counter, and
 * sets the last-page flag from the returned Size before mapping each List/Map row. pack reads the
 * page counter that the previous parse advanced, so the two calls alternate one page at a time.
 */
package kd.ebg.aqap.banks.gzc.dc.service.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gzc.dc.service.GZC_DC_Packer;
import kd.ebg.aqap.banks.gzc.dc.service.GZC_DC_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.LocalDateUtil;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

public class DetailImpl extends AbstractDetailImpl implements IHisDetail, IDetail {

    /**
     * Rows requested per page; parse also compares the returned Size against this, so a page with
     * fewer than 10 rows ends paging.
     */
    public static final int PageSize = 10;

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        return doBiz(request);
    }

    @Override
    public String pack(BankDetailRequest request) {
        BankAcnt acnt = request.getHeader().getAcnt();

        String accNo = acnt.getAccNo();
        Element root = GZC_DC_Packer.packRoot(getBizCode());

        Element body = JDomUtils.addChild(root, "Body");
        JDomUtils.addChild(body, "AC_NO", accNo);
        //货币代码
        String acctCcyCd = "CNY";
        JDomUtils.addChild(body, "ACCT_CCY_CD", acctCcyCd);
        //开始日期
        JDomUtils.addChild(body, "BeginDate", LocalDateUtil.formatDate(request.getStartDate(), "yyyyMMdd"));
        //结束日期
        JDomUtils.addChild(body, "EndDate", LocalDateUtil.formatDate(request.getEndDate(), "yyyyMMdd"));
        //当前页数
        String pageTag = getCurrentPage();
        // An empty or "0" page counter means no page has been fetched yet, so the first request
        // asks for page 1; later calls send whatever page parse advanced to.
        if (StringUtils.isEmpty(pageTag) || "0".equalsIgnoreCase(pageTag)) {
            setCurrentPage(1);
        }
        JDomUtils.addChild(body, "PageIndex", getCurrentPage());
        //每页查询条数
        JDomUtils.addChild(body, "PageSize", String.valueOf(PageSize));
        String encoding = EBContext.getContext().getCharsetName();
        return JDomUtils.root2String(root, encoding);
    }


    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        return new EBBankDetailResponse(parseDetails(request, responseStr));
    }

    private List<DetailInfo> parseDetails(BankDetailRequest request, String responseStr) {
        List<DetailInfo> detailList = new ArrayList<DetailInfo>(16);

        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        BankResponse headRsp = GZC_DC_Parser.parseINFO(root);


        // Any code other than 00000000 is thrown as a service exception carrying the bank code and
        // message, so no rows are returned and the page counter is not advanced.
        if (!"00000000".equals(headRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("赣州银行响应码:%1$s;出错原因为:%2$s", "DetailImpl_3", "ebg-aqap-banks-gzc-dc", new Object[0]),
                    headRsp.getResponseCode(),
                    headRsp.getResponseMessage());
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        Element body = root.getChild("Body");
        String size = body.getChildTextTrim("Size");
        // 当前页面的交易条数为0
        if ("0".equalsIgnoreCase(size)) {
            setLastPage(true);
            return detailList;
        }

        // 翻页并判断是否还有更多页
        int page = Integer.parseInt(getCurrentPage()) + 1;
        setCurrentPage(page);
        if (StringUtils.isNotEmpty(size)) {       //判断当前页面返回的条数是否小于PageSize ,否，则还有下一页，是，则当前页是最后一页
            // Example: Size 7 is below 10, so this is the last page; Size 10 requests another
            // page, which may come back with Size 0 and stop at the check above.
            if (Integer.parseInt(size) < PageSize) {
                setLastPage(true);
            } else {
                setLastPage(false);
            }
        } else { //空字符串代表没有下一页
            setLastPage(true);
        }


        Element tranList = body.getChild("List");

        // 同一页内相同回单号的计数
        Map<String, Integer> countMap = new HashMap<>();
        List list = tranList.getChildren("Map");
        for (int i = 0; i < list.size(); i++) {
            Element node = (Element) list.get(i);

            String refnbr = node.getChildTextTrim("REFNBR");
            String etydat = node.getChildTextTrim("ETYDAT");
            String etytim = node.getChildTextTrim("ETYTIM");

            String debitLndFlg = node.getChildTextTrim("DEBIT_LND_FLG");
            String pyAcctNo = node.getChildTextTrim("PyAcctNo");
            String amount = node.getChildTextTrim("Amount");
            String txCntptyAcctNum = node.getChildTextTrim("TX_CNTPTY_ACCT_NUM");
            String txnCntptyNm = node.getChildTextTrim("TXN_CNTPTY_NM");
            String acctCcyCd = node.getChildTextTrim("ACCT_CCY_CD");
            String remark = node.getChildTextTrim("Remark");
            String uses1 = node.getChildTextTrim("Uses1");

            DetailInfo detail = new DetailInfo();

            // ETYDAT must be yyyy-MM-dd and ETYTIM HH:mm:ss, otherwise parsing throws
            // DateTimeParseException.
            detail.setTransDate(LocalDate.parse(etydat, DateTimeFormatter.ofPattern("yyyy-MM-dd")));
            detail.setTransTime(LocalDateTime.parse(etydat + " " + etytim, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

            BigDecimal payAmountD = new BigDecimal(amount);
            BigDecimal recAmountD = new BigDecimal(amount);
            // Flag "0" puts the amount on the debit side with zero credit, "1" on the credit side
            // with zero debit, and any other value fills both sides with the same amount.
            if (debitLndFlg.equalsIgnoreCase("0")) {
                detail.setDebitAmount(payAmountD);
                detail.setCreditAmount(new BigDecimal(0));
            } else if (debitLndFlg.equalsIgnoreCase("1")) {
                detail.setDebitAmount(new BigDecimal(0));
                detail.setCreditAmount(recAmountD);
            } else {
                detail.setDebitAmount(payAmountD);
                detail.setCreditAmount(recAmountD);
            }

            // The account number comes from the row's PyAcctNo, not from the requested account.
            detail.setAccNo(pyAcctNo);
            detail.setOppAccNo(txCntptyAcctNum);
            detail.setOppAccName(txnCntptyNm);

            detail.setCurrency(acctCcyCd);
            detail.setUseCn(uses1);
            detail.setExplanation(remark);

            // The raw row element is turned into a structured JSON string, which also feeds the
            // receipt-number rule below.
            String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(node);
            detail.setJsonMap(jsonStr);

            String accNo = request.getHeader().getAcnt().getAccNo();
            String transDate = LocalDateUtil.formatDate(detail.getTransDate());
            // Receipt numbers are derived by MatchRule from the requested account, the formatted
            // transaction date and the row JSON.
            String receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, jsonStr);

            // The first occurrence keeps the plain number and stores 0; later ones get a
            // four-digit suffix, e.g. R, R-0001, R-0002.
            if (countMap.containsKey(receiptNo)) {
                int count = countMap.get(receiptNo) + 1;
                countMap.put(receiptNo, count);
                receiptNo = receiptNo + "-" + String.format("%04d", count);
            } else {
                countMap.put(receiptNo, 0);
            }
            detail.setReceiptNo(receiptNo);

            // REFNBR is kept as the bank's own row number, separate from the derived receipt
            // number.
            detail.setBankDetailNo(refnbr);
            detailList.add(detail);
        }
        return detailList;
    }



    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        // Business code passed to packRoot when building the request root.
        return "10000001";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史交易明细查询", "DetailImpl_2", "ebg-aqap-banks-gzc-dc", new Object[0]);
    }

    @Override
    public boolean isSupportPage() {
        // Enables the paging driven by the current-page and last-page state set in pack and parse.
        return true;
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        // The header declares utf-8 regardless of the context charset that pack uses to encode the
        // body.
        factory.setHttpHeader("Content-Type", "application/xml;charset=utf-8");
    }
}
