/*
 * Stores a key store and a trust store built from one self-signed key pair as aqap_bd_cert rows,
 * then signs a payment string with PaySignature and verifies it. Verification succeeds on the
 * signed text and fails once the amount changes.
 */
package kd.ebg.aqap.common.security.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ebg.aqap.common.TestKeyStores;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PaySignatureTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void signsAndVerifiesWithStoredKeyStores() throws Exception {
        KeyPair keyPair = TestKeyStores.keyPair();
        X509Certificate cert = TestKeyStores.selfSigned(keyPair, "pay-sign");
        // Both stores come from the same key pair, so a signature made with the private key
        // verifies against the stored certificate.
        saveCert("pay_sign.jks", "private_key", TestKeyStores.keyStore(dir.getRoot(), "server", keyPair, cert));
        saveCert("pay_unsign.jks", "public_key", TestKeyStores.trustStore(dir.getRoot(), "pay", cert));

        PaySignature paySignature = PaySignature.getInstance();
        String sign = paySignature.sign("<pay><amount>100.00</amount><name>张三</name></pay>");
        assertNotNull(sign);
        assertTrue(paySignature.verify(sign, "<pay><amount>100.00</amount><name>张三</name></pay>"));
        // Changing only the amount from 100.00 to 900.00 makes verify return false rather than
        // throw.
        assertFalse(paySignature.verify(sign, "<pay><amount>900.00</amount><name>张三</name></pay>"));
    }

    /**
     * Saves one aqap_bd_cert row that holds a key store under the given file name and config id.
     */
    private static void saveCert(String fileName, String bankConfigId, byte[] keyStore) throws Exception {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("aqap_bd_cert");
        row.set("file_name", fileName);
        row.set("bank_config_id", bankConfigId);
        // The store password and the Base64 text of the store bytes are each passed through
        // aesSetting before saving.
        row.set("bank_config_value", TestKeyStores.aesSetting(TestKeyStores.PASSWORD));
        row.set("bank_config_value_tag", TestKeyStores.aesSetting(Base64.getEncoder().encodeToString(keyStore)));
        SaveServiceHelper.save(new DynamicObject[] {row});
    }
}
