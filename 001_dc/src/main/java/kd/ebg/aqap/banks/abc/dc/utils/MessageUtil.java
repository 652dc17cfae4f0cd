/*
 * Cuts a text to at most 30 or 35 characters, and gives an empty string for input that
 * StrUtil.isEmpty rejects; main prints a sample localized text cut to 30.
 */
package kd.ebg.aqap.banks.abc.dc.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.utils.StrUtil;

public class MessageUtil {

    //30字限制
    public static String getFixed30PostScript(String postScript) {
        return getFixedPostScript(postScript, 30);
    }

    //35字限制
    public static String getFixed35PostScript(String postScript) {
        return getFixedPostScript(postScript, 35);
    }

    private static String getFixedPostScript(String postScript, int formacLength) {
        if (StrUtil.isEmpty(postScript)) {
            return "";
        }
        // Length counts UTF-16 chars, not bytes: a 40-char text with limit 30 keeps chars 0 to 29.
        if (postScript.length() > formacLength) {
            return postScript.substring(0, formacLength);
        }
        return postScript;
    }

    public static void main(String[] args) {
        // Loads the sample through ResManager by its key and resource group.
        String temp = ResManager.loadKDString("此合同为160KM 531-560#备料车间委外合同。 由于合同中立板（JC00008304G00）少于合同数量34件，且后期不再交付，故发票结算金额小",
                "MessageUtil_0", "ebg-aqap-banks-abc-dc", new Object[0]);
        System.out.println(getFixed30PostScript(temp));
    }
}
