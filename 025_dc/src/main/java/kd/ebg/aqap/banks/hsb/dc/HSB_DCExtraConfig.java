/*
 * Reads this bank connector's settings from the bank parameters of the current request context and
 * converts them to the types that callers need. Every getter goes through getConfigValue, which
 * trims the value and throws a localized service exception when the key is unset or empty.
 * getValueAsInt adds integer parsing and reports a bad value together with its key. The wait time
 * is the one lenient case: a value that fails to parse falls back to 500 ms, but a missing value
 * still throws before any parsing.
 */
package kd.ebg.aqap.banks.hsb.dc;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

public class HSB_DCExtraConfig {


	/**
	 * 获取发出获取文件请求到下载文件之间的等待间隔,单位ms,解析失败时为500
	 *
	 * 
	 * @return long
	 */
	public static long getWaiting4DataTime() throws EBServiceException {
		// This call sits outside the try, so an unconfigured key propagates as a service
		// exception. Only a parse failure, such as "5s", returns the 500 default.
		String value = getConfigValue(HsbDcMetaDataImpl.waiting4Data);
		try {
	            return Long.parseLong(value);
		} catch (Exception e) {
	            return 500;
		}
	}

	// get if need ftp or sftp
	public static boolean isUseSftp() throws EBServiceException {
		String ftpUsed = getConfigValue(HsbDcMetaDataImpl.ftpUsed);
		// Boolean.parseBoolean is true only for "true" in any letter case; "yes", "1" or any other
		// text gives false.
		return Boolean.parseBoolean(ftpUsed);
	}

	// get the host
	public static String getHost() throws EBServiceException {
		// "ip" and "timeout" are literal keys, not constants from HsbDcMetaDataImpl.
		return getConfigValue("ip");
	}

	// get the port
	public static int getPort() throws EBServiceException {
		return getValueAsInt(HsbDcMetaDataImpl.ftpPort);
	}

	// get the userName
	public static String getUserName() throws EBServiceException {
		return getConfigValue(HsbDcMetaDataImpl.ftpUserName);
	}

	// get the password
	public static String getPassword() throws EBServiceException {
		return getConfigValue(HsbDcMetaDataImpl.ftpPd);
	}

	// get the timeout
	public static int getTimeout() throws EBServiceException {
		return getValueAsInt("timeout");
	}

	// get the ftp local path
	public static String getPath() throws EBServiceException {
		return getConfigValue(HsbDcMetaDataImpl.dataDir);
	}

	// get Ftp remote path
	public static String getFtpPath() throws EBServiceException {
		return getConfigValue(HsbDcMetaDataImpl.ftpPath);
	}

	private static int getValueAsInt(String key) throws EBServiceException {
		String value = getConfigValue(key);
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			// For example, ftpPort set to "abc" fails here, and the message carries both the parse
			// error and the key "ftpPort".
			throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString(
					"解析异常:%1$s,请检查%2$s的配置", "HSB_DCExtraConfig_4",
					"ebg-aqap-banks-hsb-dc", new Object[0]), e.getMessage(), key), e);
		}
	}

	private static String getConfigValue(String key) throws EBServiceException {
		IParameter parameter = RequestContextUtils.getRequestContext().getParameter();
		String value = parameter.getBankParameter(key);
		if (StringUtils.isEmpty(value)) {
			throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("未配置 %s",
					"HSB_DCExtraConfig_5", "ebg-aqap-banks-hsb-dc", new Object[0]), key));
		} else {
			// Trimming lets a value such as " 21 " parse as 21 in getValueAsInt.
			return value.trim();
		}
	}
}
