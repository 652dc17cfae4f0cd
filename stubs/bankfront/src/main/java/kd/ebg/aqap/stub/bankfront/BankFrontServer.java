// Stand-in for the banks' front-end servers, written for this project: starts the handlers on one ledger.
package kd.ebg.aqap.stub.bankfront;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

/**
 * One stand-in program for the banks' front-end servers: one handler per bank protocol, each on its own
 * 127.0.0.1 port, all sharing one {@link Ledger}.
 *
 * <pre>
 * BankFrontServer server = BankFrontServer.start(Ledger.loadDefault(), Collections.singletonMap("BOIMC_DC", 0));
 * int port = server.port("BOIMC_DC");
 * ...
 * server.stop();
 * </pre>
 *
 * Command line: {@code java -cp <stubs-bankfront and its dependencies> kd.ebg.aqap.stub.bankfront.BankFrontServer
 * [--data ledger.json] [--settings data.json] [--quiet] [NAME=PORT ...]}; {@code --settings} starts each handler
 * on the exchangePort that the platform's data gives the bank login of its bank version (a handler is named as
 * the bank version); with neither, every handler starts on a free port.
 */
public final class BankFrontServer {

    private static final Map<String, BankFront.Factory> FACTORIES = new LinkedHashMap<>();

    static {
        FACTORIES.put(BoimcDcFront.NAME, BoimcDcFront::start);
        FACTORIES.put(BbgbCmsFront.NAME, BbgbCmsFront::start);
        FACTORIES.put(HbnxsDcFront.NAME, HbnxsDcFront::start);
        FACTORIES.put(SrbCmpFront.NAME, SrbCmpFront::start);
        FACTORIES.put(BcsDcFront.NAME, BcsDcFront::start);
        FACTORIES.put(BeaDcFront.NAME, BeaDcFront::start);
        FACTORIES.put(BocnetGlobalFront.NAME, BocnetGlobalFront::start);
        FACTORIES.put(CzccbDcFront.NAME, CzccbDcFront::start);
        FACTORIES.put(GlbDcFront.NAME, GlbDcFront::start);
        FACTORIES.put(GxnxDcFront.NAME, GxnxDcFront::start);
        FACTORIES.put(GzcDcFront.NAME, GzcDcFront::start);
        FACTORIES.put(ZzbDcFront.NAME, ZzbDcFront::start);
        FACTORIES.put(HxbDcFront.NAME, HxbDcFront::start);
        FACTORIES.put(PsbcSrdcFront.NAME, PsbcSrdcFront::start);
        FACTORIES.put(SpdbDcFront.NAME, SpdbDcFront::start);
        FACTORIES.put(XibDcFront.NAME, XibDcFront::start);
        FACTORIES.put(HsbDcFront.NAME, HsbDcFront::start);
        FACTORIES.put(JjccbCmpFront.NAME, JjccbCmpFront::start);
        FACTORIES.put(LzbDcFront.NAME, LzbDcFront::start);
        FACTORIES.put(MyccbDcFront.NAME, MyccbDcFront::start);
        FACTORIES.put(IcbcCmpFront.NAME, IcbcCmpFront::start);
        FACTORIES.put(IcbcsgDcFront.NAME, IcbcsgDcFront::start);
        FACTORIES.put(PabDcFront.NAME, PabDcFront::start);
        FACTORIES.put(PabOpaFront.NAME, PabOpaFront::start);
        FACTORIES.put(ZsbOpaFront.NAME, ZsbOpaFront::start);
        FACTORIES.put(AbcDcFront.NAME, AbcDcFront::start);
        FACTORIES.put(XtbDcFront.NAME, XtbDcFront::start);
        FACTORIES.put(AdbcDcFront.NAME, AdbcDcFront::start);
        FACTORIES.put(CcbCcipFront.NAME, CcbCcipFront::start);
        FACTORIES.put(CdbCcipFront.NAME, CdbCcipFront::start);
        FACTORIES.put(TccbDcFront.NAME, TccbDcFront::start);
        FACTORIES.put(GzcbDcFront.NAME, GzcbDcFront::start);
        FACTORIES.put(SfrcbDcFront.NAME, SfrcbDcFront::start);
        FACTORIES.put(CrcbDcFront.NAME, CrcbDcFront::start);
        FACTORIES.put(NbcbDcFront.NAME, NbcbDcFront::start);
        FACTORIES.put(CitiDcFront.NAME, CitiDcFront::start);
        FACTORIES.put(OcbcSgDcFront.NAME, OcbcSgDcFront::start);
        FACTORIES.put(WechatDcFront.NAME, WechatDcFront::start);
        FACTORIES.put(CmbDcFront.NAME, CmbDcFront::start);
        FACTORIES.put(HzyqDcFront.NAME, HzyqDcFront::start);
    }

    private final Ledger ledger;
    private final Map<String, BankFront> fronts;

    private BankFrontServer(Ledger ledger, Map<String, BankFront> fronts) {
        this.ledger = ledger;
        this.fronts = fronts;
    }

    /** The handler names this program knows, e.g. "BOIMC_DC". */
    public static Set<String> handlerNames() {
        return Collections.unmodifiableSet(new TreeSet<>(FACTORIES.keySet()));
    }

