/*
 * Limits how many threads across the cluster may use one bank front-end machine at once, through a
 * Curator InterProcessSemaphoreV2 named by key with concurrencyCount leases. lock() first clears
 * monitor rows of the current bank login older than 30 minutes, along with their ZooKeeper nodes.
 * It then acquires a lease, remembers it by thread name and in a ThreadLocal, and writes the
 * lease's details both to its node and to a row in the monitor entity. release() returns the lease
 * and deletes that row. record() keeps wait and processing times in the request's running params,
 * and the end of processing triggers store(), which saves a MonitorRequestInfo; lock() and
 * release() must run on the same thread, since the lease is looked up per thread.
 */
package kd.ebg.aqap.common.framework.lock;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.common.cache.CosmicCache;
import kd.ebg.aqap.common.core.cluster.ClusterManager;
import kd.ebg.aqap.common.core.cluster.SingleNodeIDGetter;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.entity.EBException;
import kd.ebg.aqap.common.exception.EBConnection;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBExceptionEnum;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.BankBundleManager;
import kd.ebg.aqap.common.framework.frame.BankVersion;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.services.BankLoginConfigService;
import kd.ebg.aqap.common.model.BankLoginConfigKey;
import kd.ebg.aqap.common.model.monitor.MonitorRequestInfo;
import kd.ebg.aqap.common.model.repository.BankReqRecordRepository;
import kd.ebg.aqap.common.utils.JsonUtil;
import kd.ebg.aqap.common.utils.SpringContextUtil;

import org.apache.curator.CuratorConnectionLossException;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreV2;
import org.apache.curator.framework.recipes.locks.Lease;
import org.apache.zookeeper.KeeperException;

public class DistributedFepAccess implements FEPAccess {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(DistributedFepAccess.class);

    /**
     * Monitor entity holding one row per held lease; rows are tied back to a lease only through
     * lock_path.
     */
    public static final String entityName = "aqap_login_lock_monitor";

    /**
     * Columns read by freeExpiredLock; only time_stamp and lock_path are used from the result.
     */
    public static final String properties = "time_stamp,thread_name,biz_type,date_time,node,log_no,trace_no," +
            "bank_version,bank_login,lock_path";

    /**
     * Values passed to record(): TYPE_START stores a start time, and TYPE_END turns it into an
     * elapsed duration.
     */
    private static final Integer TYPE_START = 0;

    private static final Integer TYPE_END = 1;

    /**
     * Business names that wait at most timeout ms for a lease; any other name, including an empty
     * one, waits without limit.
     */
    private List<String> toType = Arrays.asList("balance", "batchBalance", "detail", "queryPay", "queryOverseaPay", "queryLinkpay");

    /**
     * Semaphore name, and also the middle part of every lease path /semaphore/<key>/leases/<node>.
     */
    private String key;
    /**
     * Bounded wait in milliseconds, 60000 unless the dubbo.consumer.timeout system property parses
     * as an int.
     */
    private int timeout = 60 * 1000;
    private int concurrencyCount;

    /**
     * Stays null when no ClusterManager bean is found at construction.
     */
    private InterProcessSemaphoreV2 semaphore;
    /**
     * Leases of this instance keyed by thread name, so release() finds a lease here only on a
     * thread with the same name.
     */
    private ConcurrentMap<String, Lease> leaseConcurrentMap;
    /**
     * Static, so shared by every instance; release() checks a lease against this instance's map or
     * lease path before returning it.
     */
    static ThreadLocal<Lease> leaseThreadLocal = new ThreadLocal<>();

