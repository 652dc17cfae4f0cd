/*
 * Fetches the current day's transaction details in pages, sharing the page marker and last-page
 * flag with the base class. pack sends the current marker through GxnxPacker. parse then runs
 * parsePage, which moves the marker forward by PAGENUMBER and decides from the response whether
 * more pages follow, and only after that extracts the rows with GxnxParser. The marker must be
 * read by pack before parse advances it.
 */
package kd.ebg.aqap.banks.gxnx.dc.services.detail;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxPacker;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxParser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 当日交易明细查询
 *
 **/
public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {


    /**
     * The marker advances by this step per response, and a page returning fewer records than this
     * is treated as the last.
     */
    public static final int PAGENUMBER = 10;

    EBGLogger logger = EBGLogger.getInstance().getLogger(TodayDetailImpl.class);

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return GxnxPacker.packTodayDetail(bankDetailRequest,this.getCurrentPage());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {
        // The paging decision is made first, so the flag is already set for the framework whatever
        // parseDetail returns.
        this.parsePage(responseStr);
        List<DetailInfo> detailInfoList = GxnxParser.parseDetail(bankDetailRequest, responseStr);
        return new EBBankDetailResponse(detailInfoList);
    }

    public void parsePage(String responseStr) {
        String pageTag = this.getCurrentPage();
        // A marker of "11" becomes "21" here. Parsing fails with NumberFormatException if the
        // marker is not an integer.
        this.setCurrentPage(String.valueOf(Integer.parseInt(pageTag) + PAGENUMBER));
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element resp = JDomUtils.getChildElement(root, "RESP");
        Element head = JDomUtils.getChildElement(resp, "RESPHEAD");
        String rspcode = JDomUtils.getChildText(head, "RspCode");
        //查询失败，无数据，标记为最后一页，跳过该次查询
        if(!"000000".equals(rspcode))
            this.setLastPage(true );
        else {
            //根据本次返回成功笔数RetNo判断是否为最后一页
            Element body = JDomUtils.getChildElement(resp, "RESPBODY");
            Element MAININF = JDomUtils.getChildElement(body, "MAININF");
            String totalRecords = JDomUtils.getChildText(MAININF, "SumNo");
            String returnRecords = JDomUtils.getChildText(MAININF, "RetNo");
            logger.info("明细查询总笔数SumNo："+totalRecords);
            logger.info("明细查询本次返回成功笔数RetNo："+returnRecords);
            // RetNo that is empty is read as 0, which ends paging. A RetNo of 10 continues and 9
            // stops, while SumNo is only logged.
            int retRecords = Integer.parseInt(StringUtils.isEmpty(returnRecords) ? "0" : returnRecords);
            logger.info("广西农信社是否是最后一页：{}",retRecords < PAGENUMBER);
            this.setLastPage(retRecords < PAGENUMBER);
        }
    }

    @Override
    public String getDeveloper() {
        return "sk";
    }

    @Override
    public String getBizCode() {
        return "1003S";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("当日交易明细查询","TodayDetailImpl_0","ebg-aqap-banks-gxnx-dc");
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }
}
