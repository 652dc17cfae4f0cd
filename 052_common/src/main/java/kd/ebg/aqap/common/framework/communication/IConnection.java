/*
 * The contract every front-machine connection implements: open it, write the request to the output
 * stream, read the reply from the input stream, then close; getUrl names the endpoint.
 */
package kd.ebg.aqap.common.framework.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 与前置机的一次连接
 */
public interface IConnection {
    void openConnection() throws IOException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    int getResponseCode() throws IOException;

    void closeConnection();

    String getUrl();
}
