/*
 * Decides whether a detail reply is the final page. It strips the RETURN_MESSAGE wrapper, parses
 * the XML, and treats a non-success return code or a TOTAL_NUM below the page size as the end. The
 * two instance methods give a start tag of "1" and step a tag forward by the page size.
 */
package kd.ebg.aqap.banks.bea.dc.detail;

import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;

public class DetailPage {

    //一次请求50笔
    public static final int PAGENUMBER = 50;


    public String getFirstPageTag() {
        return "1";
    }

    public String getNextPageTag(String pageTag) {
        return String.valueOf(Integer.parseInt(pageTag) + PAGENUMBER);
    }

    public static boolean isLastPage(String rspStr) {
        EBGLogger logger = EBGLogger.getInstance().getLogger(DetailPage.class);
        // The wrapper tags are removed as plain text before parsing, so what remains must be
        // well-formed XML with its own root.
        rspStr = rspStr.replace("<RETURN_MESSAGE>", "")
                .replace("</RETURN_MESSAGE>", "");
        Element root = JDomUtils.string2Root(rspStr, RequestContextUtils
                .getCharset());
        Element opRep = JDomUtils.getChildElement(root, "opRep");
        String retCode = JDomUtils.getChildText(opRep, "retCode");
        // Any return code other than "000000" (case ignored) counts as the last page, which stops
        // paging on an error reply.
        if (!"000000".equalsIgnoreCase(retCode)) {
            return true;
        }
        Element opResult = JDomUtils.getChildElement(opRep, "opResult");
        String total_num = JDomUtils.getChildText(opResult, "TOTAL_NUM");
        logger.info("明细查询本次返回成功笔数：" + total_num);
        // An empty TOTAL_NUM is read as 0, which ends paging. A count of 50 requests another page;
        // 49 ends it.
        int retRecords = Integer.parseInt(StringUtils.isEmpty(total_num) ? "0" : total_num);
        logger.info("东亚银行明细查询是否是最后一页：{}", retRecords < PAGENUMBER);
        return retRecords < PAGENUMBER;
    }

}
