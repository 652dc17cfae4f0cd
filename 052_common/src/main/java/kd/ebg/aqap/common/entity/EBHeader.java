/*
 * Mutable header shared by EBRequest and EBResponse, naming the business, sub-business, customer,
 * bank version, front-end machine and request sequence. Each field is a plain string set through
 * its own setter, with no validation or default, so any field not set stays null. A response built
 * from a request can carry the same header object back, which keeps the request sequence ID paired
 * with its reply.
 */
package kd.ebg.aqap.common.entity;

/**
 * 请求头：业务、客户、银行版本、前置机及请求流水号
 */
public class EBHeader {
    private String bizName;
    private String subBizName;
    private String customID;
    private String bankVersionID;
    private String bankLoginID;
    /**
     * Request sequence ID; unlike the other fields it identifies one call rather than the customer
     * or bank setup.
     */
    private String requestSeqID;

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

    public String getRequestSeqID() {
        return requestSeqID;
    }

    public void setRequestSeqID(String requestSeqID) {
        this.requestSeqID = requestSeqID;
    }
}
