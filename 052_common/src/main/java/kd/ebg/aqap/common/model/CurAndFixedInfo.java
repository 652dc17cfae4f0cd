/*
 * Holds one line of a transfer between current and fixed or notice deposits, with every field
 * mutable and unvalidated. Amount, term, rate and the interest, opening and maturity dates are
 * kept as strings, so no format or precision is enforced. tranDate and tranTime are LocalDateTime
 * values instead. The outcome is held in two separate groups: status, statusName and statusMsg for
 * the platform's own state, and bankStatus and bankMsg for the bank's code and text.
 */
package kd.ebg.aqap.common.model;

import java.time.LocalDateTime;

/**
 * 活定互转（定期、通知存款）业务的一笔
 */
public class CurAndFixedInfo {
    /**
     * 批次流水号
     */
    private String batchSeqId;
    /**
     * 明细流水号
     */
    private String detailSeqId;
    /**
     * 活期账号
     */
    private String accNo;
    /**
     * 活期户名
     */
    private String accName;
    /**
     * 定期（通知）账号
     */
    private String fixedAccNo;
    /**
     * 定期（通知）户名
     */
    private String fixedAccName;
    /**
     * 币种
     */
    private String currency;
    /**
     * 金额
     */
    private String amount;
    /**
     * 存期
     */
    private String depositTermValue;
    /**
     * 交易日期
     */
    private LocalDateTime tranDate;
    /**
     * 交易时间
     */
    private LocalDateTime tranTime;
    /**
     * 银行返回的业务编号（存单序号等）
     */
    private String reqNbr;
    /**
     * 通知编号
     */
    private String notifyId;
    /**
     * 利率
     */
    private String rate;
    /**
     * 起息日
     */
    private String rateDate;
    /**
     * 开户日
     */
    private String openDate;
    /**
     * 到期日
     */
    private String endDate;
    /**
     * 止息日
     */
    private String endIntDate;
    /**
     * 交易状态的 id（CurAndFixedState.getId()）
     */
    private int status;
    /**
     * 交易状态的英文名
     */
    private String statusName;
    /**
     * 状态说明
     */
    private String statusMsg;
    /**
     * 银行返回码
     */
    private String bankStatus;
    /**
     * 银行返回信息
     */
    private String bankMsg;

    public String getBatchSeqId() {
        return batchSeqId;
    }

    /**
     * batchSeqId and detailSeqId are independent strings, and nothing here ties a detail to its
     * batch.
     */
    public void setBatchSeqId(String batchSeqId) {
        this.batchSeqId = batchSeqId;
    }

    public String getDetailSeqId() {
        return detailSeqId;
    }

    public void setDetailSeqId(String detailSeqId) {
        this.detailSeqId = detailSeqId;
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

    public String getFixedAccNo() {
        return fixedAccNo;
    }

    public void setFixedAccNo(String fixedAccNo) {
        this.fixedAccNo = fixedAccNo;
    }

    public String getFixedAccName() {
        return fixedAccName;
    }

    public void setFixedAccName(String fixedAccName) {
        this.fixedAccName = fixedAccName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Stored as text without parsing, so "100" and "100.00" are different values to a string
     * comparison.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDepositTermValue() {
        return depositTermValue;
    }

    public void setDepositTermValue(String depositTermValue) {
        this.depositTermValue = depositTermValue;
    }

    public LocalDateTime getTranDate() {
        return tranDate;
    }

    /**
     * The value is a LocalDateTime even though the field holds a date, so its time part is
     * whatever the caller passed in, separate from tranTime.
     */
    public void setTranDate(LocalDateTime tranDate) {
        this.tranDate = tranDate;
    }

    public LocalDateTime getTranTime() {
        return tranTime;
    }

    /**
     * Also a full date and time, and nothing here keeps its date part equal to tranDate's.
     */
    public void setTranTime(LocalDateTime tranTime) {
        this.tranTime = tranTime;
    }

    public String getReqNbr() {
        return reqNbr;
    }

    public void setReqNbr(String reqNbr) {
        this.reqNbr = reqNbr;
    }

    public String getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(String notifyId) {
        this.notifyId = notifyId;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        // Kept as text, so no scale or rounding is applied here.
        this.rate = rate;
    }

    public String getRateDate() {
        return rateDate;
    }

    /**
     * rateDate, openDate, endDate and endIntDate are plain text with no date format enforced,
     * unlike tranDate and tranTime.
     */
    public void setRateDate(String rateDate) {
        this.rateDate = rateDate;
    }

    public String getOpenDate() {
        return openDate;
    }

    public void setOpenDate(String openDate) {
        this.openDate = openDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getEndIntDate() {
        return endIntDate;
    }

    public void setEndIntDate(String endIntDate) {
        this.endIntDate = endIntDate;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Accepts any int without checking it against a known state id, and an unset status reads 0.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    /**
     * Not derived from status. The two are set separately and can disagree.
     */
    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(String statusMsg) {
        this.statusMsg = statusMsg;
    }

    public String getBankStatus() {
        return bankStatus;
    }

    /**
     * Kept apart from status, so setting one never changes the other.
     */
    public void setBankStatus(String bankStatus) {
        this.bankStatus = bankStatus;
    }

    public String getBankMsg() {
        return bankMsg;
    }

    public void setBankMsg(String bankMsg) {
        this.bankMsg = bankMsg;
    }
}
