/*
 * Fetches transaction details, business code 2301, page by page for both current and historical
 * queries. Each pack call reads the stored page number, advances the stored counter by one and
 * sends the number it read. Each parse call first checks the reply's record count through
 * DetailPage to flag the last page, then maps the records with BeaParser. Connection setup matches
 * the balance classes.
 */
package kd.ebg.aqap.banks.bea.dc.detail;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bea.dc.utils.BeaPacker;
import kd.ebg.aqap.banks.bea.dc.utils.BeaParser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.model.DetailInfo;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {

    @Override
    public boolean isSupportPage() {
        // Turning paging on makes pack and parse below rely on the inherited page state:
        // getCurrentPage, setCurrentPage and setLastPage.
        return true;
    }

    @Override
    public String getDeveloper() {
        return "kingdee";
    }

    @Override
    public String getBizCode() {
        return "2301";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("交易明细查询(2301)", "DetailImpl_0",
                "ebg-aqap-banks-bea-dc");
    }

    @Override
    public void configFactory(ConnectionFactory factory) {
        super.configFactory(factory);
        factory.setUri("/bcdlserver/bcdlserverServlet");
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils
                .getCharset());
    }

    @Override
    public String pack(BankDetailRequest request) {
        String currentPage = getCurrentPage();
        // Integer.parseInt throws NumberFormatException if the stored page is null or not numeric.
        int page = Integer.parseInt(currentPage);
        // The counter is advanced before the request is built. For example, a stored "3" becomes
        // "4", while this request still asks for page 3.
        setCurrentPage(String.valueOf(page + 1));
        return BeaPacker.packDetail(request, String.valueOf(page));
    }

    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
        //先判断分页是不是最后一页
        boolean lastPage = DetailPage.isLastPage(responseStr);
        // The last-page flag is set before the records are parsed, so it is already stored even if
        // parseDetail then throws.
        setLastPage(lastPage);
        List<DetailInfo> list = BeaParser.parseDetail(request, responseStr);
        return new EBBankDetailResponse(list);
    }
}
