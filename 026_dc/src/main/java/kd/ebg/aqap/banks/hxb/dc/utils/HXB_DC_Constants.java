package kd.ebg.aqap.banks.hxb.dc.utils;

/**
 * 华夏银行直联版的公共常量接口，由各业务服务实现；各服务不从中读取常量，所以它不声明常量。
 */
public interface HXB_DC_Constants {
}
