/*
 * Reads one page of the history detail reply. An empty reply raises a service exception, and
 * Parser.parseResponse reads the response code. Only the success code hands the whole reply to
 * TodayDetailParser.getDetail, which reads the records for the requested account.
 */
package kd.ebg.aqap.banks.czccb.dc.service.detail;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.czccb.dc.service.Parser;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.DetailInfo;

/**
 * 历史交易明细一页应答的解析。历史与当日明细的应答列表（opResult/list）写法相同，记录由 TodayDetailParser.getDetail 读取。
 */
public class HisDetailParser {

    /**
     * One instance serves every page; record parsing is shared with the same-day query.
     */
    private TodayDetailParser detailParser = new TodayDetailParser();

    public List<DetailInfo> parseHisDetail(BankDetailRequest rqst, String rspStr) throws EBServiceException {
        EBGLogger logger = EBGLogger.getInstance().getLogger(HisDetailParser.class);
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获得报文为空", "HisDetailParser_0",
                    "ebg-aqap-banks-czccb-dc", new Object[0]));
        }
        BankResponse rsp = Parser.parseResponse(rspStr);
        // As for the same-day query, only 000000 is read; any other code gives an empty page and
        // DetailPage.isLastPage then ends paging.
        if ("000000".equalsIgnoreCase(rsp.getResponseCode())) {
            List<DetailInfo> detailInfos = detailParser.getDetail(rspStr, rqst.getAcnt());
            logger.info("查询历史交易明细返回响应码000000, 本页明细笔数：" + detailInfos.size());
            return detailInfos;
        }
        logger.info("查询历史交易明细返回非成功响应码：" + rsp.getResponseCode() + ", " + rsp.getResponseMessage());
        // A new empty list rather than null, so a failed page reads as having no records.
        return new ArrayList<>(16);
    }
}
