/*
 * Holds the bank error codes this module knows, each with an English text and a localized Chinese
 * text. The static lookups scan values() by code, English name or localized name. Any miss returns
 * ERROR, so callers never receive null. The message helper formats a localized "code plus message"
 * string, or a "no such code" string that echoes the input.
 */
package kd.ebg.aqap.banks.glb.dc.services.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

public enum ErrorCode {

    ERROR("-1", "ERROR", new MultiLangEnumBridge("程序出错了", "ErrorCode_0", "ebg-aqap-banks-glb-dc")),
    FORGED_TRANSACTIONS("EBLN9000", "Forged transactions, the transaction fails", new MultiLangEnumBridge("伪造交易数据，交易失败", "ErrorCode_1", "ebg-aqap-banks-glb-dc")),
    FIELD_NOT_ENTERED("EBLN9005", "  not entered the Required field", new MultiLangEnumBridge("必输字段未输入", "ErrorCode_2", "ebg-aqap-banks-glb-dc"));
    private String errorcode;
    private MultiLangEnumBridge cnName;
    private String enName;

    ErrorCode(String errorcode, String enName, MultiLangEnumBridge cnName) {
        this.errorcode = errorcode;
        this.enName = enName;
        this.cnName = cnName;
    }

    public String getErrorCode() {
        return errorcode;
    }

    public String getCnName() {
        return cnName.loadKDString();
    }

    public String getEnName() {
        return enName;
    }

    public static ErrorCode getEnumByErrorCode(String errorcode) {
        for (ErrorCode state : values()) {
            // Matching ignores case, so "ebln9000" finds FORGED_TRANSACTIONS. A null input matches
            // nothing and yields ERROR.
            if (state.getErrorCode().equalsIgnoreCase(errorcode)) {
                return state;
            }
        }
        return ERROR;
    }

    /*
     * 获得错误信息
     */
    public static String getEnumErrorCodeAndMessageByErrorCode(String errorcode) {
        for (ErrorCode state : values()) {
            if (state.getErrorCode().equalsIgnoreCase(errorcode)) {
                // Two localized templates are formatted separately and joined, code first and then
                // the localized message.
                return String.format(ResManager.loadKDString("错误码：%s", "ErrorCode_6",
                        "ebg-aqap-banks-glb-dc", new Object[0]), state.getErrorCode()) +
                        String.format(ResManager.loadKDString("---错误信息：%s", "ErrorCode_7",
                                "ebg-aqap-banks-glb-dc", new Object[0]), state.getCnName());
            }
        }
        // Unknown codes, including null, end up here and the input is echoed in the text.
        return String.format(ResManager.loadKDString("没有错误码：%s", "ErrorCode_8",
                "ebg-aqap-banks-glb-dc", new Object[0]), errorcode);
    }

    public static ErrorCode getEnumByEnName(String enName) {
        for (ErrorCode state : values()) {
            // Exact match, so FIELD_NOT_ENTERED is found only when its two leading spaces are
            // included.
            if (state.getEnName().equals(enName)) {
                return state;
            }
        }
        return ERROR;
    }

    public static ErrorCode getEnumByCnName(String cnName) {
        for (ErrorCode state : values()) {
            // Compares against text loaded for the current language, so the same input can match
            // or fall back to ERROR depending on locale.
            if (state.getCnName().equals(cnName)) {
                return state;
            }
        }
        return ERROR;
    }

}
