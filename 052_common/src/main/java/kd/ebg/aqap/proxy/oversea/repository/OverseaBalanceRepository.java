package kd.ebg.aqap.proxy.oversea.repository;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.common.model.constant.EntityKey;
import kd.ebg.aqap.proxy.oversea.entity.OverseaBalance;

import org.springframework.stereotype.Repository;

/**
 * 境外余额表（aqap_oversea_balance）：acc_no 账号，custom_id 客户，currency 币别，bank_login 前置机，
 * balance_date 余额时点，current_balance 当前余额，available_balance 可用余额，last_day_balance 上日余额
 */
@Repository
public class OverseaBalanceRepository {

    private static final String FIELDS = "acc_no,custom_id,currency,bank_login,balance_date,current_balance,available_balance,last_day_balance";

    /**
     * 账号、客户、币别、前置机下余额时点最晚的一条；没有时为 null
     */
    public OverseaBalance getLastestBalance(String accNo, String customID, String currency, String bankLoginID) {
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
        balance.setBalanceDate(balanceDate == null ? null : LocalDateTime.ofInstant(balanceDate.toInstant(), ZoneId.systemDefault()));
        balance.setCurrentBalance(row.getBigDecimal("current_balance"));
        balance.setAvailableBalance(row.getBigDecimal("available_balance"));
        balance.setLastDayBalance(row.getBigDecimal("last_day_balance"));
        return balance;
    }
}
