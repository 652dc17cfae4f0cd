/*
 * Fetches historical transaction details one page at a time, using a page marker and a last-page
 * flag held by the base class. pack builds each request from the current marker. parse first calls
 * parsePage, which advances the marker and sets the flag from the response, then hands the same
 * response to GxnxParser for the detail rows. pack must therefore read the marker before parse
 * advances it. isSupportPage returns true to mark this query as paged.
 */
package kd.ebg.aqap.banks.gxnx.dc.services.detail;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxPacker;
import kd.ebg.aqap.banks.gxnx.dc.utils.GxnxParser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.DetailInfo;

import org.jdom.Element;

/**
 * 历史明细查询
 *
 **/
public class HisDetailImpl extends AbstractDetailImpl implements IHisDetail {

    /**
     * Page step and threshold: the marker moves by 10 per response, and fewer than 10 returned
     * records marks the last page.
     */
    public static final int PAGENUMBER = 10;

    EBGLogger logger = EBGLogger.getInstance().getLogger(HisDetailImpl.class);

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return GxnxPacker.packHisDetail(bankDetailRequest,this.getCurrentPage());
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String responseStr) {
        // Page state is updated before the rows are parsed, so the marker and flag have already
        // moved even if parseDetail then throws.
        parsePage(responseStr);
        List<DetailInfo> detailInfoList = GxnxParser.parseDetail(bankDetailRequest, responseStr);
        return new EBBankDetailResponse(detailInfoList);
    }

    /**
     * 该报文总笔数SumNo、返回成功笔数RetNo
     *
     * @param responseStr 响应报文
     *
     */
    public void parsePage(String responseStr) {
        String pageTag = this.getCurrentPage();
        // The marker is advanced before the response is checked, for example "1" becomes "11". A
        // marker that is not numeric throws NumberFormatException here.
        this.setCurrentPage(String.valueOf(Integer.parseInt(pageTag) + PAGENUMBER));
        Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());
        Element resp = JDomUtils.getChildElement(root, "RESP");
        Element head = JDomUtils.getChildElement(resp, "RESPHEAD");
        String rspcode = JDomUtils.getChildText(head, "RspCode");
        //查询失败，无数据，标记为最后一页，跳过该次查询
        if(!"000000".equals(rspcode))
             this.setLastPage(true );
        else {
            //解析报文总笔数SumNo、返回成功笔数RetNo
            Element body = JDomUtils.getChildElement(resp, "RESPBODY");
            Element MAININF = JDomUtils.getChildElement(body, "MAININF");
            String totalRecords = JDomUtils.getChildText(MAININF, "SumNo");
            String returnRecords = JDomUtils.getChildText(MAININF, "RetNo");
            logger.info("明细查询总笔数SumNo："+totalRecords);
            logger.info("明细查询本次返回成功笔数RetNo："+returnRecords);
            // An empty or missing RetNo counts as 0 and so ends paging. SumNo is only logged and
            // never used in the decision. For example, RetNo 10 keeps paging and RetNo 7 stops it.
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
        return "1004S";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史明细查询","HisDetailImpl_0","ebg-aqap-banks-gxnx-dc");
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }
}
