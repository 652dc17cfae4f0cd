/*
 * Exchanges batch payment files with the bank, either as XML messages over the front proxy
 * connection or over SFTP. Upload and download wrap the file name and content with
 * YnhtbFilePacker, send them through sendAndRecvMsg and let YnhtbFileParser check the reply and
 * extract fileContent. Payment lists are written as CRLF-ended lines of fields joined by |!, and
 * result files are split the same way into maps keyed by business serial number. The SFTP methods
 * read host, port, user, password and paths from the bank parameters of the current EBContext.
 */
package kd.ebg.aqap.banks.ynhtb.dc.utils.file;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.bank.impl.AbstractImpl;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.sftp.SftpClientImp;

public class YnhtbFileUtils extends AbstractImpl {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(YnhtbFileUtils.class);
    /**
     * Separator between the values of one payment line; parseBatchPayDownloadFileContent splits on
     * the same two characters, escaped as a regex.
     */
    String split = "|!";

    /**
     *上传文件
     * @param fileName
     * @param fileContent
     * @return
     */
    public String uploadFile(String fileName, String fileContent) throws EBServiceException {
        // Returns the trimmed fileContent text that parseUploadFileXML extracts from the reply;
        // packing and parser errors are also rethrown as service exceptions.
        try {
            String rqstStr = YnhtbFilePacker.packUploadFileXML(fileName, fileContent);
            String rspStr = sendAndRecvMsg(rqstStr);
            return YnhtbFileParser.parseUploadFileXML(rspStr);
        } catch (Exception e) {
            // This also passes on a failure from sendAndRecvMsg.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * 下载文件
     * @param fileName
     * @return
     */
    public String downloadFile(String fileName) throws EBServiceException {
        // Same request and reply cycle as uploadFile, but the request carries only the file name
        // and the result is the downloaded file content.
        try {
            String rqstStr = YnhtbFilePacker.packDownloadFileXML(fileName);
            String rspStr = sendAndRecvMsg(rqstStr);
            return YnhtbFileParser.parseDownloadFileXML(rspStr);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     *打包批量支付文件内容
     * @param paymentInfos
     * @return
     * @throws EBServiceException
     */
    public String packBatchPayUploadFileContent(List<PaymentInfo> paymentInfos) throws EBServiceException {

        try {
            // Writes one line per payment in list order, with 13 fields and a CRLF ending, and an
            // empty list gives an empty string. For example, a same-bank payment to a
            // non-individual account writes 0 in the fourth field and 1 in the eleventh.
            StringBuilder fileContent = new StringBuilder();
            for (PaymentInfo paymentInfo : paymentInfos) {
                fileContent.append(paymentInfo.getDetailSeqID()).append(split)//企业方流水号
                        .append(paymentInfo.getAccNo()).append(split)//付方账号
                        .append(paymentInfo.getAccName()).append(split)//付方户名
                        .append(paymentInfo.is2SameBank() ? "0" : "1").append(split)//是否跨行
                        .append(paymentInfo.getIncomeAccNo()).append(split)//收方卡号
                        .append(paymentInfo.getIncomeAccName()).append(split)//收方户名
                        .append(paymentInfo.getIncomeCnaps()).append(split)//收方联行号
                        .append(paymentInfo.getIncomeBankName()).append(split)//开户行
                        .append(paymentInfo.getIsoCurrencyCode()).append(split)//币种
                        .append(paymentInfo.getAmount().toString()).append(split)//交易金额
                        .append(paymentInfo.is2Individual() ? "0" : "1").append(split)//是否对私
                        .append(paymentInfo.getBankDetailSeqId()).append(split)//银行返回流水号
                        .append(paymentInfo.getExplanation())
                        .append("\r\n");
            }
            return fileContent.toString();
        }
        catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public Map<String, Map<String, String>> parseBatchPayDownloadFileContent(String fileContent) throws EBServiceException {
        try {
            // Without a limit, split drops trailing empty strings, so the CRLF that
            // getFileFromSftp adds after the last line yields no extra record; "A\r\nB\r\n" gives
            // two records.
            String[] record = fileContent.split("\\r\\n");
            Map<String, Map<String, String>> results = new HashMap<>(record.length);
            for (int i = 0; i < record.length; i++) {
                String perRecord = record[i];
                logger.info("当前读取到的交易结果记录:{}", perRecord);
                // The -1 limit keeps trailing empty fields. A record with fewer than seven columns
                // fails on the index and is rethrown as a service exception, and this includes the
                // single empty column produced by empty input.
                String[] cols = perRecord.split("\\|\\!", -1);


                HashMap<String, String> payResult = new HashMap<>();
                payResult.put("TfrDate", cols[0]);//交易日期
                payResult.put("SeqNo", cols[1]);//业务流水号
                payResult.put("TranSeqNo", cols[2]);//银行交易流水号
                payResult.put("AcctNo", cols[3]);//付方账号
                payResult.put("Amount", cols[4]);//交易金额
                payResult.put("TranStatus", cols[5]);//交易状态
                payResult.put("TranStatusDesc", cols[6]);//交易状态描述
                // Keyed by the business serial number in column 1, so a repeated serial number
                // replaces the earlier record's map.
                results.put(cols[1], payResult);
            }

            return results;
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }

    }

    // 发送请求报文并接收应答，出错时抛出服务异常
    private String sendAndRecvMsg(String rqstStr) {
        // Every failure here, whether connect, send or receive, is thrown as a service exception.
        try {
            String bizSeqId = "";

            ConnectionFactory factory = getConnectionFactory();
            IConnection connection = getFrontProxyConnection(factory);

            openConnection(connection);

            // The whole request is written before the input stream is taken and read, and the
            // nested try-with-resources closes the input stream before the output stream.
            try (OutputStream os = getOutputStream(connection)) {
                send(os, rqstStr);
                try (InputStream is = getInputStream(connection)) {
                    String rspStr = recv(is);

                    return rspStr;
                }

            }
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     *上传文件到SFTP
     * @param fileName
     * @param fileText
     */
    public void uploadFileToSftp(String fileName, String fileText) {
        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        // A new SFTP session is built on each call from the bank parameters of the current
        // context.
        SftpClientImp sftp = new SftpClientImp(parameter.getBankParameter("sftpHost"),
                parameter.getBankParameterAsInt("sftpPort"), parameter.getBankParameter("sftpUserName"),
                parameter.getBankParameter("sftpPwd"), 60000);

        try {
            sftp.open();
            // The upload directory is created when absent and then entered, so put stores the file
            // there under fileName.
            sftp.mkdirIfDirNotExist(parameter.getBankParameter("sftpUploadPath"));
            sftp.cd(parameter.getBankParameter("sftpUploadPath"));
            // Encodes with the request context charset, the same one getFileFromSftp uses to
            // decode.
            InputStream in = new ByteArrayInputStream(fileText.getBytes(RequestContextUtils.getCharset()));
            sftp.put(fileName, in);
        }
        catch (Exception e) {
            throw EBExceiptionUtil.serviceException(e);
        }
        finally {
            try {
                // A failed close is only logged, so it does not replace the exception from the
                // catch above.
                sftp.close();
            }
            catch (Exception e) {
                logger.error("关闭sftp流失败");
            }
        }
    }

    /**
     * 从sftp下载文件
     * @param fileName
     * @return
     */
    public String getFileFromSftp(String fileName) {
        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        SftpClientImp sftp = new SftpClientImp(parameter.getBankParameter("sftpHost"),
                parameter.getBankParameterAsInt("sftpPort"), parameter.getBankParameter("sftpUserName"),
                parameter.getBankParameter("sftpPwd"), 60000);
        StringBuilder sb = new StringBuilder();

        InputStreamReader reader;
        try {
            sftp.open();
            sftp.cd(parameter.getBankParameter("sftpDownloadPath"));
            logger.info("fileName是：" + fileName);
            InputStream is = sftp.get(fileName);
            // Failures in open, cd or get close the session here before rethrowing, because the
            // later close is reached only after reading.
            reader = new InputStreamReader(is, RequestContextUtils.getCharset());
        }
        catch (Exception e) {
            closeSftp(sftp);
            throw EBExceiptionUtil.serviceException(e);
        }

        BufferedReader bfReader = new BufferedReader(reader);
        String line;

        try {
            // Reading stops at end of stream or at the first line StringUtils.isEmpty rejects.
            // Each kept line gets a CRLF ending whatever its original ending was, which matches
            // the split in parseBatchPayDownloadFileContent.
            while (!StringUtils.isEmpty(line = bfReader.readLine())) {
                sb.append(line).append("\r\n");
            }
        }
        catch (IOException e) {
            closeSftp(sftp);
            throw EBExceiptionUtil.serviceException(
                    ResManager.loadKDString("读取银行返回的应答文件出错", "YnhtbFileUtils_0", "ebg-aqap-banks-ynhtb-dc"), e);
        }

        // This close covers the success path; if an exception is thrown above, the session is
        // closed in that catch block instead.
        try {
            sftp.close();
        }
        catch (Exception e) {
            logger.error("关闭sftp流失败");
        }

        return sb.toString();
    }

    /**
     * Closes the session and only logs a close error; getFileFromSftp uses it on its failure
     * paths.
     */
    private void closeSftp(SftpClientImp sftp) {
        try {
            sftp.close();
        }
        catch (Exception e) {
            logger.error("关闭sftp流失败");
        }
    }
}
