/*
 * Encrypts outgoing file contents to a recipient's public key and decrypts incoming files with the
 * caller's own secret key; both keys arrive as key text that is parsed on every call. encrypt
 * picks an encryption-capable key through readEncryptionKey, then wraps the data in a literal
 * packet inside an AES-256 packet that has an integrity check. decrypt loads the rings through
 * readSecretKeys and finds the session entry that matches one of its keys. It then unlocks that
 * key with extractPrivateKey and unpacks the plaintext through readLiteralData before verifying
 * integrity. Library failures are rethrown as service exceptions with localized messages.
 */
package kd.ebg.aqap.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Iterator;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * 与银行交换文件的 PGP 加解密（OpenPGP，Bouncy Castle）
 * 发往银行的文件用银行的公钥加密（AES-256，带完整性校验），银行的文件用客户的私钥及其密码解密；
 * 密钥为 ASCII-armored 文本（银企连接中上传的密钥），不签名，银行文件若带签名则不校验
 */
public class PgpUtil {

    private static final String PROJECT = "ebg-aqap-common";

    private PgpUtil() {
    }

    /**
     * 用对方的公钥加密文件内容，返回 PGP 二进制格式的密文
     *
     * @param data      明文
     * @param fileName  写入密文的文件名
     * @param publicKey 对方的 ASCII-armored 公钥
     */
    public static byte[] encrypt(byte[] data, String fileName, String publicKey) {
        // Key parsing sits outside the try block, so its failures keep their own messages and are
        // not reported as encryption failures.
        PGPPublicKey key = readEncryptionKey(publicKey);
        try {
            PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(
                    new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                            .setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
            // Only one recipient key is added, so only the holder of the matching secret key can
            // open the result.
            generator.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The 64 KiB buffer makes the generator stream the encrypted packet in partial-length
            // chunks. Try-with-resources closes the literal stream before the encrypted one, which
            // finishes the literal packet first and then the encrypted packet with its integrity
            // check.
            try (OutputStream encrypted = generator.open(out, new byte[1 << 16])) {
                PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
                // A null file name is stored as empty text; the literal packet also records the
                // data length and the current time as its modification date.
                try (OutputStream plain = literal.open(encrypted, PGPLiteralData.BINARY, fileName == null ? "" : fileName,
                        data.length, new Date())) {
                    plain.write(data);
                }
            }
            // The result is binary, not ASCII-armored, because no armored stream wraps out.
            return out.toByteArray();
        } catch (IOException | PGPException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("PGP加密失败：%s",
                    "PgpUtil_0", PROJECT, new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * 用自己的私钥解密 PGP 密文（二进制或 ASCII-armored），返回明文
     *
     * @param data       密文
     * @param privateKey 自己的 ASCII-armored 私钥
     * @param password   私钥密码
     */
    public static byte[] decrypt(byte[] data, String privateKey, String password) {
        PGPSecretKeyRingCollection secretKeys = readSecretKeys(privateKey);
        try {
            // getDecoderStream detects armor and strips it, so both binary and armored input reach
            // the factory as packets.
            BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(data)));
            Object object = factory.nextObject();
            // An optional marker packet may precede the encrypted data list and is skipped once.
            if (object instanceof PGPMarker) {
                object = factory.nextObject();
            }
            if (!(object instanceof PGPEncryptedDataList)) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("文件不是PGP加密文件",
                        "PgpUtil_1", PROJECT, new Object[0]));
            }
            PGPPublicKeyEncryptedData encrypted = null;
            PGPSecretKey secretKey = null;
            // Password-based entries are ignored. The first public-key entry whose key id exists
            // in the supplied rings is chosen; e.g. a file encrypted to two recipients opens with
            // whichever of their keys is configured.
            for (PGPEncryptedData candidate : (PGPEncryptedDataList) object) {
                if (candidate instanceof PGPPublicKeyEncryptedData) {
                    secretKey = secretKeys.getSecretKey(((PGPPublicKeyEncryptedData) candidate).getKeyID());
                    if (secretKey != null) {
                        encrypted = (PGPPublicKeyEncryptedData) candidate;
                        break;
                    }
                }
            }
            if (encrypted == null) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("文件不是用该私钥对应的公钥加密的，无法解密",
                        "PgpUtil_2", PROJECT, new Object[0]));
            }
            PGPPrivateKey key = extractPrivateKey(secretKey, password);
            // The decrypted stream must be read to its end before verify can compute the integrity
            // check, which is why readLiteralData drains every packet.
            byte[] plain = readLiteralData(encrypted.getDataStream(new BcPublicKeyDataDecryptorFactory(key)));
            // Data without an integrity packet is rejected even if it decrypted, so plaintext is
            // returned only when the check passes.
            if (!encrypted.isIntegrityProtected() || !encrypted.verify()) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("PGP文件完整性校验失败",
                        "PgpUtil_3", PROJECT, new Object[0]));
            }
            return plain;
        } catch (IOException | PGPException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("PGP解密失败：%s",
                    "PgpUtil_4", PROJECT, new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * 取出明文；压缩包解开，签名包跳过，读到流尾以便随后校验完整性
     */
    private static byte[] readLiteralData(InputStream clear) throws IOException {
        // Literal data from several packets is appended to out in the order the packets are met.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean found = false;
        BcPGPObjectFactory factory = new BcPGPObjectFactory(clear);
        Object object = factory.nextObject();
        while (object != null) {
            // A compressed packet swaps the factory for one that reads its decompressed contents,
            // so the loop continues inside it. Signature packets match neither branch and are
            // skipped.
            if (object instanceof PGPCompressedData) {
                try {
                    factory = new BcPGPObjectFactory(((PGPCompressedData) object).getDataStream());
                } catch (PGPException e) {
                    // Wrapped as an IOException to fit this method's signature; decrypt then
                    // reports it as a decryption failure.
                    throw new IOException(e.getMessage(), e);
                }
            } else if (object instanceof PGPLiteralData) {
                InputStream in = ((PGPLiteralData) object).getInputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                found = true;
            }
            object = factory.nextObject();
        }
        // A stream with no literal packet, such as one holding only signatures, raises this error
        // instead of returning empty output.
        if (!found) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("PGP文件中没有数据",
                    "PgpUtil_5", PROJECT, new Object[0]));
        }
        return out.toByteArray();
    }

    /**
     * 公钥中第一个可用于加密的子密钥，没有子密钥时用可加密的主密钥
     */
    private static PGPPublicKey readEncryptionKey(String publicKey) {
        // Blank text, null included, fails early with a not-configured message instead of a parse
        // error.
        if (StrUtil.isBlank(publicKey)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未配置PGP公钥",
                    "PgpUtil_6", PROJECT, new Object[0]));
        }
        PGPPublicKey master = null;
        try {
            // Trimming drops whitespace pasted around the key; armored text is pure ASCII, so
            // US-ASCII bytes keep it intact.
            PGPPublicKeyRingCollection rings = new PGPPublicKeyRingCollection(PGPUtil.getDecoderStream(
                    new ByteArrayInputStream(publicKey.trim().getBytes(StandardCharsets.US_ASCII))), new BcKeyFingerprintCalculator());
            for (PGPPublicKeyRing ring : rings) {
                Iterator<PGPPublicKey> keys = ring.getPublicKeys();
                while (keys.hasNext()) {
                    PGPPublicKey key = keys.next();
                    if (!key.isEncryptionKey()) {
                        continue;
                    }
                    // A subkey is returned at once, while an encryption-capable master key is only
                    // remembered. If a ring's master key and subkey can both encrypt, the subkey
                    // wins; across rings, the first such master key is kept as the fallback.
                    if (!key.isMasterKey()) {
                        return key;
                    }
                    if (master == null) {
                        master = key;
                    }
                }
            }
        } catch (IOException | PGPException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取PGP公钥失败：%s",
                    "PgpUtil_7", PROJECT, new Object[0]), e.getMessage()), e);
        }
        // Reached when no key in any ring can encrypt, e.g. a signing-only key.
        if (master == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("PGP公钥中没有可用于加密的密钥",
                    "PgpUtil_8", PROJECT, new Object[0]));
        }
        return master;
    }

    /**
     * Parses every secret key ring in the text, with the same blank check, trimming and armor
     * handling as readEncryptionKey; the keys stay locked until extractPrivateKey unlocks them.
     */
    private static PGPSecretKeyRingCollection readSecretKeys(String privateKey) {
        if (StrUtil.isBlank(privateKey)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未配置PGP私钥",
                    "PgpUtil_9", PROJECT, new Object[0]));
        }
        try {
            return new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(
                    new ByteArrayInputStream(privateKey.trim().getBytes(StandardCharsets.US_ASCII))), new BcKeyFingerprintCalculator());
        } catch (IOException | PGPException e) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("读取PGP私钥失败：%s",
                    "PgpUtil_10", PROJECT, new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * Unlocks the chosen key with its passphrase, where a null password counts as empty; any
     * PGPException is reported as a wrong-password error.
     */
    private static PGPPrivateKey extractPrivateKey(PGPSecretKey secretKey, String password) {
        try {
            return secretKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
                    .build(password == null ? new char[0] : password.toCharArray()));
        } catch (PGPException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("PGP私钥密码错误",
                    "PgpUtil_11", PROJECT, new Object[0]), e);
        }
    }
}
