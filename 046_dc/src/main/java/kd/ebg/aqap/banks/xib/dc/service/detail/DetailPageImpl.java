/*
 * Queries an account's transactions between a start date and an end date, one page per call, using
 * the same reply check and record mapping as the same-day query. pack requests the page after the
 * framework's current page index. parse decides from the page size and totalCount whether more
 * pages remain, and only then advances the current page, so pack and parse must run in turn for
 * each page.
 */
package kd.ebg.aqap.banks.xib.dc.service.detail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Json;
import kd.ebg.aqap.banks.xib.dc.service.helper.XMB_Packer;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;

/**
 * 历史交易明细分页查询(IESI109003)，按起止日期逐页查询，每页 PAGE_SIZE 条
 */
public class DetailPageImpl extends AbstractDetailImpl implements IHisDetail {

    private static final String TRANS_CODE = "IESI109003";

    /**
     * Sent as pageSize, and also used in parse to recognise a short final page.
     */
    private static final int PAGE_SIZE = 50;

    @Override
    public void configFactory(ConnectionFactory connectionFactory) {
        XMB_Packer.configFactory(connectionFactory);
    }

    @Override
    public boolean isSupportPage() {
        return true;
    }

    /**
     * 框架的页码从 "0" 开始，银行的 pageNo 从 1 开始
     */
    @Override
    public String pack(BankDetailRequest request) {
        // For example, current page "0" requests pageNo 1 and current page "2" requests pageNo 3.
        int pageNo = Integer.parseInt(getCurrentPage()) + 1;
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        JsonObject reqBody = new JsonObject();
        reqBody.addProperty("acctNo", request.getAcnt().getAccNo()); // 账号
        reqBody.addProperty("currency", StringUtils.isEmpty(request.getBankCurrency()) ? "CNY" : request.getBankCurrency()); // 币种
        reqBody.addProperty("beginDate", request.getStartDate().format(formatter)); // 起始日期
        reqBody.addProperty("endDate", request.getEndDate().format(formatter)); // 结束日期
        reqBody.addProperty("pageNo", pageNo); // 页码
        reqBody.addProperty("pageSize", PAGE_SIZE); // 每页条数
        return XMB_Packer.sign(XMB_Packer.createHeadRoot(TRANS_CODE, reqBody));
    }

    /**
     * 应答 body：totalCount 总条数，list 本页明细（格式同当日明细）；本页不足一页或已取完全部时为最后一页
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String respMsg) {
        // A refused page throws, so paging stops with an error rather than returning an empty
        // page.
        JsonObject body = DetailImpl.checkAndGetBody(respMsg);
        JsonArray list = body.getAsJsonArray("list");
        int size = list == null ? 0 : list.size();
        // Recomputed from the same current page that pack used, because the page is only advanced
        // further down.
        int pageNo = Integer.parseInt(getCurrentPage()) + 1;
        String totalCount = XMB_Json.text(body, "totalCount");
        // The page is the last when it holds fewer than 50 rows, or when the pages so far cover
        // totalCount. With totalCount 120, pageNo 2 covers 100 rows and paging continues, while
        // pageNo 3 covers 150 and paging stops. Multiplying as long keeps large page numbers from
        // overflowing int.
        boolean lastPage = size < PAGE_SIZE
                || (!StringUtils.isEmpty(totalCount) && (long) pageNo * PAGE_SIZE >= Long.parseLong(totalCount));
        setLastPage(lastPage);
        if (!lastPage) {
            // Storing the 1-based number makes it the next 0-based index, so the next pack
            // requests pageNo + 1.
            setCurrentPage(String.valueOf(pageNo));
        }
        return new EBBankDetailResponse(DetailImpl.toDetailInfos(request, list));
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return TRANS_CODE;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("历史交易明细分页查询(IESI109003)", "DetailPageImpl_0", DetailImpl.PROJECT, new Object[0]);
    }
}
