package kd.ebg.aqap.banks.gzc.dc.service;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.ebg.aqap.banks.gzc.dc.GzcMetaDataImpl;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 赣州银行请求报文的公共部分：根节点 Root 下的报文头 Head，业务服务再在根节点下加 Body。
 * 报文头带交易码、银企通用户号、全局流水号和请求日期时间；银行应答的 Head 由 GZC_DC_Parser 读取。
 */
public class GZC_DC_Packer {

    private GZC_DC_Packer() {
    }

    /**
     * 查询类交易的根节点，每次请求新生成全局流水号
     *
     * @param bizCode 交易码，如 10000000 余额查询
     * @return 带报文头的根节点
     */
    public static Element packRoot(String bizCode) {
        return packPayRoot(Sequence.gen18Sequence(), bizCode);
    }

    /**
     * 付款交易的根节点：以付款的银行批次流水号作为全局流水号，同一笔付款的请求与之后的查询用的是同一个流水号
     *
     * @param gobalSeq 全局流水号
     * @param bizCode  交易码，如 10000002 转账
     * @return 带报文头的根节点
     */
    public static Element packPayRoot(String gobalSeq, String bizCode) {
        Element root = JDomUtils.createRoot("Root");
        Element head = JDomUtils.addChild(root, "Head");
        // A single clock read feeds both TransDate and TransTime, so a request made across
        // midnight cannot carry the new day's date with the old day's time.
        LocalDateTime now = LocalDateTime.now();
        JDomUtils.addChild(head, "TransCode", bizCode);//交易码
        // EntUserId comes from the current request context's bank parameters, so this has to run
        // inside a bank request.
        JDomUtils.addChild(head, "EntUserId", RequestContextUtils.getBankParameterValue(GzcMetaDataImpl.EntUserId));//银企通用户号
        JDomUtils.addChild(head, "GobalSeq", gobalSeq);//全局流水号
        JDomUtils.addChild(head, "TransDate", now.format(DateTimeFormatter.ofPattern("yyyyMMdd")));//请求日期
        JDomUtils.addChild(head, "TransTime", now.format(DateTimeFormatter.ofPattern("HHmmss")));//请求时间
        return root;
    }
}
