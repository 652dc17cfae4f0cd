/*
 * Builds the XML pieces of CCB requests as JDOM elements: a transaction header, a request entity
 * with group, customer, contract and cash-tree identifiers, a front-proxy file request and a
 * one-file list entity. Values come from fixed literals, the local clock and per-customer bank
 * parameters keyed by the CcbMetaDataImpl constants. The header and packComEntity read those
 * parameters through EBContext, packComEntityForAuthority through RequestContextUtils, so the
 * request context must be set up before any call. Each method builds and returns a new tree and
 * keeps no state between calls.
 */
package kd.ebg.aqap.banks.ccb.ccip.services;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.CcbMetaDataImpl;
import kd.ebg.aqap.banks.ccb.ccip.services.common.FileInfoNode;
import kd.ebg.aqap.banks.ccb.ccip.utils.JDomExtUtils;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

import org.jdom.Element;

/**
 * Holds static builders only; callers attach the returned elements to their own message root.
 */
public class CommonPacker {
    /*
     * 查询，银企互联，企业账户管理
     */
    public static Element packCommonHeader(String sysTXCode, String sequence, String traceID, String nextPage) {
        // Fetches the current request's parameters, which must already contain the customer's
        // login fields.
        IParameter parameter = EBContext.getContext().getParameter();
        Element root = new Element("Transaction_Header");
        JDomExtUtils.addChildCDData(root, "SYS_TX_CODE", sysTXCode);
        /**
         * 长度不定，值默认
         */
        JDomExtUtils.addChildCDData(root, "SYS_REQ_LEN", "1021");
        // HHmmssSSS gives nine digits, e.g. 14:05:09.123 becomes 140509123.
        DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("HHmmssSSS");
        try {
            // A formatting failure is rethrown as a service exception with a localized message, so
            // callers see one exception type.
            JDomExtUtils.addChildCDData(root, "SYS_REQ_TIME", dateFormat.format(LocalDateTime.now()));
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("格式化时间出错。","CommonPacker_0","ebg-aqap-banks-ccb-ccip", new Object[0]), e);
        }
        /**
         * 值见文档，默认
         */
        JDomExtUtils.addChildCDData(root, "SYS_TX_VRSN", "01");
        /**
         * 格式化银行交易日期
         */
        JDomExtUtils.addChildCDData(root, "TXN_DT", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        /**
         * 格式化银行交易时间
         */
        JDomExtUtils.addChildCDData(root, "TXN_TM", LocalDateTime.now().format(DateTimeFormatter.ofPattern("HHmmss")));
        /**
         * 由银行提供
         */
        String opNo = parameter.getBankParameter(CcbMetaDataImpl.cusopr);
        // The operator code comes from the cusopr login field.
        JDomExtUtils.addChildCDData(root, "TXN_STFF_ID", opNo);
        /**
         * 值见文档，默认
         */
        JDomExtUtils.addChildCDData(root, "MULTI_TENANCY_ID", "CN000");
        /**
         *值见文档，默认
         */
        JDomExtUtils.addChildCDData(root, "LNG_ID", "zh-cn");
        /**
         * 每页记录默认100
         */
        JDomExtUtils.addChildCDData(root, "REC_IN_PAGE", "100");
        /**
         * 0没有下一页，1存在下一页
         */
        JDomExtUtils.addChildCDData(root, "PAGE_JUMP", nextPage);
        /**
         * 用来判断第一次跟下一页
         */
        JDomExtUtils.addChildCDData(root, "STS_TRACE_ID", traceID);
        /**
         * 客户号
         */
        String coustomerNo = parameter.getBankParameter(CcbMetaDataImpl.custid);
        // CHNL_CUST_NO is filled from the custid field (the e-banking contract number), not from
        // cstid.
        JDomExtUtils.addChildCDData(root, "CHNL_CUST_NO", coustomerNo);
        /**
         * 银企交易流水号
         */
        JDomExtUtils.addChildCDData(root, "IttParty_Jrnl_No", sequence);
        /**
         * 请求IP
         */
        String ip = parameter.getBankParameter("ip");
        // The request IP is read under the literal key ip rather than a constant.
        JDomExtUtils.addChildCDData(root, "Txn_Itt_IP_Adr", ip);
        return root;
    }

