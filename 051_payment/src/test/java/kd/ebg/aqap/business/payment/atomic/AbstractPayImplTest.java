/*
 * Tests drive TestPayImpl through pay() over a FakeConnection that fails on open, fails on read,
 * or returns a fixed answer, and then check the state each PaymentInfo ends up in. A payment that
 * never left is expected to be FAIL, so it can be resent. A payment that was written but got no
 * result is expected to be UNKNOWN, so it is queried later. The last test checks how the query
 * implementation is derived from the pay implementation and when it matches a payment. Each test
 * gets its own EBContext, set in setUp and removed in tearDown.
 */
package kd.ebg.aqap.business.payment.atomic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.exception.EBPayFailException;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.PaymentInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The pay template's state rules: not sent means FAIL (resend), sent without a known result means
 * UNKNOWN (query); and the query implementation a payment is later queried with.
 */
public class AbstractPayImplTest {

    @Before
    public void setUp() {
        // Sets a fresh context before each test, since paymentsSentWithoutAnswerAreUnknown reads
        // the throwable stored in it after pay returns.
        EBContext.setContext(EBContext.builder().customID("pay-test").build());
    }

    @After
    public void tearDown() {
        // Removes the context so a throwable stored by one test is not seen by the next.
        EBContext.removeContext();
    }

    @Test
    public void paymentsNotSentFail() {
        // failOpen is true, so openConnection throws before anything is written.
        TestPayImpl pay = new TestPayImpl(new FakeConnection(true, false, ""));
        List<PaymentInfo> infos = payments("D1", "D2");
        try {
            pay.pay(new BankPayRequest(infos));
            // Reached only if pay returns normally, so the test demands an EBPayFailException.
            fail();
        } catch (EBPayFailException expected) {
            // nothing reached the bank
        }
        // Every payment in the batch is expected to be FAIL, not only the first.
        assertState(PaymentState.FAIL, infos.get(0));
        assertState(PaymentState.FAIL, infos.get(1));
    }

    @Test
    public void paymentsSentWithoutAnswerAreUnknown() {
        // Open succeeds and getInputStream throws, so the request is written but no answer is
        // read.
        FakeConnection connection = new FakeConnection(false, true, "");
        List<PaymentInfo> infos = payments("D1", "D2");
        try {
            new TestPayImpl(connection).pay(new BankPayRequest(infos));
            fail();
        } catch (EBServiceException expected) {
            // the bank may hold the payments
        }
        // The full request reached the output stream: "PAY:" followed by the ids in request order.
        assertEquals("PAY:D1,D2", connection.sent());
        assertState(PaymentState.UNKNOWN, infos.get(0));
        // Besides UNKNOWN, a submit time, the throwable in the context and a closed connection are
        // all expected after a read failure.
        assertNotNull(infos.get(0).getSubmitSuccessTime());
        assertNotNull(EBContext.getContext().getThrowableAfterSend());
        assertTrue(connection.closed);
    }

    @Test
    public void paymentsWithoutResultInAnswerAreUnknown() {
        List<PaymentInfo> infos = payments("D1", "D2", "D3");
        // In "D1=OK;D3=NO", D1 is answered OK and D3 is answered NO, while D2 is not mentioned at
        // all.
        EBBankPayResponse response = new TestPayImpl(new FakeConnection(false, false, "D1=OK;D3=NO"))
                .pay(new BankPayRequest(infos));
        // The response carries all three payments, including D2, which had no answer.
        assertEquals(3, response.getPaymentInfos().size());
        assertState(PaymentState.SUCCESS, infos.get(0));
        // D2 started as PACKAGED and is expected to move to UNKNOWN because the answer said
        // nothing about it.
        assertState(PaymentState.UNKNOWN, infos.get(1));
        assertState(PaymentState.FAIL, infos.get(2));
        // The bank's own code is kept as the bank status.
        assertEquals("NO", infos.get(2).getBankStatus());
    }

    @Test
    public void queryImplementationFollowsPayImplementation() {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        busiImplInfo.setImplName(TestPayImpl.class.getName());
        // The query name is expected to come from TestPayImpl.defaultQueryClass.
        assertEquals(TestQueryPayImpl.class.getName(), busiImplInfo.getQueryImplName());

        PaymentInfo info = payments("D1").get(0);
        info.setImplClassName(TestPayImpl.class.getName());
        // The info names TestPayImpl as its pay implementation and has no query implementation
        // set, so the match is true.
        assertTrue(new TestQueryPayImpl().match(info));
        info.setQueryImplClassName("other.QueryPayImpl");
        // Once another query implementation is named on the payment, TestQueryPayImpl no longer
        // matches.
        assertTrue(!new TestQueryPayImpl().match(info));
    }

