/*
 * Builds a paged transaction-detail query for one account and turns the bank's XML reply into
 * DetailInfo records. pack logs in, puts the current page number into the common header, and puts
 * the account number and the start and end dates into a request entity. parse normalises the
 * reply, then moves the page state on through updatePage before it checks success, and maps each
 * LIST1 element of the body to one DetailInfo. The current page and the last-page flag live in
 * AbstractDetailImpl, so calls must alternate: pack reads the page and parse advances it.
 */
package kd.ebg.aqap.banks.cdb.ccip.services.detail;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.LoginUtils;
import kd.ebg.aqap.banks.ccb.ccip.utils.PaymentUtils;
import kd.ebg.aqap.banks.cdb.ccip.common.CDBBankResponse;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonPacker;
import kd.ebg.aqap.banks.cdb.ccip.common.CommonParser;
import kd.ebg.aqap.banks.cdb.ccip.util.JDomExtUtils;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    EBGLogger logger = EBGLogger.getInstance().getLogger(DetailImpl.class);
    /**
     * Used both to write the request dates and to read Txn_Dt, so both sides use the eight-digit
     * yyyyMMdd form.
     */
    DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * Parses the 14-character string made of Txn_Dt followed by a six-digit Txn_Tm.
     */
    DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "P1CMSER65";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询","DetailImpl_2","ebg-aqap-banks-cdb-ccip",new Object[0]);
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        // Login runs before the request is built, and it runs once for every page requested.
        LoginUtils.login(logger);
        Element root = new Element("Transaction");
        Element body = JDomExtUtils.addChild(root, "Transaction_Body");

        // The fourth argument is the page that the bank should return; updatePage raises it after
        // each reply, so the next pack asks for the following page.
        Element headr = CommonPacker.packCommonHeader("P1CMSER65", Sequence.genSequence(),
                "",
                this.getCurrentPage());
        root.addContent(headr);

        Element request = CommonPacker.packComEntity("O0220001", Sequence.genSequence());
        body.addContent(request);

        Element list1 = JDomExtUtils.addChild(request, "LIST1");
        JDomExtUtils.addChildCDData(list1, "AccNo", bankDetailRequest.getAcnt().getAccNo());

        // Both dates are written as yyyyMMdd, which is the same pattern that parse uses to read
        // Txn_Dt.
        JDomExtUtils.addChildCDData(request, "StDt", bankDetailRequest.getStartDate()
                .format(dateFormatter));

        JDomExtUtils.addChildCDData(request, "EdDt", bankDetailRequest.getEndDate()
                .format(dateFormatter));

        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String rspStr) {
        rspStr = CommonParser.preParse(rspStr);
        // Runs before the success check, so the page counter and the last-page flag move on from
        // the header's TOTAL_PAGE for every reply that reaches this line.
        updatePage(rspStr);
        CDBBankResponse bankResp = CommonParser.getBankPreResponse(rspStr);
        // The template receives both the response code and the response message as format
        // arguments.
        if (!bankResp.isSuccess()) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("查询明细银行返回失败。%1$s","DetailImpl_3","ebg-aqap-banks-cdb-ccip",new Object[0]),
                    bankResp.getResponseCode(), bankResp.getResponseMessage()));
        }
        List<DetailInfo> detailInfoList = new ArrayList<>(16);
        Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element body = JDomExtUtils.getChildElement(root, "Transaction_Body");
        Element response = JDomExtUtils.getChildElement(body, "response");
        String rcrdNum = JDomExtUtils.getChildText(response, "Rvl_Rcrd_Num");
        List<Element> detaiList = response.getChildren("LIST1");
        // A count of "0" skips the loop and returns an empty list; any other value, including a
        // missing count, processes every LIST1 element.
        if (!"0".equals(rcrdNum)) {
            for (Element node : detaiList) {
                DetailInfo info = new DetailInfo();
                String txDt = JDomExtUtils.getChildText(node, "Txn_Dt");
                String txTm = JDomExtUtils.getChildText(node, "Txn_Tm");
                JDomExtUtils.getChildText(node, "Txn_Dtl_No");
                JDomExtUtils.getChildText(node, "Bnk_Only1_ID_ID");
                JDomExtUtils.getChildText(node, "Stm_Dt");

                // A missing time falls back to midnight so the joined string still has 14 digits.
                // For example, an eight-digit date followed by "143005" is read as 14:30:05 on
                // that day.
                if (StringUtils.isEmpty(txTm)) {
                    txTm = "000000";
                }
                txTm = txDt + txTm;
                // A bad date or time of any length or form is turned into a service exception that
                // carries the localised message and the cause.
                try {
                    info.setTransDate(LocalDate.parse(txDt, dateFormatter));
                    info.setTransTime(LocalDateTime.parse(txTm, dateTimeFormatter));
                } catch (Exception e) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析交易时间出错。","DetailImpl_1","ebg-aqap-banks-cdb-ccip",new Object[0]), e);
                }

                String dhamount = JDomExtUtils.getChildText(node, "DHAmt");
                // Amounts are set only when present; text that is present but not numeric makes
                // new BigDecimal throw NumberFormatException, which is not caught here.
                if (!StringUtils.isEmpty(dhamount)) {
                    info.setDebitAmount(new BigDecimal(dhamount));
                }

                String cramount = JDomExtUtils.getChildText(node, "Cr_HpnAm");
                if (!StringUtils.isEmpty(cramount)) {
                    info.setCreditAmount(new BigDecimal(cramount));
                }
                // The account number and name come from the request and not from the reply, so
                // every record carries the queried account.
                info.setAccNo(bankDetailRequest.getAcnt().getAccNo());
                info.setAccName(bankDetailRequest.getAcnt().getAccName());
                String currency = JDomExtUtils.getChildText(node, "CcyCd");
                info.setCurrency(currency);
                String orAccNo = JDomExtUtils.getChildText(node, "CntprtAcc");
                info.setOppAccNo(orAccNo);
                String orAccName = JDomExtUtils.getChildText(node, "Cntrprt_AccNm");
                info.setOppAccName(orAccName);
                String cdbankNm = JDomExtUtils.getChildText(node, "CDBank_Nm");
                // CDBank_Nm is tried first and CADBank_Nm second; if both are empty, the
                // counterparty bank name is left unset.
                if (StringUtils.isEmpty(cdbankNm)) {
                    cdbankNm = JDomExtUtils.getChildText(node, "CADBank_Nm");
                }

                if (!StringUtils.isEmpty(cdbankNm)) {
                    info.setOppBankName(cdbankNm);
                }
                String Smy = JDomExtUtils.getChildText(node, "Smy");
                String remark = JDomExtUtils.getChildText(node, "Rmrk");
                // Rmrk takes priority, and Smy is used only when Rmrk is empty, even if Smy is
                // empty too.
                if (StringUtils.isEmpty(remark)) {
                    info.setExplanation(Smy);
                } else {
                    info.setExplanation(remark);
                }
                // The balance source depends on the account. Accounts that
                // PaymentUtils.isCaiziAcnt rejects try AcBa and then Bal, and set a balance only
                // if one of them is non-empty. Accounts it accepts read CshPl_Bal directly.
                if (!PaymentUtils.isCaiziAcnt(bankDetailRequest.getAcnt().getAccNo())) {
                    String bal = JDomExtUtils.getChildText(node, "AcBa");
                    if (StringUtils.isEmpty(bal)) {
                        bal = JDomExtUtils.getChildText(node, "Bal");
                    }
                    if (!StringUtils.isEmpty(bal)) {
                        info.setBalance(new BigDecimal(bal));
                    }
                } else {
                    String CshPl_Bal = JDomExtUtils.getChildText(node, "CshPl_Bal");
                    info.setBalance(new BigDecimal(CshPl_Bal));
                }
                detailInfoList.add(info);
            }

        }
        return new EBBankDetailResponse(detailInfoList);
    }

    // Moves to the next page and marks whether the current page was the last one
    public boolean updatePage(String rspStr) {
        // Parses the reply a second time; TOTAL_PAGE is read from Transaction_Header and not from
        // the body. A missing or non-numeric value makes Integer.parseInt throw.
        Element root = JDomExtUtils.string2Root(rspStr, RequestContextUtils.getCharset());
        Element response = JDomExtUtils.getChildElement(root, "Transaction_Header");
        String TOTAL_PAGE = response.getChildTextTrim("TOTAL_PAGE");
        int total_page = Integer.parseInt(TOTAL_PAGE);
        int page = Integer.parseInt(this.getCurrentPage());
        // Example: on page 2 with TOTAL_PAGE 2, 2 >= 2 holds and paging stops; on page 1, 1 >= 2
        // is false, so page 2 is still requested.
        if (page >= total_page) {
            // The page is raised in both branches; only the last-page flag tells the caller to
            // stop asking for pages.
            this.setCurrentPage(page + 1);
            this.setLastPage(true);
            return true;
        } else {
            this.setCurrentPage(page + 1);
            this.setLastPage(false);
            return false;
        }
    }
}
