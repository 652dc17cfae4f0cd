/*
 * Exercises the paging loop of the detail and balance templates against a real loopback HTTP
 * server. Each test installs a request context whose parameters point at that server and sends
 * through a small subclass whose pack writes the current page number. It then checks the merged
 * records and the bodies the server received. The subclasses advance the page and read the
 * last-page flag in parse, which is how the templates learn when to stop.
 */
package kd.ebg.aqap.business;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import kd.ebg.aqap.business.balance.atomic.AbstractBalanceImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.business.balance.bank.BankBalanceRequest;
import kd.ebg.aqap.business.balance.bank.EBBankBalanceResponse;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.DetailInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The paging loop of the detail and balance templates, against a loopback HTTP front-end that
 * answers "page" with two records per page and marks page 2 as the last.
 */
public class PagingTemplateTest {

    private HttpServer server;
    /**
     * Synchronized because the server's handler threads append to it while the test thread reads
     * it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below; a backlog of 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String page = read(exchange.getRequestBody());
            // Each request body is one page number, kept in arrival order for the assertions.
            received.add(page);
            // "records;last": two records named after the page, last when the page is 2
            byte[] answer = (page + "a," + page + "b;" + "2".equals(page)).getBytes(StandardCharsets.UTF_8);
            // Example: body "1" gets "1a,1b;false" and body "2" gets "2a,2b;true"; the length is
            // sent up front because the size is known.
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        // The parameter lookup answers the five keys below and null for any other key.
        EBContext context = EBContext.builder().customID("c1").bankLoginID("l1").build();
        context.setParameter(key -> {
            switch (key) {
                case "ip": return "127.0.0.1";
                case "exchangePort": return port;
                case "exchangeProtocol": return "HTTP";
                case "charset": return "UTF-8";
                case "timeout": return "1";
                default: return null;
            }
        });
        // Installed before each test and removed after it, so one test never sees another's
        // context.
        EBContext.setContext(context);
    }

    @After
    public void stop() {
        // A stop delay of 0 shuts the server down at once.
        server.stop(0);
        EBContext.removeContext();
    }

    @Test
    public void pagedDetailStartsAtPageZeroAndMergesUntilLastPage() {
        // Trace: pages "0", "1" and "2" each add 2 records, and page 2's true flag stops the loop,
        // giving 6 records from "0a" to "2b".
        EBBankDetailResponse response = new PagedDetail(true).hisDetail(new BankDetailRequest());
        assertEquals(6, response.getDetails().size());
        assertEquals("0a", response.getDetails().get(0).getExplanation());
        assertEquals("2b", response.getDetails().get(5).getExplanation());
        assertEquals(java.util.Arrays.asList("0", "1", "2"), received);
    }

    @Test
    public void unpagedDetailMakesOneExchange() {
        // pack sends "0" and parse ignores the flag, so one exchange returns 2 records and the
        // last process flag recorded is the parse step.
        EBBankDetailResponse response = new PagedDetail(false).detail(new BankDetailRequest());
        assertEquals(2, response.getDetails().size());
        assertEquals(1, received.size());
        assertEquals(AbstractDetailImpl.PROCESS_PARSE, EBContext.getContext().getProcessFlag());
    }

    @Test
    public void pagedBalanceMergesEveryPage() {
        // Same three-page loop, with each page's 2 balances merged into 6.
        EBBankBalanceResponse response = new PagedBalance().balance(new BankBalanceRequest());
        assertEquals(6, response.getBalances().size());
        assertEquals(java.util.Arrays.asList("0", "1", "2"), received);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads 256 bytes at a time until end of stream, then decodes the whole body as UTF-8, so
        // multi-byte characters split across reads stay intact.
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Sends the current page; parse moves to the next page and takes the last-page flag from the
     * answer.
     */
    private static class PagedDetail extends AbstractDetailImpl {
        /**
         * Switches both isSupportPage and the page handling in pack and parse.
         */
        private final boolean paged;

        PagedDetail(boolean paged) {
            this.paged = paged;
        }

        @Override
        public boolean isSupportPage() {
            return paged;
        }

        @Override
        public String pack(BankDetailRequest request) {
            // Unpaged mode always sends "0", so the server answers with the first page and the
            // flag false.
            return paged ? getCurrentPage() : "0";
        }

        @Override
        public EBBankDetailResponse parse(BankDetailRequest request, String responseStr) {
            // parts[0] holds the comma-separated records and parts[1] the last-page flag text.
            String[] parts = responseStr.split(";");
            if (paged) {
                // The page advances before the flag is read, so the next pack already sends the
                // following page; Boolean.parseBoolean gives false for anything but "true".
                setCurrentPage(Integer.parseInt(getCurrentPage()) + 1);
                setLastPage(Boolean.parseBoolean(parts[1]));
            }
            List<DetailInfo> details = new ArrayList<>();
            for (String name : parts[0].split(",")) {
                DetailInfo info = new DetailInfo();
                // The record name is stored as the explanation so the test can check the merge
                // order.
                info.setExplanation(name);
                details.add(info);
            }
            return new EBBankDetailResponse(details);
        }

        @Override
        public String getDeveloper() {
            return "";
        }

        @Override
        public String getBizCode() {
            return "";
        }

        @Override
        public String getBizDesc() {
            return "";
        }
    }

    private static class PagedBalance extends AbstractBalanceImpl {
        @Override
        public boolean isSupportPage(BankBalanceRequest request) {
            // Paging is always on for balances in this fixture, whatever the request.
            return true;
        }

        @Override
        public String pack(BankBalanceRequest request) {
            return getCurrentPage();
        }

        @Override
        public EBBankBalanceResponse parse(BankBalanceRequest request, String responseStr) {
            String[] parts = responseStr.split(";");
            setCurrentPage(Integer.parseInt(getCurrentPage()) + 1);
            setLastPage(Boolean.parseBoolean(parts[1]));
            List<BalanceInfo> balances = new ArrayList<>();
            for (String name : parts[0].split(",")) {
                BalanceInfo info = new BalanceInfo();
                // The record name is carried in the currency field, and the balance is fixed at
                // one.
                info.setBankCurrency(name);
                info.setCurrentBalance(BigDecimal.ONE);
                balances.add(info);
            }
            return new EBBankBalanceResponse(balances);
        }

        @Override
        public String getDeveloper() {
            return "";
        }

        @Override
        public String getBizCode() {
            return "";
        }

        @Override
        public String getBizDesc() {
            return "";
        }
    }
}
