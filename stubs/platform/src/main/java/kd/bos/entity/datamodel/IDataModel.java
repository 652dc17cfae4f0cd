// Stand-in for the hosting platform's interface kd.bos.entity.datamodel.IDataModel,
// written for this project (not the platform's code).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The data behind a form: one DynamicObject whose properties are the form's fields.
 */
public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();
}
