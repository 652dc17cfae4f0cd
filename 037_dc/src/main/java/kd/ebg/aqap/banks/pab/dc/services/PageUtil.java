/*
 * Holds one parsed bank reply, the more-packets flag from the header and the body XML, set through
 * plain setters and read back unchanged by the parsers.
 */
package kd.ebg.aqap.banks.pab.dc.services;

/**
 * 一次应答的解析结果：报文头中的后续包标志和报文体 XML
 */
public class PageUtil {

    /**
     * 后续包标志为 1 时还有下一包
     */
    private boolean morePage;

    /**
     * 报文体 XML
     */
    private String xmlStr;

    public boolean isMorePage() {
        return morePage;
    }

    public void setMorePage(boolean morePage) {
        this.morePage = morePage;
    }

    public String getXmlStr() {
        return xmlStr;
    }

    public void setXmlStr(String xmlStr) {
        this.xmlStr = xmlStr;
    }
}