    /**
     * Starts the named handlers on 127.0.0.1, quietly.
     *
     * @param ports handler name to port; 0 picks a free port
     * @throws IllegalArgumentException for an unknown handler name
     * @throws IOException if a port cannot be bound (handlers already started are stopped)
     */
    public static BankFrontServer start(Ledger ledger, Map<String, Integer> ports) throws IOException {
        return start(ledger, ports, null);
    }

    /** As {@link #start(Ledger, Map)}, writing one line per request to {@code log} (null = none). */
    public static BankFrontServer start(Ledger ledger, Map<String, Integer> ports, PrintStream log)
            throws IOException {
        if (ledger == null) {
            throw new IllegalArgumentException("ledger is null");
        }
        for (String name : ports.keySet()) {
            if (!FACTORIES.containsKey(name)) {
                throw new IllegalArgumentException("unknown handler " + name + "; known: " + handlerNames());
            }
        }
        Map<String, BankFront> started = new LinkedHashMap<>();
        try {
            for (Map.Entry<String, Integer> e : ports.entrySet()) {
                int port = e.getValue() == null ? 0 : e.getValue();
                started.put(e.getKey(), FACTORIES.get(e.getKey()).start(ledger, port, log));
            }
        } catch (IOException | RuntimeException e) {
            for (BankFront f : started.values()) {
                f.stop();
            }
            throw e;
        }
        return new BankFrontServer(ledger, Collections.unmodifiableMap(started));
    }

    /** The port the named handler listens on. */
    public int port(String name) {
        BankFront f = fronts.get(name);
        if (f == null) {
            throw new IllegalArgumentException("handler " + name + " not started; started: " + fronts.keySet());
        }
        return f.port();
    }

    /** Names of the handlers started, in start order. */
    public Set<String> started() {
        return fronts.keySet();
    }

    public Ledger ledger() {
        return ledger;
    }

    /** Stops every handler; idempotent. */
    public void stop() {
        for (BankFront f : fronts.values()) {
            f.stop();
        }
    }

    /** See the class comment. Runs until killed. */
    public static void main(String[] args) throws Exception {
        String data = null;
        boolean quiet = false;
        Map<String, Integer> ports = new LinkedHashMap<>();
        List<String> rest = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if ("--data".equals(a) && i + 1 < args.length) {
                data = args[++i];
            } else if (a.startsWith("--data=")) {
                data = a.substring("--data=".length());
            } else if ("--settings".equals(a) && i + 1 < args.length) {
                ports.putAll(settingsPorts(args[++i]));
            } else if ("--quiet".equals(a)) {
                quiet = true;
            } else if ("--help".equals(a) || "-h".equals(a)) {
                usage(System.out);
                return;
            } else {
                rest.add(a);
            }
        }
        for (String a : rest) {
            int eq = a.indexOf('=');
            String name = eq < 0 ? a : a.substring(0, eq);
            if (!FACTORIES.containsKey(name)) {
                System.err.println("unknown handler or option: " + a);
                usage(System.err);
                System.exit(2);
            }
            try {
                ports.put(name, eq < 0 ? 0 : Integer.parseInt(a.substring(eq + 1).trim()));
            } catch (NumberFormatException e) {
                System.err.println("bad port in " + a);
                System.exit(2);
            }
        }
        if (ports.isEmpty()) {
            for (String name : FACTORIES.keySet()) {
                ports.put(name, 0);
            }
        }
        Ledger ledger;
        if (data == null) {
            ledger = Ledger.loadDefault();
        } else {
            try (InputStream in = new FileInputStream(data)) {
                ledger = Ledger.load(in);
            }
        }
        final BankFrontServer server = start(ledger, ports, quiet ? null : System.out);
        for (String name : server.started()) {
            System.out.println(name + " listening on 127.0.0.1:" + server.port(name));
        }
        System.out.println("ledger: " + (data == null ? "default (" + Ledger.DEFAULT_RESOURCE + ")" : data)
                + ", " + ledger.accounts().size() + " accounts; Ctrl-C to stop");
        System.out.flush();
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        stopped.await();
    }

    /**
     * Handler name to port from the platform's data: each aqap_bank_login whose bank_version names a handler,
     * at the exchangePort of its aqap_bank_login_config.
     */
    static Map<String, Integer> settingsPorts(String file) throws IOException {
        JsonObject data;
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        }
        Map<String, String> versions = new HashMap<>();
        for (JsonElement login : data.getAsJsonArray("aqap_bank_login")) {
            JsonObject row = login.getAsJsonObject();
            versions.put(row.get("number").getAsString(), row.get("bank_version").getAsString());
        }
        Map<String, Integer> ports = new LinkedHashMap<>();
        for (JsonElement config : data.getAsJsonArray("aqap_bank_login_config")) {
            JsonObject row = config.getAsJsonObject();
            String version = versions.get(row.get("bank_login").getAsString());
            if ("exchangePort".equals(row.get("bank_config_id").getAsString()) && FACTORIES.containsKey(version)) {
                ports.put(version, row.get("bank_config_value").getAsInt());
            }
        }
        return ports;
    }

    private static void usage(PrintStream out) {
        out.println("usage: java -cp <classpath> " + BankFrontServer.class.getName()
                + " [--data ledger.json] [--settings data.json] [--quiet] [NAME=PORT ...]");
        out.println("  handlers: " + handlerNames() + "; PORT 0 = free port; no NAME=PORT starts all on free ports");
    }
}
