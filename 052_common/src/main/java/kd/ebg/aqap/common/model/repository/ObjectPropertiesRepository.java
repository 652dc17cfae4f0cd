/*
 * Stores key-value attributes attached to business objects. Reads go through QueryServiceHelper
 * and are mapped by toObjectProperties into ObjectProperties with a four-part key. Writes load or
 * create a DynamicObject through BusinessDataServiceHelper and save it with SaveServiceHelper.
 * keyFilter is the shared filter on customer, object name, object id and attribute key, and the
 * date helpers convert between LocalDateTime and Date in the JVM's default zone.
 */
package kd.ebg.aqap.common.model.repository;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.common.model.ObjectProperties;
import kd.ebg.aqap.common.model.ObjectPropertiesKey;
import kd.ebg.aqap.common.model.constant.EntityKey;

import org.springframework.stereotype.Repository;

/**
 * 业务属性表（aqap_object_properties）
 * 一行由 custom_id、object_name、object_id、attr_key 确定
 */
@Repository
public class ObjectPropertiesRepository {

    private static final String ENTITY = EntityKey.ENTITY_KEY_OBJECT_PROPERTIES;

    private static final String FIELDS = "custom_id,object_name,object_id,attr_key,attr_value,attr_desc,create_time,update_time";

    /**
     * Returns the first row that matches all four key parts, or null when none does.
     */
    public ObjectProperties findById(ObjectPropertiesKey key) {
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS, keyFilter(key));
        return rows.isEmpty() ? null : toObjectProperties(rows.get(0));
    }

    /**
     * Queries only attr_key, because only whether a row exists matters.
     */
    public boolean existsById(ObjectPropertiesKey key) {
        return !QueryServiceHelper.query(ENTITY, "attr_key", keyFilter(key)).isEmpty();
    }

    /**
     * 保存，主键已存在时覆盖该行
     */
    public void save(ObjectProperties objectProperties) {
        ObjectPropertiesKey key = objectProperties.getKey();
        // Loading by the full key first is what turns a repeat save into an update of the same
        // row.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS, keyFilter(key));
        // Key columns are set only on a new row. An existing row already holds equal values,
        // because it was found by them.
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("custom_id", key.getCustomID());
            row.set("object_name", key.getObjectName());
            row.set("object_id", key.getObjectID());
            row.set("attr_key", key.getAttrKey());
        }
        row.set("attr_value", objectProperties.getAttrValue());
        row.set("attr_desc", objectProperties.getAttrDesc());
        // Both times are copied from the argument, so create_time is overwritten on an update too,
        // and a null time clears its column.
        row.set("create_time", toDate(objectProperties.getCreateTime()));
        row.set("update_time", toDate(objectProperties.getUpdateTime()));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /**
     * 新增一行不属于某个客户的属性，如银行账户属性
     */
    public void save(String attrKey, String attrValue, String objectID, String objectName) {
        // Always inserts, with no lookup first. Calling it twice with the same arguments gives two
        // rows, and custom_id is left unset.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("object_name", objectName);
        row.set("object_id", objectID);
        row.set("attr_key", attrKey);
        row.set("attr_value", attrValue);
        // One Date is used for both columns, so a new row starts with equal create and update
        // times.
        Date now = new Date();
        row.set("create_time", now);
        row.set("update_time", now);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /**
     * Deletes using the same four-part filter that findById uses.
     */
    public void deleteById(ObjectPropertiesKey key) {
        DeleteServiceHelper.delete(ENTITY, keyFilter(key));
    }

    /**
     * Returns every attribute of the customer across all objects, in query order, or an empty list
     * when there are none.
     */
    public List<ObjectProperties> findByCustomID(String customID) {
        List<ObjectProperties> result = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, QFilter.of("custom_id=?", customID).toArray())) {
            result.add(toObjectProperties(row));
        }
        return result;
    }

    /**
     * 按属性名、对象类型、对象ID取第一行，不区分客户
     */
    public ObjectProperties findByAttrKeyAndObjectNameAndObjectID(String attrKey, String objectName, String objectID) {
        // Unlike findById, this filter has no custom_id, so a row of any customer can match,
        // including rows saved without a customer.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY, FIELDS,
                QFilter.of("attr_key=? and object_name=? and object_id=?", attrKey, objectName, objectID).toArray());
        return rows.isEmpty() ? null : toObjectProperties(rows.get(0));
    }

    /**
     * 取可修改后直接保存的那一行，不存在时为 null
     */
    public DynamicObject loadDynamicObject(String attrKey, String objectID, String objectName) {
        // Returns the platform object rather than a mapped copy, so a caller can set fields on it
        // and save it. The parameter order here is objectID, then objectName, which differs from
        // the finder above.
        return BusinessDataServiceHelper.loadSingle(ENTITY, FIELDS,
                QFilter.of("attr_key=? and object_name=? and object_id=?", attrKey, objectName, objectID).toArray());
    }

    private static QFilter[] keyFilter(ObjectPropertiesKey key) {
        return QFilter.of("custom_id=? and object_name=? and object_id=? and attr_key=?",
                key.getCustomID(), key.getObjectName(), key.getObjectID(), key.getAttrKey()).toArray();
    }

    /**
     * Builds the key and the value from one query row. Dates go through toLocalDateTime, so empty
     * date columns become null.
     */
    private static ObjectProperties toObjectProperties(DynamicObject row) {
        ObjectPropertiesKey key = new ObjectPropertiesKey();
        key.setCustomID(row.getString("custom_id"));
        key.setObjectName(row.getString("object_name"));
        key.setObjectID(row.getString("object_id"));
        key.setAttrKey(row.getString("attr_key"));
        ObjectProperties objectProperties = new ObjectProperties();
        objectProperties.setKey(key);
        objectProperties.setAttrValue(row.getString("attr_value"));
        objectProperties.setAttrDesc(row.getString("attr_desc"));
        objectProperties.setCreateTime(toLocalDateTime(row.getDate("create_time")));
        objectProperties.setUpdateTime(toLocalDateTime(row.getDate("update_time")));
        return objectProperties;
    }

    private static Date toDate(LocalDateTime time) {
        return time == null ? null : Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Reverse of toDate in the same default zone; null stays null.
     */
    private static LocalDateTime toLocalDateTime(Date date) {
        return date == null ? null : LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }
}
