/*
 * Builds two PGP key rings in memory with Bouncy Castle and encrypts a payment file with PgpUtil
 * for one ring's public key. It then checks decryption with the matching secret ring and password,
 * with a wrong password, and with the other ring. Each generated ring is returned as ASCII-armored
 * text, with index 0 the public ring and index 1 the secret ring.
 */
package kd.ebg.aqap.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Date;

import kd.ebg.aqap.common.exception.EBServiceException;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;
import org.junit.Test;

/**
 * A file encrypted for a generated key ring (signing master key, encryption subkey) decrypts back with its
 * private key and password; a wrong password or another key's private key is refused with the utility's message.
 */
public class PgpUtilTest {

    @Test
    public void roundTripAndRefusals() throws Exception {
        // Both rings use the same password, so the third case fails only because the key differs.
        String[] customer = generateKeyRing("customer <customer@example.com>", "secret");
        String[] other = generateKeyRing("other <other@example.com>", "secret");
        // Mixed Chinese and ASCII text checks that decryption returns the exact UTF-8 bytes.
        byte[] plain = "付款文件 PAY001|SGD|100.00\n".getBytes(StandardCharsets.UTF_8);

        byte[] encrypted = PgpUtil.encrypt(plain, "PAY001.txt", customer[0]);
        // ISO-8859-1 maps each byte to one char, so the marker PAY001|SGD, absent from the file
        // name, would appear if the content were not encrypted.
        assertFalse(new String(encrypted, StandardCharsets.ISO_8859_1).contains("PAY001|SGD"));
        assertArrayEquals(plain, PgpUtil.decrypt(encrypted, customer[1], "secret"));

        try {
            // The right secret ring with the wrong password must fail with the password message.
            PgpUtil.decrypt(encrypted, customer[1], "wrong");
            fail("wrong password accepted");
        } catch (EBServiceException e) {
            assertEquals("PGP私钥密码错误", e.getMessage());
        }
        try {
            // A valid secret ring and password for a key the file was not encrypted to gives the
            // wrong-key message.
            PgpUtil.decrypt(encrypted, other[1], "secret");
            fail("another key decrypted the file");
        } catch (EBServiceException e) {
            assertEquals("文件不是用该私钥对应的公钥加密的，无法解密", e.getMessage());
        }
    }

    /**
     * Armored public key ring and secret key ring (protected by the password)
     */
    private static String[] generateKeyRing(String userId, String password) throws Exception {
        RSAKeyPairGenerator rsa = new RSAKeyPairGenerator();
        // Public exponent 65537, a 2048-bit modulus and certainty 12 for the prime tests; the same
        // generator yields both key pairs.
        rsa.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12));
        // The master key is marked sign-only and the subkey encrypt-only, so encryption has to use
        // the subkey.
        PGPKeyPair master = new BcPGPKeyPair(PGPPublicKey.RSA_SIGN, rsa.generateKeyPair(), new Date());
        PGPKeyPair encryption = new BcPGPKeyPair(PGPPublicKey.RSA_ENCRYPT, rsa.generateKeyPair(), new Date());
        // SHA-1 serves for the key checksum and for the password-based protection of the secret
        // keys, while the certification signatures use SHA-256.
        PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        // The two nulls leave the hashed and unhashed signature subpackets empty.
        PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, master, userId, sha1,
                null, null, new BcPGPContentSignerBuilder(PGPPublicKey.RSA_SIGN, HashAlgorithmTags.SHA256),
                new BcPBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, sha1).build(password.toCharArray()));
        // Adding the encryption key as a subkey binds it to the master with a signature made by
        // the master key.
        generator.addSubKey(encryption);
        // getEncoded gives binary rings, which armor turns into text.
        return new String[]{armor(generator.generatePublicKeyRing().getEncoded()), armor(generator.generateSecretKeyRing().getEncoded())};
    }

    private static String armor(byte[] encoded) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the armored stream writes the armor footer, so the bytes are read only after the
        // try block.
        try (ArmoredOutputStream armored = new ArmoredOutputStream(out)) {
            armored.write(encoded);
        }
        // Armored output is 7-bit text, so US-ASCII decodes it exactly.
        return new String(out.toByteArray(), StandardCharsets.US_ASCII);
    }
}
