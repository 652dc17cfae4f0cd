/*
 * Signs bytes with a private key and verifies Base64 signatures with a public key, using a JCA
 * algorithm chosen once by init. Each sign or verify call builds its own java.security.Signature
 * from the stored algorithm name, so no Signature state is kept between calls. Calling sign or
 * verify before init throws ProxyException through initializedAlgorithm.
 */
package kd.ebg.aqap.common.security.proxy;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import kd.bos.dataentity.resource.ResManager;

/**
 * 签名、验签
 * 签名结果为 Base64 文本。init 之后才能使用；每次签名、验签都用新的 Signature，可多线程共用
 */
public class ProxySignature {

    private final PublicKey publicKey;

    private final PrivateKey privateKey;

    /**
     * Null until init runs. It is set only after a Signature instance for the name has been
     * obtained.
     */
    private String algorithm;

    /**
     * 只能验签
     */
    public ProxySignature(PublicKey publicKey) {
        // Without a private key, sign always throws ProxyException.
        this(publicKey, null);
    }

    public ProxySignature(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }

    /**
     * 按密钥类型选择算法：DSA 用 SHA1withDSA，EC 用 SHA256withECDSA，其余用 SHA256withRSA
     */
    public void init() {
        // Chooses by the public key's algorithm name; for example, an RSA key falls through to
        // SHA256withRSA.
        String keyAlgorithm = publicKey.getAlgorithm();
        if ("DSA".equals(keyAlgorithm)) {
            init("SHA1withDSA");
        } else if ("EC".equals(keyAlgorithm)) {
            init("SHA256withECDSA");
        } else {
            init("SHA256withRSA");
        }
    }

    /**
     * @param algorithm 签名算法，如 SHA256withRSA
     */
    public void init(String algorithm) {
        try {
            // Getting an instance only checks that a provider supports the name. The instance is
            // discarded, and algorithm keeps its old value if this throws.
            Signature.getInstance(algorithm);
        } catch (GeneralSecurityException e) {
            throw new ProxyException(String.format(ResManager.loadKDString("不支持的签名算法：%s", "ProxySignature_0",
                    "ebg-aqap-common"), algorithm), e);
        }
        this.algorithm = algorithm;
    }

    public String sign(byte[] data) {
        if (privateKey == null) {
            throw new ProxyException(ResManager.loadKDString("没有签名私钥", "ProxySignature_1", "ebg-aqap-common"));
        }
        try {
            // A fresh instance on each call, initialised with the private key, so a key that does
            // not fit the algorithm shows up here as a ProxyException.
            Signature signature = Signature.getInstance(initializedAlgorithm());
            signature.initSign(privateKey);
            signature.update(data);
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new ProxyException(String.format(ResManager.loadKDString("签名失败：%s", "ProxySignature_2",
                    "ebg-aqap-common"), e.getMessage()), e);
        }
    }

    /**
     * 验证 Base64 签名；签名不符、为空或不是 Base64 时返回 false
     */
    public boolean verify(String signedData, byte[] data) {
        if (signedData == null || signedData.isEmpty()) {
            return false;
        }
        byte[] signatureBytes;
        try {
            // Surrounding whitespace is trimmed before decoding. Malformed Base64 makes decode
            // throw IllegalArgumentException, which is reported as false.
            signatureBytes = Base64.getDecoder().decode(signedData.trim());
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance(initializedAlgorithm());
            signature.initVerify(publicKey);
            signature.update(data);
            return signature.verify(signatureBytes);
        } catch (java.security.SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            // Other failures, such as an unusable public key, are treated as errors rather than a
            // mismatch and are thrown.
            throw new ProxyException(String.format(ResManager.loadKDString("验签失败：%s", "ProxySignature_3",
                    "ebg-aqap-common"), e.getMessage()), e);
        }
    }

    private String initializedAlgorithm() {
        if (algorithm == null) {
            throw new ProxyException(ResManager.loadKDString("签名未初始化", "ProxySignature_4", "ebg-aqap-common"));
        }
        return algorithm;
    }
}
