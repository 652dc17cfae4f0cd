/*
 * Builds, signs and moves request messages for a bank cash-management channel, with all settings
 * read from the current EBContext. A root builder makes the CMS/eb/pub XML header from the bank
 * parameters userID, authNo and signDate4Test. A head builder joins a request body and header
 * fields into one key=value string split by ampersands. sign posts a message to a signing service
 * and pulls the sign text out of the HTML-like reply. openConnection stores the connection on the
 * context before send and recv run, because in proxy mode they fetch it from there. Failures are
 * rethrown as service exceptions.
 */
package kd.ebg.aqap.banks.icbc.cmp.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DateUtil;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.communication.SSLConnection;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;
import kd.ebg.aqap.common.utils.StrUtil;

import org.jdom.Element;

/**
 * Only static helpers. The logger and the fixed test signature are the only class state; every
 * other value is read from EBContext.getContext() on each call.
 */
public class ICBC_CMP_Packer {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(ICBC_CMP_Packer.class);
    //单元测试模式下直接返回的签名结果
    private static String testSign = "<html>\n" +
            "<head>\n" +
            ResManager.loadKDString("<title>签名结果</title>", "ICBC_CMP_Packer_8", "ebg-aqap-banks-icbc-cmp") +
            "\n" +
            "<result>0</result>\n" +
            "</head>\n" +
            "<body>\n" +
            "<sign>MIIN1wYJKoZIhvcNAQcCoIINyDCCDcQCAQExCzAJBgUrDgMCGgUAMIIJswYJKoZI\n" +
            "hvcNAQcBoIIJpASCCaA8P3htbCB2ZXJzaW9uPSIxLjAiIGVuY29kaW5nPSJHQksi\n" +
            "Pz4NCjxDTVM+DQogICAgPGViPg0KICAgICAgICA8cHViPg0KICAgICAgICAgICAg\n" +
            "PFRyYW5zQ29kZT5QQVlFTlQ8L1RyYW5zQ29kZT4NCiAgICAgICAgICAgIDxDSVM+\n" +
            "MjUwMjkwMDAwMzc2NDg0PC9DSVM+DQogICAgICAgICAgICA8QmFua0NvZGU+MTAy\n" +
            "PC9CYW5rQ29kZT4NCiAgICAgICAgICAgIDxJRD5DaGluYSBUYWJhY2NvLnkuMjUw\n" +
            "MjwvSUQ+DQogICAgICAgICAgICA8VHJhbkRhdGU+MjAyMTExMDU8L1RyYW5EYXRl\n" +
            "Pg0KICAgICAgICAgICAgPFRyYW5UaW1lPjA4MjgyMzQ4NzwvVHJhblRpbWU+DQog\n" +
            "ICAgICAgICAgICA8ZlNlcW5vPjY3MDEzNTEzMzQ4MDUyMDA8L2ZTZXFubz4NCiAg\n" +
            "ICAgICAgPC9wdWI+DQogICAgICAgIDxpbj4NCiAgICAgICAgICAgIDxPbmxCYXRG\n" +
            "PjE8L09ubEJhdEY+DQogICAgICAgICAgICA8U2V0dGxlTW9kZT4wPC9TZXR0bGVN\n" +
            "b2RlPg0KICAgICAgICAgICAgPFRvdGFsTnVtPjE8L1RvdGFsTnVtPg0KICAgICAg\n" +
            "ICAgICAgPFRvdGFsQW10PjY1NDY4NDc0MzwvVG90YWxBbXQ+DQogICAgICAgICAg\n" +
            "ICA8U2lnblRpbWU+MjAyMTExMDUwODI4MjM0ODc8L1NpZ25UaW1lPg0KICAgICAg\n" +
            "ICAgICAgPFJlcVJlc2VydmVkMT48L1JlcVJlc2VydmVkMT4NCiAgICAgICAgICAg\n" +
            "IDxSZXFSZXNlcnZlZDI+PC9SZXFSZXNlcnZlZDI+DQogICAgICAgICAgICA8cmQ+\n" +
            "DQogICAgICAgICAgICAgICAgPGlTZXFubz4xPC9pU2Vxbm8+DQogICAgICAgICAg\n" +
            "ICAgICAgPFJlaW1idXJzZU5vPjwvUmVpbWJ1cnNlTm8+DQogICAgICAgICAgICAg\n" +
            "ICAgPFJlaW1idXJzZU51bT48L1JlaW1idXJzZU51bT4NCiAgICAgICAgICAgICAg\n" +
            "ICA8U3RhcnREYXRlPjwvU3RhcnREYXRlPg0KICAgICAgICAgICAgICAgIDxTdGFy\n" +
            "dFRpbWU+PC9TdGFydFRpbWU+DQogICAgICAgICAgICAgICAgPFBheVR5cGU+Mjwv\n" +
            "UGF5VHlwZT4NCiAgICAgICAgICAgICAgICA8UGF5QWNjTm8+MjUxNzAyNjAwOTIw\n" +
            "MDAwNjk4OTwvUGF5QWNjTm8+DQogICAgICAgICAgICAgICAgPFBheUFjY05hbWVD\n" +
            "Tj667Mv+0cyy3aOovK/NxaOp09DP3tTwyM65q8u+0/HPqr7t0cyzpzwvUGF5QWNj\n" +
            "TmFtZUNOPg0KICAgICAgICAgICAgICAgIDxQYXlBY2NOYW1lRU4+PC9QYXlBY2NO\n" +
            "YW1lRU4+DQogICAgICAgICAgICAgICAgPFJlY0FjY05vPjI0MjE4MDAxMDQwMDAw\n" +
            "NzE5PC9SZWNBY2NObz4NCiAgICAgICAgICAgICAgICA8UmVjQWNjTmFtZUNOPsCl\n" +
            "w/e+stS217DQtrf+zvHT0M/euavLvjwvUmVjQWNjTmFtZUNOPg0KICAgICAgICAg\n" +
            "ICAgICAgIDxSZWNBY2NOYW1lRU4+PC9SZWNBY2NOYW1lRU4+DQogICAgICAgICAg\n" +
            "ICAgICAgPFN5c0lPRmxnPjI8L1N5c0lPRmxnPg0KICAgICAgICAgICAgICAgIDxJ\n" +
            "c1NhbWVDaXR5PjwvSXNTYW1lQ2l0eT4NCiAgICAgICAgICAgICAgICA8UHJvcD4w\n" +
            "PC9Qcm9wPg0KICAgICAgICAgICAgICAgIDxSZWNJQ0JDQ29kZT48L1JlY0lDQkND\n" +
            "b2RlPg0KICAgICAgICAgICAgICAgIDxSZWNDaXR5TmFtZT7ApcP3PC9SZWNDaXR5\n" +
            "TmFtZT4NCiAgICAgICAgICAgICAgICA8UmVjQmFua05vPjEwMzczMTAyMTgwNjwv\n" +
            "UmVjQmFua05vPg0KICAgICAgICAgICAgICAgIDxSZWNCYW5rTmFtZT7W0Ln6xanS\n" +
            "tdL40NC5ybfd09DP3rmry77ApcP3zMi16bL60rXUsMf41qfQ0DwvUmVjQmFua05h\n" +
            "bWU+DQogICAgICAgICAgICAgICAgPEN1cnJUeXBlPjAwMTwvQ3VyclR5cGU+DQog\n" +
            "ICAgICAgICAgICAgICAgPFBheUFtdD42NTQ2ODQ3NDM8L1BheUFtdD4NCiAgICAg\n" +
            "ICAgICAgICAgICA8VXNlQ29kZT48L1VzZUNvZGU+DQogICAgICAgICAgICAgICAg\n" +
            "PFVzZUNOPjI0NDE5Ocbky/vTpri2PC9Vc2VDTj4NCiAgICAgICAgICAgICAgICA8\n" +
            "RW5TdW1tYXJ5PjwvRW5TdW1tYXJ5Pg0KICAgICAgICAgICAgICAgIDxQb3N0U2Ny\n" +
            "aXB0PjI0NDE5Ocbky/vTpri2PC9Qb3N0U2NyaXB0Pg0KICAgICAgICAgICAgICAg\n" +
            "IDxTdW1tYXJ5PjI0NDE5Ocbky/vTpri2PC9TdW1tYXJ5Pg0KICAgICAgICAgICAg\n" +
            "ICAgIDxSZWY+S0RfMThkaHNncGVzMDAwMDwvUmVmPg0KICAgICAgICAgICAgICAg\n" +
            "IDxPcmVmPjwvT3JlZj4NCiAgICAgICAgICAgICAgICA8RVJQU3FuPjE4ZGhzZ3Bl\n" +
            "czAwMDA8L0VSUFNxbj4NCiAgICAgICAgICAgICAgICA8QnVzQ29kZT48L0J1c0Nv\n" +
            "ZGU+DQogICAgICAgICAgICAgICAgPEVSUGNoZWNrbm8+PC9FUlBjaGVja25vPg0K\n" +
            "ICAgICAgICAgICAgICAgIDxDcnZvdWhUeXBlPjwvQ3J2b3VoVHlwZT4NCiAgICAg\n" +
            "ICAgICAgICAgICA8Q3J2b3VoTmFtZT48L0Nydm91aE5hbWU+DQogICAgICAgICAg\n" +
            "ICAgICAgPENydm91aE5vPjwvQ3J2b3VoTm8+DQogICAgICAgICAgICAgICAgPFJl\n" +
            "cVJlc2VydmVkMz48L1JlcVJlc2VydmVkMz4NCiAgICAgICAgICAgICAgICA8UmVx\n" +
            "UmVzZXJ2ZWQ0PjwvUmVxUmVzZXJ2ZWQ0Pg0KICAgICAgICAgICAgPC9yZD4NCiAg\n" +
            "ICAgICAgPC9pbj4NCiAgICA8L2ViPg0KPC9DTVM+oIIDDTCCAwkwggHxoAMCAQIC\n" +
            "CmFCyhB65ADwp/4wDQYJKoZIhvcNAQEFBQAwNjEeMBwGA1UEAxMVSUNCQyBDb3Jw\n" +
            "b3JhdGUgU3ViIENBMRQwEgYDVQQKEwtpY2JjLmNvbS5jbjAeFw0xODA4MTYwNzU5\n" +
            "NDhaFw0yMzA4MTYwNzU5NDhaMEQxHTAbBgNVBAMMFENoaW5hIFRhYmFjY28ueS4y\n" +
            "NTAyMQ0wCwYDVQQLDAQyNTAyMRQwEgYDVQQKDAtpY2JjLmNvbS5jbjCBnzANBgkq\n" +
            "hkiG9w0BAQEFAAOBjQAwgYkCgYEAy8DFk6vMzBzdsS/x14Ts7040Nhns2hTb+eO4\n" +
            "ohIByuS6u/4r015S5USuAOONiSIrZcDrSHFneC4LATVs4Br3ZqtnU5REdV7zdhj1\n" +
            "6bj/wp29o6KWIIoHHf3ihktxwB1+tWArr7Alma63U1ndewv0nOHrz32SMjAxnccx\n" +
            "YtJnSzcCAwEAAaOBjjCBizAfBgNVHSMEGDAWgBT5yEXDU5MmNjGTL5QQ38hTPfZv\n" +
            "njBJBgNVHR8EQjBAMD6gPKA6pDgwNjEQMA4GA1UEAwwHY3JsMzE1NTEMMAoGA1UE\n" +
            "CwwDY3JsMRQwEgYDVQQKDAtpY2JjLmNvbS5jbjAdBgNVHQ4EFgQUIFfUeAOlEbRw\n" +
            "5mRktbRfjNz2VaIwDQYJKoZIhvcNAQEFBQADggEBAEdExyxaZbFH01bmPimfveBZ\n" +
            "nK0Yl6SNLnQuiscuqpnZs9n0hc8rlPyXcb0j8WljZyfzEEsbWpR9tcQLPfj4p/k6\n" +
            "0pOrup5VMCNh8jlGOQMMcDBylc6wC3QqPOWFk5i6gai0fYg53UZ25gPR8rkxB31J\n" +
            "YHVhhVQRc2ky8MScZGTrbSK6IhRXgm8HpNfBVvbp7WBKdVWTtuieaHnHy39aZt0f\n" +
            "S9ySTvt88h+fcEMs85nS7dLB4+xhr/0HzvV7+kUjGPc5zZZRwCmtt6Xfa+H0hj8B\n" +
            "F6GA7liA6GRu96fPkaOHe5k/K0goV4pORdDQzXWI7ByKsG/wJh+vqkEw9fGA2pEx\n" +
            "gekwgeYCAQEwRDA2MR4wHAYDVQQDExVJQ0JDIENvcnBvcmF0ZSBTdWIgQ0ExFDAS\n" +
            "BgNVBAoTC2ljYmMuY29tLmNuAgphQsoQeuQA8Kf+MAkGBSsOAwIaBQAwDQYJKoZI\n" +
            "hvcNAQEBBQAEgYAq1UB11Dn6DxkRzm6iANRaCXOYJk1XfxnZJD4ffoupKN2w9Z8a\n" +
            "cx3hBV1wnGTdN5BWVrmy0A40sGoMhvz6QR7BzGYU4o3/FN1faZCcrkjcnsTZo3cU\n" +
            "8svonCL2b8hi1BjI0QJB7eFmZw49mWOfd4UI63E8hccqkXhbTOju6Bu8ng==</sign>\n" +
            "</body>\n" +
            "</html>";

