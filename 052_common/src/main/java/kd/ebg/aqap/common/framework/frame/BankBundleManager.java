/*
 * Finds the bank versions available at run time and hands out their service implementations. On
 * first use, loadBankVersions asks every BankMetaDataCollector found by ServiceLoader for its main
 * and extra version metadata, turns each into a BankVersion and keeps them in a static map ordered
 * by version ID; later calls reuse that map. Lookups go from a version ID to its implementation
 * classes, keep those that fit the requested interface and create a new instance of each on every
 * call.
 */
package kd.ebg.aqap.common.framework.frame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.springframework.stereotype.Component;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.atomic.IBankService;
import kd.ebg.aqap.common.framework.atomic.IBankServiceDesc;
import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;
import kd.ebg.aqap.common.framework.bank.meta.BankVersionMetaInfo;

/**
 * 银行版本管理
 * 运行时找到所有银行版本（每个银行目录的 META-INF/services 登记其元数据实现），按版本和业务接口找到银行的服务实现
 */
@Component
public class BankBundleManager {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(BankBundleManager.class);
    private static final BankBundleManager INSTANCE = new BankBundleManager();
    /**
     * Null until the first lookup; volatile, so a thread that passes the unlocked null check sees
     * the map only after it was fully built.
     */
    private static volatile Map<String, BankVersion> bankVersions;

    public static BankBundleManager getInstance() {
        return INSTANCE;
    }

    /**
     * 全部银行版本，按版本ID排序
     */
    public List<BankVersion> getBankVersions() {
        // A new list on each call, so callers may change it without touching the cached map; the
        // order is by version ID.
        return new ArrayList<>(loadBankVersions().values());
    }

    /**
     * 版本信息，未登记的版本返回null
     */
    public BankVersion getBankVersionInfo(String bankVersionID) {
        return loadBankVersions().get(bankVersionID);
    }

    /**
     * 版本中实现了业务接口的服务，按登记顺序，每次新建实例
     */
    public <T> List<T> getImpls(String bankVersionID, Class<T> bizInterface) {
        BankVersion bankVersion = getBankVersionInfo(bankVersionID);
        if (bankVersion == null) {
            // Unlike getBankVersionInfo, an unknown version ID throws here instead of giving null.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行版本%s不存在", "BankBundleManager_0", "ebg-aqap-common", new Object[0]), bankVersionID));
        }
        List<T> impls = new ArrayList<>(4);
        for (Class<? extends IBankService> clazz : bankVersion.getBizImplClasses()) {
            // isAssignableFrom also matches classes that reach the interface through a superclass
            // or a sub-interface. Example: classes A and C implement X and B implements Y; asking
            // for X gives new instances of A and C, in that order.
            if (bizInterface.isAssignableFrom(clazz)) {
                impls.add(bizInterface.cast(newInstance(clazz)));
            }
        }
        return impls;
    }

    /**
     * 版本中实现了业务接口的第一个服务，没有时返回null
     */
    public <T> T getBankImpl(String bankVersionID, Class<T> bizInterface) {
        List<T> impls = getImpls(bankVersionID, bizInterface);
        // Every matching class is instantiated before the first one is picked.
        return impls.isEmpty() ? null : impls.get(0);
    }

