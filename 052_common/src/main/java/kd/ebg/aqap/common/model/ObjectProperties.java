/*
 * Represents one stored property row: a composite key object, the raw value and its description,
 * and creation and update timestamps. Values are held exactly as stored; nothing here splits
 * attrValue into its parts or keeps the two timestamps in step.
 */
package kd.ebg.aqap.common.model;

import java.time.LocalDateTime;

/**
 * 业务属性（aqap_object_properties 的一行）
 * 多个值用 ";" 或换行分隔保存在 attrValue 中
 */
public class ObjectProperties {

    private ObjectPropertiesKey key;

    private String attrValue;

    private String attrDesc;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    public ObjectPropertiesKey getKey() {
        return key;
    }

    public void setKey(ObjectPropertiesKey key) {
        this.key = key;
    }

    public String getAttrValue() {
        return attrValue;
    }

    /**
     * Takes the whole delimited text; splitting on the separators is left to whoever reads it.
     */
    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }

    public String getAttrDesc() {
        return attrDesc;
    }

    public void setAttrDesc(String attrDesc) {
        this.attrDesc = attrDesc;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
