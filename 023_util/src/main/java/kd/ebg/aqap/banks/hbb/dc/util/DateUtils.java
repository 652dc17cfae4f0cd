/*
 * Formats Date values as strings, using fixed or caller-supplied SimpleDateFormat patterns, and
 * parses "yyyyMMdd HHmmss" timestamps into Date. Each call builds a new formatter, so no formatter
 * is shared between calls.
 */
package kd.ebg.aqap.banks.hbb.dc.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DateTimeUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;

public class DateUtils {
    public static String getFormatDate(Date now) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);

    }

    public static String getDate(Date now) {
        // Gives eight digits with no separators, such as year, month and day run together.
        return new SimpleDateFormat("yyyyMMdd").format(now);

    }

    public static String getFormatDate(Date now, String format) {
        return new SimpleDateFormat(format).format(now);
    }

    public static Date parseGLBTransTime(String timeStampStr) throws EBServiceException {
        try {
            return DateTimeUtils.parseDate(timeStampStr, "yyyyMMdd HHmmss");
        } catch (ParseException e) {
            // A ParseException becomes a service exception with a localized message, and the
            // original exception is kept as its cause.
            throw EBExceiptionUtil
                    .serviceException(ResManager.loadKDString("日期转换异常", "DateUtils_0", "ebg-aqap-banks-hbb-dc", new Object[0]), e);
        }
    }
}
