/*
 * Plain holder for an ordered list of detail field names and the split string that goes with them.
 */
package kd.ebg.aqap.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 明细字段配置
 * 某银行版本某接口返回的非结构化明细记录：记录按分隔符拆开后，第 i 段的字段名为 detailFields 的第 i 个
 */
public class DetailFieldConf {
    private List<String> detailFields = new ArrayList<>(16);
    private String split;

    public List<String> getDetailFields() {
        return detailFields;
    }

    public void setDetailFields(List<String> detailFields) {
        // Replaces the list reference outright, so passing null drops the empty list the field
        // starts with.
        this.detailFields = detailFields;
    }

    public String getSplit() {
        return split;
    }

    public void setSplit(String split) {
        this.split = split;
    }
}