    public DistributedFepAccess(String key, int concurrencyCount) {
        String dubboTimeOut = System.getProperty("dubbo.consumer.timeout");
        if (StringUtils.isNotEmpty(dubboTimeOut)) {
            try {
                // A value that doesn't parse keeps the 60000 ms default; the error is only logged.
                timeout = Integer.parseInt(dubboTimeOut);
            } catch (NumberFormatException e) {
                logger.error("超时时间格式转换异常", e);
            }
        }
        this.key = key;
        // Zero or negative counts become 1, so the semaphore has at least one lease.
        if (concurrencyCount > 0) {
            this.concurrencyCount = concurrencyCount;
        } else {
            this.concurrencyCount = 1;
        }
        ClusterManager clusterManager = SpringContextUtil.getBean(ClusterManager.class);
        if (clusterManager == null) {
            logger.error("clusterManager为空");
        } else {
            // The semaphore is obtained once here and reused for every lock and release on this
            // instance.
            semaphore = clusterManager.getSemaphore(key, this.concurrencyCount);
        }
        leaseConcurrentMap = new ConcurrentHashMap<>(32);
    }
    // 获取值
    private String getValue(String nodePath) {
        // Each node helper looks up the ClusterManager bean anew rather than keeping it.
        ClusterManager clusterManager = SpringContextUtil.getBean(ClusterManager.class);
        return clusterManager.getNodeValue(nodePath);
    }

    // 设置值
    private void setNodeTime(String nodePath) {
        ClusterManager clusterManager = SpringContextUtil.getBean(ClusterManager.class);
        clusterManager.setNodeValue(nodePath);
    }

