/*
 * Holds string constants shared by this bank's services: the version ID BOIMC_DC, charset names,
 * the success code "000000" compared against response return codes, and the transaction codes
 * written into the TrsCode header of requests.
 */
package kd.ebg.aqap.banks.boimc.dc.service;

public class BOIMC_Constants {

    public static final String BOIMC = "BOIMC_DC";

    public static final String UTF8 = "UTF-8";
    public static final String GBK = "GBK";
    public static final String GB2312 = "GB2312";

    public static final String SUCCESS_CODE = "000000";

    public static final String TRSCODE_BALANCE = "B2EActBalQry"; //账户余额查询
    public static final String TRSCODE_BILL_INFO = "B2EActVostroTrsQry"; //往来账信息查询
    public static final String TRSCODE_DETAIL = "B2EActTrsQryEASId"; //账户交易信息查询
    public static final String TRSCODE_TRANSFER_INNER = "B2EBankInnerTransfer"; //行内转账
    public static final String TRSCODE_TRANSFER_CROSS = "B2ECrossBankTransfer"; //跨行转账
    public static final String TRSCODE_TRANSFER_QUERY = "B2ETrsResultQry"; //交易结果查询
}
