/*
 * Signs outgoing messages and exports the signing certificate through javasafeengine, each time
 * opening a PKCS12 keystore whose path and PIN are read from the current request's bank
 * parameters. signData takes the private key under the first alias and returns a Base64
 * SHA256withRSA signature. certToBase64 returns the Base64 encoding of the certificate under that
 * same first alias. getCertString keeps that encoded certificate in two static fields shared by
 * all callers and rebuilds it only when the configured path changes.
 */
package kd.ebg.aqap.banks.ocbc.dc.services.utils;

import com.sheca.safeengine.javasafeengine;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Enumeration;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

public class SignUtil {

	/**
	 * Last Base64 certificate built by certToBase64; only the synchronized getCertString reads or
	 * writes it.
	 */
	private static String certString;

	/**
	 * The certPath value that certString was built from, compared on each call to decide whether
	 * to rebuild.
	 */
	private static String certStringPath;
	
	/**
	 * 签名
	 * 
	 * @param xmlString 待签名报文
	 * @return base64编码的签名
	 * @throws EBServiceException 
	 */
	public static String signData(String xmlString) throws EBServiceException {
		String sUserCert = RequestContextUtils.getBankParameterValue("certPath");// 私钥证书路径
		String sProvider = "SUN";// 密钥库提供者
		String sType = "PKCS12";// 证书类型
		String sUserCertPIN = RequestContextUtils.getBankParameterValue("certPin");// 证书密码
		javasafeengine oSE = new javasafeengine();// 初始化加密类
		KeyStore oStore = oSE.getKeyStore(sType, sProvider, sUserCert, sUserCertPIN);
		Enumeration oEnum = oSE.getAliasEnum(oStore);
		// A null alias enumeration is treated as a failed keystore load, and the message shows the
		// path while masking the PIN.
		if (oEnum == null) {
			throw EBExceiptionUtil.serviceException(
					String.format(
							ResManager.loadKDString("获取证书失败，请检查证书路径和证书PIN码是否正确。路径：%1$s，PIN码：%2$s", "SignUtil_3", "ebg-aqap-banks-ocbc-dc", new Object[0])
							,sUserCert,"******"));
		} else {
			// Only the first alias is used, so a keystore with several entries signs with
			// whichever one the enumeration returns first.
			String sAliasCert = (String) oEnum.nextElement();
			PrivateKey oPrivateKey = (PrivateKey) oSE.getPrivateKeyFromStore(oStore, sAliasCert,sUserCertPIN);// 获取私钥，用于签名
			String sRSAProviderName = "SunRsaSign";
			// The message bytes come from the platform default charset before signing.
			byte[] bSign = oSE.sign(xmlString.getBytes(), oPrivateKey, "SHA256withRSA", sRSAProviderName);
			return oSE.base64Encode(bSign);
		}
	}
	
	public static String certToBase64() throws EBServiceException{
		String sUserCert = RequestContextUtils.getBankParameterValue("certPath");// 私钥证书路径
		String sProvider = "SUN";// 密钥库提供者
		String sType = "PKCS12";// 证书类型
		String sUserCertPIN = RequestContextUtils.getBankParameterValue("certPin");// 证书密码
		javasafeengine oSE = new javasafeengine();// 初始化加密类
		KeyStore oStore = oSE.getKeyStore(sType, sProvider, sUserCert, sUserCertPIN);
		Enumeration oEnum = oSE.getAliasEnum(oStore);
		if (oEnum == null) {
			throw EBExceiptionUtil.serviceException(
					String.format(
							ResManager.loadKDString("获取证书失败，请检查证书路径和证书PIN码是否正确。路径：%1$s，PIN码：%2$s", "SignUtil_3", "ebg-aqap-banks-ocbc-dc", new Object[0])
							,sUserCert,"******"));
		} else {
			String sAliasCert = (String) oEnum.nextElement();
			Certificate oCert = oSE.getCertFromStore(oStore, sAliasCert, sUserCertPIN);// 获取证书
			byte[] byteCert = null;
			try {
				// This yields the certificate's encoded bytes, and an encoding failure is rethrown
				// as a service exception that keeps the cause.
				byteCert = oCert.getEncoded();
			} catch (CertificateEncodingException e) {
				throw EBExceiptionUtil.serviceException(
						String.format(
								ResManager.loadKDString("证书base64转码时发生异常：%1$s", "SignUtil_4", "ebg-aqap-banks-ocbc-dc", new Object[0])
								,e.getMessage()),e);
			}
			return oSE.base64Encode(byteCert);
		}
	}
	
	/**
	 * Caches the encoded certificate for the current certPath; a change to certPin alone is
	 * not picked up until the process restarts.
	 */
	public static synchronized String getCertString() throws EBServiceException {
		String sUserCert = RequestContextUtils.getBankParameterValue("certPath");
		// The certificate is rebuilt when nothing is cached or the path differs. For example, a
		// first call loads it, a later call with the same path returns the cached string without
		// opening the keystore, and a new path reloads it.
		if (StringUtils.isEmpty(certString) || !Objects.equals(sUserCert, certStringPath)) {
			certString = certToBase64();
			certStringPath = sUserCert;
			return certString;
		}else {
			return certString;
		}
	}
}
