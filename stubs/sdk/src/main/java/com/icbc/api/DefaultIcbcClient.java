// Stand-in replacement for the ICBC open-platform SDK class com.icbc.api.DefaultIcbcClient,
// written for this project (not the vendor's code). Only the members this project calls: the
// three constructors that set the client up with the app id, keys and signing type.
package com.icbc.api;

/**
 * Client of the ICBC open platform, set up for one app: its id, the signing type and key, and
 * the platform's public key that answers are verified with.
 */
public class DefaultIcbcClient {

    /** RSA 签名 */
    public static final String SIGN_TYPE_RSA = "RSA";
    /** CA 证书签名 */
    public static final String SIGN_TYPE_CA = "CA";

    private final String appId;
    private final String signType;
    private final String privateKey;
    private final String icbcPublicKey;
    /** CA 证书公钥内容（仅 CA 签名） */
    private String ca;
    /** CA 证书私钥密码（仅 CA 签名） */
    private String password;

    /**
     * RSA 签名：应用 id、应用私钥、工行网关公钥
     */
    public DefaultIcbcClient(String appId, String privateKey, String icbcPublicKey) {
        this(appId, SIGN_TYPE_RSA, privateKey, icbcPublicKey);
    }

    /**
     * 指定签名类型（如 RSA、RSA2）：应用 id、签名类型、应用私钥、工行网关公钥
     */
    public DefaultIcbcClient(String appId, String signType, String privateKey, String icbcPublicKey) {
        this.appId = appId;
        this.signType = signType;
        this.privateKey = privateKey;
        this.icbcPublicKey = icbcPublicKey;
    }

    /**
     * CA 证书签名：应用 id、CA 私钥、工行网关公钥、CA 公钥、CA 私钥密码
     */
    public DefaultIcbcClient(String appId, String privateKey, String icbcPublicKey, String ca, String password) {
        this(appId, SIGN_TYPE_CA, privateKey, icbcPublicKey);
        this.ca = ca;
        this.password = password;
    }
}
