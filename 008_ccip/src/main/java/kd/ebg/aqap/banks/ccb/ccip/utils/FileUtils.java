/*
 * Builds a pipe-delimited batch payment file, uploads it to the bank through the front proxy, and
 * returns the bank's reply text. getFileInfoNodes turns payment records into a FileInfoNode
 * holding content, MD5 and file name, and uploadFile then runs three steps in order:
 * packUplaodFileXML wraps the node in a request document, sendAndRecvMsg exchanges it over a
 * connection, and parseUplaodFileXML checks the header and the decoded body. Field separator and
 * line break are shared static values used by packFileContent.
 */
package kd.ebg.aqap.banks.ccb.ccip.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.ccb.ccip.services.common.FileInfoNode;
import kd.ebg.aqap.common.core.utils.JDomUtils;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.bank.impl.AbstractImpl;
import kd.ebg.aqap.common.framework.bank.info.BankResponse;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.apache.commons.codec.binary.Base64;
import org.jdom.Element;

public class FileUtils extends AbstractImpl {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(FileUtils.class);
    /**
     * 文件每行使用的分隔符
     */
    public static String SEPARATOR = "|";
    /**
     * 文件上传交易码
     */
    private static String uploadFile = "upload";

    private static String LINESEPARTOR = "\n";

    /**
     * Returns an empty node with no content, MD5 or name when the list is null or empty, so
     * packFileContent never sees an empty list from here.
     */
    public FileInfoNode getFileInfoNodes(List<PaymentInfo> infos) {
        FileInfoNode node = new FileInfoNode();
        if(null != infos && infos.size() > 0){
            String content = packFileContent(infos);
            node.setFileContent(content);
            try {
                // The digest is taken over the GBK bytes; if GBK is unsupported, the MD5 is left
                // unset and only logged, while content and name are still filled in.
                String md5 = getMD5(content, "GBK");
                logger.info("建行文件md5={}", md5);
                node.setMd5(md5);
            } catch (UnsupportedEncodingException e) {
                logger.error("字符集转换失败", e);
            }
            // The file name comes from the first record's batch sequence ID, e.g. batch "B001"
            // gives "B001.txt".
            node.setFileName(infos.get(0).getBankBatchSeqID() + ".txt");
        }
        return node;
    }

