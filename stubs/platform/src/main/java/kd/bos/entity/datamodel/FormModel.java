// Stand-in for the hosting platform's form data model, written for this project (not the
// platform's code). The host (a test or the example program) creates it around a DynamicObject.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An in-memory form model over one DynamicObject; values are read with the same dotted-path rule
 * as {@link DynamicObject#get(String)}.
 */
public class FormModel implements IDataModel {

    private final DynamicObject dataEntity;

    public FormModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
