/*
 * Builds the request XML for this bank channel with JDom. packCommonHeader makes the
 * Transaction_Header block and packComEntity makes the request entity; a caller places both under
 * its own Transaction root and serialises it, as the sign-in does. Most identity fields (operator,
 * tenancy, customer, group, account, IP and transaction node) come from bank parameters of the
 * current request context. Dates and times are stamped from the local clock. packFileRequest
 * instead builds and serialises a complete front-proxy file request.
 */
package kd.ebg.aqap.banks.cdb.ccip.common;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.cdb.ccip.util.JDomExtUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * 打包报文，使用JDom组织报文元素
 *
 */
public class CommonPacker {

    /**
     * 打包通用part
     *
     * @param sysTXCode  交易号
     * @param sequence   流水号
     * @param traceID    服务请求流水号
     * @param nextPage   查询多次的话下一页数
     */
    public static Element packCommonHeader(String sysTXCode, String sequence, String traceID, String nextPage) {
        // Each child is added as text through JDomExtUtils.addChildCDData in a fixed order, with a
        // fixed page size of 100, version "01" and language "zh-cn".
        Element root = new Element("Transaction_Header");

        //交易代码
        JDomExtUtils.addChildCDData(root, "SYS_TX_CODE", sysTXCode);
        //报文长度
        JDomExtUtils.addChildCDData(root, "SYS_REQ_LEN", "1021");
        // The clock is read here for SYS_REQ_TIME only. TXN_DT and TXN_TM each read it again, so
        // across a second or day boundary the values may disagree.
        LocalDateTime dateTime = LocalDateTime.now();
        try {
            // Request time is hours, minutes, seconds and milliseconds with no separators, so
            // 14:05:09.123 becomes "140509123". A formatting failure is rethrown as a service
            // exception.
            JDomExtUtils.addChildCDData(root, "SYS_REQ_TIME", dateTime.format(DateTimeFormatter.ofPattern("HHmmssSSS")));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("格式化时间出错。", "CommonPacker_0", "ebg-aqap-banks-cdb-ccip", new Object[0]), e);
        }
        //报文版本
        JDomExtUtils.addChildCDData(root, "SYS_TX_VRSN", "01");
        //交易日期
        JDomExtUtils.addChildCDData(root, "TXN_DT", getDate());
        //交易时间
        JDomExtUtils.addChildCDData(root, "TXN_TM", getDateTime());
        //操作员账号
        String opNo = RequestContextUtils.getBankParameterValue("cusopr");
        // The operator id comes from the "cusopr" bank parameter and is written as read.
        JDomExtUtils.addChildCDData(root, "TXN_STFF_ID", opNo);
        //领域ID
        JDomExtUtils.addChildCDData(root, "MULTI_TENANCY_ID", RequestContextUtils.getBankParameterValue("entid"));
        //语言id
        JDomExtUtils.addChildCDData(root, "LNG_ID", "zh-cn");
        //每页显示记录数
        JDomExtUtils.addChildCDData(root, "REC_IN_PAGE", "100");
        //下一页数
        JDomExtUtils.addChildCDData(root, "PAGE_JUMP", nextPage);
        //服务请求流水号
        JDomExtUtils.addChildCDData(root, "STS_TRACE_ID", traceID);

