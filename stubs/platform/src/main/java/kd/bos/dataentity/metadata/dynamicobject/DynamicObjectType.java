// Stand-in for the hosting platform's class kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType,
// written for this project (not the platform's code).
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * The entity type of a DynamicObject; here it only carries the entity name.
 */
public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
