/*
 * Reads, for one bank version and interface, which field names a delimited detail record holds and
 * which separator splits it, taken from the detail field config table.
 */
package kd.ebg.aqap.common.framework.match;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.model.DetailFieldConf;
import kd.ebg.aqap.common.model.constant.EntityKey;

/**
 * 明细字段配置的读取
 * 配置保存在明细字段用途配置表（aqap_detail_field_config）：bank_version、interface_name、
 * detail_fields（按记录中的顺序，逗号分隔的字段名）、split（记录的分隔符）
 */
public class DetailFieldUtil {
    private static final DetailFieldUtil INSTANCE = new DetailFieldUtil();

    private DetailFieldUtil() {
    }

    public static DetailFieldUtil getInstance() {
        return INSTANCE;
    }

    /**
     * 银行版本某接口的明细字段配置，未配置（或没有字段）时为null
     */
    public DetailFieldConf getDetailField(String bankVersionID, String interfaceName) {
        // If several rows match, only the first one returned is used.
        DynamicObjectCollection rows = QueryServiceHelper.query(EntityKey.ENTITY_KEY_AQAP_DETAIL_FIELD_CONFIG,
                "bank_version,interface_name,detail_fields,split",
                QFilter.of("bank_version=? and interface_name=?", bankVersionID, interfaceName).toArray());
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        String detailFields = row.getString("detail_fields");
        // An empty or missing field list is treated the same as no row.
        if (StringUtils.isEmpty(detailFields)) {
            return null;
        }
        List<String> fields = new ArrayList<>(16);
        // Empty positions are kept, so "a,,c" names the first and third parts of a record.
        for (String field : detailFields.split(",", -1)) {
            // Names are trimmed, and a trailing separator keeps a last empty entry: "a, b," gives
            // ["a", "b", ""].
            fields.add(field.trim());
        }
        DetailFieldConf conf = new DetailFieldConf();
        conf.setDetailFields(fields);
        // The separator is passed on unchecked and may be null or empty.
        conf.setSplit(row.getString("split"));
        return conf;
    }
}
