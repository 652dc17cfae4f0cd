package kd.ebg.aqap.banks.spdb.dc.services.payment.batch;

import kd.ebg.aqap.banks.spdb.dc.Constants;
import kd.ebg.aqap.banks.spdb.dc.services.Signature;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

public class QueryPayPage {

    public static String getFirstPageTag() {
        return "1";
    }

    public static String getNextPageTag(String pageTag) {
        // Moves the start sequence by one page size; with 1 as the start and a page count of 10,
        // the next tags are 11 and then 21.
        return String.valueOf(Integer.parseInt(pageTag) + Constants.QUERY_8805_PAGE_COUNT);
    }

    /**
     * Last page when totalCount is absent or when this page's last sequence has reached
     * totalCount. With a total of 25 and pages of 10, the starts 1, 11 and 21 are all queried.
     */
    public static boolean isLastPage(String rspStr, String pageTag) {
        String rspData = Signature.getInstance().validateSignedData(rspStr);

        Element body = JDomUtils.string2Root(rspData, RequestContextUtils.getCharset());
        String totalCount = body.getChildText("totalCount");

        Integer page = Integer.parseInt(pageTag);

        // An empty count ends paging so the loop cannot run forever on an unusable response.
        if (StringUtils.isEmpty(totalCount)) {
            return true;
        }
        Integer sumCount = Integer.parseInt(totalCount);

        if (page + Constants.QUERY_8805_PAGE_COUNT - 1 >= sumCount) {
            return true;
        }

        return false;
    }

}
