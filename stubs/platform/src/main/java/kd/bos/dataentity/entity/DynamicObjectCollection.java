// Stand-in for the hosting platform's class kd.bos.dataentity.entity.DynamicObjectCollection,
// written for this project (not the platform's code).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of DynamicObjects: query results, or the entry rows held in one property of an object.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection() {
        super();
    }

    public DynamicObjectCollection(Collection<? extends DynamicObject> rows) {
        super(rows);
    }
}
