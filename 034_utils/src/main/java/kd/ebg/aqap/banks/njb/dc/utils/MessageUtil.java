package kd.ebg.aqap.banks.njb.dc.utils;

import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.exception.EBServiceException;

import org.jdom.Document;

/**
 * 报文与XML文档之间的转换
 */
public class MessageUtil {

    /**
     * Static helpers only.
     */
    private MessageUtil() {
    }

    /**
     * 把银行报文解析为XML文档。报文声明之前的内容（如长度头）被丢弃，声明中的编码与给定编码不一致时按给定编码改写，
     * 解析时禁用DTD与外部实体。
     *
     * @param msg      报文内容
     * @param encoding 报文字符集
     * @return 报文的XML文档
     * @throws EBServiceException 报文为空或不是合法XML时
     */
    public static Document string2Doc(String msg, String encoding) throws EBServiceException {
        // Delegates to JDomUtils.string2Root and returns the document holding that root.
        return JDomUtils.string2Root(msg, encoding).getDocument();
    }
}
