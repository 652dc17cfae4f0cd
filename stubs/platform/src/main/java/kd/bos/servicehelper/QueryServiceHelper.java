// Stand-in for the hosting platform's class kd.bos.servicehelper.QueryServiceHelper,
// written for this project (not the platform's code).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Read-only queries against the in-memory store ({@link MemoryDataStore}).
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * Rows of {@code entityName} matching all filters, as new objects holding only the properties
     * named in {@code selectFields} ("f1, f2, group.number"; names are trimmed, dotted names are
     * resolved through nested objects and kept under the dotted name).
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return MemoryDataStore.query(entityName, selectFields, filters, null);
    }

    /** As {@link #query(String, String, QFilter[])}, ordered by e.g. "sort_num asc, name desc". */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return MemoryDataStore.query(entityName, selectFields, filters, orderBy);
    }
}
