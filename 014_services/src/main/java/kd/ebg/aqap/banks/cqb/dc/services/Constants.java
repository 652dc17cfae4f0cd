/*
 * Bank version and name keys, plus transaction codes for balance, detail, batch payment and status
 * query.
 */
package kd.ebg.aqap.banks.cqb.dc.services;

public interface Constants {
    String BANK_VERSION = "CQB_DC";
    String BANK_SHORT_NAME = "CQB";
    String BALANCE_TRANCODE = "4402";
    String DETAIL_TRANCODE = "4404";
    String BATCH_PAY_TRANCODE = "4409";//批量付款
    String QUERY_PAY_TRANCODE = "4407";//付款状态查询
}
