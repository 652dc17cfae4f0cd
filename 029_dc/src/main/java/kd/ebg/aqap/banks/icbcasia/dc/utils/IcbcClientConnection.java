/*
 * Adapts the gateway client to the IConnection contract. Bytes written to getOutputStream are
 * collected in memory, and nothing is sent until getInputStream is called. At that point the
 * buffered text is decoded with the connection charset and passed to DefaultIcbcClient.execute
 * along with the url and a fresh Sequence.gen18Sequence value. The reply string is re-encoded as a
 * stream. The expected order is openConnection, write the body, getInputStream, then
 * closeConnection; openConnection and closeConnection both clear the buffer.
 */
package kd.ebg.aqap.banks.icbcasia.dc.utils;

import com.icbc.api.DefaultIcbcClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.framework.communication.IConnection;

/**
 * 经工行客户端与开放平台网关的一次交互：写入的是请求的业务参数（biz_content），
 * 读取时客户端签名并发出请求，读到的是验过网关签名的 response_biz_content
 */
public class IcbcClientConnection implements IConnection {

    private final DefaultIcbcClient client;
    private final String url;
    private final String charset;
    /**
     * Holds the whole request body until getInputStream sends it; reset at open and close so one
     * instance can be reused without mixing two bodies.
     */
    private final ByteArrayOutputStream request = new ByteArrayOutputStream();

    /**
     * @param url     API 的完整地址
     * @param charset 请求与应答的字符集
     */
    public IcbcClientConnection(DefaultIcbcClient client, String url, String charset) {
        this.client = client;
        this.url = url;
        this.charset = charset;
    }

    @Override
    public void openConnection() {
        request.reset();
    }

    @Override
    public OutputStream getOutputStream() {
        return request;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        try {
            // Every call sends a new request with a new sequence value, so reading the input
            // stream twice makes two gateway calls. The buffered bytes are decoded with charset,
            // so the writer must have encoded them with the same charset.
            String response = client.execute(url, new String(request.toByteArray(), charset), Sequence.gen18Sequence(), charset);
            return new ByteArrayInputStream(response.getBytes(charset));
        } catch (GeneralSecurityException e) {
            // Signing or verification errors are rethrown as IOException, so callers treat them
            // like a transport failure; the original stays as the cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public int getResponseCode() {
        // No HTTP status is taken from the exchange. Failures show up as exceptions from
        // getInputStream instead, so this always reports 200.
        return 200;
    }

    @Override
    public void closeConnection() {
        request.reset();
    }

    @Override
    public String getUrl() {
        return url;
    }
}
