/*
 * Maps status codes and account-type codes to localized display text, loading each string from the
 * "ebg-aqap-common" resource bundle through ResManager.loadKDString with a fixed key and a Chinese
 * default text. getStateString and getAccountType switch on a code and return the loaded text, or
 * an empty string for codes they do not list. getMlAccountType covers the same account codes and
 * keys but returns an unloaded MultiLangEnumBridge instead. getExceptionTip and getUnKnowBizTip
 * wrap caller-supplied detail in a localized prefix or template.
 */
package kd.ebg.aqap.common.lang;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.framework.utils.MultiLangEnumBridge;

/**
 * 多语统一配置类
 */
public class MultiLang {

    /**
     * state must not be null, because a switch on a null String throws NullPointerException;
     * matching is exact and case-sensitive.
     */
    public static String getStateString(String state){

        switch (state){
            case "INITIAL":
                return getInitial();
            case "SEND_FAIL_TO_RESEND":
                return getSendFailToResend();
            case "KNOWN_BANK_ERROR_TO_RESEND":
                return getKnownErrorToResend();
            case "MANUAL_CTRL_RESEND":
                return getManualResend();
            case "PACKAGED":
                return getPackage();
            case "SUBMITTING":
                return getSubmitting();
            case "SUBMITED":
                return getSubmited();
            case "UNKNOWN":
                return getUnknown();
            case "SUCCESS":
                return getSuccess();
            case "FAIL":
                return getFail();
            case "ERROR":
                return getError();
            case "DETAIL_BIZ_NO_INVALIDATED":
                return getDetailBizNoInvalid();
        }

        // Codes not listed above, for example "success" in lower case, fall through to an empty
        // string rather than an error, so callers cannot tell an unknown state from a blank label.
        return "";
    }

    public static String getInitial(){
        return ResManager.loadKDString("尚未处理，还未打包","MultiLang_0","ebg-aqap-common");
    }

    public static String getSendFailToResend(){
        return ResManager.loadKDString("发送失败，需要重发","MultiLang_1","ebg-aqap-common");
    }

    public static String getKnownErrorToResend(){
        return ResManager.loadKDString("已知的银行处理出错的情况，需要重发","MultiLang_2","ebg-aqap-common");
    }

    public static String getManualResend(){
        return ResManager.loadKDString("已知的银行处理出错的情况，需要重发","MultiLang_2","ebg-aqap-common");
    }

    public static String getPackage(){
        return ResManager.loadKDString("打包处理中","MultiLang_3","ebg-aqap-common");
    }

    public static String getSubmitting(){
        return ResManager.loadKDString("正在提交银行","MultiLang_4","ebg-aqap-common");
    }


    public static String getSubmited(){
        return ResManager.loadKDString("银行处理中","MultiLang_5","ebg-aqap-common");
    }


    public static String getUnknown(){
        return ResManager.loadKDString("交易未确认","MultiLang_6","ebg-aqap-common");
    }

    public static String getSuccess(){
        return ResManager.loadKDString("交易成功","MultiLang_7","ebg-aqap-common");
    }

    public static String getFail(){
        return ResManager.loadKDString("交易失败","MultiLang_8","ebg-aqap-common");
    }

    public static String getError(){
        return ResManager.loadKDString("程序出错了","MultiLang_9","ebg-aqap-common");
    }

    public static String getDetailBizNoInvalid(){
        return ResManager.loadKDString("明细业务编号重复","MultiLang_10","ebg-aqap-common");
    }

    public static String getExceptionTip(String msg){
        String exceptionString = ResManager.loadKDString("银企云框架捕获到异常","MultiLang_11","ebg-aqap-common");

        // When msg is null or empty by StringUtils.isEmpty, only the prefix is returned; otherwise
        // msg "timeout" yields the prefix, a full-width colon, then "timeout".
        if(StringUtils.isEmpty(msg))
            return exceptionString;

        return String.format("%1$s：%2$s", exceptionString, msg);
    }

    /**
     * Same null rule as getStateString; item must match a case label exactly as written here.
     */
    public static String getAccountType(String item){
        switch (item){
            case "normal":
                return ResManager.loadKDString("普通类","MultiLang_12","ebg-aqap-common");

            case "caizi":
                return ResManager.loadKDString("财资类","MultiLang_13","ebg-aqap-common");

            case "vcp":
                return ResManager.loadKDString("虚拟现金池","MultiLang_14","ebg-aqap-common");

            case "fixed":
                return ResManager.loadKDString("定期户","MultiLang_15","ebg-aqap-common");

            case "cash_pool":
                return ResManager.loadKDString("实体现金池","MultiLang_16","ebg-aqap-common");

            case "notice":
                return ResManager.loadKDString("通知存款户","MultiLang_17","ebg-aqap-common");

            case "vitual":
                return ResManager.loadKDString("虚拟户","MultiLang_18","ebg-aqap-common");

            case "multilevel":
                return ResManager.loadKDString("多级现金池账户","MultiLang_19","ebg-aqap-common");

            // Unknown codes yield an empty string, not null.
            default:
                return "";
        }
    }

    /**
     * Uses the same codes, default texts and keys as getAccountType but defers the lookup: the
     * bridge carries text, key and bundle so the string can be loaded later, in the language in
     * effect when it is used.
     */
    public static MultiLangEnumBridge getMlAccountType(String item){
        switch (item){
            case "normal":
                return new MultiLangEnumBridge("普通类","MultiLang_12","ebg-aqap-common");
            case "caizi":
                return new MultiLangEnumBridge("财资类","MultiLang_13","ebg-aqap-common");
            case "vcp":
                return new MultiLangEnumBridge("虚拟现金池","MultiLang_14","ebg-aqap-common");
            case "fixed":
                return new MultiLangEnumBridge("定期户","MultiLang_15","ebg-aqap-common");
            case "cash_pool":
                return new MultiLangEnumBridge("实体现金池","MultiLang_16","ebg-aqap-common");
            case "notice":
                return new MultiLangEnumBridge("通知存款户","MultiLang_17","ebg-aqap-common");
            case "vitual":
                return new MultiLangEnumBridge("虚拟户","MultiLang_18","ebg-aqap-common");
            case "multilevel":
                return new MultiLangEnumBridge("多级现金池账户","MultiLang_19","ebg-aqap-common");
            default:
                // Unknown codes return null here, unlike the empty string from getAccountType, so
                // callers must null-check before calling loadKDString on the result.
                return null;
        }
    }

    /**
     * 业务名称不被当前接口支持时的提示
     */
    public static String getUnKnowBizTip(String bizName){
        // The loaded template carries one %s placeholder; bizName is inserted as-is, so a null
        // name is rendered as "null".
        return String.format(ResManager.loadKDString("未知的业务：%s","MultiLang_20","ebg-aqap-common"), bizName);
    }
}
