/*
 * Holds a single Curator client, created by getClient on the first call to any public method.
 * getClient uses double-checked locking on a volatile field. The ZooKeeper address comes from a
 * system property. The node helpers catch their exceptions, log them and return null or false, so
 * callers never see ZooKeeper errors from them. getSemaphore builds a new semaphore object on each
 * call.
 */
package kd.ebg.aqap.common.core.cluster;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import kd.ebg.aqap.common.framework.frame.EBGLogger;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.KeeperException;
import org.springframework.stereotype.Component;

/**
 * 集群协调（ZooKeeper，Curator 客户端）
 * 地址取自系统属性 ebg.zookeeper.url（默认 127.0.0.1:2181），第一次使用时连接
 */
@Component
public class ClusterManager {

    private static EBGLogger logger = EBGLogger.getInstance().getLogger(ClusterManager.class);

    /**
     * Name of the system property that holds the ZooKeeper connection string.
     */
    public static final String ZOOKEEPER_URL = "ebg.zookeeper.url";

    private static final String DEFAULT_ZOOKEEPER_URL = "127.0.0.1:2181";

    /**
     * How long the first use waits for the connection before going on unconnected.
     */
    private static final int CONNECT_WAIT_SECONDS = 10;

    /**
     * Volatile so a thread skipping the lock sees the client only after it has been started.
     */
    private volatile CuratorFramework client;

    /**
     * 分布式信号量，节点为 /semaphore/{key}，最多 count 个持有者
     */
    public InterProcessSemaphoreV2 getSemaphore(String key, int count) {
        // Callers that pass the same key share the node /semaphore/key.
        return new InterProcessSemaphoreV2(getClient(), "/semaphore/" + key, count);
    }

    /**
     * 是否与 ZooKeeper 保持连接
     */
    public boolean isConnection() {
        // The first call to this method can itself create the client and wait up to
        // CONNECT_WAIT_SECONDS.
        return getClient().getZookeeperClient().isConnected();
    }

    /**
     * 节点的值（UTF-8），节点不存在或没有值时为 null
     */
    public String getNodeValue(String nodePath) {
        try {
            // A missing node and a read failure both give null, so callers cannot tell them apart.
            byte[] data = getClient().getData().forPath(nodePath);
            return data == null ? null : new String(data, StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            logger.error("读取zk节点失败：" + nodePath, e);
            return null;
        }
    }

    /**
     * 把节点的值设为当前时间戳（毫秒）
     */
    public void setNodeValue(String nodePath) {
        setNodeValue(nodePath, String.valueOf(System.currentTimeMillis()));
    }

    public void setNodeValue(String nodePath, String value) {
        try {
            // setData does not create the node. On a missing node the exception is logged and the
            // value is not stored.
            getClient().setData().forPath(nodePath, value.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("设置zk节点值失败：" + nodePath, e);
        }
    }

    /**
     * 删除节点，返回是否已删除（节点本就不存在也算已删除）
     */
    public boolean deleteNode(String nodePath) {
        try {
            // Any failure other than a missing node, such as a lost connection, is logged and
            // gives false.
            getClient().delete().forPath(nodePath);
            return true;
        } catch (KeeperException.NoNodeException e) {
            return true;
        } catch (Exception e) {
            logger.error("删除zk节点失败：" + nodePath, e);
            return false;
        }
    }

    public boolean isExistedNode(String nodePath) {
        try {
            // checkExists gives a Stat, or null when the node is absent.
            return getClient().checkExists().forPath(nodePath) != null;
        } catch (Exception e) {
            logger.error("检查zk节点失败：" + nodePath, e);
            return false;
        }
    }

    private CuratorFramework getClient() {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    String url = System.getProperty(ZOOKEEPER_URL, DEFAULT_ZOOKEEPER_URL);
                    // The retry policy starts at 1000 ms between attempts and retries up to 3
                    // times per operation.
                    CuratorFramework newClient = CuratorFrameworkFactory.newClient(url,
                            new ExponentialBackoffRetry(1000, 3));
                    newClient.start();
                    try {
                        // On timeout the client is still kept and used, so later calls run against
                        // a client that may not be connected yet.
                        if (!newClient.blockUntilConnected(CONNECT_WAIT_SECONDS, TimeUnit.SECONDS)) {
                            logger.error("连接zookeeper超时：" + url);
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and stops waiting; the client is still
                        // assigned.
                        Thread.currentThread().interrupt();
                    }
                    // Assigned only after start and the wait, so no thread gets a client that has
                    // not been started.
                    client = newClient;
                }
            }
        }
        return client;
    }
}
