/*
 * Static helper that stores a value in the map returned by getSysFields, which changes that detail
 * directly.
 */
package kd.ebg.aqap.business.detail.utils;

import kd.ebg.aqap.common.model.DetailInfo;

/**
 * 明细的系统字段：银行解析时补充的、明细属性之外的值（如付款标识 KDRetFlag、业务参考号 bizRefNo）
 */
public class DetailSysFiled {

    /**
     * 设置明细的一个系统字段，同名的覆盖
     */
    public static void set(DetailInfo detailInfo, String key, String value) {
        detailInfo.getSysFields().put(key, value);
    }
}
