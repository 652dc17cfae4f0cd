// Stand-in for the banks' front-end servers, written for this project: TCP plumbing shared by TCP handlers.
package kd.ebg.aqap.stub.bankfront;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the handlers whose bank talks plain TCP: a server socket bound to 127.0.0.1 that hands each
 * connection to {@link #handle(InputStream)}, writes the answer and closes the connection (the client
 * reads to the end of the stream). Bank-neutral: the handler reads its own framing.
 */
public abstract class TcpFront implements BankFront {

    /** The answer to send. {@code summary} is only for the log line. */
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

    /** Reads one request from the connection and answers it. Runs on several threads at once. */
    protected abstract Reply handle(InputStream in) throws Exception;

    private void exchange(Socket socket) {
        String summary;
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            Reply reply = handle(s.getInputStream());
            OutputStream out = s.getOutputStream();
            out.write(reply.body);
            out.flush();
            summary = reply.summary;
        } catch (Exception | Error e) {
            summary = "failed: " + e;
            if (log != null) {
                e.printStackTrace(log);
            }
        }
        if (log != null) {
            log.println("[" + name + "] tcp -> " + summary);
        }
    }

    /** Reads exactly {@code n} bytes. */
    protected static byte[] readFully(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(buf, off, n - off);
            if (r < 0) {
                throw new IOException("connection closed after " + off + " of " + n + " bytes");
            }
            off += r;
        }
        return buf;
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
