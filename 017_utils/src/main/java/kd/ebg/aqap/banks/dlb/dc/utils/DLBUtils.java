/*
 * Frames a message by prefixing it with its byte length, counted in the request context's charset
 * by getStringAbusolteLength.
 */
package kd.ebg.aqap.banks.dlb.dc.utils;

import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

public class DLBUtils {
	// Prepends "00" to the message and prefixes it with its byte length, zero-padded to 10 digits
	public static String forStringLengthByte(String str) {
		String temp = "00" + str;
		String headerLengthString = String.valueOf(getStringAbusolteLength(temp));
		int headerLength = headerLengthString.length();
		// Example: "AB" becomes "00AB", which is 4 bytes in a single-byte charset, giving
		// "0000000004". A count with ten or more digits is left as is.
		if (headerLength < 10) {
			for (int i = 0; i < 10 - headerLength; i++) {
				headerLengthString = '0' + headerLengthString;
			}
		}
		return headerLengthString + temp;
	}

	public static int getStringAbusolteLength(String str) {
		try {
			// Multibyte characters count once per byte. An unsupported charset is raised as a
			// service exception.
			return str.getBytes(RequestContextUtils.getCharset()).length;
		} catch (UnsupportedEncodingException e) {
			throw EBExceiptionUtil.serviceException(
					ResManager.loadKDString("不支持的编码类型", "DLBUtils_0", "ebg-aqap-banks-dlb-dc", new Object[0]), e);
		}
	}

}