        //渠道客户号
        String coustomerNo = RequestContextUtils.getBankParameterValue("CoustomerNo");
        // The customer number is read from the "CoustomerNo" parameter, spelled as it stands.
        JDomExtUtils.addChildCDData(root, "CHNL_CUST_NO", coustomerNo);
        //第三方交易流水
        JDomExtUtils.addChildCDData(root, "IttParty_Jrnl_No", sequence);
        //请求方 IP
        String ip = RequestContextUtils.getBankParameterValue("ip");
        JDomExtUtils.addChildCDData(root, "Txn_Itt_IP_Adr", ip);
        return root;
    }

    /**
     * 打包通用part
     *
     * @param sysTXCode 交易号
     * @param sequence  流水号
     */
    public static Element packCommonHeader(String sysTXCode, String sequence) {
        // Single-query form: the service trace id is empty and the page is "1".
        return packCommonHeader(sysTXCode, sequence, "", "1");
    }

    /**
     * 打包请求实体元素，使用默认渠道号、节点ID和功能码
     */
    public static Element packComEntity(String proCode, String sequence) {
        // Fills both the local serial and the control node id with fifteen zeros, leaves the
        // upload file name empty and uses function code "01".
        return packComEntity(proCode, "000000000000000", "000000000000000", "", sequence, "01");
    }

    /**
     * 打包请求实体元素
     */
    public static Element packComEntity(String proCode, String schlNo, String fwctlNodeID, String fileName, String sequence, String functionCode) {
        // The returned element is named "request"; callers nest it under Transaction_Body.
        Element root = new Element("request");
        //业务产品代码
        JDomExtUtils.addChildCDData(root, "ASPD_ECD", proCode);
        //业务参与方本地流水号
        JDomExtUtils.addChildCDData(root, "SChl_No", schlNo);
        //服务控制节点id
        JDomExtUtils.addChildCDData(root, "FwCtl_Node_ID", fwctlNodeID);
        //业务参与方业务日期
        JDomExtUtils.addChildCDData(root, "IttParty_Bsn_Dt", getDate());
        //集团编号
        String grpid = RequestContextUtils.getBankParameterValue("grpid");
        JDomExtUtils.addChildCDData(root, "Grp_ID", grpid);
        //客户编号
        String cstid = RequestContextUtils.getBankParameterValue("cstid");
        JDomExtUtils.addChildCDData(root, "Cst_ID", cstid);
        //主账户编号
        String primarno = RequestContextUtils.getBankParameterValue("primarno");
        JDomExtUtils.addChildCDData(root, "Prim_AR_No", primarno);
        //根节点账户编号
        JDomExtUtils.addChildCDData(root, "Root_Node_PdAr_ID", "");
        //账户编号
        JDomExtUtils.addChildCDData(root, "PdAr_ID", "");
        JDomExtUtils.addChildCDData(root, "SvM24Hr_Ind", "0");
        //时区英文简码
        JDomExtUtils.addChildCDData(root, "Tmzon_ECD", "08");
        //请求上传文件名称
        JDomExtUtils.addChildCDData(root, "Rqs_Upload_File_Nm", fileName);
        //企业单位标记
        JDomExtUtils.addChildCDData(root, "Cmpt_Ent_ID", "0000" + RequestContextUtils.getBankParameterValue("entid"));
        //业务参与方业务流水号
        JDomExtUtils.addChildCDData(root, "WF_BIZ_ID", sequence);
        //工作流模板标记（功能码）
        JDomExtUtils.addChildCDData(root, "WF_MNPLT_TP", functionCode);
        //指定业务处理功能编号
        JDomExtUtils.addChildCDData(root, "WF_FCN_ID", "");
        //交易码
        String ccsttrid = RequestContextUtils.getBankParameterValue("ccsttrid");
        JDomExtUtils.addChildCDData(root, "CCstTr_ID", ccsttrid);
        //调用方交易节点ID
        String ccstrndid = RequestContextUtils.getBankParameterValue("ccsttrnddid");
        JDomExtUtils.addChildCDData(root, "CCstTrNdID", ccstrndid);
        return root;
    }

    /**
     * 金蝶文件接口
     *
     * @param type     "upload"表示上传；"download"表示下载
     * @param fileName 服务器文件名称
     * @param content  文件内容
     */
    public static String packFileRequest(String type, String fileName, String content) {
        // Wraps file content for the front proxy. The header carries a freshly generated sequence
        // and the type, and the body carries the content and the server file name. Unlike the
        // other packers, this returns serialised text in the request charset.
        Element root = new Element("frontProxyRequst");
        Element heaser = JDomExtUtils.addChild(root, "header");
        //流水号
        JDomExtUtils.addChildCDData(heaser, "sequnce", Sequence.genSequence());
        JDomExtUtils.addChildCDData(heaser, "type", type);   //upload;download

        Element body = JDomExtUtils.addChild(root, "body");
        JDomExtUtils.addChildCDData(body, "bankFile", content);
        JDomExtUtils.addChildCDData(body, "fileName", fileName);
        return JDomExtUtils.root2String(root, RequestContextUtils.getCharset());
    }

    /**
     * Business date as eight digits (year, then month, then day), taken from the local clock at
     * call time.
     */
    private static String getDate() {
        LocalDateTime dateTime = LocalDateTime.now();
        return dateTime.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
    }

    /**
     * Time of day as six digits, so 14:05:09 gives "140509".
     */
    private static String getDateTime() {
        LocalDateTime dateTime = LocalDateTime.now();
        return dateTime.format(DateTimeFormatter.ofPattern("HHmmss"));
    }
}
