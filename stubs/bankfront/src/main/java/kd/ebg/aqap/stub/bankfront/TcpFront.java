// Stand-in for the banks' front-end servers, written for this project: TCP plumbing shared by TCP handlers.
package kd.ebg.aqap.stub.bankfront;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the handlers whose bank talks plain TCP: a server socket bound to 127.0.0.1 that takes one
 * request per connection, reads it with the bank's framing ({@link #read}), writes the answer of
 * {@link #handle} and closes the connection (the client reads the answer up to the end of the stream).
 * Bank-neutral.
 */
public abstract class TcpFront implements BankFront {

    /** The answer to write. {@code summary} is only for the log line. */
    public static final class Reply {
        public final byte[] body;
        public final String summary;

        public Reply(byte[] body, String summary) {
            this.body = body;
            this.summary = summary;
        }
    }

    private final String name;
    protected final Ledger ledger;
    private final PrintStream log;
    private ServerSocket server;
    private ExecutorService executor;

    protected TcpFront(String name, Ledger ledger, PrintStream log) {
        this.name = name;
        this.ledger = ledger;
        this.log = log;
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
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
                    executor.execute(() -> exchange(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /** Reads one request from the connection, as the bank frames it. */
    protected abstract byte[] read(InputStream in) throws IOException;

    /** Answers one request. Runs on several threads at once; the ledger is thread-safe. */
    protected abstract Reply handle(byte[] request) throws Exception;

    private void exchange(Socket socket) {
        Reply reply = null;
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            try {
                reply = handle(read(s.getInputStream()));
            } catch (Exception | Error e) {
                reply = new Reply(new byte[0], "stub " + name + " failed: " + e);
                if (log != null) {
                    e.printStackTrace(log);
                }
            }
            OutputStream out = s.getOutputStream();
            out.write(reply.body);
            out.flush();
        } catch (IOException e) {
            if (log != null) {
                log.println("[" + name + "] connection failed: " + e);
            }
        }
        if (log != null && reply != null) {
            log.println("[" + name + "] " + reply.summary);
        }
    }

    /** Exactly {@code n} bytes. */
    protected static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new EOFException("connection closed after " + off + " of " + n + " bytes");
            }
            off += r;
        }
        return b;
    }

    /**
     * The bytes up to and including the first occurrence of {@code end} (in the given charset), for
     * messages that end with a known closing text, e.g. an XML root's end tag; {@code first} bytes
     * already read go in front.
     */
    protected static byte[] readUntil(InputStream in, byte[] first, String end, Charset charset) throws IOException {
        byte[] stop = end.getBytes(charset);
        byte[] buf = Arrays.copyOf(first, Math.max(first.length * 2, 4096));
        int n = first.length;
        while (!endsWith(buf, n, stop)) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            if (n == buf.length) {
                buf = Arrays.copyOf(buf, n * 2);
            }
            buf[n++] = (byte) b;
        }
        return Arrays.copyOf(buf, n);
    }

    private static boolean endsWith(byte[] data, int length, byte[] end) {
        if (length < end.length) {
            return false;
        }
        for (int i = 0; i < end.length; i++) {
            if (data[length - end.length + i] != end[i]) {
                return false;
            }
        }
        return true;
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
