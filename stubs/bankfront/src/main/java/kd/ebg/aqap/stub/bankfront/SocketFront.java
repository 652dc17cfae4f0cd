// Stand-in for the banks' front-end servers, written for this project: TCP plumbing shared by socket handlers.
package kd.ebg.aqap.stub.bankfront;

import com.sun.net.httpserver.Headers;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the handlers whose bank talks over a plain socket: one request per connection, answered and
 * closed. A connection that opens with an HTTP request line is answered as HTTP/1.1 through
 * {@link #handle(HttpFront.Request)}, so a bank's front-end and its file proxy can share one loopback
 * port; any other connection goes to {@link #serve}. Bank-neutral.
 */
public abstract class SocketFront implements BankFront {

    private final String name;
    protected final Ledger ledger;
    private final PrintStream log;
    private ServerSocket server;
    private ExecutorService executor;

    protected SocketFront(String name, Ledger ledger, PrintStream log) {
        this.name = name;
        this.ledger = ledger;
        this.log = log;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts accepting. */
    protected final void listen(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final AtomicInteger threads = new AtomicInteger();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "bankfront-" + name + "-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        final ServerSocket listening = server;
        executor.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    executor.execute(() -> connection(socket));
                } catch (IOException | RuntimeException e) {
                    // closed by stop(), or a refused task while stopping
                }
            }
        });
    }

    /** Starts the handler listening on 127.0.0.1:port (0 = any free port) and returns it. */
    static <T extends SocketFront> T listening(T front, int port) throws IOException {
        front.listen(port);
        return front;
    }

    /** Reads one request from {@code in} and writes its answer; gives the log line's summary. */
    protected abstract String serve(InputStream in, OutputStream out) throws Exception;

    /** Answers an HTTP request that came to this port; by default there is nothing to answer. */
    protected HttpFront.Reply handle(HttpFront.Request request) throws Exception {
        return HttpFront.Reply.text(404, "no HTTP service on this port");
    }

    private void connection(Socket socket) {
        String summary;
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            in.mark(8);
            byte[] start = new byte[5];
            int n = 0;
            int r;
            while (n < start.length && (r = in.read(start, n, start.length - n)) >= 0) {
                n += r;
            }
            in.reset();
            String first = n <= 0 ? "" : new String(start, 0, n, StandardCharsets.ISO_8859_1);
            summary = first.startsWith("POST ") || first.startsWith("GET ") ? http(in, out) : serve(in, out);
            out.flush();
        } catch (Exception | Error e) {
            summary = "failed: " + e;
            if (log != null) {
                e.printStackTrace(log);
            }
        }
        if (log != null) {
            log.println("[" + name + "] " + summary);
        }
    }

    /** One HTTP/1.1 exchange: request line, headers, a Content-Length body; the answer closes the connection. */
    private String http(InputStream in, OutputStream out) throws Exception {
        String[] requestLine = line(in).split(" ");
        Headers headers = new Headers();
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            headers.add(colon < 0 ? header : header.substring(0, colon).trim(), colon < 0 ? "" : header.substring(colon + 1).trim());
        }
        String contentType = headers.getFirst("Content-Type");
        int length = headers.containsKey("Content-Length") ? Integer.parseInt(headers.getFirst("Content-Length")) : 0;
        String target = requestLine.length > 1 ? requestLine[1] : "/";
        int q = target.indexOf('?');
        HttpFront.Request request = new HttpFront.Request(requestLine[0], q < 0 ? target : target.substring(0, q),
                q < 0 ? null : target.substring(q + 1), contentType, readFully(in, length), headers);
        HttpFront.Reply reply;
        try {
            reply = handle(request);
        } catch (Exception e) {
            reply = HttpFront.Reply.text(500, "stub " + name + " failed: " + e);
        }
        String head = "HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\nContent-Type: "
                + reply.contentType + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body);
        return request.method + " " + request.path + " -> " + reply.status + " " + reply.summary;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException("connection closed in the HTTP head");
            }
            buf.write(b);
        }
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1).trim();
    }

    /** Exactly {@code length} bytes. */
    protected static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(bytes, off, length - off);
            if (n < 0) {
                throw new EOFException("connection closed after " + off + " of " + length + " bytes");
            }
            off += n;
        }
        return bytes;
    }

    /**
     * One XML message sent with no length header and the client's output left open: read up to the closing tag
     * of its first element (text before that element is part of the message) or the end of the client's output.
     */
    protected static byte[] readXml(InputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            message.write(buf, 0, n);
            if (complete(new String(message.toByteArray(), StandardCharsets.ISO_8859_1))) {
                break;
            }
        }
        return message.toByteArray();
    }

    private static boolean complete(String text) {
        int at = text.indexOf('<');
        while (at >= 0 && at + 1 < text.length() && (text.charAt(at + 1) == '?' || text.charAt(at + 1) == '!')) {
            at = text.indexOf('<', at + 1);
        }
        if (at < 0) {
            return false;
        }
        int end = at + 1;
        while (end < text.length() && " \t\r\n/>".indexOf(text.charAt(end)) < 0) {
            end++;
        }
        return end < text.length() && text.trim().endsWith("</" + text.substring(at + 1, end) + ">");
    }

    /** A message behind a decimal length header of {@code digits} digits that counts the bytes after it. */
    protected static byte[] readFrame(InputStream in, int digits) throws IOException {
        String header = new String(readFully(in, digits), StandardCharsets.ISO_8859_1).trim();
        return readFully(in, Integer.parseInt(header));
    }

    /** The bytes behind a zero-padded decimal length header of {@code digits} digits. */
    protected static byte[] frame(byte[] message, int digits) {
        byte[] header = String.format(Locale.ROOT, "%0" + digits + "d", message.length).getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[header.length + message.length];
        System.arraycopy(header, 0, all, 0, header.length);
        System.arraycopy(message, 0, all, header.length, message.length);
        return all;
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public final int port() {
        return server.getLocalPort();
    }

    @Override
    public final synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException e) {
                // already closed
            }
            executor.shutdownNow();
            server = null;
        }
    }
}
