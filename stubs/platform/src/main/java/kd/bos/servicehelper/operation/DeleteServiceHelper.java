// Stand-in for the hosting platform's class kd.bos.servicehelper.operation.DeleteServiceHelper,
// written for this project (not the platform's code).
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MemoryDataStore;

/**
 * Deletes rows from the in-memory store.
 */
public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Removes the rows of the entity matching all filters; returns how many were removed. */
    public static int delete(String entityName, QFilter[] filters) {
        return MemoryDataStore.delete(entityName, filters);
    }
}
