/*
 * Turns an account number into a BankAcnt for bank requests. The number and the current
 * EBContext's login and version are always filled; the other fields come from the platform's
 * record of that account for the current customer, when such a record exists.
 */
package kd.ebg.aqap.mservice.biz;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.BankAcnt;
import kd.ebg.aqap.common.model.constant.EntityKey;

/**
 * 当前客户在平台登记的银行账户
 */
final class BankAccounts {
    private BankAccounts() {
    }

    /**
     * 按账号取账户，平台未登记的账户只带账号和当前前置机
     */
    static BankAcnt get(String accNo) {
        EBContext context = EBContext.getContext();
        BankAcnt bankAcnt = new BankAcnt();
        bankAcnt.setAccNo(accNo);
        bankAcnt.setBankLoginId(context.getBankLoginID());
        bankAcnt.setBankVersionId(context.getBankVersionID());
        // Looks up by account number together with the context's customer ID. When several rows
        // match, only the first is used; when none matches, name, currency, bank name, area code
        // and province stay unset.
        DynamicObjectCollection rows = QueryServiceHelper.query(EntityKey.ENTITY_KEY_BANK_ACNT, "acc_name,currency,bank_name,area_code,province",
                new QFilter[]{QFilter.of("acc_no=? and custom_id=?", accNo, context.getCustomID())});
        if (!rows.isEmpty()) {
            DynamicObject row = rows.get(0);
            bankAcnt.setAccName(row.getString("acc_name"));
            bankAcnt.setCurrency(row.getString("currency"));
            bankAcnt.setBankName(row.getString("bank_name"));
            bankAcnt.setAreaCode(row.getString("area_code"));
            bankAcnt.setProvince(row.getString("province"));
        }
        return bankAcnt;
    }
}
