/*
 * Carries one proxy record with two key stores, the private one for signing and the public one for
 * verification and trust. Each store has its own bytes, password, alias, certificate id and cipher
 * version, and the version says which decryption applies to that store's bytes. The class only
 * holds these values; nothing in it decrypts or loads a store.
 */
package kd.ebg.aqap.common.model;

/**
 * 前置机的网络代理配置（aqap_proxy_config）
 * 代理地址，签名用的私钥库和验签、信任用的公钥库。密钥库文件按加密版本加密保存，
 * 密码加密保存（见 DesUtil）。
 */
public class BankLoginProxyConfig {

    private String proxyID;

    private String proxyHost;

    /**
     * Kept as text; this class does not parse the port or check its range.
     */
    private String proxyPort;

    /**
     * 私钥库（JKS/PKCS12）文件，加密
     */
    private byte[] privateKey;

    /**
     * Held in the form it was stored in, and the getter returns it unchanged.
     */
    private String privateKeySecret;

    /**
     * Alias used to select an entry from the private store.
     */
    private String privateKeyAlias;

    private String privateCertID;

    /**
     * Cipher version for the private store's bytes; as an int field it reads 0 if never set.
     */
    private int privateCertCipherVer;

    /**
     * 公钥库（信任库）文件，加密
     */
    private byte[] publicKey;

    private String publicKeySecret;

    private String publicKeyAlias;

    private String publicCertID;

    /**
     * Plays the same role for the public store. The two versions are independent, so the stores
     * may use different ones.
     */
    private int publicCertCipherVer;

    /**
     * 签名摘要算法：sha1 或 sha256（默认）
     */
    private String rsaSignAlgo;

    public String getProxyID() {
        return proxyID;
    }

    public void setProxyID(String proxyID) {
        this.proxyID = proxyID;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    /**
     * Stores the array reference without copying it, so later changes to the caller's array show
     * through the getter.
     */
    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public String getPrivateKeySecret() {
        return privateKeySecret;
    }

    public void setPrivateKeySecret(String privateKeySecret) {
        this.privateKeySecret = privateKeySecret;
    }

    public String getPrivateKeyAlias() {
        return privateKeyAlias;
    }

    public void setPrivateKeyAlias(String privateKeyAlias) {
        this.privateKeyAlias = privateKeyAlias;
    }

    public String getPrivateCertID() {
        return privateCertID;
    }

    public void setPrivateCertID(String privateCertID) {
        this.privateCertID = privateCertID;
    }

    public int getPrivateCertCipherVer() {
        return privateCertCipherVer;
    }

    public void setPrivateCertCipherVer(int privateCertCipherVer) {
        this.privateCertCipherVer = privateCertCipherVer;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * Like setPrivateKey, this keeps the caller's array itself and does not copy it.
     */
    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
    }

    public String getPublicKeySecret() {
        return publicKeySecret;
    }

    public void setPublicKeySecret(String publicKeySecret) {
        this.publicKeySecret = publicKeySecret;
    }

    public String getPublicKeyAlias() {
        return publicKeyAlias;
    }

    public void setPublicKeyAlias(String publicKeyAlias) {
        this.publicKeyAlias = publicKeyAlias;
    }

    public String getPublicCertID() {
        return publicCertID;
    }

    public void setPublicCertID(String publicCertID) {
        this.publicCertID = publicCertID;
    }

    public int getPublicCertCipherVer() {
        return publicCertCipherVer;
    }

    public void setPublicCertCipherVer(int publicCertCipherVer) {
        this.publicCertCipherVer = publicCertCipherVer;
    }

    public String getRsaSignAlgo() {
        return rsaSignAlgo;
    }

    public void setRsaSignAlgo(String rsaSignAlgo) {
        this.rsaSignAlgo = rsaSignAlgo;
    }
}
