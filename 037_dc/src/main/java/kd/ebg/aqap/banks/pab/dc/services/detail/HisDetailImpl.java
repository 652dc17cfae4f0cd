/*
 * Queries an account's historical transaction details for a date range, one page at a time, and
 * turns each page into DetailInfo records. hisDetail loops over page numbers, and each pass is
 * expected to build a request with pack and read the reply with parse. The two share the
 * current-page and last-page state inherited from the parent class. pack reads the page number,
 * and parse sets the last-page flag from each response; that flag is what ends the loop. Each
 * record gets a transaction type, debit or credit amounts, the opposite party and times, plus a
 * receipt number made unique within the page.
 */
package kd.ebg.aqap.banks.pab.dc.services.detail;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.pab.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.pab.dc.services.PackerHelper;
import kd.ebg.aqap.banks.pab.dc.services.PageUtil;
import kd.ebg.aqap.banks.pab.dc.services.ParserHelper;
import kd.ebg.aqap.banks.pab.dc.services.utils.DetailConstants;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.business.detail.utils.DetailSysFiled;
import kd.ebg.aqap.common.core.utils.BizNoUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringFormater;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.utils.CurrencyUtils;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 历史明细查询
 */
public class HisDetailImpl extends AbstractDetailImpl implements IHisDetail {

    EBGLogger log = EBGLogger.getInstance().getLogger(HisDetailImpl.class);

    /**
     * 历史明细查询，逐页查询直至最后一页.
     *
     * @param request 明细请求
     * @return 所有页的明细
     */
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        // Collects records from every page in order; the initial capacity of one just grows as
        // pages are added.
        List<DetailInfo> detailInfos = new ArrayList<DetailInfo>(1);
        // Paging state must be reset here, because the same instance keeps the page number and
        // flag from any earlier query.
        setCurrentPage("1"); //设置第一页
        setLastPage(false); //设置非最后一页

