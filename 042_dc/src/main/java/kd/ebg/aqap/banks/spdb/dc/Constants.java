/*
 * Page sizes for the paged queries of this version; the private constructor blocks instances.
 */
package kd.ebg.aqap.banks.spdb.dc;

/**
 * 浦发银行直联的常量
 */
public class Constants {

    /**
     * 8805 批量支付结果查询每页笔数（queryNumber），翻页时起始笔数按它递增
     */
    public static final Integer QUERY_8805_PAGE_COUNT = 10;

    /**
     * 交易明细查询（8924）每页笔数
     */
    public static final int QUERY_8924_PAGE_COUNT = 20;

    private Constants() {
    }
}
