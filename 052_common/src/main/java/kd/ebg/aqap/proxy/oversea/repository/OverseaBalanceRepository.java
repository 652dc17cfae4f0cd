/*
 * Reads and writes balance rows through the platform's query and save helpers. getLastestBalance
 * maps the newest row for an account, customer, currency and bank login into an OverseaBalance.
 * save takes the customer and bank login from the thread's EBContext and either updates the row
 * with the same key and time point or creates one. Times cross between LocalDateTime and Date
 * through the system default zone in both directions.
 */
package kd.ebg.aqap.proxy.oversea.repository;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.model.constant.EntityKey;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;

import org.springframework.stereotype.Repository;

/**
 * 境外余额表（aqap_oversea_balance）：acc_no 账号，custom_id 客户，currency 币别，bank_login 前置机，
 * balance_date 余额时点，current_balance 当前余额，available_balance 可用余额，last_day_balance 上日余额
 */
@Repository
public class OverseaBalanceRepository {

    /**
     * Shared by the query and the load, so a column left out here is not read back by
     * getLastestBalance.
     */
    private static final String FIELDS = "acc_no,custom_id,currency,bank_login,balance_date,current_balance,available_balance,last_day_balance";

    /**
     * 账号、客户、币别、前置机下余额时点最晚的一条；没有时为 null
     */
    public OverseaBalance getLastestBalance(String accNo, String customID, String currency, String bankLoginID) {
        // Sorting by balance_date descending puts the latest snapshot first; only that row is
        // mapped, and a tie at the same time point goes to whichever row the query returns first.
        DynamicObjectCollection rows = QueryServiceHelper.query(EntityKey.ENTITY_KEY_AQAP_OVERSEA_BALANCE, FIELDS,
                QFilter.of("acc_no=? and custom_id=? and currency=? and bank_login=?", accNo, customID, currency, bankLoginID).toArray(),
                "balance_date desc");
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        OverseaBalance balance = new OverseaBalance();
        balance.setAccNo(row.getString("acc_no"));
        balance.setCustomID(row.getString("custom_id"));
        balance.setCurrency(row.getString("currency"));
        balance.setBankLoginID(row.getString("bank_login"));
        Date balanceDate = row.getDate("balance_date");
        // This uses the same zone conversion as save, so a value saved and read on the same server
        // comes back unchanged to the millisecond.
        balance.setBalanceDate(balanceDate == null ? null : LocalDateTime.ofInstant(balanceDate.toInstant(), ZoneId.systemDefault()));
        balance.setCurrentBalance(row.getBigDecimal("current_balance"));
        balance.setAvailableBalance(row.getBigDecimal("available_balance"));
        balance.setLastDayBalance(row.getBigDecimal("last_day_balance"));
        return balance;
    }

    /**
     * 存入由银行文件（对账单）得出的余额，客户、前置机取当前上下文；同一账号、客户、币别、前置机、余额时点只存一条，再次保存时覆盖
     */
    public void save(String accNo, String currency, LocalDateTime balanceDate, BigDecimal currentBalance,
            BigDecimal availableBalance, BigDecimal lastDayBalance) {
        EBContext context = EBContext.getContext();
        // balanceDate must not be null, because it is converted before the lookup. The customer
        // and bank login come from the context, so save must run on a thread where EBContext is
        // set, such as inside AbstractBizHandler.handle.
        Date date = Date.from(balanceDate.atZone(ZoneId.systemDefault()).toInstant());
        DynamicObject row = BusinessDataServiceHelper.loadSingle(EntityKey.ENTITY_KEY_AQAP_OVERSEA_BALANCE, FIELDS,
                QFilter.of("acc_no=? and custom_id=? and currency=? and bank_login=? and balance_date=?",
                        accNo, context.getCustomID(), currency, context.getBankLoginID(), date).toArray());
        // If no row exists for this key and time point, a new record is created; otherwise the
        // loaded row is overwritten, so saving the same snapshot twice leaves one row.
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
}
