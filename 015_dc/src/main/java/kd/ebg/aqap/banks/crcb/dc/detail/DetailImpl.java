/*
 * Fetches transaction details page by page for both the current-day and historical queries, which
 * share processDetail. The base class holds two pieces of paging state, currentPage and lastPage.
 * processDetail resets them, then repeatedly calls doBiz, which drives pack and parse. pack reads
 * currentPage as a record offset and asks for size records. parse sets lastPage once a page comes
 * back short. Example: 250 records are fetched at offsets 0, 100 and 200, returning 100, 100 and
 * 50 rows. The 50-row page ends the loop.
 */
package kd.ebg.aqap.banks.crcb.dc.detail;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.crcb.dc.helper.RequestPacker;
import kd.ebg.aqap.banks.crcb.dc.helper.ResponseParser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.model.DetailInfo;

public class DetailImpl extends AbstractDetailImpl implements IHisDetail,IDetail {

    /**
     * Page size of 100. It is both the record count asked for and the amount the offset advances
     * by, so a page shorter than this means the data has ended.
     */
    private static int size = 100;

    @Override
    public String getDeveloper() {
        return "Example.Developer";
    }

    @Override
    public String getBizCode() {
        return "CL0004";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细", "DetailImpl_0", "ebg-aqap-banks-crcb-dc", new Object[0]);
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setHttpHeader("Content-Type", "text/xml;charset=UTF-8");
    }

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        List<DetailInfo> detailInfos = processDetail(request);
        return new EBBankDetailResponse(detailInfos);
    }

    @Override
    public EBBankDetailResponse hisDetail(BankDetailRequest request) {
        List<DetailInfo> detailInfos = processDetail(request);
        return new EBBankDetailResponse(detailInfos);
    }

    private List<DetailInfo> processDetail(BankDetailRequest request){
        List<DetailInfo> detailInfos = new ArrayList<>(1); //明细

        // Both flags must be reset before looping. Otherwise a lastPage left true from an earlier
        // call would stop the loop after one page, and a leftover offset would skip records.
        setCurrentPage("0");
        boolean lastPage = false;
        setLastPage(false);
        while (!lastPage){
            EBBankDetailResponse response = doBiz(request);
            // A null response or null detail list adds nothing, but the offset still advances.
            if (Objects.nonNull(response) && Objects.nonNull(response.getDetails())) {
                detailInfos.addAll(response.getDetails());
            }
            // currentPage works as a record offset, not a page number: 0 becomes 100, then 200.
            setCurrentPage(Integer.parseInt(getCurrentPage()) + size); // 每次增加size
            // The flag is read after doBiz, because it is parse that sets it.
            lastPage = isLastPage();
        }
        return detailInfos;
    }

    @Override
    public String pack(BankDetailRequest rqst) {
         return RequestPacker.getDetailsMessage(rqst,Integer.parseInt(getCurrentPage()),size);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String resp) {
        List<DetailInfo> detailInfos = ResponseParser.parserDeatilsMessage(bankDetailRequest,resp);
        // An empty page or any page under 100 rows ends paging. With exactly 200 records, the
        // offsets 0 and 100 return full pages, so one more request at 200 returns none and stops
        // the loop.
        if (detailInfos.size() == 0 || detailInfos.size() < size) {
            setLastPage(true);
        }
        return new EBBankDetailResponse(detailInfos);
    }

}
