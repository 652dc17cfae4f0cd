package kd.ebg.aqap.banks.czccb.dc.service.payment.individual;

import kd.ebg.aqap.banks.czccb.dc.service.payment.TransferQueryPayPacker;

/**
 * 对私转账结果查询打包，报文见 TransferQueryPayPacker（对公、对私相同）：以付款时上送的订单流水号查询一笔，
 * 应答的 orderState/retCode/retMessage 由 QueryPayParser 读取。
 */
final class QueryPayPacker extends TransferQueryPayPacker {
}
