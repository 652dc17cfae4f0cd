/*
 * Holds one request's context per thread. A static ThreadLocal maps each thread to its own
 * EBContext, so code deep in a call can reach the current customer, bank version, front-end
 * machine and connection without passing them along. A caller builds the object with builder() and
 * binds it with setContext. It may then call initParameter, which reads the bound customID and
 * bankLoginID to load the connection parameters; getCharsetName only returns a value after that.
 * getBankRequestSeq creates its number on first use and keeps it on the object, and removeContext
 * unbinds the object when the request ends.
 */
package kd.ebg.aqap.common.framework.context;

import java.util.Map;

import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.communication.util.ProxySignature;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.services.BankLoginConfigService;
import kd.ebg.aqap.common.model.BankLoginProxyConfig;

/**
 * 请求上下文
 * 每个线程一份，保存本次请求的业务、客户、银行版本、前置机及其参数
 */
public class EBContext {
    /**
     * Each thread sees only the value it set itself; get returns null on a thread that never
     * called setContext.
     */
    private static final ThreadLocal<EBContext> CONTEXT = new ThreadLocal<>();

    private long createTime;
    private String customID;
    private String requestSeqID;
    private String bizName;
    private String subBizName;
    private String bankVersionID;
    private String bankLoginID;
    private String bizSeqID;
    private String logBizSeqID;
    private String logRequestSeqID;
    private String logger_batch_no;
    /**
     * Null until getBankRequestSeq first runs, then fixed for this object.
     */
    private String bankRequestSeq;
    private boolean schedule;
    private boolean unitTest;
    private String unitTestData;
    private String type;
    private int processFlag;
    private Exception exceptionMsg;
    private Throwable throwableAfterSend;
    /**
     * Integer, so unlike processFlag it is null when unset.
     */
    private Integer proxyType;
    private BankLoginProxyConfig proxyConfig;
    /**
     * Null until initParameter or setParameter runs; getCharsetName returns null while it is.
     */
    private IParameter parameter;
    private IConnection connection;
    private ProxySignature signature;
    private ProxySignature verifySignature;
    /**
     * The setter stores the caller's map itself, so later changes to that map show here too.
     */
    private Map<String, String> runningParams;

    /**
     * Returns null when nothing is bound on this thread, including after removeContext.
     */
    public static EBContext getContext() {
        return CONTEXT.get();
    }

    /**
     * Replaces any context already bound to this thread and does not copy the object, so later
     * setter calls on the caller's reference are seen through getContext.
     */
    public static void setContext(EBContext context) {
        CONTEXT.set(context);
    }

    /**
     * Threads in a pool are reused, so a context left bound would be seen by the next task that
     * runs on the same thread; unbinding at the end of each request prevents that.
     */
    public static void removeContext() {
        CONTEXT.remove();
    }

    /**
     * 按当前上下文的客户和前置机加载银企连接参数
     */
    public static void initParameter() {
        // Requires a bound context: with none, getContext returns null and the next line throws
        // NullPointerException.
        EBContext context = getContext();
        // customID and bankLoginID must already be set, for example through the builder, because
        // they are the keys for the lookup; the result replaces any earlier parameter.
        context.setParameter(BankLoginConfigService.getInstance().getParameter(context.getCustomID(), context.getBankLoginID()));
    }

    /**
     * 字符集，取自前置机的 charset 参数
     */
    public String getCharsetName() {
        // Null has two causes here: the parameters are not loaded yet, or they are loaded but have
        // no charset entry.
        return parameter == null ? null : parameter.getBankParameter("charset");
    }

