/*
 * A plain bean describing one bank version: identity, names, description, key names and a
 * concurrent count. Instances come either from the static Builder or, through the no-argument
 * constructor and setters, from JSON parsing in BankMetaDataInfo.initBankVersionMetaExtInfo. It
 * holds no logic beyond field access.
 */
package kd.ebg.aqap.common.framework.bank.meta;

import java.util.List;

/**
 * 银行版本的基本信息
 */
public class BankVersionMetaInfo {
    private String bankShortName;
    private String bankName;
    private String bankVersionID;
    private String bankVersionName;
    private String description;
    /**
     * The list is stored as given, with no copy; it is null until set.
     */
    private List<String> keyNames;
    /**
     * Stays 0 when never set or when a JSON entry omits it.
     */
    private int concurrentCount;

    public String getBankShortName() {
        return bankShortName;
    }

    public void setBankShortName(String bankShortName) {
        this.bankShortName = bankShortName;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }

    public String getBankVersionName() {
        return bankVersionName;
    }

    public void setBankVersionName(String bankVersionName) {
        this.bankVersionName = bankVersionName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getKeyNames() {
        return keyNames;
    }

    public void setKeyNames(List<String> keyNames) {
        this.keyNames = keyNames;
    }

    public int getConcurrentCount() {
        return concurrentCount;
    }

    public void setConcurrentCount(int concurrentCount) {
        this.concurrentCount = concurrentCount;
    }

    /**
     * Each call starts a new, independent instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * One instance is created up front and every builder call mutates it. build returns that
         * same object, so any setter called after build still changes the object already returned.
         */
        private final BankVersionMetaInfo info = new BankVersionMetaInfo();

        public Builder bankShortName(String bankShortName) {
            info.setBankShortName(bankShortName);
            return this;
        }

        public Builder bankName(String bankName) {
            info.setBankName(bankName);
            return this;
        }

        public Builder bankVersionID(String bankVersionID) {
            info.setBankVersionID(bankVersionID);
            return this;
        }

        public Builder bankVersionName(String bankVersionName) {
            info.setBankVersionName(bankVersionName);
            return this;
        }

        public Builder description(String description) {
            info.setDescription(description);
            return this;
        }

        public Builder keyNames(List<String> keyNames) {
            info.setKeyNames(keyNames);
            return this;
        }

        public Builder concurrentCount(int concurrentCount) {
            info.setConcurrentCount(concurrentCount);
            return this;
        }

        public BankVersionMetaInfo build() {
            return info;
        }
    }
}
