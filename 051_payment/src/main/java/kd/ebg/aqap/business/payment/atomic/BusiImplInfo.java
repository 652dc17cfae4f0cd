/*
 * Holds one payment's routing outcome: the chosen pay class, the key that groups payments into one
 * package, and the ordered trail of route nodes. The query class is not stored; it is derived on
 * each call by instantiating the pay class.
 */
package kd.ebg.aqap.business.payment.atomic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 付款路由结果：付款实现类、打包关键字，以及选择实现类时经过的路由节点
 */
public class BusiImplInfo {
    private static final String ROUTE_SEPARATOR = ";";

    private String implName;
    private String packageKey;
    /**
     * Final and only appended to, so the route grows in call order; it starts empty, which makes
     * getPayRoute return an empty string.
     */
    private final List<String> nodes = new ArrayList<>(8);

    /**
     * 付款实现类名
     */
    public String getImplName() {
        return implName;
    }

    public void setImplName(String implName) {
        this.implName = implName;
    }

    /**
     * 查询实现类名：付款实现类的默认查询实现（defaultQueryClass），没有付款实现类或默认查询实现时为 null
     */
    public String getQueryImplName() {
        if (implName == null || implName.trim().isEmpty()) {
            return null;
        }
        // Builds a new pay instance on every call; an unloadable class, or one that is not an
        // IPay, ends in a service exception.
        Class<? extends IQueryPay> queryClass = newPayImpl(implName).defaultQueryClass();
        return queryClass == null ? null : queryClass.getName();
    }

    /**
     * 打包关键字，关键字相同的付款打在一个包里
     */
    public String getPackageKey() {
        return packageKey;
    }

    public void setPackageKey(String packageKey) {
        this.packageKey = packageKey;
    }

    /**
     * 记录一个路由节点，如 "subBizType=pay" 或经过的方法名，按调用顺序保存
     */
    public void appendNode(String node) {
        nodes.add(node);
    }

    /**
     * 路由路径：按记录顺序用 ";" 连接的路由节点，路由相同的付款选择了同一实现
     */
    public String getPayRoute() {
        // Example: the nodes "subBizType=pay" then "urgent=true" give
        // "subBizType=pay;urgent=true".
        return String.join(ROUTE_SEPARATOR, nodes);
    }

    private static IPay newPayImpl(String className) {
        try {
            // Needs an accessible no-argument constructor; otherwise the IllegalAccessException or
            // InstantiationException is turned into a service exception.
            Object impl = Class.forName(className).newInstance();
            if (impl instanceof IPay) {
                return (IPay) impl;
            }
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("付款实现类%s不是付款服务", "BusiImplInfo_0", "ebg-aqap-business", new Object[0]), className));
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("付款实现类%s无法实例化", "BusiImplInfo_1", "ebg-aqap-business", new Object[0]), className), e);
        }
    }
}