    /*
     * 板块：授权管理
     */
    public static Element packComEntityForAuthority() throws EBServiceException {

        // The authority entity uses fixed product code 00000882 and function ID 02001001, and
        // leaves WF_BIZ_ID and the file name empty. It reads grpid, cstid, primarno, ccsttrid and
        // ccsttrnddid by literal keys whose text matches the CcbMetaDataImpl constants.
        Element root = new Element("request");
        JDomExtUtils.addChildCDData(root, "ASPD_ECD", "00000882");

        /**
         *渠道编号
         */
        JDomExtUtils.addChildCDData(root, "SChl_No", "000000000000000");

        JDomExtUtils.addChildCDData(root, "FwCtl_Node_ID", "000000000000000");

        // The business date is formatted by DateUtil.formatDate, while packComEntity formats it
        // itself as yyyyMMdd.
        JDomExtUtils.addChildCDData(root, "IttParty_Bsn_Dt", DateUtil.formatDate(new Date()));

        String grpid = RequestContextUtils.getBankParameterValue("grpid");
        JDomExtUtils.addChildCDData(root, "Grp_ID", grpid);

        String cstid = RequestContextUtils.getBankParameterValue("cstid");
        JDomExtUtils.addChildCDData(root, "Cst_ID", cstid);

        String primarno = RequestContextUtils.getBankParameterValue("primarno");
        JDomExtUtils.addChildCDData(root, "Prim_AR_No", primarno);

        JDomExtUtils.addChildCDData(root, "Root_Node_PdAr_ID", "");
        JDomExtUtils.addChildCDData(root, "PdAr_ID", "");
        JDomExtUtils.addChildCDData(root, "SvM24Hr_Ind", "0");
        JDomExtUtils.addChildCDData(root, "Tmzon_ECD", "08");

        /**
         *	文件名称
         */
        JDomExtUtils.addChildCDData(root, "Rqs_Upload_File_Nm", "");

        JDomExtUtils.addChildCDData(root, "Cmpt_Ent_ID", "0000CN000");

        /**
         * 企业银行业务处理流水号
         */
        JDomExtUtils.addChildCDData(root, "WF_BIZ_ID", "");

        /**
         * 是否远程发起（值见文档）
         */
        JDomExtUtils.addChildCDData(root, "WF_MNPLT_TP", "01");

        /**
         * 业务功能编号
         */
        JDomExtUtils.addChildCDData(root, "WF_FCN_ID", "02001001");

        /**
         * 现金客户树编号
         */
        String ccsttrid = RequestContextUtils.getBankParameterValue("ccsttrid");
        JDomExtUtils.addChildCDData(root, "CCstTr_ID", ccsttrid);

        /**
         * 现金客户树节点编号
         */
        String ccstrndid = RequestContextUtils.getBankParameterValue("ccsttrnddid");
        JDomExtUtils.addChildCDData(root, "CCstTrNdID", ccstrndid);

        return root;
    }

    /**
     * Shortcut for a query header with an empty trace ID and PAGE_JUMP set to 1.
     */
    public static Element packCommonHeader(String sysTXCode, String sequence) {
        return packCommonHeader(sysTXCode, sequence, "", "1");
    }

    /*
     * 银企互联
     *
     * 文件上传，文件下载
     */
    public static Element packComEntity(String proCode, String fileName, String sequence) {
        // Uses all-zero channel and node IDs and WF_MNPLT_TP 01, the same values the authority
        // entity hard-codes.
        return packComEntity(proCode, "000000000000000", "000000000000000", fileName, sequence, "01");
    }

    public static Element packComEntity(String proCode, String sequence) {
        // Same as the file variant, but with an empty upload file name.
        return packComEntity(proCode, "000000000000000", "000000000000000", "", sequence, "01");
    }

