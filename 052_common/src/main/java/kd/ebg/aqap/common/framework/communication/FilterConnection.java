/*
 * A base decorator for IConnection. It forwards every call to the wrapped connection and wraps
 * that connection's streams, so subclasses can observe each read and write through four hooks that
 * do nothing by default. Subclasses override only the hooks they need. Each hook receives the
 * underlying stream and a copy of the bytes concerned.
 */
package kd.ebg.aqap.common.framework.communication;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * 连接的装饰：读写经过时回调前后钩子，其余交给被装饰的连接
 */
public abstract class FilterConnection implements IConnection {
    protected IConnection connection;

    public FilterConnection(IConnection connection) {
        this.connection = connection;
    }

    public void beforeRead(InputStream inputStream) {
    }

    public void afterRead(InputStream inputStream, byte[] bytes) {
    }

    public void beforeWrite(OutputStream outputStream, byte[] bytes) {
    }

    public void afterWrite(OutputStream outputStream, byte[] bytes) {
    }

    @Override
    public void openConnection() throws IOException {
        connection.openConnection();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new FilterInputStream(connection.getInputStream()) {
            @Override
            public int read() throws IOException {
                // Single-byte reads go through the array read so the hooks also fire for them.
                // Masking with 0xff maps the signed byte to 0..255, so a byte of -1 returns 255
                // rather than end of stream.
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                beforeRead(in);
                int n = in.read(b, off, len);
                // afterRead receives only the bytes actually read, as a copy. At end of stream (n
                // = -1) or when nothing was read, it receives an empty array.
                afterRead(in, n > 0 ? Arrays.copyOfRange(b, off, off + n) : new byte[0]);
                return n;
            }
        };
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new FilterOutputStream(connection.getOutputStream()) {
            @Override
            public void write(int b) throws IOException {
                // Both write methods must stay overridden together. FilterOutputStream's own array
                // write calls write(int) once per byte, which here would call the array write
                // again.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // The copy is taken before writing, so both hooks see exactly len bytes.
                // afterWrite runs only when the delegate write does not throw.
                byte[] bytes = Arrays.copyOfRange(b, off, off + len);
                beforeWrite(out, bytes);
                out.write(b, off, len);
                afterWrite(out, bytes);
            }
        };
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    @Override
    public void closeConnection() {
        connection.closeConnection();
    }

    @Override
    public String getUrl() {
        return connection.getUrl();
    }
}
