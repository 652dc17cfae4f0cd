// Stand-in for the hosting platform's class kd.bos.servicehelper.BusinessDataServiceHelper,
// written for this project (not the platform's code).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Creates and loads business objects of the in-memory store ({@link MemoryDataStore}). Loaded
 * objects always carry their "id", so saving one back updates its row.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** A new, unsaved, empty object of the entity. */
    public static DynamicObject newDynamicObject(String entityName) {
        return MemoryDataStore.newObject(entityName);
    }

    /** The first matching row (with "id" and the selected properties), or null if none matches. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = MemoryDataStore.load(entityName, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** Every matching row (with "id" and the selected properties). */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return MemoryDataStore.load(entityName, selectFields, filters);
    }
}
