package kd.ebg.aqap.common.framework.bank.info;

/**
 * 银行原子服务的应答，余额、明细、付款、理财等应答的基类
 */
public class EBBankResponse {
}
