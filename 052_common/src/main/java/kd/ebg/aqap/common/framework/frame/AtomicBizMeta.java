/*
 * Holds descriptive metadata for one atomic business interface: the IBankServiceDesc interface
 * class plus a name, a sub-name and a description. Instances come either from the setters or from
 * the nested Builder, whose fluent methods collect values and whose build method copies them into
 * a new object.
 */
package kd.ebg.aqap.common.framework.frame;

import kd.ebg.aqap.common.framework.atomic.IBankServiceDesc;

/**
 * 原子接口的信息描述
 * 方便界面呈现
 */

public class AtomicBizMeta {


    private Class<? extends IBankServiceDesc> bizInterface;
    private String  bizName;
    private String subBizName;
    private String bizDesc;

    public Class<? extends IBankServiceDesc> getBizInterface() {
        return bizInterface;
    }

    public void setBizInterface(Class<? extends IBankServiceDesc> bizInterface) {
        this.bizInterface = bizInterface;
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

    public String getBizDesc() {
        return bizDesc;
    }

    public void setBizDesc(String bizDesc) {
        this.bizDesc = bizDesc;
    }

    public static  AtomicBizMeta.Builder builder() {
        return new AtomicBizMeta.Builder();
    }

    /**
     * Each setter returns the same builder so calls can be chained. Fields that were never set
     * stay null in the built object.
     */
    public static class  Builder{
        Class<? extends IBankServiceDesc> bizInterface;
        String  bizName;

        String subBizName;
        String bizDesc;


        public Builder bizInterface(Class<? extends IBankServiceDesc> bizInterface) {
            this.bizInterface = bizInterface;
            return this;
        }
        public Builder bizName(String bizName) {
            this.bizName = bizName;
            return this;
        }
        public AtomicBizMeta.Builder subBizName(String subBizName) {
            this.subBizName = subBizName;
            return this;
        }


        public Builder bizDesc(String bizDesc) {
            this.bizDesc = bizDesc;
            return this;
        }

        /**
         * A fresh AtomicBizMeta is created on every call, so a builder can be reused. Objects
         * already built are not changed by later builder calls.
         */
        public AtomicBizMeta build() {
            AtomicBizMeta atomicBizMeta = new AtomicBizMeta();
            atomicBizMeta.setBizInterface(bizInterface);
            atomicBizMeta.setBizDesc(bizDesc);
            atomicBizMeta.setBizName(bizName);
            atomicBizMeta.setSubBizName(subBizName);
            return atomicBizMeta;
        }
    }

}
