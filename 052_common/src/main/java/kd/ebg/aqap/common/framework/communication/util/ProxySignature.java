/*
 * A thin subclass that exposes the two constructors of the security package's ProxySignature here;
 * all signing and verification behaviour is inherited.
 */
package kd.ebg.aqap.common.framework.communication.util;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * 与网络代理通信时的签名、验签
 */
public class ProxySignature extends kd.ebg.aqap.common.security.proxy.ProxySignature {

    /**
     * 只能验签
     */
    public ProxySignature(PublicKey publicKey) {
        super(publicKey);
    }

    /**
     * With the private key as well, this instance can sign as well as verify.
     */
    public ProxySignature(PublicKey publicKey, PrivateKey privateKey) {
        super(publicKey, privateKey);
    }
}