    /**
     * sequence goes into WF_BIZ_ID and functionCode into WF_MNPLT_TP, while WF_FCN_ID stays empty.
     * Customer identifiers come from the context parameters under the CcbMetaDataImpl keys.
     */
    public static Element packComEntity(String proCode, String schlNo, String fwctlNodeID, String fileName, String sequence, String functionCode) {
        IParameter parameter = EBContext.getContext().getParameter();
        Element root = new Element("request");
        JDomExtUtils.addChildCDData(root, "ASPD_ECD", proCode);
        JDomExtUtils.addChildCDData(root, "SChl_No", schlNo);
        JDomExtUtils.addChildCDData(root, "FwCtl_Node_ID", fwctlNodeID);
        // Today's local date as eight digits in yyyyMMdd order.
        JDomExtUtils.addChildCDData(root, "IttParty_Bsn_Dt", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));
        String grpid = parameter.getBankParameter(CcbMetaDataImpl.grpid);
        JDomExtUtils.addChildCDData(root, "Grp_ID", grpid);
        String cstid = parameter.getBankParameter(CcbMetaDataImpl.cstid);
        JDomExtUtils.addChildCDData(root, "Cst_ID", cstid);
        String primarno = parameter.getBankParameter(CcbMetaDataImpl.primarno);
        JDomExtUtils.addChildCDData(root, "Prim_AR_No", primarno);
        JDomExtUtils.addChildCDData(root, "Root_Node_PdAr_ID", "");
        JDomExtUtils.addChildCDData(root, "PdAr_ID", "");
        JDomExtUtils.addChildCDData(root, "SvM24Hr_Ind", "0");
        JDomExtUtils.addChildCDData(root, "Tmzon_ECD", "08");
        JDomExtUtils.addChildCDData(root, "Rqs_Upload_File_Nm", fileName);
        JDomExtUtils.addChildCDData(root, "Cmpt_Ent_ID", "0000CN000");
        JDomExtUtils.addChildCDData(root, "WF_BIZ_ID", sequence);
        JDomExtUtils.addChildCDData(root, "WF_MNPLT_TP", functionCode);
        JDomExtUtils.addChildCDData(root, "WF_FCN_ID", "");
        String ccsttrid = parameter.getBankParameter(CcbMetaDataImpl.ccsttrid);
        JDomExtUtils.addChildCDData(root, "CCstTr_ID", ccsttrid);
        String ccstrndid = parameter.getBankParameter(CcbMetaDataImpl.ccsttrnddid);
        JDomExtUtils.addChildCDData(root, "CCstTrNdID", ccstrndid);
        return root;
    }

    /**
     * Wraps file content for the front proxy. Each call generates a fresh header sequence and
     * serializes the tree with the context's charset name, so an EBContext is required here too.
     */
    public static String packFileRequest(String type, String fileName, String content) {
        Element root = new Element("frontProxyRequst");
        Element heaser = JDomExtUtils.addChild(root, "header");
        JDomExtUtils.addChildCDData(heaser, "sequnce", Sequence.genSequence());
        JDomExtUtils.addChildCDData(heaser, "type", type);
        Element body = JDomExtUtils.addChild(root, "body");
        JDomExtUtils.addChildCDData(body, "bankFile", content);
        JDomExtUtils.addChildCDData(body, "fileName", fileName);
        return JDomExtUtils.root2String(root, EBContext.getContext().getCharsetName());
    }

    public static Element packFileEntity(FileInfoNode fileInfoNode, String fileName) {
        Element request = new Element("request");
        Element FILE_LIST_PACK = JDomExtUtils.addChild(request, "FILE_LIST_PACK");
        // FILE_NUM is fixed at 1, matching the single FILE_INFO added below.
        JDomExtUtils.addChildCDData(FILE_LIST_PACK, "FILE_NUM", "1");//文件列表数量
        Element FILE_INFO = JDomExtUtils.addChild(FILE_LIST_PACK, "FILE_INFO");
        JDomExtUtils.addChildCDData(FILE_INFO, "FILE_NAME", fileName);
        // Msg_Smy carries the MD5 from fileInfoNode, so fileInfoNode must not be null or this call
        // throws a NullPointerException.
        JDomExtUtils.addChildCDData(FILE_INFO, "Msg_Smy", fileInfoNode.getMd5());
        return request;
    }
}
