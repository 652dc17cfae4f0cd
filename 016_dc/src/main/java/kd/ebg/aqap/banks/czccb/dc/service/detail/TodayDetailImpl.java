/*
 * Runs the same-day detail query page by page inside the framework's paging template. Each pack
 * reads the current page tag and builds a signed request for that start position with
 * DetailPage.PAGE_SIZE records. Each parse reads the records and asks DetailPage for the next
 * start position and whether this page is the last. It then stores the next tag as the current
 * page. Pack and parse must therefore alternate on one instance for one account.
 */
package kd.ebg.aqap.banks.czccb.dc.service.detail;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.service.Packer;
import kd.ebg.aqap.banks.czccb.dc.service.SignService;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.DetailInfo;

/**
 * 当日交易明细：与历史明细同样按起始位置翻页（每页 50 笔，见 DetailPage），
 * 由框架的分页模板逐页调用 pack/parse，应答由 TodayDetailParser 解析。
 */
public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {

    /**
     * 当日明细查询交易码
     */
    public static final String TRAN_CODE = "CBE010103";

    private TodayDetailParser todayDetailParser = new TodayDetailParser();
    private DetailPage detailPage = new DetailPage();

    @Override
    public boolean isSupportPage() {
        // Switches on the framework's paging, which this class drives through setLastPage and
        // setCurrentPage in parse.
        return true;
    }

    @Override
    public String pack(BankDetailRequest request) {
        EBGLogger logger = EBGLogger.getInstance().getLogger(TodayDetailImpl.class);
        // Read before the body is built; on the first call the framework's "0" becomes
        // DetailPage's first tag.
        String pageTag = currentPageTag();
        String header = Packer.createHeadMessage(TRAN_CODE);
        String body = createBody(request.getAcnt().getAccNo(), pageTag);
        // Signed over header plus body; the length prefix covers the signed message.
        String reqMsg = header + body;
        String signData = SignService.getSignData(reqMsg, "UTF-8");
        reqMsg = header + body + signData;
        String strLen = Packer.getLength(reqMsg);
        logger.info("封装的当日明细查询报文如下：" + strLen + reqMsg);
        return strLen + reqMsg;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String rspStr) {
        List<DetailInfo> details = todayDetailParser.parseTodayDetail(request, rspStr);
        // The next start position is compared with the bank's total count, as for the history
        // query; a non-success reply ends paging.
        String nextPageTag = detailPage.getNextPageTag(rspStr, currentPageTag());
        setLastPage(detailPage.isLastPage(rspStr, nextPageTag));
        // Saved as the current page so the next pack sends it as the start position.
        setCurrentPage(nextPageTag);
        return new EBBankDetailResponse(details);
    }

    /**
     * The framework starts paging at "0"; this bank's start positions are 1-based, so "0" stands
     * for the first page tag.
     */
    private String currentPageTag() {
        String page = getCurrentPage();
        // Null is treated like "0", so an instance with no page set also starts at the first page.
        if (page == null || "0".equals(page)) {
            return detailPage.getFirstPageTag();
        }
        return page;
    }

    private String createBody(String accountNo, String pageTag) {
        StringBuilder sbBody = new StringBuilder();
        sbBody.append("<?xml version=\"1.0\" encoding=\"").append("UTF-8").append("\"?>\r\n");
        sbBody.append("<BankData>");
        sbBody.append("<opReq>");
        sbBody.append("<ReqParam>");
        sbBody.append("<accountNo>").append(accountNo).append("</accountNo>");
        // Start position of this page; turnPageShowNum asks for DetailPage.PAGE_SIZE records from
        // it.
        sbBody.append("<turnPageBeginPosTemp>").append(pageTag).append("</turnPageBeginPosTemp>");
        sbBody.append("<turnPageShowNum>").append(DetailPage.PAGE_SIZE).append("</turnPageShowNum>");
        sbBody.append("</ReqParam>");
        sbBody.append("</opReq>");
        sbBody.append("</BankData>");
        return sbBody.toString();
    }

    @Override
    public String getDeveloper() {
        return "Kingdee";
    }

    @Override
    public String getBizCode() {
        return TRAN_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询当日明细交易", "TodayDetailImpl_0",
                "ebg-aqap-banks-czccb-dc", new Object[0]);
    }
}
