/*
 * Mutable record of one request sent to a bank. It holds who sent it (customer, bank version, bank
 * login, business type), how long it waited for the login lock and how long it was processed, and
 * how it ended. BankReqRecordRepository.save reads every getter and writes the values to one table
 * row keyed by requestID.
 */
package kd.ebg.aqap.common.model.monitor;

import java.time.LocalDateTime;

/**
 * 银行请求记录
 * 一次发往银行的请求等待前置机锁和处理所用的时间，以及它的结果
 */
public class MonitorRequestInfo {

    /**
     * BankReqRecordRepository uses this as its lookup key, so saving two infos with the same
     * requestID leaves one row that holds the later values.
     */
    private String requestID;
    /**
     * customID, bankVersionID and bankLoginID are copied into the record row unchanged, and
     * nothing here checks that they belong together.
     */
    private String customID;
    private String bankVersionID;
    private String bankLoginID;
    /**
     * 业务类型，如 balance、pay
     */
    private String type;
    /**
     * 等待前置机锁超过3秒
     */
    private boolean blockFlag;
    /**
     * Stored as given. Nothing here computes it from waitLockTime and getLockTime, so the caller
     * must keep them in step.
     */
    private long blockMillis;
    private long processMillis;
    /**
     * 前置机锁的并发数
     */
    private int loginLockNum;
    /**
     * These times carry no zone. The repository turns them into Date using the JVM's default zone
     * and stores a null as null.
     */
    private LocalDateTime waitLockTime;
    private LocalDateTime getLockTime;
    /**
     * 请求状态，如 EBException.CONNECTION_EXCEPTION；null 表示未记录异常
     */
    private String status;
    /**
     * 附加信息，如异常信息
     */
    private String extData;

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isBlockFlag() {
        return blockFlag;
    }

    public void setBlockFlag(boolean blockFlag) {
        this.blockFlag = blockFlag;
    }

    public long getBlockMillis() {
        return blockMillis;
    }

    public void setBlockMillis(long blockMillis) {
        this.blockMillis = blockMillis;
    }

    public long getProcessMillis() {
        return processMillis;
    }

    public void setProcessMillis(long processMillis) {
        this.processMillis = processMillis;
    }

    public int getLoginLockNum() {
        return loginLockNum;
    }

    public void setLoginLockNum(int loginLockNum) {
        this.loginLockNum = loginLockNum;
    }

    public LocalDateTime getWaitLockTime() {
        return waitLockTime;
    }

    public void setWaitLockTime(LocalDateTime waitLockTime) {
        this.waitLockTime = waitLockTime;
    }

    public LocalDateTime getGetLockTime() {
        return getLockTime;
    }

    public void setGetLockTime(LocalDateTime getLockTime) {
        this.getLockTime = getLockTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExtData() {
        return extData;
    }

    public void setExtData(String extData) {
        this.extData = extData;
    }
}
