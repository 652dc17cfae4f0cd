/*
 * Groups the four strings that identify one property row (custom ID, object name, object ID and
 * attribute key) as mutable properties, with a toString that prints all four.
 */
package kd.ebg.aqap.common.model;

/**
 * 业务属性主键：客户 + 对象类型 + 对象ID + 属性名
 * For example account properties use object name "BANK_BUSINESS" and the account number as the
 * object ID.
 */
public class ObjectPropertiesKey {

    private String customID;

    private String objectName;

    private String objectID;

    private String attrKey;

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getObjectID() {
        return objectID;
    }

    public void setObjectID(String objectID) {
        this.objectID = objectID;
    }

    public String getAttrKey() {
        return attrKey;
    }

    public void setAttrKey(String attrKey) {
        this.attrKey = attrKey;
    }

    @Override
    public String toString() {
        // Concatenates the fields directly, so an unset part prints as the text null, e.g.
        // customID=null, objectName=BANK_BUSINESS.
        return "ObjectPropertiesKey{customID=" + customID + ", objectName=" + objectName + ", objectID=" + objectID
                + ", attrKey=" + attrKey + "}";
    }
}