    /**
     * 本次发往银行的请求流水号，同一请求内不变
     */
    public String getBankRequestSeq() {
        // Generated once and then returned on every call, so all messages of one request share the
        // number; a new EBContext starts with none and gets a fresh one.
        if (bankRequestSeq == null) {
            bankRequestSeq = kd.ebg.aqap.common.core.utils.Sequence.gen18Sequence();
        }
        return bankRequestSeq;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public String getRequestSeqID() {
        return requestSeqID;
    }

    public void setRequestSeqID(String requestSeqID) {
        this.requestSeqID = requestSeqID;
    }

    public String getBizName() {
        return bizName;
    }

    public void setBizName(String bizName) {
        this.bizName = bizName;
    }

    public String getSubBizName() {
        return subBizName;
    }

    public void setSubBizName(String subBizName) {
        this.subBizName = subBizName;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getBankLoginID() {
        return bankLoginID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public String getBizSeqID() {
        return bizSeqID;
    }

    public void setBizSeqID(String bizSeqID) {
        this.bizSeqID = bizSeqID;
    }

    public String getLogBizSeqID() {
        return logBizSeqID;
    }

    public void setLogBizSeqID(String logBizSeqID) {
        this.logBizSeqID = logBizSeqID;
    }

    public String getLogRequestSeqID() {
        return logRequestSeqID;
    }

    public void setLogRequestSeqID(String logRequestSeqID) {
        this.logRequestSeqID = logRequestSeqID;
    }

    public String getLogger_batch_no() {
        return logger_batch_no;
    }

    public void setLogger_batch_no(String logger_batch_no) {
        this.logger_batch_no = logger_batch_no;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public boolean isUnitTest() {
        return unitTest;
    }

    public void setUnitTest(boolean unitTest) {
        this.unitTest = unitTest;
    }

    public String getUnitTestData() {
        return unitTestData;
    }

    public void setUnitTestData(String unitTestData) {
        this.unitTestData = unitTestData;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getProcessFlag() {
        return processFlag;
    }

    public void setProcessFlag(int processFlag) {
        this.processFlag = processFlag;
    }

    public Exception getExceptionMsg() {
        return exceptionMsg;
    }

    public void setExceptionMsg(Exception exceptionMsg) {
        this.exceptionMsg = exceptionMsg;
    }

    public Throwable getThrowableAfterSend() {
        return throwableAfterSend;
    }

    public void setThrowableAfterSend(Throwable throwableAfterSend) {
        this.throwableAfterSend = throwableAfterSend;
    }

    public Integer getProxyType() {
        return proxyType;
    }

    public void setProxyType(Integer proxyType) {
        this.proxyType = proxyType;
    }

    public BankLoginProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(BankLoginProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public IParameter getParameter() {
        return parameter;
    }

    public void setParameter(IParameter parameter) {
        this.parameter = parameter;
    }

    public IConnection getConnection() {
        return connection;
    }

    public void setConnection(IConnection connection) {
        this.connection = connection;
    }

    public ProxySignature getSignature() {
        return signature;
    }

    public void setSignature(ProxySignature signature) {
        this.signature = signature;
    }

    public ProxySignature getVerifySignature() {
        return verifySignature;
    }

    public void setVerifySignature(ProxySignature verifySignature) {
        this.verifySignature = verifySignature;
    }

    public Map<String, String> getRunningParams() {
        return runningParams;
    }

    public void setRunningParams(Map<String, String> runningParams) {
        this.runningParams = runningParams;
    }

    /**
     * Each call starts a new builder holding a new, empty context.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * 构建上下文，未设置的字段保持默认值
     */
    public static class Builder {
        /**
         * build returns this same object rather than a copy, so calling build twice gives one
         * instance, and further builder calls change a context that was already built.
         */
        private final EBContext context = new EBContext();

        /**
         * Fields without a builder method here, such as parameter, connection and the signatures,
         * are set through setters after build.
         */
        public Builder createTime(long createTime) {
            context.setCreateTime(createTime);
            return this;
        }

        public Builder customID(String customID) {
            context.setCustomID(customID);
            return this;
        }

        public Builder requestSeqID(String requestSeqID) {
            context.setRequestSeqID(requestSeqID);
            return this;
        }

        public Builder bizName(String bizName) {
            context.setBizName(bizName);
            return this;
        }

        public Builder subBizName(String subBizName) {
            context.setSubBizName(subBizName);
            return this;
        }

        public Builder bankVersionID(String bankVersionID) {
            context.setBankVersionID(bankVersionID);
            return this;
        }

        public Builder bankLoginID(String bankLoginID) {
            context.setBankLoginID(bankLoginID);
            return this;
        }

        public Builder bizSeqID(String bizSeqID) {
            context.setBizSeqID(bizSeqID);
            return this;
        }

        public Builder logBizSeqID(String logBizSeqID) {
            context.setLogBizSeqID(logBizSeqID);
            return this;
        }

        public Builder logRequestSeqID(String logRequestSeqID) {
            context.setLogRequestSeqID(logRequestSeqID);
            return this;
        }

        public Builder schedule(boolean schedule) {
            context.setSchedule(schedule);
            return this;
        }

        /**
         * Does not bind the context to the thread; call setContext with the result before any code
         * that uses getContext.
         */
        public EBContext build() {
            return context;
        }
    }
}
