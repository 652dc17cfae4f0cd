/*
 * Describes one bank version: identity and display data, feature flags, concurrency and ordering
 * numbers, the configuration lists it needs, and the implementation classes it provides. Callers
 * fill it through setters, and several of them copy into lists or a map owned by this object
 * instead of keeping the caller's collection. Getters hand back those internal collections
 * directly, so a caller that changes them changes this version's state. Collection fields stay
 * null until their setter is first called.
 */
package kd.ebg.aqap.common.framework.frame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.atomic.IBankServiceDesc;
import kd.ebg.aqap.common.framework.bank.meta.BankVersionMetaInfo;
import kd.ebg.aqap.common.framework.properties.BankPropertyFunItem;
import kd.ebg.aqap.common.framework.properties.PropertyConfig;
import kd.ebg.aqap.common.model.BankConfig;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * 版本信息对象
 */

public class BankVersion {
    private String bankVersionID;// 版本id
    private String bankVersionName;// 版本名称
    private String bankName;// 银行名称
    private String bankVersionDescription;// 版本描述信息
    private String detailUniqueVersion;// 流水唯一性版本
    private boolean isDetailSupportMultiCurrency;//流水是否支持多币种
    private String version;// 版本号
    /**
     * Both flags are false until set explicitly.
     */
    private boolean available = false;// 版本是否可用
    private boolean showInJdy = false;// 版本是否在简档显示
    /**
     * Numeric settings default to 0 when never set.
     */
    private int concurrentCount;// 并发数
    private int sortNum;// 版本顺序
    private List<BankLoginConfig> bankLoginConfigs;// 版本需要的银企连接参数，登陆参数
    private List<BankConfig> bankConfigs;// 版本拥有对应的业务参数
    /**
     * Implementation classes for the version, appended by setBizImplClasses.
     */
    private List<Class<? extends IBankService>> bizImplClasses;// 版本对应的所有接口实现类
    private List<Class<? extends IBankBatchSeqIDCreator>> batchSeqIDClasses;
    private List<Class<? extends IBankDetailSeqIDCreator>> detailSeqIDClasses;
    private PropertyConfig propertyConfig;
    private BankVersionMetaInfo bankVersionMetaInfo;
    /**
     * Maps each service description interface to the implementation classes for it. It is held as
     * a ConcurrentHashMap once first set.
     */
    private Map<Class<? extends IBankServiceDesc>, List<Class<? extends IBankService>>> implMap;
    private List<BankPropertyFunItem> bankPropertyFunItems;

    public int getSortNum() {
        return sortNum;
    }

    public void setSortNum(int sortNum) {
        this.sortNum = sortNum;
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

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankVersionDescription() {
        return bankVersionDescription;
    }

    public void setBankVersionDescription(String bankVersionDescription) {
        this.bankVersionDescription = bankVersionDescription;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isShowInJdy() {
        return showInJdy;
    }

    public void setShowInJdy(boolean showInJdy) {
        this.showInJdy = showInJdy;
    }

    public int getConcurrentCount() {
        return concurrentCount;
    }

    public void setConcurrentCount(int concurrentCount) {
        this.concurrentCount = concurrentCount;
    }

    public boolean isDetailSupportMultiCurrency() {
        return isDetailSupportMultiCurrency;
    }

    public void setDetailSupportMultiCurrency(boolean detailSupportMultiCurrency) {
        isDetailSupportMultiCurrency = detailSupportMultiCurrency;
    }

    public List<BankLoginConfig> getBankLoginConfigs() {
        return bankLoginConfigs;
    }

    public void setBankLoginConfigs(List<BankLoginConfig> bankLoginConfigs) {
        // Unlike the config and implementation setters below, this one clears the owned list
        // first, so each call replaces the contents with a copy of the argument. A null argument
        // reaches addAll and throws a NullPointerException.
        if (this.bankLoginConfigs == null) {
            this.bankLoginConfigs = new ArrayList<>(10);
        } else {
            this.bankLoginConfigs.clear();
        }
        this.bankLoginConfigs.addAll(bankLoginConfigs);
    }

    public List<BankConfig> getBankConfigs() {
        return bankConfigs;
    }

    public void setBankConfigs(List<BankConfig> bankConfigs) {
        // Entries are appended to the owned list, so repeated calls add up. For example, two calls
        // with 3 and 2 configs leave 5 entries.
        if (this.bankConfigs == null) {
            this.bankConfigs = new ArrayList<>(10);
        }
        this.bankConfigs.addAll(bankConfigs);
    }

    public List<Class<? extends IBankService>> getBizImplClasses() {
        return bizImplClasses;
    }

    public void setBizImplClasses(List<Class<? extends IBankService>> bizImplClasses) {
        // Appends like setBankConfigs, so repeated calls add up and the same class can appear
        // twice.
        if (this.bizImplClasses == null) {
            this.bizImplClasses = new ArrayList<>(16);
        }
        this.bizImplClasses.addAll(bizImplClasses);
    }

    public String getDetailUniqueVersion() {
        return detailUniqueVersion;
    }

    public void setDetailUniqueVersion(String detailUniqueVersion) {
        this.detailUniqueVersion = detailUniqueVersion;
    }

    public List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses() {
        return batchSeqIDClasses;
    }

    public void setBatchSeqIDClasses(List<Class<? extends IBankBatchSeqIDCreator>> batchSeqIDClasses) {
        // Unlike the list setters above, this stores the caller's list itself without copying.
        this.batchSeqIDClasses = batchSeqIDClasses;
    }

    public List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses() {
        return detailSeqIDClasses;
    }

    public void setDetailSeqIDClasses(List<Class<? extends IBankDetailSeqIDCreator>> detailSeqIDClasses) {
        this.detailSeqIDClasses = detailSeqIDClasses;
    }

    public PropertyConfig getPropertyConfig() {
        return propertyConfig;
    }

    public void setPropertyConfig(PropertyConfig propertyConfig) {
        this.propertyConfig = propertyConfig;
    }

    public BankVersionMetaInfo getBankVersionMetaInfo() {
        return bankVersionMetaInfo;
    }

    public void setBankVersionMetaInfo(BankVersionMetaInfo bankVersionMetaInfo) {
        this.bankVersionMetaInfo = bankVersionMetaInfo;
    }

    public Map<Class<? extends IBankServiceDesc>, List<Class<? extends IBankService>>> getImplMap() {
        return implMap;
    }

    public void setImplMap(Map<Class<? extends IBankServiceDesc>, List<Class<? extends IBankService>>> implMap) {
        // Entries are merged into the owned ConcurrentHashMap: keys already present are
        // overwritten and other keys are kept. ConcurrentHashMap rejects null keys and values, so
        // such entries in the argument make putAll throw.
        if (this.implMap == null) {
            this.implMap = new ConcurrentHashMap<>(10);
        }
        this.implMap.putAll(implMap);
    }

    public List<BankPropertyFunItem> getBankPropertyFunItems() {
        return bankPropertyFunItems;
    }

    public void setBankPropertyFunItems(List<BankPropertyFunItem> bankPropertyFunItems) {
        // Stored by reference, like the sequence-ID class lists.
        this.bankPropertyFunItems = bankPropertyFunItems;
    }
}
