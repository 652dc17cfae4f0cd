/*
 * Picks a bank purpose code for a payment's purpose text. It scans all keyword rows of one bank
 * version and interface and scores each one that applies. Rows of other customers are skipped,
 * matches are ranked, and the highest rank wins.
 */
package kd.ebg.aqap.common.framework.services.usekeyword;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.constant.EntityKey;

/**
 * 付款用途关键字识别
 * 按付款用途文本中的关键字取银行接口的用途代码。映射保存在银行接口用途映射表
 * （aqap_use_key_word_mapping）：bank_version、interface_name、key_word、use_code，
 * custom_id 为空的行是系统默认关键字，有值的行是该客户自定义的关键字
 */
public class UseKeyWordService {

    private UseKeyWordService() {
    }

    /**
     * 用途代码：用途文本等于关键字的优先，其次是包含关键字的（关键字长的优先）；
     * 客户自定义关键字优先于系统关键字；没有匹配时返回 defaultValue
     *
     * @param customID      客户
     * @param useKeyWord    付款用途文本
     * @param interfaceName 银行接口
     * @param defaultValue  没有匹配时的用途代码
     * @param bankVersionID 银行版本
     */
    public static String getUseByKey(String customID, String useKeyWord, String interfaceName, String defaultValue, String bankVersionID) {
        if (StringUtils.isEmpty(useKeyWord)) {
            return defaultValue;
        }
        // The text is trimmed, and stored keywords are trimmed too, so surrounding spaces on
        // either side do not affect matching.
        String text = useKeyWord.trim();
        DynamicObjectCollection rows = QueryServiceHelper.query(EntityKey.ENTITY_KEY_USE_KEY_WORD_MAPPING_KEY,
                "custom_id,key_word,use_code",
                QFilter.of("bank_version=? and interface_name=?", bankVersionID, interfaceName).toArray());
        DynamicObject best = null;
        int bestRank = -1;
        for (DynamicObject row : rows) {
            String rowCustomID = row.getString("custom_id");
            boolean user = StringUtils.isNotEmpty(rowCustomID);
            // A customer row counts only when it belongs to customID, so a null customID uses
            // system rows only.
            if (user && !rowCustomID.equals(customID)) {
                continue;
            }
            String keyWord = row.getString("key_word");
            if (StringUtils.isEmpty(keyWord)) {
                continue;
            }
            keyWord = keyWord.trim();
            int rank;
            if (text.equals(keyWord)) {
                // Ranks work out as follows: a system keyword contained in the text ranks at its
                // length, and a system exact match ranks 1073741823. A customer keyword contained
                // in the text ranks at its length plus 1073741823, and a customer exact match
                // ranks 2147483646, which still fits in int.
                rank = Integer.MAX_VALUE / 2;
            } else if (text.contains(keyWord)) {
                rank = keyWord.length();
            } else {
                continue;
            }
            // A customer's own keyword outranks any system keyword.
            if (user) {
                // For example, with the text "代发工资", a system keyword "代发工资" ranks 1073741823, but
                // a customer keyword "工资" ranks 1073741825 and wins.
                rank += Integer.MAX_VALUE / 2;
            }
            // The strict comparison keeps the earlier row of the query result when two ranks tie.
            if (rank > bestRank) {
                best = row;
                bestRank = rank;
            }
        }
        return best == null ? defaultValue : best.getString("use_code");
    }
}
