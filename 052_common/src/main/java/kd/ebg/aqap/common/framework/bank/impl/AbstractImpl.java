/*
 * Base bank service that runs one request/response round trip with the front-end machine through
 * overridable steps. The steps are called in a fixed order: a connection factory is obtained and
 * passed to the configFactory hook, a connection is created and opened, the request is written and
 * flushed, the reply is read until end of stream, and the connection is closed. exchange drives
 * that order, marking each stage in the per-thread EBContext, recording any exception there and
 * rethrowing it as a service exception. Text is encoded and decoded with the charset named in
 * EBContext, defaulting to UTF-8.
 */
package kd.ebg.aqap.common.framework.bank.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBExceptionEnum;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.EBContext;

/**
 * 银行原子服务的基类，也可直接用来与前置机交互
 * 提供与前置机交互的各个步骤：取连接工厂、建连接、发送、接收，银行可逐步复写
 */
public class AbstractImpl implements IBankService {

    /**
     * Returns null here; subclasses override these three to describe themselves.
     */
    @Override
    public String getDeveloper() {
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    /**
     * 按当前前置机参数创建连接工厂，再交给 configFactory 设置 uri、http 头等
     */
    public ConnectionFactory getConnectionFactory() {
        // configFactory runs on each call, before the caller creates a connection from the
        // factory.
        ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();
        configFactory(factory);
        return factory;
    }

    /**
     * 银行在此设置 uri、http 头等，默认不做处理
     */
    public void configFactory(ConnectionFactory factory) {
    }

    /**
     * exchange obtains its connection here, so overriding this changes the transport for every
     * exchange.
     */
    public IConnection getConnection(ConnectionFactory factory) {
        return factory.createExchangeConnection();
    }

    /**
     * 到前置机代理程序（文件上传下载等）的连接
     */
    public IConnection getFrontProxyConnection(ConnectionFactory factory) {
        return factory.createFrontProxyConnection();
    }

    /**
     * Converts an IOException into the exception from EBExceiptionUtil.connectionException, with a
     * localized message naming the URL; runtime exceptions pass through unchanged.
     */
    public void openConnection(IConnection connection) {
        try {
            connection.openConnection();
        } catch (IOException e) {
            throw EBExceiptionUtil.connectionException(String.format(ResManager.loadKDString("连接前置机失败：%s", "AbstractImpl_0", "ebg-aqap-common", new Object[0]), connection.getUrl()), e);
        }
    }

    /**
     * The stream belongs to the caller; exchange closes it with try-with-resources.
     */
    public OutputStream getOutputStream(IConnection connection) {
        try {
            return connection.getOutputStream();
        } catch (IOException e) {
            throw EBExceiptionUtil.connectionException(ResManager.loadKDString("获取前置机输出流失败", "AbstractImpl_1", "ebg-aqap-common", new Object[0]), e);
        }
    }

    public InputStream getInputStream(IConnection connection) {
        try {
            return connection.getInputStream();
        } catch (IOException e) {
            throw EBExceiptionUtil.connectionException(ResManager.loadKDString("获取前置机输入流失败", "AbstractImpl_2", "ebg-aqap-common", new Object[0]), e);
        }
    }

    /**
     * 按当前字符集发送报文
     */
    public void send(OutputStream outputStream, String message) {
        try {
            // Encodes with the context charset; the front-end machine must decode with the same
            // one or non-ASCII text is garbled.
            outputStream.write(message.getBytes(getCharset()));
            // Flush so the whole request leaves any buffer before the reply is read.
            outputStream.flush();
        } catch (IOException e) {
            throw EBExceiptionUtil.connectionException(ResManager.loadKDString("向前置机发送报文失败", "AbstractImpl_3", "ebg-aqap-common", new Object[0]), e);
        }
    }

    /**
     * 按当前字符集读取全部应答，直到前置机关闭流
     */
    public String recv(InputStream inputStream) {
        // Decodes with the same charset send used, passed by name.
        return readFully(inputStream, getCharset().name());
    }

    public String readFully(InputStream inputStream, String charset) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads 4096-byte chunks until read returns -1, so the call returns only once the peer
            // ends the stream.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Bytes are decoded once at the end, so a multi-byte character split across two chunks
            // stays whole; an unknown charset name raises UnsupportedEncodingException, an
            // IOException, and is wrapped like a read failure.
            return new String(out.toByteArray(), charset);
        } catch (IOException e) {
            throw EBExceiptionUtil.connectionException(ResManager.loadKDString("读取前置机应答失败", "AbstractImpl_4", "ebg-aqap-common", new Object[0]), e);
        }
    }

    /**
     * Closes the stream and ignores an IOException, so callers need no try block of their own.
     */
    public void closeOutputStreamQuietly(OutputStream outputStream) {
        try {
            outputStream.close();
        } catch (IOException ignored) {
            // 关闭失败不影响读取应答
        }
    }

    /**
     * 与前置机的一次交互：组装、建连接、发送接收、关闭连接、解析，依次在上下文中记录处理标志
     * 出错时把异常记入上下文，并以业务异常抛出
     */
    protected <T> T exchange(Supplier<String> pack, Function<String, T> parse) {
        // Default flags are the four EBExceptionEnum stage ids in order: pack, connection,
        // connected, parse.
        return exchange(new int[]{EBExceptionEnum.PACK_EXCEPTION.getId(), EBExceptionEnum.CONNECTION_EXCEPTION.getId(),
                EBExceptionEnum.CONNECTED_EXCEPTION.getId(), EBExceptionEnum.PARSE_EXCEPTION.getId()}, pack, parse);
    }

    /**
     * 同上，处理标志依次为组装、连接、已连接、解析各阶段给定的值
     */
    protected <T> T exchange(int[] processFlags, Supplier<String> pack, Function<String, T> parse) {
        // Context is read once, so every flag and the caught exception go to the same context
        // object.
        EBContext context = EBContext.getContext();
        try {
            // Each flag is set before its stage, so after a failure the context holds the stage
            // that was running; for example, an IOException in openConnection leaves
            // processFlags[1].
            context.setProcessFlag(processFlags[0]);
            String request = pack.get();
            context.setProcessFlag(processFlags[1]);
            // Factory lookup, connection creation and opening all fail under the second flag.
            IConnection connection = getConnection(getConnectionFactory());
            openConnection(connection);
            // The third flag covers sending, receiving and closing, once the connection is open.
            context.setProcessFlag(processFlags[2]);
            String response;
            // The input block is nested inside the output block, so the input stream closes first,
            // then the output stream, and the finally closes the connection even when send or recv
            // throws.
            try (OutputStream outputStream = getOutputStream(connection)) {
                send(outputStream, request);
                try (InputStream inputStream = getInputStream(connection)) {
                    response = recv(inputStream);
                }
            } finally {
                // Reached only after openConnection succeeded, since opening happens before this
                // try.
                connection.closeConnection();
            }
            // Parsing runs after the connection is closed, so the connection is not held during
            // parsing.
            context.setProcessFlag(processFlags[3]);
            return parse.apply(response);
        } catch (Exception e) {
            context.setExceptionMsg(e);
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * A null or empty name falls back to UTF-8; an unsupported name makes Charset.forName throw.
     */
    private Charset getCharset() {
        String charsetName = EBContext.getContext().getCharsetName();
        return charsetName == null || charsetName.isEmpty() ? Charset.forName("UTF-8") : Charset.forName(charsetName);
    }
}
