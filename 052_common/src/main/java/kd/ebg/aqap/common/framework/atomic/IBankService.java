package kd.ebg.aqap.common.framework.atomic;

/**
 * 银行原子服务，银行版本登记的实现类都实现它
 */
public interface IBankService extends IBankServiceDesc {
}