    /**
     * 按类名取版本中实现了业务接口的服务，版本没有登记该类时返回null
     */
    public <T> T getImplByClassName(String bankVersionID, Class<T> bizInterface, String className) {
        for (T impl : getImpls(bankVersionID, bizInterface)) {
            // Compares the runtime class name exactly, so a nested class must be given in its $
            // form.
            if (impl.getClass().getName().equals(className)) {
                return impl;
            }
        }
        return null;
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            // Needs an accessible no-argument constructor; only InstantiationException and
            // IllegalAccessException are wrapped, and an exception thrown inside the constructor
            // passes through unwrapped.
            return clazz.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行服务%s无法实例化", "BankBundleManager_1", "ebg-aqap-common", new Object[0]), clazz.getName()), e);
        }
    }

    private static Map<String, BankVersion> loadBankVersions() {
        if (bankVersions == null) {
            synchronized (BankBundleManager.class) {
                // The second check inside the lock stops a thread that waited here from loading
                // everything again after another thread has finished.
                if (bankVersions == null) {
                    // Filled in a local map and published only at the end, so no other thread sees
                    // a half-built set.
                    Map<String, BankVersion> versions = new HashMap<>(64);
                    // ServiceLoader.load uses the thread context class loader, so only collectors
                    // registered in META-INF/services that this loader can see are found.
                    for (BankMetaDataCollector collector : ServiceLoader.load(BankMetaDataCollector.class)) {
                        BankVersion bankVersion = toBankVersion(collector, collector.getBankVersionMetaInfo());
                        versions.put(bankVersion.getBankVersionID(), bankVersion);
                        for (BankVersionMetaInfo extInfo : collector.getBankVersionExtMetaInfos()) {
                            // Extra versions share the collector's classes and settings; a
                            // repeated version ID silently replaces the earlier entry.
                            versions.put(extInfo.getBankVersionID(), toBankVersion(collector, extInfo));
                        }
                        logger.info("银行版本{}已加载", bankVersion.getBankVersionID());
                    }
                    List<String> ids = new ArrayList<>(versions.keySet());
                    // Plain string order, so "V10" sorts before "V9".
                    Collections.sort(ids);
                    Map<String, BankVersion> sorted = new LinkedHashMap<>(64);
                    for (String id : ids) {
                        sorted.put(id, versions.get(id));
                    }
                    bankVersions = sorted;
                }
            }
        }
        return bankVersions;
    }

    private static BankVersion toBankVersion(BankMetaDataCollector collector, BankVersionMetaInfo metaInfo) {
        BankVersion bankVersion = new BankVersion();
        bankVersion.setBankVersionMetaInfo(metaInfo);
        bankVersion.setBankVersionID(metaInfo.getBankVersionID());
        bankVersion.setBankVersionName(metaInfo.getBankVersionName());
        bankVersion.setBankName(metaInfo.getBankName());
        bankVersion.setBankVersionDescription(metaInfo.getDescription());
        bankVersion.setConcurrentCount(metaInfo.getConcurrentCount());
        bankVersion.setAvailable(true);
        bankVersion.setShowInJdy(collector.showInJdy());
        bankVersion.setDetailSupportMultiCurrency(collector.isDetailSupportMultiCurrency());
        bankVersion.setBankLoginConfigs(collector.getBankLoginConfig());
        List<Class<? extends IBankService>> bizImplClasses = collector.getBizImplClasses();
        // A null class list becomes an empty one, so getImpls and toImplMap can loop over it.
        bankVersion.setBizImplClasses(bizImplClasses == null ? new ArrayList<>(0) : bizImplClasses);
        bankVersion.setBatchSeqIDClasses(collector.getBatchSeqIDClasses());
        bankVersion.setDetailSeqIDClasses(collector.getDetailSeqIDClasses());
        bankVersion.setPropertyConfig(collector.getPropertyConfig());
        bankVersion.setImplMap(toImplMap(bankVersion.getBizImplClasses()));
        return bankVersion;
    }

    /**
     * 业务接口 -> 实现类
     */
    @SuppressWarnings("unchecked")
    private static Map<Class<? extends IBankServiceDesc>, List<Class<? extends IBankService>>> toImplMap(List<Class<? extends IBankService>> bizImplClasses) {
        Map<Class<? extends IBankServiceDesc>, List<Class<? extends IBankService>>> implMap = new HashMap<>(16);
        for (Class<? extends IBankService> clazz : bizImplClasses) {
            // getInterfaces lists only the interfaces the class itself declares, so an interface
            // reached through a superclass or a parent interface is not a key, unlike the
            // isAssignableFrom match in getImpls.
            for (Class<?> bizInterface : clazz.getInterfaces()) {
                if (IBankServiceDesc.class.isAssignableFrom(bizInterface)) {
                    // The cast holds because of the check above; a class that declares two such
                    // interfaces is listed under both.
                    implMap.computeIfAbsent((Class<? extends IBankServiceDesc>) bizInterface, k -> new ArrayList<>(2)).add(clazz);
                }
            }
        }
        return implMap;
    }
}
