// Stand-in for the hosting platform's class kd.bos.servicehelper.operation.SaveServiceHelper,
// written for this project (not the platform's code).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.MemoryDataStore;

/**
 * Saves objects into the in-memory store. An object without an id gets a new long "id" (set on
 * the object itself) and is inserted; an object whose id exists overwrites that row's values for
 * the properties it holds.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /** Saves each object into its own entity; returns the same objects. */
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        return MemoryDataStore.save(null, dataEntities);
    }

    /** Saves the objects into the entity named by {@code type}; returns the same objects. */
    public static DynamicObject[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return MemoryDataStore.save(type.getName(), dataEntities);
    }
}
