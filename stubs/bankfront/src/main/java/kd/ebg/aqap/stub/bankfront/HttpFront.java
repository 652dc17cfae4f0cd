// Stand-in for the banks' front-end servers, written for this project: HTTP plumbing shared by HTTP handlers.
package kd.ebg.aqap.stub.bankfront;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the handlers whose bank talks HTTP: a JDK {@link HttpServer} bound to 127.0.0.1 that
 * passes every request on any path to {@link #handle(Request)}. Bank-neutral.
 */
public abstract class HttpFront implements BankFront {

    /** One HTTP request as received. */
    public static final class Request {
        public final String method;
        public final String path;
        /** Raw query string, or null. */
        public final String query;
        /** Content-Type header, or null. */
        public final String contentType;
        public final byte[] body;
        /** All request headers (names case-insensitive). */
        public final Headers headers;

        Request(String method, String path, String query, String contentType, byte[] body, Headers headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.contentType = contentType;
            this.body = body;
            this.headers = headers;
        }
    }

    /** The answer to send. {@code summary} is only for the log line. */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final String summary;

        public Reply(int status, String contentType, byte[] body, String summary) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.summary = summary;
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8), text);
        }
    }

    private final String name;
    protected final Ledger ledger;
    private final PrintStream log;
    private HttpServer server;
    private ExecutorService executor;

    protected HttpFront(String name, Ledger ledger, PrintStream log) {
        this.name = name;
        this.ledger = ledger;
        this.log = log;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    protected final void listen(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        final AtomicInteger threads = new AtomicInteger();
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "bankfront-" + name + "-" + threads.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::exchange);
        server.start();
    }

    /** Answers one request. Runs on several threads at once; the ledger is thread-safe. */
    protected abstract Reply handle(Request request) throws Exception;

    private void exchange(HttpExchange ex) throws IOException {
        Reply reply;
        URI uri = ex.getRequestURI();
        try {
            byte[] body = readAll(ex.getRequestBody());
            Request request = new Request(ex.getRequestMethod(), uri.getPath(), uri.getRawQuery(),
                    ex.getRequestHeaders().getFirst("Content-Type"), body, ex.getRequestHeaders());
            reply = handle(request);
        } catch (Exception | Error e) {
            reply = Reply.text(500, "stub " + name + " failed: " + e);
            if (log != null) {
                e.printStackTrace(log);
            }
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            ex.close();
        }
        if (log != null) {
            log.println("[" + name + "] " + ex.getRequestMethod() + " " + uri.getPath() + " -> " + reply.status
                    + " " + reply.summary);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public final int port() {
        return server.getAddress().getPort();
    }

    @Override
    public final synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }
}
