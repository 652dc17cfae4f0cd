package kd.ebg.aqap.banks.hxb.dc.utils;

/**
 * 华夏银行直联版的公共常量接口，由各业务服务实现。
 * The services of the first commit implement it but read no constant from it, so it declares none.
 */
public interface HXB_DC_Constants {
}
