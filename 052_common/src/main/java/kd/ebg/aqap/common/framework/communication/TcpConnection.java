package kd.ebg.aqap.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;

/**
 * 与前置机直连的TCP连接
 */
public class TcpConnection implements IConnection {
    private Socket socket;
    private String host;
    private int port;
    /**
     * Read timeout in minutes; 2 becomes 120000 ms, and 0 gives setSoTimeout(0), which waits
     * without limit.
     */
    private int timeout;

    public TcpConnection(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    @Override
    public void openConnection() throws IOException {
        try{
            this.socket = new Socket(this.host, this.port);
            // Disables Nagle's algorithm so small messages are sent without delay.
            this.socket.setTcpNoDelay(true);
            this.socket.setSoTimeout(timeout * 60 * 1000);
        }catch (IOException e) {
            // The message names host:port, but the original IOException is not attached as the
            // cause.
            throw new ConnectException(String.format(ResManager.loadKDString("与前置机建立tcp连接异常，", "TcpConnection_0", "ebg-aqap-common", new Object[0]), this.host + ":" + this.port));
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        verifyConnection();
        return this.socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        verifyConnection();
        return this.socket.getOutputStream();
    }

    /**
     * Half-closes the socket so the peer sees end of stream while input stays readable.
     */
    protected void shutdownOutput() throws IOException {
        if (!this.socket.isClosed()) {
            this.socket.shutdownOutput();
        }
    }

    @Override
    public int getResponseCode() throws IOException {
        verifyConnection();
        return 200;
    }

    @Override
    public void closeConnection() {
        // Does nothing when the socket was never opened; a close failure becomes
        // IllegalStateException.
        if (Objects.nonNull(this.socket)) {
            try {
                this.socket.close();
            } catch (IOException e) {
                throw new IllegalStateException(ResManager.loadKDString("关闭 socket 连接失败", "TcpConnection_1",
                       "ebg-aqap-common", new Object[0]), e);
            }
        }
    }

    @Override
    public String getUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append("tcp://").append(this.host).append(':').append(this.port);
        return sb.toString();
    }

    /**
     * Checks in order whether the socket was never opened, is closed, or is not connected, each
     * with its own message.
     */
    private void verifyConnection() {
        if(Objects.isNull(this.socket)) {
            throw new IllegalStateException(ResManager.loadKDString("socket 尚未初始化, 请调用 IConnection 的 openConnection 方法", "TcpConnection_2",
                   "ebg-aqap-common", new Object[0]));
        } else if(this.socket.isClosed()) {
            throw new IllegalStateException(ResManager.loadKDString("socket 已经关闭", "TcpConnection_3",
                   "ebg-aqap-common", new Object[0]));
        } else if(!this.socket.isConnected()) {
            throw new IllegalStateException(ResManager.loadKDString("socket 连接已经断开", "TcpConnection_4",
                   "ebg-aqap-common", new Object[0]));
        }
    }
}
