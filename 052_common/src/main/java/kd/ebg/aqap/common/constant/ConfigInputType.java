/*
 * Lists the input control kinds for configuration fields, each mapped to the lowercase string from
 * getInputType; for example, MUL_SELECT gives "mul_select".
 */
package kd.ebg.aqap.common.constant;

public enum ConfigInputType {

    PASSWORD("password"),
    SWITCH("switch"),
    TEXT("text"),
    TEXTAREA("textarea"),
    INTEGER("integer"),
    UPLOAD("upload"),
    SELECT("select"),
    MUL_SELECT("mul_select"),
    DATE("date"),
    CLICK_TEXT("click_text"),
    LARGER_TEXT("larger_text"),
    ;


    private String inputType;

    ConfigInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }
}
