/*
 * Drives the PAB_OPA version end to end through BankJobs: account balances, today's and past
 * statement detail, and sign-up application queries, each checked against the ledger BankJobs
 * keeps or against fixed replies. startBank runs once; it starts the version and builds an RSA key
 * pair with a self-signed certificate, stored in a password-less PKCS12 store and Base64-encoded.
 * platform runs before every test; it logs in over HTTP and saves that certificate and the two
 * accounts again, so each test finds the same setup. queryApply and applied wrap QueryApplyService
 * and unwrap its body.
 */
package kd.ebg.aqap.banks.pab.opa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.entity.api.ApiResult;
import kd.ebg.aqap.business.apply.bank.EBBankQueryApplyResponse;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.detail.DetailResponse;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;
import kd.ebg.aqap.mservice.biz.QueryApplyResponse;
import kd.ebg.aqap.mservice.impl.QueryApplyService;
import kd.ebg.aqap.stub.bankfront.TransferOrder;

/**
 * The Ping An Bank open-platform jobs, from the web API entries and the scheduler's biz service to the bank's
 * front-end stand-in over HTTP, each message signed with the enterprise certificate kept in the platform's
 * data, each bank call holding the front-end lock in ZooKeeper.
 */
public class PabOpaJobsTest {
    /**
     * Both accounts are saved for the tenant before each test; 15000093299999 is never saved and
     * is used as the account the bank refuses.
     */
    private static final String ACC = "15000093217801";
    private static final String OTHER = "15000093217802";
    /**
     * Base64 of the PKCS12 store built once in startBank, saved as the file_content of the
     * platform certificate row before each test.
     */
    private static String certificate;
    /**
     * Started once for the class and shared by every test, so tests see each other's ledger
     * transfers.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("PAB_OPA");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        X509V1CertificateGenerator cert = new X509V1CertificateGenerator();
        X500Principal name = new X500Principal("CN=PAB OPA test enterprise");
        cert.setSerialNumber(BigInteger.ONE);
        cert.setIssuerDN(name);
        cert.setSubjectDN(name);
        cert.setNotBefore(new Date());
        // 86400000 ms is 24 hours, so the certificate is valid from now until the same time
        // tomorrow.
        cert.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        cert.setPublicKey(keys.getPublic());
        // Issuer and subject are the same name and the certificate is signed with its own private
        // key, so it is self-signed.
        cert.setSignatureAlgorithm("SHA256withRSA");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be set; loading from null creates an empty
        // store instead of throwing KeyStoreException on setKeyEntry.
        store.load(null, null);
        // The key is stored under an empty password, matching the empty cert_password saved with
        // it in platform.
        store.setKeyEntry("enterprise", keys.getPrivate(), new char[0], new Certificate[]{cert.generate(keys.getPrivate())});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, new char[0]);
        certificate = Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    @Before
    public void platform() {
        jobs.login("exchangeProtocol", "HTTP", "EnterpriseCode", "00901079800000028000");
        // Saved under the fixed id C1 before every test, so repeated saves rewrite one row with
        // the same certificate.
        BankJobs.save("aqap_platform_cert", "id", "C1", "custom_id", BankJobs.TENANT, "bank_version", "PAB_OPA",
                "bank_config_id", "plateForm_private_certInfo", "cert_password", "", "file_content", certificate);
        BankJobs.save("aqap_bank_acnt", "acc_no", ACC, "acc_name", "广州天河星辰贸易有限公司", "custom_id", BankJobs.TENANT);
        BankJobs.save("aqap_bank_acnt", "acc_no", OTHER, "acc_name", "广州白云嘉禾食品有限公司", "custom_id", BankJobs.TENANT);
    }

    /**
     * A null applyType with a voucher queries an earlier application; an applyType with a null
     * voucher submits one. bsnStr is the same "4001,4013" for every call.
     */
    private static ApiResult queryApply(String accNo, String zuID, String applyType, String thirdVoucher) {
        Map<String, Object> params = new HashMap<>();
        params.put("header", jobs.header("queryApply"));
        params.put("accNo", accNo);
        params.put("zuID", zuID);
        params.put("applyType", applyType);
        params.put("bsnStr", "4001,4013");
        params.put("thirdVoucher", thirdVoucher);
        return new QueryApplyService().doCustomService(params);
    }

    /**
     * Fails the test with the service's own message when the call did not succeed, then casts the
     * data to QueryApplyResponse to reach its body.
     */
    private static EBBankQueryApplyResponse applied(ApiResult result) {
        assertTrue(result.getMessage(), result.isSuccess());
        return ((QueryApplyResponse) result.getData()).getBody();
    }

    @Test
    public void balanceOfTwoAccountsAndAnUnknownOneRefused() {
        List<BalanceInfo> balances = jobs.balance("balance", ACC, OTHER);
        // compareTo is used instead of equals so a scale difference such as 100.0 against 100.00
        // does not fail; index 1 assumes results follow the order of the accounts passed.
        assertEquals(0, jobs.ledger().account(OTHER).getBalance().compareTo(balances.get(1).getCurrentBalance()));
        assertEquals("RMB", balances.get(0).getBankCurrency());
        // Balance reports a refused account by throwing, while detail and queryApply return an
        // unsuccessful ApiResult.
        Exception e = assertThrows(RuntimeException.class, () -> jobs.balance("balance", "15000093299999"));
        assertTrue(e.getMessage(), e.getMessage().contains("SE0003"));
    }

    @Test
    public void detailOfTodayAndOfAPastRangeAndAnUnknownAccountRefused() {
        // A 321.00 transfer from OTHER into ACC is put on the ledger first, so today's detail of
        // ACC has it as its first row with OTHER as the counterpart.
        jobs.ledger().transfer(new TransferOrder("PAB", true, "OPA-T1").payer(OTHER, null).payee(ACC, null, null)
                .amount(new BigDecimal("321.00"), "CNY").text("货款", null));
        String today = LocalDate.now().toString();
        List<DetailInfo> todays = ((DetailResponse) jobs.detail(ACC, "CNY", today, today).getData()).getBody();
        assertEquals(OTHER, todays.get(0).getOppAccNo());
        assertEquals(0, new BigDecimal("321.00").compareTo(todays.get(0).getCreditAmount()));
        // The past March range is expected to hold exactly two rows, the earliest first.
        List<DetailInfo> march = ((DetailResponse) jobs.detail(ACC, "CNY", "2025-03-01", "2025-03-31").getData()).getBody();
        assertEquals(2, march.size());
        assertEquals("2025-03-06", march.get(0).getTransDate().toString());
        ApiResult unknown = jobs.detail("15000093299999", "CNY", "2025-03-01", "2025-03-31");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("SE0003"));
    }

    @Test
    public void signUpIsAppliedAndItsStatusQueried() {
        // Applying with type A must give status 0 and the returned thirdVoucher must query back to
        // the same status; type D for OTHER gives 3, and an unknown voucher is refused with
        // SE0005.
        EBBankQueryApplyResponse signed = applied(queryApply(ACC, "ZU1", "A", null));
        assertEquals("0", signed.getStatus());
        assertEquals("授权成功", signed.getDesc());
        assertEquals("0", applied(queryApply(ACC, "ZU1", null, signed.getThirdVoucher())).getStatus());
        assertEquals("3", applied(queryApply(OTHER, "ZU1", "D", null)).getStatus());
        ApiResult unknown = queryApply(ACC, "ZU1", null, "NO-SUCH-VOUCHER");
        assertFalse(unknown.isSuccess());
        assertTrue(unknown.getMessage(), unknown.getMessage().contains("SE0005"));
    }
}
