/*
 * Carries one bank statement line as flat mutable properties: keys for bank version, login and
 * account, the transaction date and time, debit and credit amounts held apart, counterparty data,
 * reference numbers and the raw bank fields as JSON text. Every property is set and read through
 * plain accessors with no validation or conversion, so callers decide how values are parsed and
 * normalised. The one structured member is the system field map, which is created with the object
 * and filled in place through its getter.
 */
package kd.ebg.aqap.common.model;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 交易明细：一条银行流水
 */
public class DetailInfo {
    /**
     * 明细ID
     */
    private String id;
    /**
     * 银行版本
     */
    private String bankVersionID;
    /**
     * 前置机
     */
    private String bankLoginID;
    /**
     * 本方账号
     */
    private String accNo;
    /**
     * 本方户名
     */
    private String accName;
    /**
     * 本方开户行
     */
    private String bankName;
    /**
     * 币种
     */
    private String currency;
    /**
     * 交易日期
     */
    private LocalDate transDate;
    /**
     * 交易时间
     */
    private LocalDateTime transTime;
    /**
     * 借方发生额（付款）
     */
    private BigDecimal debitAmount;
    /**
     * 贷方发生额（收款）
     */
    private BigDecimal creditAmount;
    /**
     * 交易后余额
     */
    private BigDecimal balance;
    /**
     * 手续费
     */
    private BigDecimal transferCharge;
    /**
     * 对方账号
     */
    private String oppAccNo;
    /**
     * 对方户名
     */
    private String oppAccName;
    /**
     * 对方开户行
     */
    private String oppBankName;
    /**
     * 第三方（代理）行名
     */
    private String thirdBankName;
    /**
     * 摘要/附言
     */
    private String explanation;
    /**
     * 用途
     */
    private String useCn;
    /**
     * 交易类型
     */
    private String transType;
    /**
     * 业务类型
     */
    private String busType;
    /**
     * 业务参考号
     */
    private String bizRefNo;
    /**
     * 凭证号
     */
    private String vouhNo;
    /**
     * 银行流水号
     */
    private String bankDetailNo;
    /**
     * 回单号（明细唯一标识）
     */
    private String receiptNo;
    /**
     * 付款时写入银行的金蝶标识
     */
    private String kdFlag;
    /**
     * 对应付款的银行明细流水号
     */
    private String payBankDetailSeqID;
    /**
     * 银行原始字段（JSON）
     */
    private String jsonMap;
    /**
     * 排序字段
     */
    private String sortField;
    /**
     * 取得该明细的实现类
     */
    private String implClassName;
    /**
     * 是否历史明细
     */
    private boolean history;
    /**
     * 系统字段，银行解析时按名称补充，见 DetailSysFiled
     */
    private final Map<String, String> sysFields = new LinkedHashMap<>(8);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * Currency is free text; no code list is checked, so its format is whatever the caller
     * supplies.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public LocalDate getTransDate() {
        return transDate;
    }

    /**
     * transDate and transTime are stored independently; setting one never fills or checks the
     * other, so a record may carry a date with no time or a time whose date part differs from
     * transDate.
     */
    public void setTransDate(LocalDate transDate) {
        this.transDate = transDate;
    }

    public LocalDateTime getTransTime() {
        return transTime;
    }

    public void setTransTime(LocalDateTime transTime) {
        this.transTime = transTime;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    /**
     * Debit and credit are two fields rather than one signed amount; nothing here checks that only
     * one of them is set or that either is non-null.
     */
    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    /**
     * The balance is taken as given and is not recomputed from the debit and credit amounts.
     */
    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getTransferCharge() {
        return transferCharge;
    }

    public void setTransferCharge(BigDecimal transferCharge) {
        this.transferCharge = transferCharge;
    }

    public String getOppAccNo() {
        return oppAccNo;
    }

    public void setOppAccNo(String oppAccNo) {
        this.oppAccNo = oppAccNo;
    }

    public String getOppAccName() {
        return oppAccName;
    }

    public void setOppAccName(String oppAccName) {
        this.oppAccName = oppAccName;
    }

    public String getOppBankName() {
        return oppBankName;
    }

    public void setOppBankName(String oppBankName) {
        this.oppBankName = oppBankName;
    }

    public String getThirdBankName() {
        return thirdBankName;
    }

    public void setThirdBankName(String thirdBankName) {
        this.thirdBankName = thirdBankName;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getUseCn() {
        return useCn;
    }

    public void setUseCn(String useCn) {
        this.useCn = useCn;
    }

    /**
     * 同 setUseCn
     */
    public void setUseCN(String useCn) {
        // Writes the same useCn field as setUseCn, so a setter lookup under either spelling lands
        // in one property and the last call wins.
        this.useCn = useCn;
    }

    public String getTransType() {
        return transType;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public String getBusType() {
        return busType;
    }

    public void setBusType(String busType) {
        this.busType = busType;
    }

    public String getBizRefNo() {
        return bizRefNo;
    }

    public void setBizRefNo(String bizRefNo) {
        this.bizRefNo = bizRefNo;
    }

    public String getVouhNo() {
        return vouhNo;
    }

    public void setVouhNo(String vouhNo) {
        this.vouhNo = vouhNo;
    }

    public String getBankDetailNo() {
        return bankDetailNo;
    }

    public void setBankDetailNo(String bankDetailNo) {
        this.bankDetailNo = bankDetailNo;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    /**
     * Stored as given; the uniqueness described in the field comment is not checked by this class.
     */
    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    public String getKdFlag() {
        return kdFlag;
    }

    public void setKdFlag(String kdFlag) {
        this.kdFlag = kdFlag;
    }

    public String getPayBankDetailSeqID() {
        return payBankDetailSeqID;
    }

    public void setPayBankDetailSeqID(String payBankDetailSeqID) {
        this.payBankDetailSeqID = payBankDetailSeqID;
    }

    public String getJsonMap() {
        return jsonMap;
    }

    /**
     * Holds the raw bank fields as one JSON string that this class never parses, so a malformed
     * string only surfaces when someone reads and parses it.
     */
    public void setJsonMap(String jsonMap) {
        this.jsonMap = jsonMap;
    }

    public String getSortField() {
        return sortField;
    }

    /**
     * Stored as an opaque string; any ordering by it happens outside this class.
     */
    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getImplClassName() {
        return implClassName;
    }

    /**
     * The class name is kept as text only; nothing here loads or checks that class.
     */
    public void setImplClassName(String implClassName) {
        this.implClassName = implClassName;
    }

    /**
     * A primitive, so a freshly created record reports false until setHistory(true) is called.
     */
    public boolean isHistory() {
        return history;
    }

    public void setHistory(boolean history) {
        this.history = history;
    }

    /**
     * Returns the live map, not a copy, so entries are added by calling put on the result. There
     * is no setter, and because the field is final it can never be swapped or become null.
     * LinkedHashMap keeps entries in first-insertion order, and putting an existing name replaces
     * its value without moving it.
     */
    public Map<String, String> getSysFields() {
        return sysFields;
    }
}
