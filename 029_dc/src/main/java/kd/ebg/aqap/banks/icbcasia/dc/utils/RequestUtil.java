/*
 * Builds ICBC API clients from the bank parameters and stored certificates of the current request
 * context. createClient reads the sign type and chooses the CA form, with a CA private key, CA
 * public key and password, or the plain form with a private key; createClient2 uses only the plain
 * bank parameters. Key material is loaded by getCA, which finds the certificate record for the
 * current bank login and custom ID, unpacks it with getCipherInfo and decrypts it. checkData
 * rejects empty values before any client is built.
 */
package kd.ebg.aqap.banks.icbcasia.dc.utils;

import com.icbc.api.DefaultIcbcClient;
import com.icbc.api.internal.util.codec.Base64;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.DesUtil;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.security.manage.AESCipherSecurity;
import kd.ebg.aqap.common.security.manage.CipherInfo;
import kd.ebg.aqap.common.utils.SpringContextUtil;

public class RequestUtil {
    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(RequestUtil.class);


    public static DefaultIcbcClient createClient2(String accNo) throws Exception {
        IParameter parameter = RequestContextUtils.getParameter();
        String appId = parameter.getBankParameter("appId");
        String privateKey = parameter.getBankParameter("private_key");
        String publicKey = parameter.getBankParameter("public_key");
        // Throws when any one of appId, private_key or public_key is empty; all three must be
        // present to build the client.
        if (!(!StringUtils.isEmpty(appId) && !StringUtils.isEmpty(privateKey) && !StringUtils.isEmpty(publicKey))){
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("普通公钥方式实例化客户端异常", "RequestUtil_4", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        }
        return new DefaultIcbcClient(appId, privateKey, publicKey);
    }

    public static DefaultIcbcClient createClient(String accNo) {

        IParameter parameter = RequestContextUtils.getParameter();
        // 获取工行平台注册分配的应用id
        String appId = parameter.getBankParameter("appId");

        // 获取工行开放平台通讯公钥，用于验签
        String publicKey = getKey(getCA("public_key"));

        String signType = parameter.getBankParameter("signType");
        DefaultIcbcClient client = null;
        String msg = "signType-0, appId-1, PrivateKey-2";
        // CA签名方式需要CA私钥、CA公钥及密码
        if (signType.equals("CA")) {
            logger.info("签名类型为ca:" + signType);

            msg = "signType-0, appId-1, publicKey-2, caPrivateStr-3, caPublicStr-4,caPassword-5";
            String caPassword = parameter.getBankParameter("capassword");
            String caPrivateStr;
            String caPublicStr;
            try {
                // The CA key files are decrypted, Base64-encoded, and only then turned into
                // strings, whereas the public key above is turned into a string directly from the
                // decrypted bytes.
                caPrivateStr = getKey(Base64.encodeBase64(getCA("caprivatestr")));
                caPublicStr = getKey(Base64.encodeBase64(getCA("capublicstr")));
            } catch (Exception e) {
                // Any failure while loading or encoding either CA key is rethrown as a service
                // exception, so the client is never built with only one key.
                throw EBExceiptionUtil.serviceException(e);
            }
            checkData(signType, msg, appId, publicKey, caPrivateStr, caPublicStr, caPassword);
            // The five-argument constructor takes the CA private key string, the platform public
            // key, the CA public key string and the CA password.
            client = new DefaultIcbcClient(appId, caPrivateStr, publicKey, caPublicStr, caPassword);
        } else {
            checkData(signType, msg, appId, publicKey, parameter.getBankParameter("private_key"));
            logger.info("签名类型为:" + signType);
            //调用工行api客户端实例化
            client = new DefaultIcbcClient(appId, signType, parameter.getBankParameter("private_key"), publicKey);
        }


        return client;
    }

    public static byte[] getCA(String id) {
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        // The record is matched on the given id together with the bank login ID and the custom ID
        // of the current request, so the same id can resolve to different certificates for
        // different logins.
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(id, RequestContextUtils.getRequestContext().getBankLoginID(), RequestContextUtils.getCustomId());
        if (certInfo == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取证书、秘钥失败，请先配置证书与秘钥", "RequestUtil_1", "ebg-aqap-banks-icbcasia-dc",new Object[0]));
        }
        //解密证书内容
        CipherInfo cipherInfo = getCipherInfo(certInfo.getFileContent());

        // Decryption uses the cipher version and the record's custom ID and certificate ID, so all
        // three must match those used when the content was stored.
        byte[] fileContent = DesUtil.decryptProxyCert(cipherInfo.getFileBytes(), certInfo.getCustomID(),
                cipherInfo.getCipherVersion(),
                certInfo.getCertID());
        return fileContent;

    }

    private static CipherInfo getCipherInfo(String data) {
        AESCipherSecurity security = SpringContextUtil.getBean(AESCipherSecurity.class);
        CipherInfo cipherInfo = security.getCipherInfo(data);
        // Version 0 uses the JDK Base64 decoder, which throws on characters outside the alphabet;
        // other versions use commons-codec, which skips such characters.
        if (cipherInfo.getCipherVersion() == 0) {
            cipherInfo.setFileBytes(java.util.Base64.getDecoder().decode(cipherInfo.getCipherData()));
        } else {
            cipherInfo.setFileBytes(org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData()));
        }
        return cipherInfo;
    }

    private static String getKey(byte[] fileContent) {
        return StringUtils.byteToString(fileContent);
    }

    /**
     * Checks each value in data and records the zero-based position of every empty one, followed
     * by a comma.
     */
    private static void checkData(String signType, String msg, String... data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (StringUtils.isEmpty(data[i])) {
                sb.append(i).append(",");
            }
        }
        // The message is built with three inserts at position 0, so it reads: the client-creation
        // prefix, then msg, then the "cannot be empty" label, then the positions. For example, if
        // only publicKey is empty in the plain branch, sb holds "1," and the text ends with that
        // label followed by "1,".
        if (!StringUtils.isEmpty(sb.toString())) {
            throw
                    EBExceiptionUtil.serviceException(sb.insert(0, ResManager.loadKDString("中不能为空的是:", "RequestUtil_2", "ebg-aqap-banks-icbcasia-dc",new Object[0])).insert(0, msg).insert(0, ResManager.loadKDString("实例化客户端异常,", "RequestUtil_3", "ebg-aqap-banks-icbcasia-dc",new Object[0])).toString());
        }
    }
}
