/*
 * Lists a customer's enabled bank logins for one bank version. It queries the login table sorted
 * by number, skips rows whose enable flag reads false, and maps each remaining row to a BankLogin
 * whose key holds the customer and the login number.
 */
package kd.ebg.aqap.common.model.repository;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.common.model.BankLogin;
import kd.ebg.aqap.common.model.BankLoginKey;
import kd.ebg.aqap.common.model.constant.EntityKey;

import org.springframework.stereotype.Repository;

/**
 * 前置机表（aqap_bank_login）：number 为前置机编号，custom_id 为客户，bank_version 为银行版本，enable 为是否启用
 */
@Repository
public class BankLoginRepository {

    /**
     * 客户在该银行版本下已启用的前置机，按编号排序；没有时为空列表
     */
    public List<BankLogin> findEnableByBankVersionIdAndCustomId(String bankVersionId, String customId) {
        // Starts with capacity 4 and grows as needed. An empty list, not null, is returned when
        // nothing matches.
        List<BankLogin> result = new ArrayList<>(4);
        for (DynamicObject row : QueryServiceHelper.query(EntityKey.ENTITY_KEY_BANKLOGIN, "number,custom_id,bank_version,enable",
                QFilter.of("bank_version=? and custom_id=?", bankVersionId, customId).toArray(), "number asc")) {
            // 启用标志可以是 true 或 "1"
            if (!row.getBoolean("enable")) {
                continue;
            }
            // The number column becomes the key's bank login id; the row's own id is not read.
            BankLoginKey key = new BankLoginKey();
            key.setCustomId(row.getString("custom_id"));
            key.setBankLoginId(row.getString("number"));
            BankLogin bankLogin = new BankLogin();
            bankLogin.setKey(key);
            bankLogin.setBankVersionId(row.getString("bank_version"));
            result.add(bankLogin);
        }
        return result;
    }
}
