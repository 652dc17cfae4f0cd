/*
 * Builds request bodies for the bank and turns replies into nested maps. A caller builds the body
 * with requestMessageFYIEncrypt, signs it, and joins the parts with requestHttpMessage.
 * getBodyData splits a reply at its first '<'. The text before it goes to putHeader, and the XML
 * after it is walked: leaf children of opRep become top-level entries, and each opResult becomes a
 * map through toResult. No state is kept between calls apart from the logger.
 */
package kd.ebg.aqap.banks.crcb.dc.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 重庆农商行报文的组装与解析。
 * 发往前置机的报文为：报文头（sessionId|交易码|流水号|时间|#）+ 签名值 + "|#" + 报文体（ReqParam 元素，各字段为其子元素）。
 * 银行应答可同样带报文头和签名，其报文体为 CQRCBBankData/opRep：retCode、errorMsg 等直接子元素为应答字段，
 * 每个 opResult 是一条结果（res），结果中带下级元素的子元素（如 LIST/RECORD）是该结果的明细行（resDatas）。
 */
public class JDOMHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(JDOMHelper.class);

    /** 报文头、签名值、报文体之间的分隔 */
    public static final String SEPARATOR = "|#";

    private JDOMHelper() {
    }

    /**
     * 把请求字段组装为报文体 ReqParam（字段按名称排序，空值为空元素），即待签名的原始数据
     *
     * @param requestMap 字段名 -> 字段值
     * @param transCode  交易码（只用于日志，交易码在报文头中）
     */
    public static String requestMessageFYIEncrypt(Map<String, Object> requestMap, String transCode) {
        Element reqParam = new Element("ReqParam");
        // A TreeMap orders fields by name, so the same map always yields the same body text. This
        // also means a null key throws.
        Map<String, Object> sorted = new TreeMap<>(requestMap);
        for (Map.Entry<String, Object> entry : sorted.entrySet()) {
            Object value = entry.getValue();
            JDomUtils.addChild(reqParam, entry.getKey(), value == null ? "" : String.valueOf(value));
        }
        // Raw format adds no indentation or line breaks, so the returned text is exactly the data
        // meant for signing.
        String body = new XMLOutputter(Format.getRawFormat()).outputString(reqParam);
        logger.info("重庆农商行" + transCode + "报文体：" + body);
        return body;
    }

    /**
     * 发往前置机的完整报文：报文头 + 签名值 + "|#" + 报文体
     */
    public static String requestHttpMessage(String header, String signData, String reqMessage) {
        // A separator goes only between the signature and the body; the header and the signature
        // are joined directly.
        return header + signData + SEPARATOR + reqMessage;
    }

    /**
     * 解析银行应答为字段表：opRep 的字段（至少有 retCode、errorMsg），res 为各 opResult 的字段表列表，
     * 明细行在各结果的 resDatas 中；应答带报文头时，sessionId、transCode、serialNo 取自报文头（报文体中有同名字段时以报文体为准）
     */
    public static Map<String, Object> getBodyData(String rspStr) {
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回报文为空",
                    "JDOMHelper_0", "ebg-aqap-banks-crcb-dc", new Object[0]));
        }
        int xmlStart = rspStr.indexOf('<');
        if (xmlStart < 0) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回报文没有报文体：%s",
                    "JDOMHelper_1", "ebg-aqap-banks-crcb-dc", new Object[0]), rspStr));
        }
        Map<String, Object> map = new HashMap<>(16);
        putHeader(map, rspStr.substring(0, xmlStart));

        Element root = JDomUtils.string2Root(rspStr.substring(xmlStart), RequestContextUtils.getCharset());
        // Without an opRep child, the root itself is read as opRep.
        Element opRep = root.getChild("opRep");
        if (opRep == null) {
            opRep = root;
        }
        List<Map<String, Object>> res = new ArrayList<>(16);
        List<?> children = opRep.getChildren();
        for (Object child : children) {
            Element element = (Element) child;
            if ("opResult".equals(element.getName())) {
                res.add(toResult(element));
            } else if (element.getChildren().isEmpty()) {
                map.put(element.getName(), element.getTextTrim());
            }
        }
        map.put("res", res);
        // Defaulting to "" lets callers compare retCode and errorMsg without null checks.
        if (map.get("retCode") == null) {
            map.put("retCode", "");
        }
        if (map.get("errorMsg") == null) {
            map.put("errorMsg", "");
        }
        return map;
    }

    /**
     * 报文头 sessionId|交易码|流水号|时间|#（可带签名值，签名值在头之后）
     */
    private static void putHeader(Map<String, Object> map, String head) {
        // For a head such as "s1|CL0007|n1|t|#sig|#", the text before the first "|#" is
        // "s1|CL0007|n1|t". Its first three fields become sessionId s1, transCode CL0007 and
        // serialNo n1.
        int end = head.indexOf(SEPARATOR);
        if (end < 0) {
            // A reply that starts straight with XML has no "|#" before it, so no header fields are
            // stored.
            return;
        }
        String[] fields = StringUtils.split(head.substring(0, end), "|");
        // A head with fewer than three fields stores nothing.
        if (fields.length >= 3) {
            map.put("sessionId", fields[0].trim());
            map.put("transCode", fields[1].trim());
            map.put("serialNo", fields[2].trim());
        }
    }

    /**
     * 一条结果：叶子元素为字段；带下级元素的元素（如 LIST）的各子元素（如 RECORD）为明细行，放入 resDatas
     */
    private static Map<String, Object> toResult(Element opResult) {
        Map<String, Object> result = new HashMap<>(16);
        List<?> children = opResult.getChildren();
        for (Object child : children) {
            Element element = (Element) child;
            List<?> rows = element.getChildren();
            if (rows.isEmpty()) {
                result.put(element.getName(), element.getTextTrim());
                continue;
            }
            List<Map<String, Object>> resDatas = new ArrayList<>(rows.size());
            for (Object row : rows) {
                Map<String, Object> data = new HashMap<>(16);
                // Only a row's direct children are read, each as trimmed text.
                List<?> fields = ((Element) row).getChildren();
                for (Object field : fields) {
                    Element f = (Element) field;
                    data.put(f.getName(), f.getTextTrim());
                }
                resDatas.add(data);
            }
            result.put("resDatas", resDatas);
        }
        return result;
    }
}
