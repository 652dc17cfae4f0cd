// Stand-in replacement for the SHECA vendor SDK class com.sheca.safeengine.javasafeengine,
// written for this project (not the vendor's code). Only the members this project calls, done
// with the JDK's own key store, signature and Base64 classes.
package com.sheca.safeengine;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Enumeration;

/**
 * Key store access, signing and Base64 for a bank's certificate. Like the vendor engine, a call
 * that fails gives back null instead of throwing.
 */
public class javasafeengine {

    /** Loads the key store file (type e.g. PKCS12, provider e.g. SUN) with its PIN; null when it cannot be read. */
    public KeyStore getKeyStore(String type, String provider, String path, String pin) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try (InputStream in = new FileInputStream(path)) {
            KeyStore store = provider == null || provider.isEmpty()
                    ? KeyStore.getInstance(type) : KeyStore.getInstance(type, provider);
            store.load(in, pin == null ? null : pin.toCharArray());
            return store;
        } catch (Exception e) {
            return null;
        }
    }

    /** The aliases of the store; null when there is no store or it cannot be listed. */
    public Enumeration getAliasEnum(KeyStore store) {
        if (store == null) {
            return null;
        }
        try {
            return store.aliases();
        } catch (Exception e) {
            return null;
        }
    }

    /** The private key stored under the alias; null when there is none or the PIN is wrong. */
    public PrivateKey getPrivateKeyFromStore(KeyStore store, String alias, String pin) {
        try {
            Key key = store.getKey(alias, pin == null ? null : pin.toCharArray());
            if (key instanceof PrivateKey) {
                return (PrivateKey) key;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The certificate stored under the alias; null when there is none. */
    public Certificate getCertFromStore(KeyStore store, String alias, String pin) {
        try {
            return store.getCertificate(alias);
        } catch (Exception e) {
            return null;
        }
    }

    /** Signs the data with the key (algorithm e.g. SHA256withRSA, provider e.g. SunRsaSign); null on failure. */
    public byte[] sign(byte[] data, PrivateKey key, String algorithm, String provider) {
        try {
            Signature signature = provider == null || provider.isEmpty()
                    ? Signature.getInstance(algorithm) : Signature.getInstance(algorithm, provider);
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            return null;
        }
    }

    /** Standard Base64 of the bytes, without line breaks; null for null. */
    public String base64Encode(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }
}
