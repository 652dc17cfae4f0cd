/*
 * Drives page-by-page history queries using a 1-based record start position as the page tag. The
 * tag starts at "1" and grows by PAGE_SIZE per page. isLastPage compares the advanced tag with the
 * total record count the bank reports, and any non-success return code ends paging.
 */
package kd.ebg.aqap.banks.czccb.dc.service.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;

import org.jdom.Element;

public class DetailPage {


    /**
     * Must equal the turnPageShowNum of 50 written by HisDetailPacker; otherwise the start
     * positions would skip or repeat records.
     */
    static int PAGE_SIZE = 50;

    public String getFirstPageTag() throws EBServiceException {
        return "1";
    }

    public String getNextPageTag(String rspStr,String pageTag) throws EBServiceException {

        // For example "1" becomes "51", then "101"; a non-numeric tag throws
        // NumberFormatException.
        return String.valueOf(Integer.parseInt(pageTag)+PAGE_SIZE);
    }


    public boolean isLastPage(String rspStr,String pageTag) throws EBServiceException {
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获得报文为空","DetailPage_0",
                    "ebg-aqap-banks-czccb-dc", new Object[0]));
        }
        int index = rspStr.indexOf("#");
        String body = rspStr.substring(index + 1, rspStr.length());
        Element bankDate = null;
        try {
            bankDate = JDomUtils.string2Root(body, "UTF-8");
            Element opRep = bankDate.getChild("opRep");
            Element opResult = opRep.getChild("opResult");
            String retCode = opResult.getChildTextTrim("retCode");
            if (!"000000".equalsIgnoreCase(retCode)) {
                return true;
            } else {
                String turnPageTotalNum = opResult.getChildTextTrim("turnPageTotalNum");
                // pageTag is already the next start position here. With a total of 120, tags 51
                // and 101 continue and 151 stops, giving three requests.
                if (Integer.parseInt(pageTag) <= Integer.parseInt(turnPageTotalNum)) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("判断页数失败","DetailPage_1",
                    "ebg-aqap-banks-czccb-dc", new Object[0]), e);
        }
    }

}