    /**
     * 创建交易根节点
     *
     * @param transCode
     * @return
     */
    public static Element createICBCCMPRoot(String transCode) {
        // fSeqno is the context's business sequence ID. createMessageWithHead uses the same ID as
        // PackageID, so within one context the two match.
        EBContext context = EBContext.getContext();
        String fSeqno = context.getBizSeqID();
        // Only pub is filled here, under CMS > eb > pub. Any other element must be added by the
        // caller under the returned root.
        Element root = JDomUtils.createRoot("CMS");
        Element eb = JDomUtils.addChild(root, "eb");
        Element pub = JDomUtils.addChild(eb, "pub");
        JDomUtils.addChild(pub, "TransCode", transCode);//TRAN码
        IParameter parameter = context.getParameter();
        JDomUtils.addChild(pub, "CIS", parameter.getBankParameter("userID"));//CIS客户号
        // The same literal "102" is written by both root builders and both head builders, so a
        // change must be made in all four.
        JDomUtils.addChild(pub, "BankCode", "102");//BankCode银行代码
        JDomUtils.addChild(pub, "ID", parameter.getBankParameter("authNo"));//ID 授权码
        // The signDate4Test override is not checked. Any non-empty configured string is written to
        // TranDate exactly as given.
        String signDate4Test = parameter.getBankParameter("signDate4Test");//签名用的日期
        if (StrUtil.isEmpty(signDate4Test)) {
            // BASIC_ISO_DATE gives eight digits, year then month then day, with no separators.
            JDomUtils.addChild(pub, "TranDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));//交易日期：yyyymmdd
        } else {
            JDomUtils.addChild(pub, "TranDate", signDate4Test);
        }
        // TranTime always comes from the current clock, even when TranDate is overridden. For
        // example, 08:28:23.487 gives the nine characters "082823487".
        JDomUtils.addChild(pub, "TranTime", DateUtil.formatDate(new Date(), "HHmmssSSS"));//交易时间：hhmmssSSS
        JDomUtils.addChild(pub, "fSeqno", fSeqno);//流水号
        return root;
    }

    /**
     * Builds the same header as createICBCCMPRoot, except that fSeqno is the caller's
     * bankBatchSeqId and not the context's sequence ID.
     */
    public static Element createICBCCMPRootForPay(String transCode, String bankBatchSeqId) {
        EBContext context = EBContext.getContext();
        Element root = JDomUtils.createRoot("CMS");
        Element eb = JDomUtils.addChild(root, "eb");
        Element pub = JDomUtils.addChild(eb, "pub");
        JDomUtils.addChild(pub, "TransCode", transCode);//TRAN码
        IParameter parameter = context.getParameter();
        JDomUtils.addChild(pub, "CIS", parameter.getBankParameter("userID"));//CIS客户号
        JDomUtils.addChild(pub, "BankCode", "102");//BankCode银行代码
        JDomUtils.addChild(pub, "ID", parameter.getBankParameter("authNo"));//ID 授权码
        String signDate4Test = parameter.getBankParameter("signDate4Test");//签名用的日期
        if (StrUtil.isEmpty(signDate4Test)) {
            JDomUtils.addChild(pub, "TranDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));//交易日期：yyyymmdd
        } else {
            JDomUtils.addChild(pub, "TranDate", signDate4Test);
        }
        JDomUtils.addChild(pub, "TranTime", DateUtil.formatDate(new Date(), "HHmmssSSS"));//交易时间：hhmmssSSS
        JDomUtils.addChild(pub, "fSeqno", bankBatchSeqId);//流水号
        return root;
    }

    /**
     * 将请求内容以交易码及参数的形式封装
     *
     * @param xmlcontent
     * @param transCode
     * @return
     */
    public static String createMessageWithHead(String xmlcontent, String transCode) {
        return createMessageWithHead(xmlcontent, transCode, "0.0.0.1");
    }

    /**
     * 将请求内容以交易码及参数的形式封装
     *
     * @param xmlcontent
     * @param transCode
     * @return
     */
    public static String createMessageWithHead(String xmlcontent, String transCode, String version) {
        // zipFlag 0 is appended as the digit 0.
        return createMessageWithHead(xmlcontent, transCode, version, 0);
    }

    /**
     * 将请求内容以交易码及参数的形式封装
     *
     * @param xmlcontent
     * @param transCode
     * @return
     */
    public static String createMessageWithHead(String xmlcontent, String transCode, String version, int zipFlag) {
        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        String user_id = parameter.getBankParameter("userID");
        String auth_no = parameter.getBankParameter("authNo");
        // Because PackageID is the business sequence ID, two calls in the same context produce the
        // same PackageID.
        String packageID = context.getBizSeqID();//以业务流水号作为唯一标识
        StringBuilder sb = new StringBuilder();
        //先组成报文头
        sb.append("Version=").append(version).append("&");
        sb.append("TransCode=").append(transCode).append("&");
        sb.append("BankCode=").append("102").append("&");
        sb.append("GroupCIS=").append(user_id).append("&");
        sb.append("zipFlag=").append(zipFlag).append("&");
        sb.append("ID=").append(auth_no).append("&");
        sb.append("PackageID=").append(packageID).append("&");
        // The Cert key is always sent, with an empty value, as "Cert=&".
        sb.append("Cert=").append("").append("&");
        // reqData is last, so the XML body ends the string whatever characters it holds.
        sb.append("reqData=").append(xmlcontent);
        return sb.toString();
    }

    /**
     * 将请求内容以交易码及参数的形式封装
     *
     * @param xmlcontent
     * @param transCode
     * @return
     */
    public static String createMessageWithHeadForPay(String xmlcontent, String transCode, String version, int zipFlag, String packageID) {
        // The layout matches createMessageWithHead, but PackageID is supplied by the caller. A
        // null packageID, userID or authNo is written as the text "null", because StringBuilder
        // appends null that way.
        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        String user_id = parameter.getBankParameter("userID");
        String auth_no = parameter.getBankParameter("authNo");
        StringBuilder sb = new StringBuilder();
        //先组成报文头
        sb.append("Version=").append(version).append("&");
        sb.append("TransCode=").append(transCode).append("&");
        sb.append("BankCode=").append("102").append("&");
        sb.append("GroupCIS=").append(user_id).append("&");
        sb.append("zipFlag=").append(zipFlag).append("&");
        sb.append("ID=").append(auth_no).append("&");
        sb.append("PackageID=").append(packageID).append("&");
        sb.append("Cert=").append("").append("&");
        sb.append("reqData=").append(xmlcontent);
        return sb.toString();
    }

    /**
     * 调签名服务进行签名
     *
     * @param reqstMsg
     * @return
     */
    public static String sign(String reqstMsg) {
        // The whole body sits in one try that catches Throwable, so any failure leaves this method
        // as a service exception.
        try {
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
            EBContext context = EBContext.getContext();
            String charsetName = context.getCharsetName();
            // Content-Length is the length in bytes in the context charset, not the number of
            // characters. Multi-byte characters make it larger than reqstMsg.length().
            byte[] bytes = reqstMsg.getBytes(charsetName);
            // The headers are set on the factory before createSignConnection is called.
            factory.setHttpHeader("Content-Length", "" + bytes.length);
            factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");
            factory.setHttpHeader("Connection", "close");
            //单元测试时直接返回测试签名
            boolean unitTest = context.isUnitTest();
            // In unit-test mode the fixed testSign HTML is returned as it stands, without going
            // through parseSignRspMsg. So the caller gets the whole HTML document, not only the
            // sign text.
            if (unitTest) {
                return testSign;
            }
            IConnection signConn = factory.createSignConnection();
            // openConnection puts signConn on the context first, and send and recv read it back
            // from there in proxy mode.
            openConnection(signConn);
            // The nested try-with-resources closes the input stream before the output stream.
            try (OutputStream os = signConn.getOutputStream()) {
                send(os, reqstMsg, "1");
                try (InputStream is = signConn.getInputStream()) {
                    // Every double quote is removed before parsing, so the parser sees the reply
                    // with no '"' characters at all.
                    String signResult = recv(is, "1").replaceAll("\"", "");
                    return parseSignRspMsg(signResult);
                }
            }
        } catch (Throwable t) {
            // Checked exceptions such as UnsupportedEncodingException from getBytes are wrapped
            // here as well.
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    /**
     * 解析签名内容
     *
     * @param signRspMsg
     * @return
     */
    private static String parseSignRspMsg(String signRspMsg) {
        // A null or empty reply fails at once, before any parsing.
        if (StrUtil.isEmpty(signRspMsg)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容为空", "ICBC_CMP_Packer_1", "ebg-aqap-banks-icbc-cmp"));
        }

        // "errorCode=" anywhere in the reply means failure, and the full reply text goes into the
        // message. This check runs before XML parsing.
        int index = signRspMsg.indexOf("errorCode=");
        if (-1 != index) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("签名失败,%s", "ICBC_CMP_Packer_9", "ebg-aqap-banks-icbc-cmp"), signRspMsg));
        }

        // A UTF-8 XML declaration is put in front of the reply. The root is taken as is, and body
        // and then sign are looked up as direct children.
        Element root = JDomUtils.string2Root("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + signRspMsg, "UTF-8");
        Element body = root.getChild("body");
        if (null == body) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中没有body节点", "ICBC_CMP_Packer_3", "ebg-aqap-banks-icbc-cmp"));
        }
        Element sign = body.getChild("sign");
        if (null == sign) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中没有sign节点", "ICBC_CMP_Packer_4", "ebg-aqap-banks-icbc-cmp"));
        }
        // getTextTrim removes whitespace only at the ends. Line breaks inside the signature text
        // stay as they are.
        String signed = sign.getTextTrim();
        if (StrUtil.isEmpty(signed)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("签名失败,签名响应内容中sign节点内容为空", "ICBC_CMP_Packer_5", "ebg-aqap-banks-icbc-cmp"));
        }
        logger.info("签名成功");
        return signed;
    }

    /**
     * 打开通道
     *
     * @param connection
     */
    public static void openConnection(IConnection connection) {
        try {
            // The connection is stored on the context before it is opened, so the context holds it
            // even if opening fails.
            EBContext.getContext().setConnection(connection);
            connection.openConnection();
        } catch (IOException e) {
            // Only IOException is wrapped, with its message. Runtime exceptions from
            // openConnection pass through unchanged.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("打开连接异常：%s", "ICBC_CMP_Packer_10", "ebg-aqap-banks-icbc-cmp"), e.getMessage()), e);
        }
    }

    /**
     * 是否代理
     *
     * @return
     */
    public static boolean isSSLProxyConnection() {
        // Any non-null proxy type counts as proxy mode; its value is not looked at.
        return EBContext.getContext().getProxyType() != null;
    }

    /**
     * 发送请求
     *
     * @param outputStream
     * @param requestStr
     */
    public static void send(OutputStream outputStream, String requestStr, String bizSeqId) {
        if (isSSLProxyConnection()) {
            // Proxy mode needs the context connection to be an SSLConnection that was set earlier,
            // as openConnection does; otherwise the cast throws ClassCastException.
            SSLConnection connection = (SSLConnection) EBContext.getContext().getConnection();
            connection.sendMsg(outputStream, requestStr);
        } else {
            // Without a proxy, the string is written straight to the stream by IOUtils.sendFully.
            IOUtils.sendFully(outputStream, requestStr);
        }
    }

    /**
     * 接收响应
     *
     * @param inputStream
     * @return
     */
    public static String recv(InputStream inputStream, String bizSeqId) {
        if (isSSLProxyConnection()) {
            try {
                SSLConnection connection = (SSLConnection) EBContext.getContext().getConnection();
                // The SSLConnection reads the response from the given stream itself.
                return connection.getResponse(inputStream);
            } catch (Exception e) {
                // An exception with an empty message is replaced by a generic message about the
                // input stream, and the cause is kept.
                if (StringUtils.isEmpty(e.getMessage())) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取输入流异常", "ICBC_CMP_Packer_7", "ebg-aqap-banks-icbc-cmp"), e);
                } else {
                    // The original error code of an EBServiceException is carried into the new
                    // exception. Other exceptions keep only their message.
                    if (e instanceof EBServiceException) {//需要设置错误码
                        throw EBExceiptionUtil.serviceException(e.getMessage(), ((EBServiceException) e).getErrorCode(), e);
                    }
                    throw EBExceiptionUtil.serviceException(e.getMessage(), e);
                }
            }
        } else {
            // Without a proxy, the whole stream is read by IOUtils.readFully.
            return IOUtils.readFully(inputStream);
        }
    }

}
