/*
 * Contract each bank version implements to describe itself: version info, front-end login configs,
 * the classes for business services and for batch and detail sequence IDs, and its property
 * config. Six methods have no default and must be implemented. The other five return false or
 * empty immutable collections, so a version overrides them only when it has extension versions,
 * detail rules or multi-currency detail support.
 */
package kd.ebg.aqap.common.framework.bank.meta;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.ebg.aqap.common.framework.atomic.IBankBatchSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankDetailSeqIDCreator;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.properties.BankPropertyConfig;
import kd.ebg.aqap.common.model.BankLoginConfig;

/**
 * 银行版本的元数据：版本信息、银企连接参数、业务实现类、业务参数
 * 每个银行版本实现一个，运行时由 BankBundleManager 通过 META-INF/services 找到
 */
public interface BankMetaDataCollector {
    BankVersionMetaInfo getBankVersionMetaInfo();

    /**
     * 同一套实现扩展出的其他版本，默认没有
     */
    default List<BankVersionMetaInfo> getBankVersionExtMetaInfos() {
        return Collections.emptyList();
    }

    List<BankLoginConfig> getBankLoginConfig();

    /**
     * Returns Class objects bounded to IBankService subtypes, so only bank service classes fit in
     * this list.
     */
    List<Class<? extends IBankService>> getBizImplClasses();

    List<Class<? extends IBankBatchSeqIDCreator>> getBatchSeqIDClasses();

    List<Class<? extends IBankDetailSeqIDCreator>> getDetailSeqIDClasses();

    BankPropertyConfig getPropertyConfig();

    /**
     * Defaults to false unless a version overrides it.
     */
    default boolean showInJdy() {
        return false;
    }

    /**
     * 明细唯一性规则：字段名 -> 类型，默认没有
     */
    default Map<String, String> getDetailUniqueRule() {
        return Collections.emptyMap();
    }

    /**
     * 明细编号规则，默认没有
     */
    default Map<String, Map<String, String>> getDetailNoRule() {
        return Collections.emptyMap();
    }

    /**
     * False by default, so detail handling treats a version as single-currency unless it overrides
     * this.
     */
    default boolean isDetailSupportMultiCurrency() {
        return false;
    }
}