    /**
     * Any failure in packing, sending or parsing, including bank-reported failures, reaches the
     * caller as a service exception.
     */
    public String uploadFile(String bizSeqId, FileInfoNode fileInfoNode){
        try {
            String rqstStr = packUplaodFileXML(fileInfoNode);
            String rspStr = sendAndRecvMsg(rqstStr, bizSeqId);
            return parseUplaodFileXML(rspStr);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Needs at least one record. The header row and every data row end with a trailing separator;
     * all rows except the last end with a line break, which is why the last record is written
     * separately after the loop.
     */
    public String packFileContent(List<PaymentInfo> infos){
        int size = infos.size() - 1;
        StringBuilder sb = new StringBuilder();
        sb.append(ResManager.loadKDString("序号（必填）","FileUtils_0", "ebg-aqap-banks-ccb-ccip"));
        sb.append(SEPARATOR);
        sb.append(ResManager.loadKDString("账号（必填）","FileUtils_1", "ebg-aqap-banks-ccb-ccip"));
        sb.append(SEPARATOR);
        sb.append(ResManager.loadKDString("户名（必填）","FileUtils_2", "ebg-aqap-banks-ccb-ccip"));
        sb.append(SEPARATOR);
        sb.append(ResManager.loadKDString("金额（必填）","FileUtils_3", "ebg-aqap-banks-ccb-ccip"));
        sb.append(SEPARATOR);
        sb.append(ResManager.loadKDString("跨行标志（必填，建行填“0”，他行填“1”）","FileUtils_4", "ebg-aqap-banks-ccb-ccip"));
        sb.append(SEPARATOR);
        sb.append(ResManager.loadKDString("人民银行联行号（跨行业务必填）","FileUtils_5", "ebg-aqap-banks-ccb-ccip"));
        sb.append(SEPARATOR);
        sb.append(ResManager.loadKDString("多方协议号（跨行代扣必填）","FileUtils_6", "ebg-aqap-banks-ccb-ccip"));
        sb.append(SEPARATOR);
        sb.append(ResManager.loadKDString("摘要（选填，显示在账户流水明细中）","FileUtils_7", "ebg-aqap-banks-ccb-ccip"));
        sb.append(SEPARATOR);
        sb.append(ResManager.loadKDString("备注（选填，显示在处理结果中供业务发起人参考）","FileUtils_8", "ebg-aqap-banks-ccb-ccip"));
        sb.append(SEPARATOR);
        sb.append(LINESEPARTOR);
        for(int i = 0; i < size; i++){
            sb.append(infos.get(i).getBankSerialNo());  //序号
            sb.append(SEPARATOR);
            sb.append(infos.get(i).getIncomeAccNo()); // 账号
            sb.append(SEPARATOR);
            sb.append(infos.get(i).getIncomeAccName()); // 户名
            sb.append(SEPARATOR);
            sb.append(infos.get(i).getAmount());  // 金额
            sb.append(SEPARATOR);
            // Same-bank payments are flagged 0 and other banks 1, matching the header's required
            // values.
            sb.append(infos.get(i).getSameBank() ? 0 : 1);  // 跨行标志
            sb.append(SEPARATOR);
            // Same-bank rows leave both the bank code and agreement number columns empty;
            // cross-bank rows fill only the bank code, and the agreement column stays empty in
            // both cases.
            if(infos.get(i).getSameBank()){
                sb.append("");
                sb.append(SEPARATOR);
                sb.append("");
                sb.append(SEPARATOR);
            }else{
                sb.append(infos.get(i).getIncomeCnaps());  // 人民银行联行号
                sb.append(SEPARATOR);
                sb.append("");
                sb.append(SEPARATOR);
            }
            // The explanation fills both the summary column and the remark column.
            sb.append(infos.get(i).getExplanation());  // 摘要
            sb.append(SEPARATOR);
            sb.append(infos.get(i).getExplanation());  // 备注
            sb.append(SEPARATOR);

            sb.append(LINESEPARTOR);
        }

        // Index size is the last record; with a single record the loop is skipped and only this
        // row follows the header.
        sb.append(infos.get(size).getBankSerialNo());  //序号
        sb.append(SEPARATOR);
        sb.append(infos.get(size).getIncomeAccNo()); // 账号
        sb.append(SEPARATOR);
        sb.append(infos.get(size).getIncomeAccName()); // 户名
        sb.append(SEPARATOR);
        sb.append(infos.get(size).getAmount());  // 金额
        sb.append(SEPARATOR);
        sb.append(infos.get(size).getSameBank() ? 0 : 1);  // 跨行标志
        sb.append(SEPARATOR);
        if(infos.get(size).getSameBank()){
            sb.append("");
            sb.append(SEPARATOR);
            sb.append("");
            sb.append(SEPARATOR);
        }else{
            sb.append(infos.get(size).getIncomeCnaps());  // 人民银行联行号
            sb.append(SEPARATOR);
            sb.append("");
            sb.append(SEPARATOR);
        }
        sb.append(infos.get(size).getExplanation());  // 摘要
        sb.append(SEPARATOR);
        sb.append(infos.get(size).getExplanation());  // 备注
        sb.append(SEPARATOR);
        return sb.toString();
    }

    /**
     * Returns null for empty input. Each digest byte is formatted as two uppercase hex digits and
     * the whole string is then lowercased, e.g. byte 0x0A becomes "0A" and then "0a", giving 32
     * lowercase characters for a full digest.
     */
    public String getMD5(String s, String encoding) throws UnsupportedEncodingException {
        if (StringUtils.isEmpty(s)) {
            return null;
        }
        MessageDigest md5 = null;

        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }

        if (md5 != null) {
            md5.update(s.getBytes(encoding));
        }

        StringBuilder sb = new StringBuilder();
        if (md5 != null) {
            byte[] bytes = md5.digest();
            for (byte b : bytes) {
                sb.append(String.format("%02X", b));
            }
        }

        return sb.toString().toLowerCase(Locale.ENGLISH);
    }

    public String packUplaodFileXML(FileInfoNode fileInfoNode){
        // Request layout: a header with sequence and type, then a body with an empty bankMsg, the
        // file name and the file content inline; it is serialized in the context charset.
        Element simulator = JDomUtils.createRoot("frontProxyRequst");             //创建根节点
        Element head = createHead(uploadFile);
        JDomUtils.addChild(simulator, head);                //增加报文头
        Element body = JDomUtils.addChild(simulator, "body");    //增加报文体
        JDomUtils.addChild(body, "bankMsg", "");
        JDomUtils.addChild(body, "fileName", fileInfoNode.getFileName());
        JDomUtils.addChild(body, "bankFile", fileInfoNode.getFileContent());
        return JDomUtils.root2String(simulator, EBContext.getContext().getCharsetName());
    }

    /**
     * Draws a new sequence number for each request header.
     */
    public static Element createHead(String bizType){
        return createHead(bizType, Sequence.genSequence());
    }

    public static Element createHead(String bizType, String seqno) {
        Element Head = new Element("header");
        JDomUtils.addChild(Head, "sequence", seqno);
        JDomUtils.addChild(Head, "type", bizType);
        return Head;
    }

    public String sendAndRecvMsg(String rqstStr, String bizSeqId) {
        String rspStr="";
        //返回测试报文
        boolean isTest = EBContext.getContext().isUnitTest();
        // In unit-test mode a fixed response with return code 00 is returned without opening any
        // connection.
        if (isTest){
            return "<ROOT><header><returnCode>00</returnCode><returnMsg></returnMsg></header>" +
                    "<body><bankMsg>U1VDQ0VTU3xFUlJPUnwwMHxURVNU</bankMsg></body></ROOT>";
        }
        try {
            //获取连接工厂
            ConnectionFactory connectionFactory = this.getConnectionFactory();
            //获取连接
            IConnection conn = this.getFrontProxyConnection(connectionFactory);
            //连接
            this.openConnection(conn);
            // Failures while sending or receiving are passed on and reported as a service
            // exception below.
            try (OutputStream os = this.getOutputStream(conn)){
                this.send(os, rqstStr);
                try (InputStream is = this.getInputStream(conn)) {
                    rspStr = this.recv(is);
                }
            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        return rspStr;
    }

    public String parseUplaodFileXML(String rspStr){
        Element root = JDomUtils.string2Root(rspStr, EBContext.getContext().getCharsetName());
        BankResponse rsp = parseHeader(root);
        // Only code "0001" is treated as a header-level failure; any other code goes on to parsing
        // the body.
        if ("0001".equalsIgnoreCase(rsp.getResponseCode())) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件上传异常 ,%1$s %2$s","FileUtils_13", "ebg-aqap-banks-ccb-ccip"),
                    rsp.getResponseCode(), rsp.getResponseMessage()));
        }

        Element body = JDomUtils.getChildElementNotNull(root, "body");
        String bankMsg = null;
        try {
            // bankMsg is Base64-decoded and read in the context charset before it is split on the
            // pipe character.
            byte[] content =  Base64.decodeBase64(JDomUtils.getChildText(body, "bankMsg"));
            bankMsg = new String(content, EBContext.getContext().getCharsetName());
        } catch (UnsupportedEncodingException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析银行响应内容节点bankMsg发生异常","FileUtils_10", "ebg-aqap-banks-ccb-ccip"), e);
        }
        // Expects at least four fields: flag, error code, error message and file message. For
        // example "SUCCESS|x|y|z" returns "z".
        String[] strs = StringUtils.split(bankMsg, "|");
        String flag = strs[0];
        String errorCodeString = strs[1];
        String errorMsg = strs[2];
        String fileMsg = strs[3];
        // The flag is compared without regard to case; anything other than SUCCESS raises an error
        // carrying the bank's code and message.
        if (!"SUCCESS".equalsIgnoreCase(flag)) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("文件上传失败 ,%1$s %2$s","FileUtils_14", "ebg-aqap-banks-ccb-ccip"),
                    errorCodeString, errorMsg));
        }
        return fileMsg;
    }

    /**
     * returnCode is required and goes through the not-null lookup under the label used in its
     * error, while a missing returnMsg becomes blank.
     */
    public static BankResponse parseHeader(Element root) {
        Element Head = JDomUtils.getChildElementNotNull(root, "header");
        String IBSReturnCode = JDomUtils.getChildTextNotNull(Head, "returnCode", ResManager.loadKDString("响应码","FileUtils_12", "ebg-aqap-banks-ccb-ccip"));
        String IBSReturnMsg = JDomUtils.getChildTextNullAsBlank(Head, "returnMsg");
        BankResponse response = new BankResponse();
        response.setResponseCode(IBSReturnCode);
        response.setResponseMessage(IBSReturnMsg);
        return response;
    }
}
