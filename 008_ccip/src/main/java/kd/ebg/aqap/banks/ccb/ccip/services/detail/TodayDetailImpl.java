/*
 * Answers the today-detail query by handing each step to one HisDetailImpl instance held per
 * object. detail() first raises any page number below 1 to 1 and then runs the history flow.
 * doBiz, pack and parse forward unchanged, so both queries share one message format and one
 * parser.
 */
package kd.ebg.aqap.banks.ccb.ccip.services.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;

/**
 * 明细查询（IDetail）：与历史明细同一交易 P1CMSER65，按请求的起止日期（当日查询时都为今天）逐页查询。
 * 报文组装、签到、前置机信封与银行报文的解析都由 HisDetailImpl 完成。
 */
public class TodayDetailImpl extends AbstractDetailImpl implements IDetail {

    private final HisDetailImpl hisDetailImpl = new HisDetailImpl();

    @Override
    public EBBankDetailResponse detail(BankDetailRequest request) {
        // Pages are numbered from 1 for this bank (see HisDetailImpl.parse).
        if (request.getPageNum() < 1) {
            // The request is changed in place, so the caller also sees the raised page number
            // after the call.
            request.setPageNum(1);
        }
        return hisDetailImpl.hisDetail(request);
    }

    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        return hisDetailImpl.doBiz(request);
    }

    @Override
    public String pack(BankDetailRequest request) {
        return hisDetailImpl.pack(request);
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        return hisDetailImpl.parse(request, responseStr);
    }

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
        return ResManager.loadKDString("建行直联版当日明细查询", "TodayDetailImpl_0", "ebg-aqap-banks-ccb-ccip", new Object[0]);
    }
}
