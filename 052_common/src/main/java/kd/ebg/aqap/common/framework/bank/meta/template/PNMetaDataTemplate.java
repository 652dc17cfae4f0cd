package kd.ebg.aqap.common.framework.bank.meta.template;

import kd.ebg.aqap.common.framework.bank.meta.BankMetaDataCollector;

/**
 * Title:PN元数据模板
 * 银行前置机版本，连接参数与FBE模板相同
 */
public abstract class PNMetaDataTemplate extends FBEMetaDataTemplate implements BankMetaDataCollector {
}
