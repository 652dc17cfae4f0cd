/*
 * Describes one function item of a bank version as four text values. The constructor is private,
 * so items come only from Builder. Each setter stores one value and returns the same builder for
 * chaining, and build copies the current values into a new item.
 */
package kd.ebg.aqap.common.framework.properties;

/**
 * 银行版本开通的功能项
 * key 为业务名，funStr 为该功能对应的银行接口编号
 */
public class BankPropertyFunItem {
    private String key;
    private String name;
    private String desc;
    private String funStr;

    private BankPropertyFunItem(Builder builder) {
        this.key = builder.key;
        this.name = builder.name;
        this.desc = builder.desc;
        this.funStr = builder.funStr;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String key;
        private String name;
        private String desc;
        private String funStr;

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder desc(String desc) {
            this.desc = desc;
            return this;
        }

        public Builder funStr(String funStr) {
            this.funStr = funStr;
            return this;
        }

        /**
         * Each call gives a new item, and setters called afterwards do not change items already
         * built.
         */
        public BankPropertyFunItem build() {
            return new BankPropertyFunItem(this);
        }
    }
}
