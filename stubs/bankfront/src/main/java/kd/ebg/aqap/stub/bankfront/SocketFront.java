// Stand-in for the banks' front-end servers, written for this project: plain TCP plumbing shared by socket handlers.
package kd.ebg.aqap.stub.bankfront;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the handlers whose bank (or the signing service beside its front-end) talks over a plain TCP
 * socket: one connection carries one message and its answer, and the answer ends when the server closes
 * the connection. A raw message is complete once the closing tag of its first XML element has arrived
 * (text before that element, such as a transaction code, is part of the message) or the client shuts
 * its output. A connection that opens with an HTTP request line is read as one plain HTTP/1.1 request
 * (Content-Length body) and answered in HTTP, so a bank's HTTP messages and its TCP messages can share
 * the port. Both reach {@link #handle}; a raw message comes as method "TCP". Bank-neutral.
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
        executor = Executors.newFixedThreadPool(5, r -> {
            Thread t = new Thread(r, "bankfront-" + name + "-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        final ServerSocket listening = server;
        executor.execute(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** Starts the handler listening on 127.0.0.1:port (0 = any free port) and returns it. */
    static <T extends SocketFront> T listening(T front, int port) throws IOException {
        front.listen(port);
        return front;
    }

    /** Answers one message. Runs on several threads at once; the ledger is thread-safe. */
    protected abstract HttpFront.Reply handle(HttpFront.Request request) throws Exception;

    private void serve(Socket socket) {
        String what = "?";
        HttpFront.Reply reply;
        boolean http = false;
        try (Socket s = socket) {
            s.setSoTimeout(60_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            HttpFront.Request request;
            try {
                in.mark(8);
                byte[] start = new byte[5];
                int n = in.read(start);
                in.reset();
                String head = n <= 0 ? "" : new String(start, 0, n, StandardCharsets.ISO_8859_1);
                http = head.startsWith("POST ") || head.startsWith("GET ") || head.startsWith("PUT ");
                request = http ? readHttp(in) : new HttpFront.Request("TCP", "", null, null, readRaw(in));
                what = request.method + " " + request.path;
                reply = handle(request);
            } catch (Exception | Error e) {
                reply = HttpFront.Reply.text(500, "stub " + name + " failed: " + e);
                if (log != null) {
                    e.printStackTrace(log);
                }
            }
            OutputStream out = s.getOutputStream();
            if (http) {
                String headers = "HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\n"
                        + "Content-Type: " + reply.contentType + "\r\nContent-Length: " + reply.body.length
                        + "\r\nConnection: close\r\n\r\n";
                out.write(headers.getBytes(StandardCharsets.ISO_8859_1));
            }
            out.write(reply.body);
            out.flush();
        } catch (IOException e) {
            reply = HttpFront.Reply.text(500, "connection failed: " + e);
        }
        if (log != null) {
            log.println("[" + name + "] " + what + " -> " + reply.status + " " + reply.summary);
        }
    }

    /** A raw message: up to the closing tag of its first element, or to the end of the client's output. */
    private static byte[] readRaw(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            if (complete(new String(out.toByteArray(), StandardCharsets.ISO_8859_1))) {
                break;
            }
        }
        return out.toByteArray();
    }

    static boolean complete(String text) {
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

    /** One HTTP/1.1 request: request line, headers, and a Content-Length body. */
    private static HttpFront.Request readHttp(InputStream in) throws IOException {
        String line = readLine(in);
        String[] parts = line.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        String contentType = null;
        int length = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            int colon = header.indexOf(':');
            String key = colon < 0 ? header : header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = colon < 0 ? "" : header.substring(colon + 1).trim();
            if ("content-length".equals(key)) {
                length = Integer.parseInt(value);
            } else if ("content-type".equals(key)) {
                contentType = value;
            }
        }
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                throw new SocketException("HTTP body ended after " + read + " of " + length + " bytes");
            }
            read += n;
        }
        int q = target.indexOf('?');
        return new HttpFront.Request(parts[0], q < 0 ? target : target.substring(0, q), q < 0 ? null : target.substring(q + 1),
                contentType, body);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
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
