/*
 * Wraps another connection, passing open and close straight through, and logs each read and write
 * stage through the shared EBGLogger. Once bytes are present, the read and write hooks decode them
 * with a charset and log the XML-formatted payload, tagged "response" or "request". Every message
 * goes through writeLogger, which makes sure the current EBContext has a business sequence id and
 * sets the log type before logging.
 */
package kd.ebg.aqap.common.framework.communication;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.communication.util.XMLFormat;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.front.api.boot.utils.StringUtils;

public class LoggerConnection extends FilterConnection {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(LoggerConnection.class);
    private static final String BANK_MESSAGE_LOG = "aqap_message.";
    private static String requestSeqID;

    public LoggerConnection(IConnection connection) {
        super(connection);
    }

    @Override
    public void openConnection() throws IOException {
        connection.openConnection();
    }

    @Override
    public void closeConnection() {
        connection.closeConnection();
    }

    @Override
    public void beforeRead(InputStream inputStream) {
        writeLog("", ResManager.loadKDString("准备读取数据", "LoggerConnection_0", "ebg-aqap-common", new Object[0]));
    }

    @Override
    public void afterRead(InputStream inputStream, byte[] bytes) {
        int n = bytes.length;
        // A byte array's length is never negative, so only an empty array reaches this branch; it
        // logs "no data" and returns before any charset lookup.
        if (n <= 0) {
            writeLog("", ResManager.loadKDString("没有数据可读了", "LoggerConnection_1", "ebg-aqap-common", new Object[0]));
            return;
        }

        writeLog("", String.format(ResManager.loadKDString("读取到了%s字节", "LoggerConnection_9", "ebg-aqap-common", new Object[0]), n));

        String charsetName = getCharset();
        // An empty or null charset fails here with IllegalArgumentException before Charset.forName
        // is reached.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(charsetName), ResManager.loadKDString("开发错误，未指定字符集", "LoggerConnection_4", "ebg-aqap-common", new Object[0]));
        Charset charset = Charset.forName(charsetName);
        String str = StringUtils.bytes2String(bytes,charsetName);
        // For responses the byte count is logged before the payload; in afterWrite the request
        // payload comes first and the count after it.
        writeLog("response", XMLFormat.formatXml(str, charset));
    }

    @Override
    public void beforeWrite(OutputStream outputStream, byte[] bytes) {
        writeLog("", ResManager.loadKDString("获取输出流成功,准备发送数据", "LoggerConnection_5", "ebg-aqap-common", new Object[0]));
    }

    @Override
    public void afterWrite(OutputStream outputStream, byte[] bytes) {
        int n = bytes.length;
        if (n <= 0) {
            writeLog("", ResManager.loadKDString("没有数据可发送了", "LoggerConnection_6", "ebg-aqap-common", new Object[0]));
            return;
        }
        String charsetName = getCharset();
        Preconditions.checkArgument(!Strings.isNullOrEmpty(charsetName), ResManager.loadKDString("开发错误，未指定字符集", "LoggerConnection_4", "ebg-aqap-common", new Object[0]));
        Charset charset = Charset.forName(charsetName);
        // Requests are decoded with new String, while afterRead uses StringUtils.bytes2String.
        String str = new String(bytes, charset);
        writeLog("request", XMLFormat.formatXml(str, charset));
        writeLog("", String.format(ResManager.loadKDString("发送了 %s 字节", "LoggerConnection_10", "ebg-aqap-common", new Object[0]), n));
    }

    private String getCharset() {

        // Secure connections always decode as UTF-8 whatever the context charset; any other
        // connection uses the EBContext charset.
        if (connection instanceof SSLConnection) {
            //https
            return "UTF-8";
        } else {
            return EBContext.getContext().getCharsetName();
        }
    }

    public static void writeLogger(String type,String msg) {
        // The id is generated only when missing, so later messages in the same context reuse it.
        if(StringUtils.isEmpty(EBContext.getContext().getLogBizSeqID())){
            EBContext.getContext().setLogBizSeqID(Sequence.gen18Sequence());
        }
        // The type stays on the context after this call, so each call must set it again; the
        // byte-count message after a request sets it back to "".
        EBContext.getContext().setType(type);
        logger.info(msg);
    }

    private static void writeLog(String type, String msg) {
        writeLogger(type,msg);
    }

}