    /**
     * Each payment starts PACKAGED with sub-business type "pay". The tests later read these same
     * objects, expecting pay to have set their states.
     */
    private static List<PaymentInfo> payments(String... bankDetailSeqIDs) {
        PaymentInfo[] infos = new PaymentInfo[bankDetailSeqIDs.length];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new PaymentInfo();
            infos[i].setBankDetailSeqID(bankDetailSeqIDs[i]);
            infos[i].setSubBizType("pay");
            infos[i].setStatus(PaymentState.PACKAGED.getId());
        }
        return Arrays.asList(infos);
    }

    private static void assertState(PaymentState state, PaymentInfo info) {
        // Checks both the id and the name, so status and statusName must be set together.
        assertEquals(state.getId(), info.getStatus());
        assertEquals(state.name(), info.getStatusName());
    }

    /**
     * Sends "PAY:id,id"; the answer "id=OK;id=NO" gives SUCCESS or FAIL, other payments get nothing.
     */
    public static class TestPayImpl extends AbstractPayImpl {
        private final FakeConnection connection;

        public TestPayImpl() {
            // The no-arg form leaves the connection null.
            this(null);
        }

        TestPayImpl(FakeConnection connection) {
            this.connection = connection;
        }

        @Override
        public ConnectionFactory getConnectionFactory() {
            // getConnection ignores the factory and returns the fake connection, so null is enough
            // here.
            return null;
        }

        @Override
        public IConnection getConnection(ConnectionFactory factory) {
            return connection;
        }

        @Override
        public String pack(BankPayRequest request) {
            StringBuilder ids = new StringBuilder();
            for (PaymentInfo info : request.getPaymentInfos()) {
                // Puts a comma before every id except the first, so D1 and D2 give "D1,D2".
                ids.append(ids.length() == 0 ? "" : ",").append(info.getBankDetailSeqId());
            }
            return "PAY:" + ids;
        }

        @Override
        public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
            for (String result : responseStr.split(";")) {
                // Each field has the form id=code. pair[0] selects the payment by its bank detail
                // sequence id. A code of "OK" gives SUCCESS; any other code gives FAIL.
                String[] pair = result.split("=");
                PaymentInfo info = EBGBusinessUtils.selectPaymentInfo(request.getPaymentInfoAsArray(), pair[0]);
                PaymentState state = "OK".equals(pair[1]) ? PaymentState.SUCCESS : PaymentState.FAIL;
                // pair[1] is passed as the fourth argument, and
                // paymentsWithoutResultInAnswerAreUnknown reads it back as the bank status "NO".
                EBGBusinessUtils.setPaymentState(info, state, "", pair[1], "");
            }
            // Wraps every payment in the request, answered or not.
            return new EBBankPayResponse(request.getPaymentInfos());
        }

        @Override
        public boolean match(PaymentInfo paymentInfo) {
            return true;
        }

        @Override
        public int getBatchSize() {
            return 10;
        }

        @Override
        public Class<? extends IQueryPay> defaultQueryClass() {
            // Used for BusiImplInfo.getQueryImplName in
            // queryImplementationFollowsPayImplementation.
            return TestQueryPayImpl.class;
        }

        @Override
        public String getDeveloper() {
            return "test";
        }

        @Override
        public String getBizCode() {
            return "PAY";
        }

        @Override
        public String getBizDesc() {
            return "test pay";
        }
    }

    /**
     * Only its class name and the match it inherits are exercised here, so pack and parse are
     * empty stubs.
     */
    public static class TestQueryPayImpl extends AbstractQueryPayImpl {
        @Override
        public String pack(BankPayRequest request) {
            return "";
        }

        @Override
        public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
            return null;
        }

        @Override
        public int getBatchSize() {
            return 10;
        }

        @Override
        public String getDeveloper() {
            return "test";
        }

        @Override
        public String getBizCode() {
            return "QUERY";
        }

        @Override
        public String getBizDesc() {
            return "test query";
        }
    }

    /**
     * Stands in for the bank link. Two flags choose whether opening or reading throws, written
     * bytes are kept for sent(), and closeConnection is recorded.
     */
    static class FakeConnection implements IConnection {
        private final boolean failOpen;
        private final boolean failRead;
        private final String answer;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Set only by closeConnection, and checked after a read failure.
         */
        boolean closed;

        FakeConnection(boolean failOpen, boolean failRead, String answer) {
            this.failOpen = failOpen;
            this.failRead = failRead;
            this.answer = answer;
        }

        String sent() {
            // Decodes everything written so far as UTF-8.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }

        @Override
        public void openConnection() throws IOException {
            if (failOpen) {
                throw new IOException("connection refused");
            }
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (failRead) {
                throw new IOException("read timed out");
            }
            // Each call returns a new stream, read from the start of the answer.
            return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public OutputStream getOutputStream() {
            return out;
        }

        @Override
        public int getResponseCode() {
            return 200;
        }

        @Override
        public void closeConnection() {
            closed = true;
        }

        @Override
        public String getUrl() {
            return "fake://front";
        }
    }
}
