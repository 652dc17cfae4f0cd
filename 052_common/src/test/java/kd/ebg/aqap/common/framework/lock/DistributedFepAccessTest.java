/*
 * Runs DistributedFepAccess against an embedded ZooKeeper to check that a bank login admits one
 * holder at a time. A query-type business gives up after the consumer timeout, while a payment
 * keeps waiting. The lock rows and request records read through QueryServiceHelper follow each
 * grant and release. The ZooKeeper address and the timeout reach the code only through system
 * properties set once for the class.
 */
package kd.ebg.aqap.common.framework.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.common.exception.EBLoginAccessException;
import kd.ebg.aqap.common.framework.context.EBContext;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DistributedFepAccessTest {

    private static TestingServer zookeeper;

    @BeforeClass
    public static void startZookeeper() throws Exception {
        // A free port is found by binding and closing a socket, then handed to the ZooKeeper
        // instance.
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The trailing true starts the server at once; clientPortAddress binds it to loopback.
        zookeeper = new TestingServer(new InstanceSpec(null, port, -1, -1, true, -1, -1, -1,
                Collections.<String, Object>singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
        System.setProperty("ebg.zookeeper.url", zookeeper.getConnectString());
        // a query-type business waits at most this long for the lock
        System.setProperty("dubbo.consumer.timeout", "1500");
    }

    @AfterClass
    public static void stopZookeeper() throws Exception {
        System.clearProperty("dubbo.consumer.timeout");
        zookeeper.close();
    }

    @Test
    public void admitsOneHolderAtATimeAndRecordsIt() throws Exception {
        // With the value 1, a second lock call is refused or blocked while the first holder has
        // not released, as the test goes on to show.
        DistributedFepAccess access = new DistributedFepAccess("fep_login-7", 1);
        // Two threads are used so that the waiting payment does not queue behind the refused
        // query.
        ExecutorService others = Executors.newFixedThreadPool(2);
        try {
            useContext("pay", "req-1");
            access.lock();
            DynamicObjectCollection rows = lockRows();
            assertEquals(1, rows.size());
            // A held lock is recorded as a lease node under /semaphore/fep_login-7/leases/ with
            // status A.
            assertTrue(rows.get(0).getString("lock_path").startsWith("/semaphore/fep_login-7/leases/"));
            assertEquals("A", rows.get(0).getString("status"));
            assertFalse(access.isFree());

            // a balance query gives up after the configured wait
            Future<?> query = others.submit(() -> {
                // Each worker sets its own context because EBContext is per thread; the business
                // name decides whether lock waits or gives up.
                useContext("balance", "req-2");
                access.lock();
            });
            try {
                // The query fails after about the 1.5 s consumer timeout, well within this 10 s
                // bound, and the failure arrives wrapped in ExecutionException.
                query.get(10, TimeUnit.SECONDS);
                fail("the second holder got the lock");
            } catch (ExecutionException e) {
                assertTrue(e.getCause() instanceof EBLoginAccessException);
            }

            // a payment waits until the first holder releases
            Future<?> payment = others.submit(() -> {
                useContext("pay", "req-3");
                access.lock();
                access.release();
            });
            try {
                // A one-second timeout here shows the payment is still blocked, not failed.
                payment.get(1, TimeUnit.SECONDS);
                fail("the payment did not wait for the lock");
            } catch (TimeoutException expected) {
                // still waiting
            }
            // Releasing the main holder lets the payment acquire, release and finish.
            access.release();
            payment.get(10, TimeUnit.SECONDS);
            // Release removes the lock row, so no rows remain for login-7.
            assertEquals(0, lockRows().size());
            assertTrue(access.isFree());

            // each granted request leaves a request record
            DynamicObjectCollection records = QueryServiceHelper.query("aqap_bank_req_record",
                    "request_id,type,bank_login_id", QFilter.of("bank_login_id=?", "login-7").toArray(), "request_id");
            // Only req-1 and req-3 were granted, and the refused req-2 leaves no record; ordering
            // by request_id puts req-1 first.
            assertEquals(2, records.size());
            assertEquals("req-1", records.get(0).getString("request_id"));
            assertEquals("req-3", records.get(1).getString("request_id"));
            assertEquals("pay", records.get(1).getString("type"));
        } finally {
            others.shutdownNow();
            EBContext.removeContext();
        }
    }

    private static DynamicObjectCollection lockRows() {
        return QueryServiceHelper.query(DistributedFepAccess.entityName, "lock_path,status",
                QFilter.of("bank_login=?", "login-7").toArray());
    }

    private static void useContext(String bizName, String requestSeqID) {
        EBContext.setContext(EBContext.builder().customID("custom-1").bankVersionID("CMB_DC")
                .bankLoginID("login-7").bizName(bizName).requestSeqID(requestSeqID).build());
    }
}
