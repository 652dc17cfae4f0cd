/*
 * Queries the bank's current-day transaction details for one account page by page and turns every
 * returned list entry into a DetailInfo. detail resets the inherited page state to page one, then
 * calls the inherited doBiz once per page and collects the results. pack builds the request for
 * the current page number, and parse sets the last-page flag that ends the loop in detail. parse
 * checks the response code, decides whether more pages follow, and maps each entry's direction,
 * counterparty, amounts, dates, balance and receipt number.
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
import kd.ebg.aqap.business.detail.atomic.IDetail;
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
 * Current-day detail query for request code 4013, paging through the bank's results.
 */
public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {

    EBGLogger log = EBGLogger.getInstance().getLogger(TodayDetailImpl.class);

    /**
     * Gathers all pages into one response; pages are fetched strictly in order because pack reads
     * the current page number that this loop advances.
     */
    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        List<DetailInfo> detailInfos = new ArrayList<>(1);
        // Page numbers are kept as strings, starting at "1" inclusive; the last-page flag is
        // cleared so a reused instance does not stop early.
        setCurrentPage("1");// 当前页号从1开始（包含）
        setLastPage(false);
        // The loop only ends once the last-page flag is set, which parse does on the final page,
        // on a no-record code or just before throwing on an error code.
        while (!this.isLastPage()) {
            EBBankDetailResponse detailResponse = super.doBiz(request);
            detailInfos.addAll(detailResponse.getDetails());
            // Advances the page after each round, e.g. "1" becomes "2", so the next pack asks for
            // the following page.
            setCurrentPage(String.valueOf(Integer.parseInt(getCurrentPage()) + 1));
        }
        return new EBBankDetailResponse(detailInfos);
    }


    /**
     * Builds the 4013 request body for the account, currency, date range and current page, then
     * wraps it with the message header.
     */
    @Override
    public String pack(BankDetailRequest request) {
        Element Result = new Element("Result");
        JDomUtils.addChild(Result, "AcctNo", request.getAcnt().getAccNo());//	账号	C	20
        JDomUtils.addChild(Result, "CcyCode", request.getBankCurrency());//	币种	C	4
        // BASIC_ISO_DATE writes a date as eight digits, year then month then day, which is the
        // YYYYMMDD form the bank field expects.
        JDomUtils.addChild(Result, "BeginDate", request.getStartDate().format(DateTimeFormatter.BASIC_ISO_DATE));//起始日期	C	8	S	YYYYMMDD
        JDomUtils.addChild(Result, "EndDate", request.getEndDate().format(DateTimeFormatter.BASIC_ISO_DATE));//	截止日期	C	8	
        JDomUtils.addChild(Result, "PageNo", getCurrentPage());//	页号	Z	4	
        JDomUtils.addChild(Result, "Reserve", "");//	备注	C	180
        // "002" requests date-descending order, according to the field note.
        JDomUtils.addChild(Result, "OrderMode", "002");//	排序方式	C	3	D	001 日期升序002 日期降序

        // The body is serialized without indentation or line separators, in the request charset.
        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());

        // The header carries the context's bank request sequence and the same code "4013" that
        // getBizCode returns.
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4013", xmlStr);
    }

    /**
     * 查看是否是最后一页
     * EndFlag为Y时是最后一页，为N时不是；
     * 其他情况下，PageRecCount为0或没有list记录时判定为最后一页。
     */
    private boolean isLastPage(Element root) {
        String endFlag = root.getChildTextTrim("EndFlag");// Y结束；N未结束
        String pageRecCount = root.getChildTextTrim("PageRecCount");//单页记录个数

        // Comparisons ignore case, so "y" also ends paging; a missing or other EndFlag value falls
        // through to the record-count and list checks.
        if ("Y".equalsIgnoreCase(endFlag)) {
            return true;
        } else if ("N".equalsIgnoreCase(endFlag)) {
            return false;
        } else {//endFlag不可以判断
            //PageRecCount为0,直接判定为最后一页
            if (0 == Integer.parseInt(pageRecCount)) {
                return true;
            }

            // A nonzero count with no list children is also treated as the last page, so paging
            // cannot continue without data.
            List list = root.getChildren("list");
            if (null == list || list.size() <= 0) {//list为空,直接判定为最后一页
                return true;
            }

            return false;
        }
    }

    /**
     * Parses one page: error handling first, then the last-page decision, then one DetailInfo per
     * list element.
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        List<DetailInfo> details = new LinkedList<>();

        BankResponse bankRsp = new BankResponse();
        // ParserHelper fills bankRsp with the response code and message and returns the body XML
        // in pageUtil.
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);

        // A no-record code is an empty, successful result and stops paging rather than raising an
        // error.
        if (DetailConstants.NO_RECORDS_CODES.contains(bankRsp.getResponseCode())) {//返回无交易明细代码
            log.info("返回无交易明细返回码:" + bankRsp.getResponseCode());
            setLastPage(true);
            return new EBBankDetailResponse(details);
        }
        // Any code other than "000000" is a failure; paging is marked finished before the
        // exception is thrown.
        if (!("000000".equalsIgnoreCase(bankRsp.getResponseCode()))) {
            String errorMsg = String.format(ResManager.loadKDString("交易明细失败 :%s", "TodayDetailImpl_9", "ebg-aqap-banks-pab-dc"),
                    StringUtils.catWithSpace(bankRsp.getResponseCode(), bankRsp.getResponseMessage()));
            setLastPage(true);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        // The body is parsed with the request charset so it is decoded consistently with how pack
        // encoded the request.
        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());

        //判断最后一页
        this.setLastPage(this.isLastPage(root));

        String AcctNo = root.getChildTextTrim("AcctNo");// 账号
        String CcyCode = root.getChildTextTrim("CcyCode");// 币种
        String EndFlag = root.getChildTextTrim("EndFlag");// Y结束；N未结束
        String pageRecCount = root.getChildTextTrim("PageRecCount");

        // A zero record count returns an empty page; the last-page flag was already set above from
        // EndFlag or this same count.
        if (0 == Integer.parseInt(pageRecCount)) {//暂无交易
            return new EBBankDetailResponse(details);
        }

        List list = root.getChildren("list");
        //同一回单号重复出现时追加序号
        Map<String, Integer> countMap = new HashMap<>(16);
        // Each list element becomes one DetailInfo, in the order the bank returns them.
        if (null != list && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Element listElement = (Element) list.get(i);
                String AcctDate = listElement.getChildTextTrim("AcctDate");// 账户日期YYYYMMDD
                String txTime = listElement.getChildTextTrim("TxTime");// 交易时间HHMMSS
                String HostTrace = listElement.getChildTextTrim("HostTrace");//主机流水号注意!!正单成功：正单的流水号冲正成功：冲正的流水号冲正失败：正单的流水号
                String DetailSerialNo = listElement.getChildTextTrim("DetailSerialNo");//明细序列号
                String OutNode = listElement.getChildTextTrim("OutNode");// 付款方节点	C	2	付款方节点（转账时的行号）
                String OutBankNo = listElement.getChildTextTrim("OutBankNo");// 转出方行号
                String OutBankName = listElement.getChildTextTrim("OutBankName");// 账户行名称
                String OutAcctNo = listElement.getChildTextTrim("OutAcctNo");// 出账账号
                String OutAcctName = listElement.getChildTextTrim("OutAcctName");// 出账户名
                String tranCcyCode = listElement.getChildTextTrim("CcyCode");// 币种, 三位数字拼接上两个0.
                String TranAmount = listElement.getChildTextTrim("TranAmount");// 交易金额
                String InNode = listElement.getChildTextTrim("InNode");// 收款方节点	C	2	收款方节点（转账时的行号）
                String InBankNo = listElement.getChildTextTrim("InBankNo");// 转入方行号
                String InBankName = listElement.getChildTextTrim("InBankName");// 账户行名称
                String InAcctNo = listElement.getChildTextTrim("InAcctNo");// 收户账号
                String InAcctName = listElement.getChildTextTrim("InAcctName");// 收户户名
                String DcFlag = listElement.getChildTextTrim("DcFlag");// 借贷标志(D,C)
                String AbstractStr = listElement.getChildTextTrim("AbstractStr");// 摘要标识
                String VoucherNo = listElement.getChildTextTrim("VoucherNo");// 凭证种类
                String TranFee = listElement.getChildTextTrim("TranFee");// 交易费	C	17	
                String PostFee = listElement.getChildTextTrim("PostFee");// 邮电费	C	17
                String AcctBalance = listElement.getChildTextTrim("AcctBalance");// 账户余额
                String Purpose = listElement.getChildTextTrim("Purpose");// 用途
                String AbstractStr_Desc = listElement.getChildTextTrim("AbstractStr_Desc");
                String CstInnerFlowNo = listElement.getChildTextTrim("CstInnerFlowNo");// 企业流水号	C	32	查询时不返回本要素。
                // merge is computed from the raw Purpose before any rewriting below; with an empty
                // Purpose and description "abc" it yields "/abc".
                String merge = preTreated(Purpose).concat("/" + AbstractStr_Desc);
                String tranCode = listElement.getChildTextTrim("TranCode");
                String HostDate = listElement.getChildTextTrim("HostDate");

                DetailInfo detail = new DetailInfo();

                // The bank's currency code is converted to its ISO form through CurrencyUtils.
                String convert2Iso = CurrencyUtils.convert2Iso(tranCcyCode);
                detail.setCurrency(convert2Iso);
                detail.setBankDetailNo(DetailSerialNo);
                // Entries marked DIS or COL with transaction code X0006 stay "normal"; other DIS
                // entries become "autotransdown", other COL entries "autotransup", and everything
                // else is "normal".
                if (("DIS".equalsIgnoreCase(AbstractStr) || "COL".equalsIgnoreCase(AbstractStr))
                        && "X0006".equalsIgnoreCase(tranCode)) {//资金上下划的“摘要标识”为“互转”、交易码X0006
                    detail.setTransType("normal");
                } else {
                    if ("DIS".equalsIgnoreCase(AbstractStr)) {
                        detail.setTransType("autotransdown");
                    } else if ("COL".equalsIgnoreCase(AbstractStr)) {
                        detail.setTransType("autotransup");
                    } else {
                        detail.setTransType("normal");
                    }
                }
                //KD_55b0c4e427504d0c9b83c9760afba628_KD
                //明细查询-返回MSG域格式:（KD_55b0c4e427504d0c9b83c9760afba628_KD）
                if (Purpose != null && Purpose.length() > 11 && Purpose.contains("_KD_") && "D".equalsIgnoreCase(DcFlag)) {
                    // Only debit entries whose Purpose is longer than 11 characters and contains
                    // "_KD_" are treated as carrying an id; the id keeps at most its last 13
                    // characters, e.g. a 20-character id keeps characters 8 through 19.
                    String bankDetailSeqId = BizNoUtil.getId(Purpose);
                    if (bankDetailSeqId.length() > 13) {
                        bankDetailSeqId = bankDetailSeqId.substring(bankDetailSeqId.length() - 13);
                    }
                    DetailSysFiled.set(detail, "KDRetFlag", bankDetailSeqId);
                    detail.setKdFlag(bankDetailSeqId);
                    detail.setPayBankDetailSeqID(bankDetailSeqId);
                    // Purpose is replaced by what BizNoUtil.getMsg returns, and that value then
                    // feeds the use, explanation, bill number and acceptor name below.
                    Purpose = BizNoUtil.getMsg(Purpose);
                }
                detail.setUseCn(Purpose);

                // Configuration picks the explanation: Purpose first, else the merged Purpose and
                // description, else the description alone.
                if (BankBusinessConfig.isPurposeAsAbstract()) {
                    detail.setExplanation(Purpose);
                } else if (BankBusinessConfig.isMergeAsAbstract()) {
                    detail.setExplanation(merge);
                } else {
                    detail.setExplanation(AbstractStr_Desc);
                }

                //p账号 户名 开户行
                detail.setAccNo(request.getAcnt().getAccNo());
                // The account number, name and bank come from the request account, not from the
                // response.
                detail.setAccName(request.getAcnt().getAccName());
                detail.setBankName(request.getAcnt().getBankName());

                //收款
                if ("C".equalsIgnoreCase(DcFlag)) {
                    // For a credit the counterparty is the paying (Out) side; the debit amount is
                    // set to zero.
                    detail.setOppAccNo(OutAcctNo);
                    detail.setOppAccName(OutAcctName);
                    detail.setOppBankName(OutBankName);
                    detail.setCreditAmount(new BigDecimal(TranAmount));
                    detail.setDebitAmount(new BigDecimal("0.00"));
                }
                //付款
                else if ("D".equalsIgnoreCase(DcFlag)) {
                    // For a debit the counterparty is the receiving (In) side; the credit amount
                    // is set to zero.
                    detail.setOppAccNo(InAcctNo);
                    detail.setOppAccName(InAcctName);
                    detail.setOppBankName(InBankName);
                    detail.setDebitAmount(new BigDecimal(TranAmount));
                    detail.setCreditAmount(new BigDecimal("0.00"));
                } else {
                    // Any flag other than C or D fails the whole page, because the amount
                    // direction cannot be determined.
                    throw EBExceiptionUtil.serviceException(
                            String.format(ResManager.loadKDString("银行返回的DcFlag[借贷标志]不可知,期望值是C或D.当前返回值DcFlag=%s",
                                    "TodayDetailImpl_12", "ebg-aqap-banks-pab-dc"), DcFlag));
                }
                // time prefers HostDate and falls back to AcctDate; it is used only as the date
                // for deriving the receipt number.
                String time = null;//交易日期
                if (StringUtils.isEmpty(HostDate)) {//"主机日期HostDate"非空判断
                    if (StringUtils.isEmpty(AcctDate)) {
                        throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的'主机记账日期AcctDate'和'主机日期HostDate'均为空，无法确定交易明细的交易时间，请联系银行咨询处理.",
                                "TodayDetailImpl_7", "ebg-aqap-banks-pab-dc"));
                    }
                    time = AcctDate;
                } else {
                    time = HostDate;
                }
                //主机记账日期
                if (StringUtils.isEmpty(AcctDate)) {//非空判断
                    // AcctDate is required regardless, because the transaction date and time are
                    // built from it.
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的'主机记账日期'为空,无法确定交易明细的交易时间.",
                            "TodayDetailImpl_2", "ebg-aqap-banks-pab-dc"));
                }
                try {
                    if (!StringUtils.isEmpty(txTime)) {
                        // txTime is padded to six characters with '0' so that AcctDate plus txTime
                        // fits the yyyyMMddHHmmss pattern.
                        txTime = StringFormater.formatLen(txTime, 6, true, '0', RequestContextUtils.getCharset());
                        LocalDateTime transDateTime = LocalDateTime.parse(AcctDate + txTime, DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                        detail.setTransTime(transDateTime);
                        detail.setTransDate(transDateTime.toLocalDate());
                    } else {
                        //当txTime为空时,交易主机记账日期时间=yyyyMMdd+000000.
                        LocalDateTime transDateTime = LocalDateTime.parse(AcctDate + "000000", DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                        detail.setTransTime(transDateTime);
                        detail.setTransDate(transDateTime.toLocalDate());
                    }
                } catch (Exception e) {
                    // Any parse failure is rethrown as a service exception that carries the
                    // parser's message.
                    throw EBExceiptionUtil.serviceException(String.format(
                            ResManager.loadKDString("当日明细查询：交易时间格式异常.%s", "TodayDetailImpl_11", "ebg-aqap-banks-pab-dc"), e.getMessage()), e);
                }
                // Balance is set only when the bank returns one.
                if (!StringUtils.isEmpty(AcctBalance)) {
                    detail.setBalance(new BigDecimal(AcctBalance));
                }


                String receiptNo = "";
                //回单匹配:1.默认的银行流水号；2.结构化信息配置;3.XML信息融合流水号
                String jsonStr = MatchRule.getInstance().getDetailJsonWithStructuredData(listElement);
                detail.setJsonMap(jsonStr);
                String accNo = request.getAcnt().getAccNo();
                String transDate = time;
                receiptNo = MatchRule.getInstance().getReceiptNo(accNo, transDate, jsonStr);

                // countMap exists only for this page; the first occurrence keeps its number, the
                // second gets "-0001" and the third "-0002".
                if (countMap.containsKey(receiptNo)) {
                    int count = countMap.get(receiptNo) + 1;
                    countMap.put(receiptNo, count);
                    receiptNo += "-" + String.format("%04d", count);
                } else {
                    countMap.put(receiptNo, 0);
                }
                detail.setReceiptNo(receiptNo);
                // HostTrace is stored as bizRefNo; per the field note it is the original or the
                // reversal trace depending on the outcome.
                DetailSysFiled.set(detail, "bizRefNo", HostTrace);
                // The detail is added before the bill fields are set; those later values still
                // appear because the list holds the same object.
                details.add(detail);

                // The bill number and acceptor name are read from the possibly rewritten Purpose
                // and are stored only when non-empty.
                String billNo = DetailParserHelper.getBillNo(Purpose);
                String aceptorAccName = DetailParserHelper.getBillAccName(Purpose);
                if (!StringUtils.isEmpty(billNo)) {
                    DetailSysFiled.set(detail, "VouhNo", billNo);
                }
                if (!StringUtils.isEmpty(aceptorAccName)) {
                    DetailSysFiled.set(detail, "AceptorName", aceptorAccName);
                }
            }
            // Returns every detail from this page; whether more pages follow is decided by the
            // last-page flag set above.
            return new EBBankDetailResponse(details);

        } else {
            // A positive record count with no list elements yields an empty page.
            return new EBBankDetailResponse(details);
        }
    }

    /**
     * Maps a null or empty string to "" so that merge always starts with a string.
     */
    private String preTreated(String s) {
        if (StringUtils.isEmpty(s)) {
            return "";
        }
        return s;
    }

    @Override
    public String getDeveloper() {
        return "sk";
    }

    /**
     * Must match the code that pack puts in the message header.
     */
    @Override
    public String getBizCode() {
        return "4013";
    }

    /**
     * Localized name of this query, loaded from the bank module's resources.
     */
    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日明细查询", "TodayDetailImpl_8", "ebg-aqap-banks-pab-dc");
    }

}
