/*
 * Fetches historical transaction details for an account, normally across several pages. doBiz
 * takes the paged path when a DetailPage is present. Each round packs a request for the current
 * page tag through HisDetailPacker and sends it over a newly opened connection. HisDetailParser
 * then parses the reply into the shared list, and DetailPage supplies the next tag and decides
 * whether to stop. The unpaged path makes one round with an empty page tag, and every failure
 * surfaces as a single service exception.
 */
package kd.ebg.aqap.banks.czccb.dc.service.detail;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;

/**
 * 历史交易明细
 */
public class HisDetailImpl extends AbstractDetailImpl implements IHisDetail {

    private HisDetailPacker hisDetailPacker = new HisDetailPacker();
    private HisDetailParser hisDetailParser = new HisDetailParser();
    private DetailPage detailPage = new DetailPage();

    @Override
    public EBBankDetailResponse doBiz(BankDetailRequest request) {
        if (detailPage != null) {
            return historyDetailWithPage(request);
        } else {
            return historyDetailWithOutPage(request);
        }
    }

    private EBBankDetailResponse historyDetailWithPage(BankDetailRequest rqst) throws EBServiceException {
        // Collects details from every page in arrival order. Nothing is returned until the loop
        // ends, so a failure on a later page discards the pages already read.
        List detailList = new ArrayList<>(16);
        try {
            String pageTag = detailPage.getFirstPageTag();
            String rspStr = null;
            do {
                /**
                 * 拼装历史交易明细查询报文
                 */
                String rqstStr = hisDetailPacker.packHisDetail(rqst, pageTag);
                // A connection is obtained and opened for each page rather than shared across the
                // loop.
                ConnectionFactory factory = getConnectionFactory();
                IConnection conn = getConnection(factory);
                openConnection(conn);
                // try-with-resources closes the output and input streams after each page, even
                // when parsing throws.
                try (OutputStream os = getOutputStream(conn);) {
                    send(os, rqstStr);
                    try (InputStream is = getInputStream(conn);) {
                        rspStr = recv(is);
                        /**
                         * 解析历史交易明细
                         */
                        detailList.addAll(hisDetailParser.parseHisDetail(rqst, rspStr));
                        // The tag is advanced before the loop test, so isLastPage sees the start
                        // position of the page that would be requested next.
                        pageTag = detailPage.getNextPageTag(rspStr, pageTag);
                    }
                }
            } while (!detailPage.isLastPage(rspStr, pageTag));

            return new EBBankDetailResponse(detailList);

        } catch (Exception e) {
            // Wraps any error, including a service exception from the parser or pager, in a new
            // service exception.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    private EBBankDetailResponse historyDetailWithOutPage(BankDetailRequest rqst) throws EBServiceException {
        List detailList = new ArrayList<>();
        try {
            // An empty page tag leaves turnPageBeginPosTemp empty in the request body.
            String rqstStr = hisDetailPacker.packHisDetail(rqst,"");
            ConnectionFactory factory = getConnectionFactory();
            IConnection conn = getConnection(factory);
            openConnection(conn);
            try (OutputStream os = getOutputStream(conn);) {
                send(os, rqstStr);
                try (InputStream is = getInputStream(conn);) {
                    String rspStr = recv(is);
                    /**
                     * 解析历史交易明细
                     */
                    detailList.addAll(hisDetailParser.parseHisDetail(rqst, rspStr));
                    return new EBBankDetailResponse(detailList);

                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    @Override
    public String pack(BankDetailRequest bankDetailRequest) {
        return null;
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest bankDetailRequest, String s) {
        return null;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        // This is the same code that HisDetailPacker puts in the message header.
        return "CBE010102";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("查询历史明细交易","HisDetailImpl_0",
                "ebg-aqap-banks-czccb-dc", new Object[0]);
    }

}
