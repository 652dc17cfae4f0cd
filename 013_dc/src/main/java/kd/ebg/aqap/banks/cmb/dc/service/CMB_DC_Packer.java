package kd.ebg.aqap.banks.cmb.dc.service;

import kd.ebg.aqap.banks.cmb.dc.CmbMetaDataImpl;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 招行直联请求报文的公共部分：根节点 CMBSDKPGK 下的 INFO（函数名 FUNNAM、数据格式 DATTYP、登录用户名 LGNNAM），
 * 业务服务再在根节点下加各自的请求记录；银行应答的 INFO（RETCOD、ERRMSG）由 CMB_DC_Parser.parseINFO 读取。
 */
public class CMB_DC_Packer {

    /**
     * 数据格式：2 表示 XML
     */
    public static final String DATTYP_XML = "2";

    /**
     * This class has only static helpers and is never instantiated.
     */
    private CMB_DC_Packer() {
    }

    /**
     * 带 INFO 的根节点
     *
     * @param funName 函数名，如 GetAccInfo、Payment、AgentRequest
     * @return 根节点 CMBSDKPGK
     */
    public static Element packRoot(String funName) {
        Element root = JDomUtils.createRoot("CMBSDKPGK");
        Element info = JDomUtils.addChild(root, "INFO");
        JDomUtils.addChild(info, "FUNNAM", funName);
        JDomUtils.addChild(info, "DATTYP", DATTYP_XML);
        // A blank LGNNAM parameter still writes an empty LGNNAM element, so INFO always holds
        // FUNNAM, DATTYP and LGNNAM in that order.
        String lgnnam = RequestContextUtils.getBankParameterValue(CmbMetaDataImpl.LGNNAM);
        JDomUtils.addChild(info, "LGNNAM", lgnnam == null ? "" : lgnnam);
        return root;
    }

    /**
     * 查询交易明细（GetTransInfo），当日与历史明细共用，应答的 NTQTSINFZ 由 CMB_DC_Parser.parseDetails 读取
     *
     * @param accNo     账号
     * @param branchNo  分行号（地区码）
     * @param beginDate 起始日期 yyyyMMdd
     * @param endDate   结束日期 yyyyMMdd
     * @return 请求报文
     */
    public static String packDetail(String accNo, String branchNo, String beginDate, String endDate) {
        Element root = packRoot("GetTransInfo");
        Element sdktsinfx = JDomUtils.addChild(root, "SDKTSINFX");
        JDomUtils.addChild(sdktsinfx, "BBKNBR", branchNo);// 分行号
        JDomUtils.addChild(sdktsinfx, "ACCNBR", accNo);// 账号
        JDomUtils.addChild(sdktsinfx, "BGNDAT", beginDate);// 起始日期
        JDomUtils.addChild(sdktsinfx, "ENDDAT", endDate);// 结束日期
        // The message is serialized with the charset of the current context. Send it in that same
        // charset.
        return JDomUtils.root2String(root, EBContext.getContext().getCharsetName());
    }
}
