package kd.ebg.aqap.banks.ocbcsg.dc.services.utils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.constant.EntityKey;

/**
 * 把由银行对账单得出的余额存入境外余额表（aqap_oversea_balance），余额查询（BalanceImpl）取其中余额时点最晚的一条；
 * 同一账号、客户、币别、前置机、余额时点只存一条，再次保存时覆盖
 */
public class OcbcBalanceStore {

    private static final String FIELDS = "acc_no,custom_id,currency,bank_login,balance_date,current_balance,available_balance,last_day_balance";

    public static void save(String accNo, String currency, LocalDateTime balanceDate, BigDecimal currentBalance,
            BigDecimal availableBalance, BigDecimal lastDayBalance) {
        EBContext context = EBContext.getContext();
        Date date = Date.from(balanceDate.atZone(ZoneId.systemDefault()).toInstant());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(EntityKey.ENTITY_KEY_AQAP_OVERSEA_BALANCE, FIELDS,
                QFilter.of("acc_no=? and custom_id=? and currency=? and bank_login=? and balance_date=?",
                        accNo, context.getCustomID(), currency, context.getBankLoginID(), date).toArray());
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(EntityKey.ENTITY_KEY_AQAP_OVERSEA_BALANCE);
        }
        row.set("acc_no", accNo);
        row.set("custom_id", context.getCustomID());
        row.set("currency", currency);
        row.set("bank_login", context.getBankLoginID());
        row.set("balance_date", date);
        row.set("current_balance", currentBalance);
        row.set("available_balance", availableBalance);
        row.set("last_day_balance", lastDayBalance);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private OcbcBalanceStore() {
    }
}
