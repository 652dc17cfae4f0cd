/*
 * Maps the numeric status codes read from the bank's sign-up query response to four constants,
 * each carrying a localized description; lookups go from number to constant to description text.
 */
package kd.ebg.aqap.banks.pab.opa.services.apply;

import java.util.Arrays;

import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 签约申请状态枚举
 */
public enum ApplyStatus {

    SUCCESS(0, new MultiLangEnumBridge("授权成功", "ApplyStatus_0", "ebg-aqap-banks-pab-opa")),
    PROCESSING(1, new MultiLangEnumBridge("受理成功，待网银授权", "ApplyStatus_1", "ebg-aqap-banks-pab-opa")),
    REJECT(2, new MultiLangEnumBridge("网银授权拒绝", "ApplyStatus_2", "ebg-aqap-banks-pab-opa")),
    FAIL(3, new MultiLangEnumBridge("受理失败，信息不一致", "ApplyStatus_3", "ebg-aqap-banks-pab-opa"));

    private int status;
    private MultiLangEnumBridge desc;

    ApplyStatus(int status, MultiLangEnumBridge desc) {
        this.status = status;
        this.desc = desc;
    }

    /**
     * Scans the constants in declaration order and returns the first whose code matches, or null
     * when none does, for example for 5.
     */
    public static ApplyStatus getEnumType(int status) {
        return Arrays.asList(ApplyStatus.values()).stream()
                .filter(downloadStatus -> downloadStatus.getStatus() == status)
                .findFirst().orElse(null);
    }

    /**
     * Gives an empty string instead of null for an unknown code.
     */
    public static String getEnumDesc(int status) {
        ApplyStatus applyStatus = getEnumType(status);
        return applyStatus == null ? "" : applyStatus.getDesc();
    }

    public int getStatus() {
        return status;
    }

    public String getDesc() {
        return this.desc.loadKDString();
    }
}
