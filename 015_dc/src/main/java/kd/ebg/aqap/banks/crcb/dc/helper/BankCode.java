package kd.ebg.aqap.banks.crcb.dc.helper;

/**
 * 重庆农商行直联的交易码及请求方式。
 * 交易码写在报文头（sessionId|交易码|流水号|时间|#）中：CL0001 登录，CL0003 当日余额，CL0004 交易明细，
 * CL0005 同行转账，CL0006 跨行转账，CL0013 历史余额，以及下面的转账状态查询、代发工资和代发结果查询。
 */
public class BankCode {

    /**
     * Holds constants only; the private constructor keeps it from being instantiated.
     */
    private BankCode() {
    }

    /** 转账（同行、跨行）状态查询 */
    public static final String TRANSFER_STATUS_CODE = "CL0007";

    /** 代发工资 */
    public static final String PAY_FOR_SALARY_CODE = "CL0008";

    /** 代发工资结果查询 */
    public static final String QUERY_PAY_FOR_SALARY_CODE = "CL0009";

    /**
     * 报文发送方式：经 HTTP 发到前置机，报文需先经前置机签名服务签名
     */
    public static final String CRCB_REQUEST_MODE = "http";
}
