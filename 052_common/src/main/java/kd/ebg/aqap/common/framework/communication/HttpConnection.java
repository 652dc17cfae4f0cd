/*
 * An HTTP or HTTPS connection built on HttpURLConnection. openConnection must come first: it
 * builds the URL and sets POST with output enabled, the timeouts and the headers. Until then, the
 * stream and response-code getters throw IllegalStateException. The caller writes the request body
 * to getOutputStream and then reads the reply from getInputStream.
 */
package kd.ebg.aqap.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;

/**
 * 与前置机的HTTP(S)连接，请求体写入输出流后以POST发出
 */
public class HttpConnection implements IConnection {
    private String protocol;
    private String host;
    private int port;
    private String uri;
    private Map<String, String> httpHeaders;
    private int timeout;
    private HttpURLConnection connection;

    /**
     * The timeout is in minutes, as for TcpConnection; 0 means no timeout.
     */
    public HttpConnection(String host, int port, String uri, Map<String, String> httpHeaders, int timeout) {
        this("HTTP", host, port, uri, httpHeaders, timeout);
    }

    public HttpConnection(String protocol, String host, int port, String uri, Map<String, String> httpHeaders, int timeout) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
        // A null uri becomes "" so that getUrl can call startsWith on it.
        this.uri = uri == null ? "" : uri;
        this.httpHeaders = httpHeaders;
        this.timeout = timeout;
    }

    @Override
    public void openConnection() throws IOException {
        connection = (HttpURLConnection) new URL(getUrl()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);
        // Minutes are converted to milliseconds; for example, 3 becomes 180000.
        connection.setConnectTimeout(timeout * 60 * 1000);
        connection.setReadTimeout(timeout * 60 * 1000);
        // Headers are copied into the request when the connection is opened, so later map changes
        // do not reach this connection.
        for (Map.Entry<String, String> header : httpHeaders.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        verifyConnection();
        return connection.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        verifyConnection();
        return connection.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        verifyConnection();
        return connection.getResponseCode();
    }

    @Override
    public void closeConnection() {
        // Does nothing when openConnection was never called.
        if (Objects.nonNull(connection)) {
            connection.disconnect();
        }
    }

    @Override
    public String getUrl() {
        String path = uri.startsWith("/") ? uri : "/" + uri;
        return protocol.toLowerCase() + "://" + host + ":" + port + path;
    }

    private void verifyConnection() {
        if (Objects.isNull(connection)) {
            throw new IllegalStateException(ResManager.loadKDString("连接尚未初始化, 请调用 IConnection 的 openConnection 方法", "HttpConnection_0",
                    "ebg-aqap-common", new Object[0]));
        }
    }
}