    // 设置值
    private void setNodeInfo(String nodePath) {
        ClusterManager clusterManager = SpringContextUtil.getBean(ClusterManager.class);
        EBContext context = EBContext.getContext();
        String bizName = context.getBizName();
        String logNo = context.getLogger_batch_no();
        // Keys here are read back by saveLockInfo under the same names, so a renamed key must be
        // changed in both places.
        Map<String, String> map = new HashMap<>(16);
        map.put("timeStamp", String.valueOf(System.currentTimeMillis()));
        map.put("threadName", Thread.currentThread().getName());
        map.put("bizType", bizName);
        map.put("dateTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        map.put("node", SpringContextUtil.getBean(SingleNodeIDGetter.class).nodeID());
        map.put("logNo", logNo);
        map.put("traceNo", RequestContext.get().getTraceId());
        map.put("bankVersion", context.getBankVersionID());
        map.put("bankLogin", context.getBankLoginID());
        map.put("lockPath", nodePath);
        String jsonStr = JsonUtil.toJson(map);
        // The JSON goes onto the lease's own node, then the same data is stored as a monitor row
        // so freeExpiredLock can find the lease later by bank login.
        clusterManager.setNodeValue(nodePath, jsonStr);
        saveLockInfo(map);
    }

    //删除zk节点
    private boolean deleteNode(String nodePath) {
        ClusterManager clusterManager = SpringContextUtil.getBean(ClusterManager.class);
        return clusterManager.deleteNode(nodePath);
    }

    private boolean isExisted(String nodePath) {
        ClusterManager clusterManager = SpringContextUtil.getBean(ClusterManager.class);
        return clusterManager.isExistedNode(nodePath);
    }

    // 获取前置机锁详细信息
    private void checkParticipantNodes() {
        try{
            // Lists the lease node names currently held under this semaphore, by any process.
            Collection<String> collection = semaphore.getParticipantNodes();
            StringBuilder sb = new StringBuilder();
            if (collection.size() > 0) {
                sb.append(ResManager.loadKDString("当前存在前置机锁ZK节点:","DistributedFepAccess_0",
                        "ebg-aqap-common", new Object[0]))
                        .append("\r\n");
                for (String e : collection) {
                    sb.append("/semaphore/").append(key).append("/leases/").append(e).append("\r\n");
                    // 获取zk节点上的值
                    String nodePath = "/semaphore/"+key+"/leases/"+e;
                    String value = getValue(nodePath);
                    logger.info("前置机锁[ "+e+" ]节点值为：" + value);
                    // 值为时间戳，据此判断节点是否过期
                    if(StringUtils.isNotEmpty(value)){
                        try{
                            Long ll = Long.valueOf(value);
                            if ((System.currentTimeMillis() - ll) > 60 * 60 * 1000L) {
                                //超过有效时间，删除该节点
                                deleteNode(nodePath);
                                logger.info("前置机锁[ "+ e + " ]节点过期，有效时间：3600s");
                            }
                        }catch (NumberFormatException e1){
                            logger.info("临时锁节点存储的值不为数字类型，重新设置为时间戳");
                            setNodeTime(nodePath);
                        }
                    }
                }
                logger.info(sb.toString());
            }
        }catch (Exception e){
            // NoNodeException means the semaphore path doesn't exist, so no lease is held; other
            // errors are only logged and never thrown.
            if(e instanceof KeeperException.NoNodeException){
                logger.info("当前前置机锁未占用");
            }else{
                logger.error(e.getMessage());
            }
        }
    }

    @Override
    public void lock() {
        // The connection is checked before any ZooKeeper call; a lost connection ends in the
        // EBConnection branch of the catch below.
        boolean isConnected = SpringContextUtil.getBean(ClusterManager.class).isConnection();
        try {
            if (!isConnected) {
                throw new EBConnection(ResManager.loadKDString("失去与zookeeper连接", "DistributedFepAccess_4",
                        "ebg-aqap-common", new Object[0]));
            }
            logger.info("准备获取分布式授权，线程：" + Thread.currentThread().getName());
            // 清理过期的锁
            freeExpiredLock();
            EBContext context = EBContext.getContext();
            String bizName = context.getBizName();
            // waitTime holds the start epoch millis until record(..., TYPE_END) below replaces it
            // with the elapsed wait.
            record("waitTime", TYPE_START);
            Lease acquire;
            if (StringUtils.isNotEmpty(bizName) && toType.contains(bizName)) {
                // Curator's timed acquire returns null on timeout instead of throwing, hence the
                // null check.
                acquire = semaphore.acquire(timeout, TimeUnit.MILLISECONDS);
                if (acquire == null) {
                    throw EBExceiptionUtil.serviceException(
                            String.format(ResManager.loadKDString("等待前置机锁超时，超时时间：%s", "DistributedFepAccess_9",
                                            "ebg-aqap-common", new Object[0]),
                                    timeout));
                }
            } else {
                // Blocks until a lease is free, with no upper bound.
                acquire = semaphore.acquire();
            }
            record("waitTime", TYPE_END);
            // Also guards the unbounded branch; the bounded branch has already thrown on null.
            if (acquire == null) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("Lease为空值", "DistributedFepAccess_2",
                        "ebg-aqap-common", new Object[0]));
            }
            // Both the map and the ThreadLocal are filled, so release() can find the lease either
            // way.
            leaseConcurrentMap.put(Thread.currentThread().getName(), acquire);
            leaseThreadLocal.set(acquire);
            // This path format must match the ones built in release() and read in freeExpiredLock,
            // since monitor rows are deleted by this exact string.
            String nodePath = "/semaphore/" + key + "/leases/" + acquire.getNodeName();
            setNodeInfo(nodePath);
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("获取分布式授权成功，", "DistributedFepAccess_3",
                    "ebg-aqap-common", new Object[0]));
            sb.append(nodePath);
            logger.info(sb.toString());
            // processTime starts only after the lease is held and the node info written, and ends
            // in release().
            record("processTime", TYPE_START);
        } catch (Exception e) {
            // Failures map to three messages: a lost connection found up front, connection loss
            // reported by Curator or ZooKeeper, and any other error; each is rethrown as a login
            // access exception with the cause kept.
            if (e instanceof EBConnection) {
                throw EBExceiptionUtil
                        .loginAccessException(
                                String.format(ResManager.loadKDString("获取分布式锁失败,连接异常：%s", "DistributedFepAccess_10",
                                        "ebg-aqap-common", new Object[0]), e.getMessage()),
                                e);
            } else if (e instanceof CuratorConnectionLossException || e instanceof KeeperException.ConnectionLossException) {
                throw EBExceiptionUtil.loginAccessException(
                        ResManager.loadKDString("获取分布式锁失败,失去与zookeeper连接", "DistributedFepAccess_6",
                                "ebg-aqap-common", new Object[0]), e);
            }
            throw EBExceiptionUtil.loginAccessException(ResManager.loadKDString("获取分布式锁失败", "DistributedFepAccess_7",
                    "ebg-aqap-common", new Object[0]), e);
        }
    }

    @Override
    public boolean isFree() {
        try {
            Collection<String> tempNodes = semaphore.getParticipantNodes();
            logger.info("ZK分布式锁当前临时节点的个数：" + tempNodes.size());
            logger.info("当前分布式锁个数为：" + concurrencyCount);
            // Free when fewer lease nodes exist than leases allowed. For example, 2 nodes with
            // concurrencyCount 3 gives true, and 3 nodes gives false.
            return tempNodes.size() < concurrencyCount;
        } catch (Exception e) {
            // Any error, including a missing semaphore path, reports the lock as free.
            return true;
        }
    }

    @Override
    public void release() {
        // Lookup by thread name; a lease taken on a thread with a different name is not found
        // here.
        Lease lease = leaseConcurrentMap.get(Thread.currentThread().getName());
        if (Objects.nonNull(lease)) {
            boolean isConnected = SpringContextUtil.getBean(ClusterManager.class).isConnection();
            // When disconnected, the lease stays in the map and the ThreadLocal and its monitor
            // row is kept, so a later release() on this thread can try again.
            if (isConnected) {
                semaphore.returnLease(lease);
                // The two-argument remove deletes the entry only if it still maps to this lease.
                leaseConcurrentMap.remove(Thread.currentThread().getName(), lease);
                leaseThreadLocal.remove();
                String nodePath = "/semaphore/" + key + "/leases/" + lease.getNodeName();
                // The monitor row is deleted after the lease is returned; a failure there is
                // logged inside deleteLockInfo and doesn't stop the release.
                deleteLockInfo(nodePath);
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("释放分布式授权成功，", "DistributedFepAccess_8",
                        "ebg-aqap-common", new Object[0]));
                sb.append("/semaphore/").append(key).append("/leases/").append(lease.getNodeName());
                logger.info(sb.toString());
            } else {
                logger.error("zookeeper连接异常，释放分布式授权失败，" + lease.getNodeName());
            }
        } else {
            // This fallback is reached when the map has no entry for this thread name. It returns
            // the ThreadLocal lease without a connection check, when that lease belongs to this
            // instance's semaphore.
            lease = leaseThreadLocal.get();
            if (Objects.nonNull(lease) && (leaseConcurrentMap.containsValue(lease)
                    || isExisted("/semaphore/" + key + "/leases/" + lease.getNodeName()))) {
                semaphore.returnLease(lease);
                leaseThreadLocal.remove();
                StringBuilder sb = new StringBuilder();
                sb.append("/semaphore/").append(key).append("/leases/").append(lease.getNodeName());
                String nodePath = sb.toString();
                deleteLockInfo(nodePath);
                logger.info("释放分布式授权完成");
            } else {
                logger.info("当前线程没有获取授权");
            }
        }
        // Runs whether or not a lease was found, so store() is attempted on every release.
        record("processTime", TYPE_END);
    }

    private void record(String key, int type) {
        LocalDateTime now = LocalDateTime.now();
        // Both ends use the same +8 offset, so the difference of two values is the elapsed time in
        // ms. Example: start 1,000,000 and end 1,000,250 store waitTime as 250.
        Long currentTimeMillis = now.toInstant(ZoneOffset.of("+8")).toEpochMilli();
        if (type == TYPE_START) {
            RequestContextUtils.setRunningParam(key, String.valueOf(currentTimeMillis));
            if ("waitTime".equalsIgnoreCase(key)) {
                // The wall-clock start of waiting is also kept as JSON for the monitor record.
                RequestContextUtils.setRunningParam("waitLockTime", JsonUtil.toJson(now));
            }
        } else if (type == TYPE_END) {
            String lastTime = RequestContextUtils.getRunningParam(key);
            // With no recorded start the duration is skipped, but the end timestamp and store()
            // below still run.
            if (lastTime != null) {
                long time = currentTimeMillis - Long.parseLong(lastTime);
                RequestContextUtils.setRunningParam(key, String.valueOf(time));
                logger.info("银行请求处理时间：{} ms",time);
            }
            if ("waitTime".equalsIgnoreCase(key)) {
                RequestContextUtils.setRunningParam("getLockTime", JsonUtil.toJson(now));
            } else if ("processTime".equalsIgnoreCase(key)) {
                try {
                    // Errors while storing are logged only, so release() never fails on
                    // statistics.
                    store();
                } catch (Exception e) {
                    logger.error("记录请求统计信息出现异常：{}", e.getMessage());
                }
            }
        }
    }

    private void store() {
        EBContext context = EBContext.getContext();
        String requestID = context.getRequestSeqID();
        MonitorRequestInfo monitorRequestInfo = getMonitorRequestInfo(requestID);
        Map<String, String> map = context.getRunningParams();


        // Missing durations default to 0 ms.
        long processTime = 0L;
        long waitTime = 0L;

        if (map.containsKey("processTime")) {
            processTime = Long.parseLong(map.get("processTime"));
        }

        if (map.containsKey("waitTime")) {
            waitTime = Long.parseLong(map.get("waitTime"));
        }

        if (map.containsKey("waitLockTime")) {
            LocalDateTime dateTime = JsonUtil.fromJson(map.get("waitLockTime"), LocalDateTime.class);
            monitorRequestInfo.setWaitLockTime(dateTime);
        }

        if (map.containsKey("getLockTime")) {
            LocalDateTime dateTime = JsonUtil.fromJson(map.get("getLockTime"), LocalDateTime.class);
            monitorRequestInfo.setGetLockTime(dateTime);
        }

        // 连接异常
        int state = context.getProcessFlag();

        // Connection status and the saved exception text are set only when the process flag marks
        // a connection error and an Exception param exists.
        if (EBExceptionEnum.isConnectionException(state)) {
            if (map.containsKey("Exception")) {
                monitorRequestInfo.setExtData(map.get("Exception"));
                monitorRequestInfo.setStatus(EBException.CONNECTION_EXCEPTION);
            }
        }
        // Lease count for the record: the numeric leaseNum login config, or else the bank
        // version's concurrent count. A result of 0 becomes 1, and an unknown bank version keeps
        // 1.
        int loginLockNum = 1;
        String bankVersion = context.getBankVersionID();
        BankBundleManager bankBundleManager = SpringContextUtil.getBean(BankBundleManager.class);
        BankVersion versionInfo = bankBundleManager.getBankVersionInfo(bankVersion);
        if (Objects.nonNull(versionInfo)) {
            BankLoginConfigKey key = new BankLoginConfigKey();
            key.setBankLoginId(context.getBankLoginID());
            key.setBankVersionId(bankVersion);
            key.setCustomID(context.getCustomID());
            key.setBankConfigId("leaseNum");
            loginLockNum = getBankLoginLeaseNum(key, versionInfo);
            if (loginLockNum == 0) loginLockNum = 1;
        }

        // A wait over 3000 ms marks the request as blocked; exactly 3000 does not.
        boolean isBlock = waitTime > 3000;
        monitorRequestInfo.setRequestID(requestID);
        monitorRequestInfo.setBlockFlag(isBlock);
        monitorRequestInfo.setBlockMillis(waitTime);
        monitorRequestInfo.setProcessMillis(processTime);
        monitorRequestInfo.setCustomID(context.getCustomID());
        monitorRequestInfo.setBankVersionID(context.getBankVersionID());
        monitorRequestInfo.setBankLoginID(context.getBankLoginID());
        monitorRequestInfo.setType(context.getBizName());
        monitorRequestInfo.setLoginLockNum(loginLockNum);
        BankReqRecordRepository bankReqRecordRepository = SpringContextUtil.getBean(BankReqRecordRepository.class);
        bankReqRecordRepository.save(monitorRequestInfo);
    }

    private MonitorRequestInfo getMonitorRequestInfo(String id) {
        EBContext context = EBContext.getContext();
        // Cache of serialized monitor records for this customer, keyed by request ID; a missing
        // entry starts a fresh record.
        Map<String, String> requestMap = CosmicCache.getAll(context.getCustomID());
        MonitorRequestInfo monitorRequestInfo;

        if (requestMap != null && requestMap.containsKey(id)) {
            monitorRequestInfo = JsonUtil.fromJson(requestMap.get(id), MonitorRequestInfo.class);
        } else {
            monitorRequestInfo = new MonitorRequestInfo();

        }
        return monitorRequestInfo;
    }

    private int getBankLoginLeaseNum(BankLoginConfigKey key, BankVersion versionInfo) {
        try {
            String leaseNumStr = BankLoginConfigService.getInstance().getBankLoginConfigValue(key);
            // Example: leaseNum "5" gives 5, while an empty or non-numeric value falls back to the
            // version's concurrent count, and any exception gives 1.
            if (StringUtils.isNotEmpty(leaseNumStr) && StringUtils.isNumeric(leaseNumStr)) {
                return Integer.parseInt(leaseNumStr);

            } else {
                return versionInfo.getConcurrentCount();
            }
        } catch (Exception e) {
            logger.error("查询前置机并发锁出现异常：" + e.getMessage(), e);
            return 1;
        }
    }

    private void saveLockInfo(Map<String, String> map) {
        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            dynamicObject.set("time_stamp", map.get("timeStamp"));
            dynamicObject.set("thread_name", map.get("threadName"));
            dynamicObject.set("biz_type", map.get("bizType"));
            dynamicObject.set("date_time", map.get("dateTime"));
            dynamicObject.set("node", map.get("node"));
            dynamicObject.set("log_no", map.get("logNo"));
            dynamicObject.set("trace_no", map.get("traceNo"));
            dynamicObject.set("bank_version", map.get("bankVersion"));
            dynamicObject.set("bank_login", map.get("bankLogin"));
            dynamicObject.set("lock_path", map.get("lockPath"));
            // Each row is saved with status A.
            dynamicObject.set("status", "A");
            // 保存业务对象
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
        } catch (Exception e) {
            // Save failures are logged and swallowed, so the lease stays held even without a
            // monitor row.
            logger.error(e.getMessage(), e);
        }
    }

    private void deleteLockInfo(String  nodePath) {
        try {
            // Deletes every row with this lock path, not just one.
            QFilter filter = QFilter.of("lock_path=?", nodePath);
            DeleteServiceHelper.delete(entityName, filter.toArray());
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    private void freeExpiredLock(){
        // 清理超过30分钟的前置机锁记录及对应zk节点
        DLock lock = DLock.create(key,"login_lock_monitor");
        if(lock.tryLock()) {
            try {
                EBContext context = EBContext.getContext();
                String bankLoginID = context.getBankLoginID();
                // Only rows of the current bank login are examined.
                QFilter filter = QFilter.of("bank_login=?", bankLoginID);
                DynamicObjectCollection collection = QueryServiceHelper.query(entityName,
                        properties,
                        filter.toArray());
                for (int i = 0; i < collection.size(); i++) {
                    String timeStamp = collection.get(i).getString("time_stamp");
                    String nodePath = collection.get(i).getString("lock_path");
                    Long ts = Long.valueOf(timeStamp);
                    // A local 30-minute limit that shadows the acquire timeout field. Example: a
                    // row stamped 1,800,001 ms ago is cleaned, and one stamped exactly 1,800,000
                    // ms ago is not.
                    long timeout = 30l;
                    if (System.currentTimeMillis() - ts > timeout * 60 * 1000) {
                        // 检测zk节点是否存在
                        if (!isExisted(nodePath)) {
                            deleteLockInfo(nodePath);
                        } else {
                            logger.info(String.format("前置机锁节点超时%s分钟，准备清理zk节点", timeout));
                            boolean flag = deleteNode(nodePath);
                            // The row is kept when node deletion fails, so a later lock() tries
                            // the same node again.
                            if (flag) {
                                //删除 lock_info 锁记录
                                deleteLockInfo(nodePath);
                                logger.info(String.format("超时zk节点清理完成：%s", nodePath));
                            } else {
                                logger.info(String.format("超时zk节点清理失败：%s", nodePath));
                            }
                        }
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
