/*
 * Four mutable string ids, with no equals or hashCode defined, so a HashMap treats two instances
 * holding the same ids as different keys.
 */
package kd.ebg.aqap.common.model;

/**
 * 银企连接参数的主键：银行版本 + 参数ID，保存值时再加上客户和前置机
 */
public class BankLoginConfigKey {
    private String bankVersionId;
    private String bankConfigId;
    private String bankLoginId;
    /**
     * Spelled customID here but customId in BankLoginKey, and each class's accessors follow its
     * own spelling.
     */
    private String customID;

    public String getBankVersionId() {
        return bankVersionId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public String getBankConfigId() {
        return bankConfigId;
    }

    public void setBankConfigId(String bankConfigId) {
        this.bankConfigId = bankConfigId;
    }

    public String getBankLoginId() {
        return bankLoginId;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }
}