        // The loop only stops once the last-page flag is set; in this class parse sets it from
        // each response, including the no-records and error branches.
        while (!isLastPage()) { //非最后一页情形下继续查询下一页
            EBBankDetailResponse detailResponse = super.doBiz(request);
            // Pages are appended in request order, so page 1 records come first.
            detailInfos.addAll(detailResponse.getDetails());
            //接下来的页数,从2开始
            setCurrentPage(String.valueOf(Integer.parseInt(getCurrentPage()) + 1));
        }
        // All pages are merged into one response; an exception on any page discards the records
        // gathered so far.
        return new EBBankDetailResponse(detailInfos);
    }

    /**
     * Builds the body for transaction code 4013 from the request and the current page number, then
     * wraps it with a header carrying the bank request sequence.
     */
    public String pack(BankDetailRequest request) {
        //拼装请求报文上下文
        Element Result = new Element("Result");

        JDomUtils.addChild(Result, "AcctNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(Result, "CcyCode", request.getBankCurrency());
        // Dates are sent in compact yyyyMMdd form via BASIC_ISO_DATE.
        JDomUtils.addChild(Result, "BeginDate", request.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        JDomUtils.addChild(Result, "EndDate", request.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));
        // PageNo follows the counter that hisDetail advances, so page 1 is requested first, then
        // 2, 3 and so on.
        JDomUtils.addChild(Result, "PageNo", getCurrentPage());
        JDomUtils.addChild(Result, "Reserve", "");
        JDomUtils.addChild(Result, "OrderMode", "002");
        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4013", xmlStr);
    }

    /**
     * Decides the last page from EndFlag when the bank sends Y or N, in any letter case. With any
     * other value, a PageRecCount of zero or a reply without list elements counts as last, and a
     * reply with list elements does not. In that fallback PageRecCount must parse as an integer,
     * otherwise parseInt throws.
     */
    private boolean isLastPage(Element root) {
        //EndFlag='Y'最后一页，EndFlag='N'不是最后一页
        String endFlag = root.getChildTextTrim("EndFlag");
        String pageRecCount = root.getChildTextTrim("PageRecCount");
        if ("Y".equalsIgnoreCase(endFlag)) {
            return true;
        } else if ("N".equalsIgnoreCase(endFlag)) {
            return false;
        } else {
            if (0 == Integer.parseInt(pageRecCount))
                //none 记录&单页
                return true;
            List list = root.getChildren("list");
            if (null != list && list.size() > 0)
                //有记录则视为非最后一页
                return false;
            else
                //none 记录
                return true;
        }
    }

    /**
     * Checks the response code, sets the paging flag, then maps each list element to a DetailInfo;
     * one element with a bad debit/credit flag, a missing date or an unparseable time fails the
     * whole page.
     */
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        List<DetailInfo> details = new LinkedList<DetailInfo>();
        BankResponse bankRsp = new BankResponse();
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);

        // Known no-records codes end paging quietly with an empty result rather than an error.
        if (DetailConstants.NO_RECORDS_CODES.contains(bankRsp.getResponseCode())) {
            log.info("返回无交易明细返回码:" + bankRsp.getResponseCode());
            setLastPage(true);
            return new EBBankDetailResponse(details);
        } else if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            String errorMsg = String.format(
                    ResManager.loadKDString("交易明细失败 :%s", "HisDetailImpl_6", "ebg-aqap-banks-pab-dc", new Object[0]),
                    StringUtils.catWithSpace(bankRsp.getResponseCode(), bankRsp.getResponseMessage()));
            // The flag is set to last page before throwing, so the paging state is closed when the
            // exception leaves hisDetail.
            setLastPage(true);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }
        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());

        // The flag is taken from the page body before any record is read, so it is already set
        // even if a record below throws.
        setLastPage(isLastPage(root));

        String AcctNo = root.getChildTextTrim("AcctNo");
        String CcyCode = root.getChildTextTrim("CcyCode");
        String EndFlag = root.getChildTextTrim("EndFlag");
        String PageRecCount = root.getChildTextTrim("PageRecCount");
        // A page reporting zero records returns empty at once; the flag set above decides whether
        // paging goes on.
        if (0 == Integer.parseInt(PageRecCount)) {
            //none 记录&单页
            return new EBBankDetailResponse(details);
        }

        List list = root.getChildren("list");
        if (null != list && list.size() > 0) {
            // Tracks how often each receipt number has been seen within this page only, so repeats
            // across pages are not counted.
            Map<String, Integer> countMap = new HashMap<String, Integer>(16);
            for (int i = 0; i < list.size(); i++) {
                Element listElement = (Element) list.get(i);
                String AcctDate = listElement.getChildTextTrim("AcctDate");
                String txTime = listElement.getChildTextTrim("TxTime");
                String HostTrace = listElement.getChildTextTrim("HostTrace");
                String DetailSerialNo = listElement.getChildTextTrim("DetailSerialNo");
                String OutNode = listElement.getChildTextTrim("OutNode");
                String OutBankNo = listElement.getChildTextTrim("OutBankNo");
                String OutBankName = listElement.getChildTextTrim("OutBankName");
                String OutAcctNo = listElement.getChildTextTrim("OutAcctNo");
                String OutAcctName = listElement.getChildTextTrim("OutAcctName");
                String tranCcyCode = listElement.getChildTextTrim("CcyCode");
                String TranAmount = listElement.getChildTextTrim("TranAmount");
                String InNode = listElement.getChildTextTrim("InNode");
                String InBankNo = listElement.getChildTextTrim("InBankNo");
                String InBankName = listElement.getChildTextTrim("InBankName");
                String InAcctNo = listElement.getChildTextTrim("InAcctNo");
                String InAcctName = listElement.getChildTextTrim("InAcctName");
                String DcFlag = listElement.getChildTextTrim("DcFlag");
                String AbstractStr = listElement.getChildTextTrim("AbstractStr");
                String VoucherNo = listElement.getChildTextTrim("VoucherNo");
                String TranFee = listElement.getChildTextTrim("TranFee");
                String PostFee = listElement.getChildTextTrim("PostFee");
                String AcctBalance = listElement.getChildTextTrim("AcctBalance");
                String Purpose = listElement.getChildTextTrim("Purpose");
                String AbstractStr_Desc = listElement.getChildTextTrim("AbstractStr_Desc");
                String CstInnerFlowNo = listElement.getChildTextTrim("CstInnerFlowNo");
                // merge is built from the raw Purpose before any _KD_ tag is stripped below;
                // preTreated turns a null or empty Purpose into "", so a missing Purpose with
                // description X gives "/X".
                String merge = preTreated(Purpose).concat("/" + AbstractStr_Desc);
                String tranCode = listElement.getChildTextTrim("TranCode");
                String HostDate = listElement.getChildTextTrim("HostDate");
                DetailInfo detail = new DetailInfo();
                String convert2Iso = CurrencyUtils.convert2Iso(tranCcyCode);
                detail.setCurrency(convert2Iso);
                detail.setBankDetailNo(DetailSerialNo);

                // DIS or COL with TranCode X0006 is kept as a normal transaction; otherwise DIS
                // maps to autotransdown and COL to autotransup, and every other value is normal.
                if (("DIS".equalsIgnoreCase(AbstractStr) || "COL".equalsIgnoreCase(AbstractStr))
                        && "X0006".equalsIgnoreCase(tranCode)) {
                    detail.setTransType("normal");
                } else if ("DIS".equalsIgnoreCase(AbstractStr)) {
                    detail.setTransType("autotransdown");
                } else if ("COL".equalsIgnoreCase(AbstractStr)) {
                    detail.setTransType("autotransup");
                } else {
                    detail.setTransType("normal");
                }

                // Only debit records whose Purpose is longer than 11 characters and holds _KD_
                // carry a system reference. The id extracted from it is used as the return flag,
                // the KD flag and the paying sequence id, and Purpose is replaced by its remaining
                // message.
                if (Purpose != null && Purpose.length() > 11 && Purpose.contains("_KD_") && "D".equalsIgnoreCase(DcFlag)) {
                    String bankDetailSeqId = BizNoUtil.getId(Purpose);
                    //判断流水长度，如果超过13位则取后13位。
                    if (bankDetailSeqId.length() > 13) {
                        // Keeps the last 13 characters; a 20-character id keeps characters 8 to
                        // 19.
                        bankDetailSeqId = bankDetailSeqId.substring(bankDetailSeqId.length() - 13);
                    }
                    DetailSysFiled.set(detail, "KDRetFlag", bankDetailSeqId);
                    detail.setKdFlag(bankDetailSeqId);
                    detail.setPayBankDetailSeqID(bankDetailSeqId);
                    Purpose = BizNoUtil.getMsg(Purpose);
                }
                detail.setUseCn(Purpose);
                // Purpose as the explanation takes priority over the merged form, and the bank's
                // abstract description is the fallback.
                if (BankBusinessConfig.isPurposeAsAbstract()) {
                    detail.setExplanation(Purpose);
                } else if (BankBusinessConfig.isMergeAsAbstract()) {
                    detail.setExplanation(merge);
                } else {
                    detail.setExplanation(AbstractStr_Desc);
                }
                // Own-account fields come from the request, not from the response's AcctNo.
                detail.setAccNo(request.getAcnt().getAccNo());
                detail.setAccName(request.getAcnt().getAccName());
                detail.setBankName(request.getAcnt().getBankName());
                // On a credit the counterparty is the Out side of the transfer; on a debit it is
                // the In side. The unused side's amount is set to 0.00.
                if ("C".equalsIgnoreCase(DcFlag)) {
                    detail.setOppAccNo(OutAcctNo);
                    detail.setOppAccName(OutAcctName);
                    detail.setOppBankName(OutBankName);
                    //发生额
                    detail.setCreditAmount(new BigDecimal(TranAmount));
                    detail.setDebitAmount(new BigDecimal("0.00"));
                } else if ("D".equalsIgnoreCase(DcFlag)) {
                    detail.setOppAccNo(InAcctNo);
                    detail.setOppAccName(InAcctName);
                    detail.setOppBankName(InBankName);
                    //发生额
                    detail.setDebitAmount(new BigDecimal(TranAmount));
                    detail.setCreditAmount(new BigDecimal("0.00"));
                } else {
                    //返回的DcFlag[借贷标志]不可知,期望值是C或D.当前返回值
                    throw EBExceiptionUtil.serviceException(String.format(
                            ResManager.loadKDString("银行返回的DcFlag[借贷标志]不可知,期望值是C或D.当前返回值DcFlag=%s",
                                    "HisDetailImpl_7", "ebg-aqap-banks-pab-dc", new Object[0]), DcFlag));
                }

                // time prefers HostDate and falls back to AcctDate; it only feeds the receipt
                // number below, not the transaction time.
                String time = null;
                if (StringUtils.isEmpty(HostDate)) {
                    if (StringUtils.isEmpty(AcctDate)) {
                        throw EBExceiptionUtil.serviceException(
                                ResManager.loadKDString(
                                        "银行返回的'主机记账日期AcctDate'和'主机日期HostDate'均为空，无法确定交易明细的交易时间，请联系银行咨询处理.",
                                        "HisDetailImpl_2", "ebg-aqap-banks-pab-dc", new Object[0]));
                    } else {
                        time = AcctDate;
                    }
                } else {
                    time = HostDate;
                }

                // AcctDate is required even when HostDate is present, because the transaction time
                // is built from it.
                if (StringUtils.isEmpty(AcctDate)) {
                    throw EBExceiptionUtil.serviceException(
                            ResManager.loadKDString("银行返回的'主机记账日期'为空,无法确定交易明细的交易时间.",
                                    "HisDetailImpl_3", "ebg-aqap-banks-pab-dc", new Object[0]));
                }

                try {
                    if (!StringUtils.isEmpty(txTime)) {
                        // TxTime is brought to six characters with '0' fill so it fits the HHmmss
                        // part of the pattern.
                        txTime = StringFormater.formatLen(txTime, 6, true, '0', RequestContextUtils.getCharset());
                        LocalDateTime transDateTime = LocalDateTime.parse(AcctDate + txTime, DateTimeFormatter
                                .ofPattern("yyyyMMddHHmmss"));
                        detail.setTransTime(transDateTime);
                        detail.setTransDate(transDateTime.toLocalDate());
                    } else {
                        // With no TxTime, the transaction time is midnight of the accounting date.
                        LocalDateTime transDateTime = LocalDateTime.parse(AcctDate + "000000", DateTimeFormatter
                                .ofPattern("yyyyMMddHHmmss"));
                        detail.setTransTime(transDateTime);
                        detail.setTransDate(transDateTime.toLocalDate());
                    }
                } catch (Exception e) {
                    throw EBExceiptionUtil.serviceException(
                            String.format(ResManager.loadKDString("历史明细查询："
                                    + "交易时间格式异常"
                                    + ".", "HisDetailImpl_4", "ebg-aqap-banks-pab-dc", new Object[0]), e.getMessage()), e);
                }

                // Balance is left unset when the bank sends none; a non-numeric value makes
                // BigDecimal throw.
                if (!StringUtils.isEmpty(AcctBalance)) {
                    detail.setBalance(new BigDecimal(AcctBalance));
                }

                //处理顺序号,同一顺序号重复时追加编号
                String receiptNo = "";
                // The element's structured data is stored on the record and also passed to the
                // receipt-number rule.
                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(listElement);
                detail.setJsonMap(jsonStr);
                //顺序号
                String accNo = request.getAcnt().getAccNo();
                String transDate = time;

                receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, jsonStr);
                // The first record with a given receipt number keeps it unchanged. Later ones get
                // a four-digit suffix, so the second becomes "-0001" and the third "-0002".
                if (countMap.containsKey(receiptNo)) {
                    int count = countMap.get(receiptNo);
                    count++;
                    countMap.put(receiptNo, count);
                    receiptNo = receiptNo + "-" + String.format("%04d", count);

                } else {
                    countMap.put(receiptNo, 0);
                }
                detail.setReceiptNo(receiptNo);
                // HostTrace is kept as the business reference number.
                DetailSysFiled.set(detail, "bizRefNo", HostTrace);
                details.add(detail);
                //从用途中解析票据号和承兑人名称
                String billNo = DetailParserHelper.getBillNo(Purpose);
                String aceptorAccName = DetailParserHelper.getBillAccName(Purpose);
                if (!StringUtils.isEmpty(billNo))
                    DetailSysFiled.set(detail, "VouhNo", billNo);
                if (!StringUtils.isEmpty(aceptorAccName))
                    DetailSysFiled.set(detail, "AceptorName", aceptorAccName);
            }
            return new EBBankDetailResponse(details);
        } else
            return new EBBankDetailResponse(details);

    }

    /**
     * Maps null or empty to "" so the concat above never works on null.
     */
    private String preTreated(String s) {
        if (StringUtils.isEmpty(s)) {
            return "";
        }
        return s;
    }

    public String getDeveloper() {
        return "dev user";
    }

    @Override
    public String getBizCode() {
        // Must match the transaction code written into the request header by pack.
        return "4013";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史明细查询", "HisDetailImpl_5", "ebg-aqap-banks-pab-dc", new Object[0]);
    }
}
