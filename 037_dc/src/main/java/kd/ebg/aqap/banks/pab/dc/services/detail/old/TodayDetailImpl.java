/*
 * Reads the bank's current-day transaction details for one account, page by page, and turns each
 * returned record into a DetailInfo. detail drives the loop, pack builds each page request from
 * the shared current-page counter, and parse reads the reply and sets the shared last-page flag
 * that ends the loop. Every record's direction, counterparty, amounts, transaction type,
 * explanation and timestamp are taken from the record's XML fields, and a prefixed tag in the note
 * is split out into a system field.
 */
package kd.ebg.aqap.banks.pab.dc.services.detail.old;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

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
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringFormater;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * Holds paging state in the inherited current-page and last-page fields, so one instance serves
 * one paged query at a time.
 */
public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {

    private static final EBGLogger log = EBGLogger.getInstance().getLogger(TodayDetailImpl.class);

    /**
     * Starts at page "0" and adds one after each pass, so the requests go out with PageNo 0, 1, 2
     * and so on. The loop stops only when isLastPage() returns true, and parse is the method that
     * sets that flag. Details from all pages are gathered into a single response.
     */
    public EBBankDetailResponse detail(BankDetailRequest request) {
        List<DetailInfo> detailInfos = new ArrayList<DetailInfo>(1);
        setCurrentPage("0");
        while (!isLastPage()) {
            EBBankDetailResponse detailResponse = super.doBiz(request);
            detailInfos.addAll(detailResponse.getDetails());
            setCurrentPage(String.valueOf(Integer.parseInt(getCurrentPage()) + 1));
        }
        return new EBBankDetailResponse(detailInfos);
    }

    /**
     * Builds the request for the page held in the current-page counter, so it must see the value
     * that detail set for this pass. The XML body is serialized without indentation or line
     * separators, then wrapped in a header that carries the request sequence and the 4008
     * transaction code.
     */
    public String pack(BankDetailRequest request) {

        Element Result = new Element("Result");
        JDomUtils.addChild(Result, "AcctNo", request.getAcnt().getAccNo());
        JDomUtils.addChild(Result, "CcyCode", request.getBankCurrency());
        JDomUtils.addChild(Result, "PageNo", getCurrentPage());

        String xmlStr = JDomUtils.root2StringNoIndentLineNoSeparator(Result, RequestContextUtils.getCharset());
        return PackerHelper.createReqMsgWithHead(EBContext.getContext().getBankRequestSeq(), "4008",
                xmlStr);
    }


    /**
     * Trusts an explicit EndFlag of Y or N first. Only when EndFlag is neither does it fall back
     * to PageRecCount and then to whether any list rows came back. A missing or non-numeric
     * PageRecCount on that path makes Integer.parseInt throw NumberFormatException.
     */
    private boolean isLastPage(Element root) {
        String endFlag = root.getChildTextTrim("EndFlag");
        String pageRecCount = root.getChildTextTrim("PageRecCount");
        if ("Y".equalsIgnoreCase(endFlag)) {
            return true;

        } else if ("N".equalsIgnoreCase(endFlag)) {
            return false;
        } else {
            // endFlag为空且PageRecCount为0时,当前页就是最后一页
            if (0 == Integer.parseInt(pageRecCount)) {
                return true;
            }

            // 此时是endFlag为空,PageRecCount不为0
            // 1)那么如果当前页的list不为空,那么当前页就不是最后一页
            // 并且再去请求下一页,如果此时下一页的list为空了,那么下一页是最后一页; 如果下一页list不为空,则下一页也不是最后一页.
            // 2)如果当前页的list为空, 那么当前页就是最后一页.

            // 以下我们当PageRecCount不为0时,拿list来区分
            List list = root.getChildren("list");
            if (null != list && list.size() > 0) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Fills bankRsp and gets the page body through ParserHelper. Every path that returns or throws
     * after the code check has set the last-page flag first, so detail's loop never asks for
     * another page after an empty or failed reply.
     */
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        List<DetailInfo> details = new LinkedList<DetailInfo>();

        BankResponse bankRsp = new BankResponse();
        PageUtil pageUtil = ParserHelper.parseResponse(responseStr, bankRsp);

        // Codes listed as meaning "no records" end paging quietly with an empty result instead of
        // raising an error.
        if (DetailConstants.NO_RECORDS_CODES.contains(bankRsp.getResponseCode())) {
            log.info("返回无交易明细返回码:");
            setLastPage(true);
            return new EBBankDetailResponse(details);
        } else if (!"000000".equalsIgnoreCase(bankRsp.getResponseCode())) {
            String errorMsg = String.format(ResManager.loadKDString("交易明细失败 :%s", "TodayDetailImpl_9", "ebg-aqap-banks-pab-dc", new Object[0]), StringUtils.catWithSpace(
                    bankRsp.getResponseCode(), bankRsp.getResponseMessage()));
            // The flag is set before throwing so the paging state reads as finished even though
            // the exception leaves the loop.
            setLastPage(true);
            throw EBExceiptionUtil.serviceException(errorMsg);
        }

        // 交易明细成功
        Element root = JDomUtils.string2Root(pageUtil.getXmlStr(), RequestContextUtils.getCharset());
        // Decides from this page's EndFlag, PageRecCount and list rows whether another request is
        // needed, before any record is read.
        setLastPage(isLastPage(root));

        String AcctNo = root.getChildTextTrim("AcctNo");// 账号
        String CcyCode = root.getChildTextTrim("CcyCode");// 币种
        String EndFlag = root.getChildTextTrim("EndFlag");// 是否最后一页
        String PageRecCount = root.getChildTextTrim("PageRecCount");
        // A zero count returns nothing. A count that is absent or not a number throws here, as it
        // does in isLastPage.
        if (0 == Integer.parseInt(PageRecCount)) {
            return new EBBankDetailResponse(details);
        }
        List list = root.getChildren("list");
        if (null != list && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                Element listElement = (Element) list.get(i);

                String tranTime1 = listElement.getChildTextTrim("TranTime1");// 交易时间
                                                                                                    // (小时分钟秒)
                String hostSeqNo = listElement.getChildTextTrim("HostSeqNo");// 主机流水
                String hostDate = listElement.getChildTextTrim("HostDate");// 主机日期yyyyMMdd
                String summonNo = listElement.getChildTextTrim("SummonNo");// 传票号
                String sendBank = listElement.getChildTextTrim("SendBank");// 付方开户行
                String sendAccount = listElement.getChildTextTrim("SendAccount");// 付方账号
                String sendName = listElement.getChildTextTrim("SendName");// 付方户名
                String txAmount = listElement.getChildTextTrim("TxAmount");// 本方交易金额
                String acctBank = listElement.getChildTextTrim("AcctBank");// 收方开户行
                String acctAccount = listElement.getChildTextTrim("AcctAccount");// 收方账号
                String acctName = listElement.getChildTextTrim("AcctName");// 收方户名
                String txType = listElement.getChildTextTrim("TxType");// 借贷标志 "C"贷,"D"：借
                String abstractStr = listElement.getChildTextTrim("AbstractStr");// 摘要
                String notes = listElement.getChildTextTrim("Notes");// 附言
                String fee1 = listElement.getChildTextTrim("Fee1");// 手续费1
                String fee2 = listElement.getChildTextTrim("Fee2");// 手续费2
                String abstractStr_Desc = listElement.getChildTextTrim("AbstractStr_Desc");// 摘要说明,如转帐,费用,利息等
                String cVoucherNo = listElement.getChildTextTrim("CVoucherNo");// 业务凭证编号
                String cstInnerFlowNo = listElement.getChildTextTrim("CstInnerFlowNo");// 客户帐内流水号

                // If Notes is absent, an empty string stands in for it;
                // the merged text reads "notes/description".
                String merge = (notes == null ? "" : notes).concat("/" + abstractStr_Desc);

                String tranCode = listElement.getChildTextTrim("TranCode");// 交易代码

                DetailInfo detail = new DetailInfo();
                detail.setCurrency(request.getBankCurrency());
                // 对于DIS和COL,如果是X0006交易,那么就算是DIS和COL,也按照正常交易返回,并不识别成自动拉分或自动归集.
                if (("DIS".equalsIgnoreCase(abstractStr) || "COL".equalsIgnoreCase(abstractStr))
                        && "X0006".equalsIgnoreCase(tranCode)) {
                    detail.setTransType("normal");
                } else if ("DIS".equalsIgnoreCase(abstractStr)) {
                    detail.setTransType("autotransdown");
                } else if ("COL".equalsIgnoreCase(abstractStr)) {
                    detail.setTransType("autotransup");
                } else {
                    detail.setTransType("normal");
                }
                // A note of at least 12 characters that starts with "_KD_" carries an 8-character
                // tag. For example, "_KD_12345678rent" stores "12345678" as KDRetFlag and leaves
                // "rent" as the note.
                if(notes != null && notes.length() >11 && notes.startsWith("_KD_")) { // _KD_12345678bankFlow
                    final String bankDetailSeqId = notes.substring("_KD_".length(), "_KD_".length() + 8);
                    DetailSysFiled.set(detail, "KDRetFlag", bankDetailSeqId);
                    notes = notes.substring("_KD_".length() + 8);
                }
                detail.setUseCn(notes);
                // 摘要使用附言
                if (BankBusinessConfig.isPurposeAsAbstract()) {
                	detail.setExplanation(notes);
                }
                else if (BankBusinessConfig.isMergeAsAbstract()) {
                    detail.setExplanation(merge);
                } 
                else {
                    detail.setExplanation(abstractStr_Desc);
                }
                detail.setAccNo(request.getAcnt().getAccNo());
                detail.setAccName(request.getAcnt().getAccName());
                detail.setBankName(request.getAcnt().getBankName());

                // For a credit the counterparty is the paying side, and for a debit it is the
                // receiving side. The other amount is set to 0.00, so each record has exactly one
                // non-zero side.
                if ("C".equalsIgnoreCase(txType)) {
                    detail.setOppAccNo(sendAccount);
                    detail.setOppAccName(sendName);
                    detail.setOppBankName(sendBank);
                    detail.setCreditAmount(new BigDecimal(txAmount));
                    detail.setDebitAmount(new BigDecimal("0.00"));
                } else if ("D".equalsIgnoreCase(txType)) {
                    detail.setOppAccNo(acctAccount);
                    detail.setOppAccName(acctName);
                    detail.setOppBankName(acctBank);
                    detail.setDebitAmount(new BigDecimal(txAmount));
                    detail.setCreditAmount(new BigDecimal("0.00"));
                } else {
                    throw EBExceiptionUtil.serviceException(String.format(
                            ResManager.loadKDString("银行返回的TxType[借贷标志]不可知,期望值是C或D.当前返回值TxType=%s", "TodayDetailImpl_10", "ebg-aqap-banks-pab-dc", new Object[0]),
                            txType));
                }

                // The host date is required because it is the date part of the timestamp; only the
                // time part has a fallback.
                if (StringUtils.isEmpty(hostDate)) {
                    throw EBExceiptionUtil.serviceException(
                            ResManager.loadKDString("银行返回的'主机记账日期'为空,无法确定交易明细的交易时间.", "TodayDetailImpl_2", "ebg-aqap-banks-pab-dc", new Object[0]));
                }
                try {
                    // The time is padded to six characters with '0' before being joined to the
                    // yyyyMMdd host date and parsed as yyyyMMddHHmmss. A record with no time gets
                    // midnight of the host date.
                    if (!StringUtils.isEmpty(tranTime1)) { // 有返回交易时间
                        tranTime1 = StringFormater.formatLen(tranTime1, 6, true, '0', RequestContextUtils.getCharset());
                        
                        LocalDateTime transDateTime = LocalDateTime.parse(hostDate + tranTime1,
                                DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                        detail.setTransTime(transDateTime);
                        detail.setTransDate(transDateTime.toLocalDate());
                    } else {// 没有返回交易时间,那么有多少算多少,时分秒就是0.
                        LocalDateTime transDateTime = LocalDateTime.parse(hostDate + "000000",
                                DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                        detail.setTransTime(transDateTime);
                        detail.setTransDate(transDateTime.toLocalDate());
                    }
                } catch (Exception e) {
                    throw EBExceiptionUtil.serviceException(
                            String.format(ResManager.loadKDString("当日明细查询：交易时间格式异常.%s", "TodayDetailImpl_11", "ebg-aqap-banks-pab-dc", new Object[0]), e.getMessage()), e);
                }
                // 行内流水号保存到系统字段里面
                DetailSysFiled.set(detail, "bizRefNo", hostSeqNo);
                details.add(detail);
            }
            return new EBBankDetailResponse(details);
        }
        return new EBBankDetailResponse(details);
    }


    @Override
    public String getDeveloper() {
        // Fixed label returned to the framework for this service.
        return "dev sample";
    }

    @Override
    public String getBizCode() {
        // The business code names transaction 4008, the same code that pack puts in the request
        // header.
        return ResManager.loadKDString("3.14 企业当日交易详情查询[4008]", "TodayDetailImpl_4", "ebg-aqap-banks-pab-dc", new Object[0]);
    }

	@Override
	public String getBizDesc() {
		return ResManager.loadKDString("查询交易明细", "TodayDetailImpl_5", "ebg-aqap-banks-pab-dc", new Object[0]);
	}

	@Override
	public boolean match(BankDetailRequest request) {
		// Always false, so this implementation never claims a request through match.
		return false;
	}


}
