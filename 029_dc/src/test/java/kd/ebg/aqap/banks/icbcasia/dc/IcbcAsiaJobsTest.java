/*
 * Runs the bank jobs for ICBCSG_DC once for the whole class and calls them as a client would. Each
 * test first calls login, which rewrites the login parameters, the gateway public-key certificate
 * and the pay rule. The test then checks balances, payments with their follow-up status query,
 * today's detail, and rejection of a wrong or empty signing key. All tests share one running
 * instance and the accounts behind it. Payments therefore change the balances other tests see,
 * which is why balance checks compare before and after or use accounts that no payment touches.
 */
package kd.ebg.aqap.banks.icbcasia.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.ebg.aqap.banks.icbcasia.dc.services.payment.oversea.PaymentImpl;
import kd.ebg.aqap.business.balance.bank.BalanceInfo;
import kd.ebg.aqap.common.entity.biz.paystatus.PayStatus;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.jobs.BankJobs;

/**
 * The ICBC (Singapore) jobs, from the web API entries and the scheduler's biz service through the ICBC
 * open-platform client to the gateway stand-in on a loopback port, each bank call holding the front-end
 * lock in ZooKeeper.
 */
public class IcbcAsiaJobsTest {
    /**
     * Paying account used by every test; PAYEE is a same-bank account that payments send money to.
     */
    private static final String PAYER = "0310000100012345";
    private static final String PAYEE = "0310000100067890";
    /** The example app's signing key, made for this project (its public key is registered at the stand-in). */
    private static final String APP_PRIVATE_KEY = "MIIEvyPFUKRNWgdxmezC3n5ZSINMTYWTGEwvzmFbElIIHwMLUGV1hb7miixuATJJUzLEk2aLZo7uvslEugoxRpxxXiixMObZsyUi"
            + "sSp79umLsit194G5drm/q04Qdfl4L/RVqagBVpNqW8OuduY1GPpY+ZP09/moxfBVPUjUGcd/kQQWUwP+GHRQJU+sBUpyHKL/hZZ1"
            + "4yIpJqfRrxlvVw4BvwLQXbk4mJ5O+GII9Kx6U5qcHmEx/57QbdB0f1sZwDuW19Cfuj3xHtke9QC3db068Yk8jJizoSRZO3NNdrjA"
            + "cr6hQMYkIc4/CBlby51r3JoTv6wU3g84QXbDRpVu3XTSKr2N0swla9gSGQW60jWC8ggq2XQd96+lFIDvJK3xpG3C6antFjVMXTTJ"
            + "ggEAD5N2Yna/JpQmnLtmuK5DPxpXyrJfqh6IVgLslebh/Lbi+BSWH0q5VrajKinDvLxRL4omKyIEB0uoUy8LU008TNRd5HaFFL1c"
            + "LVkqL8+yzDGB8S/qwrv4yjG0WlS1OeOAcCPimMeNZvz5Mv/6B3TbLgDdAC54F6nyqGKOgqSLWiVI/aibhErA1HVRO60xqXGIAWF9"
            + "Ux7E7bcfIG95qOjfFw0eSZI4ODx5oJ8aA9AkzJCh1UgQmtoP9Qg+WA0Og6EXuYVGLpFU+rPvS+w1b9z/EgiwdeSOWYpNP6Q5Fg+Y"
            + "H6wawVHdYqYaGO7Gi5IeImjL0SM3A60qTQffUdD/KzrokkHCbWQ+36oV9aAYCYPNIcIz1SPH64tqJVbzwoV6RyxNOZxOIfrNG4Kv"
            + "bHWxu92TfsB43VJGi1P9gWpDiEUqJaegzRNGylEX+1RQ7yjeKcR2kND0yn0c4WADRpWJrdaugDYPLZGheP2wrDjb1NtZZRaBkOUY"
            + "mmRLHcQDHFR987bOujInwrMWlGK8eL0ravj8Xpx0qBJuZ0XC1E6LcNek2PI4tfh4mTqTRBst3p0bnYSdjqJFqTcCGDD+wO8AJynQ"
            + "hm3i+nQqTeW55QI7tKgqdFkkCmSw+QnKHudnG8+e11w6zcfP2YUGH0tmEuFfWA3kw8yyhq+kdsxpQjt8CfGofJ37B+esG+aG/dCZ"
            + "gDUOnxbo5VmY9PhKgenBCEeqvVWjlspuyKR8VRMVC9v+ncfQSxVIr57D9PZiSe13QGiMsEz8lbRC7M6DnlsctpVfrCsmHLD18H8F"
            + "w5TNFYVSN+CRC50EbcLpg1fTruJBhc70kI2Dav2BanrVD2ZyVbbox/Cs/G16FHXeSKMtGEKlQvEQYEMSQ4EoLp2XPKCTGTleaa2v"
            + "lpmWoBzhseOo8bwMglieRVLi2xMsDKDgfMps031XBREfPISJBaxqyxh2I0hf8i0pD7cKwD/lJQG505YkapGKNffMh6y0eGpBhWUV"
            + "jdbu+HlW3aiWBQIxWSF8A7wjwJXSWzqGmTTHTxFooYzKPYeqJlRGTAIMHJkV9rCq75znuw3RUc0QQcY1xSyw5ZtVPI7upjm5NctX"
            + "K3hnRyUVKoE/6/oRcxZM9Fu2sEiP6LHfpHVhcVf6FqK1EhSKLt0jeqrmhBEVNmiY8aEthNRZ4lEZEKhA2eEjiOGYXprr88C6ehR8"
            + "j48mguajUXdjcWPJPRnU5cBt";
    /** The gateway stand-in's public key, made for this project. */
    private static final String GATEWAY_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA41o+/LLAOFrgYAtMyfIdXQxCyafqAvKQ6xz9ZL3FkdsX/4NFvfZhnDvUSYigSwGZQjSgWKqBo/UHDUOW02zzfUobjVcboZMQEiHb3cNm+RMkHDeISjM1AtsXJsuE8lx3llOAvkqiSBvh6M9NZTwvps/P7Nsf1Q22oTDlf5W2z1LYPqmgDwXkjvh2GN1kI+YjYCZnUCgalY7k18pIVuEpVj9gx5eswMlhkYTHlgiDHqxeZKtqdxHbgCcGNA9n1OEsRhmGwt/6SiZNXWpIy3mMgPoupZ+wUOkmDC66x2ztLFRYWOsaUG0Zk8gN6HvhBY5twiU2JkLZyINW/qxmhuVU2wIDAQAB";
    /**
     * Shared by all tests: started once before the first test and stopped after the last one.
     */
    private static BankJobs jobs;

    @BeforeClass
    public static void startBank() throws Exception {
        jobs = BankJobs.start("ICBCSG_DC");
    }

    @AfterClass
    public static void stopBank() throws Exception {
        jobs.stop();
    }

    /** Platform data: the login's gateway settings and app key, the gateway's public key, a pay rule to PaymentImpl. */
    private static void login(String privateKey) {
        // Arguments are key/value pairs. Only private_key changes between tests, so each test
        // calls login first to set the key it needs.
        jobs.login("exchangeProtocol", "HTTP", "appId", "10000000000000029001", "signType", "RSA2", "private_key", privateKey,
                "cis", "SG0001234");
        // Wraps the Base64 key body in PEM header and footer lines; the whole PEM text is then
        // Base64-encoded again as ASCII for file_content.
        String pem = "-----BEGIN PUBLIC KEY-----\n" + GATEWAY_PUBLIC_KEY + "\n-----END PUBLIC KEY-----\n";
        BankJobs.save("aqap_user_cert", "bank_login", BankJobs.LOGIN, "custom_id", BankJobs.TENANT, "bank_config_id", "public_key",
                "file_content", Base64.getEncoder().encodeToString(pem.getBytes(StandardCharsets.US_ASCII)));
        // Enables a pay rule for ICBCSG_DC that names PaymentImpl, so pay requests in these tests
        // go to that implementation.
        BankJobs.save("aqap_pay_rule_config", "id", 29001L, "group.number", "ICBCSG_DC", "enable", "1",
                "bd_interface.class_name", PaymentImpl.class.getName(), "sort_num", 1);
    }

    /**
     * fluentPut returns the same JSONObject, so every payment built here is in USD and carries the
     * same explanation.
     */
    private static JSONObject payment(String detailSeqID, String payee, String payeeName, boolean sameBank, String amount) {
        return BankJobs.payment(detailSeqID, PAYER, "Jinghua Trading (Singapore) Pte. Ltd.", payee, payeeName, amount, sameBank)
                .fluentPut("currency", "USD").fluentPut("explanation", "Invoice payment");
    }

    @Test
    public void balanceOfTwoAccountsAndAnUnknownOneRefused() {
        login(APP_PRIVATE_KEY);
        // Asks for two accounts in one call; the second one is not used by any payment, so its
        // balance stays the same across tests.
        List<BalanceInfo> balances = jobs.balance("balance", PAYER, "0310000100055555");
        assertEquals(2, balances.size());
        // compareTo ignores scale, so 12000 and 12000.00 both pass where equals would not.
        assertEquals(0, new BigDecimal("12000.00").compareTo(balances.get(1).getCurrentBalance()));
        try {
            // An account the bank does not know must end the call with an exception whose message
            // carries the bank's code 10660002.
            jobs.balance("balance", "0310000199999999");
            fail("an unknown account has no balance");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("10660002"));
        }
    }

    @Test
    public void paymentsAreSettledByTheStatusQueryAndMoveMoney() {
        login(APP_PRIVATE_KEY);
        // The starting balance is read at run time because other tests also pay from PAYER and
        // test order is not fixed.
        BigDecimal before = jobs.balance("balance", PAYER).get(0).getCurrentBalance();
        JSONObject crossBank = payment("G2", "0200001109200044444", "北京京华制造有限公司", false, "300.00");
        // Three payments: same-bank 120.00, cross-bank 300.00, and 10.00 to an account the bank
        // does not know.
        List<PayStatus> statuses = jobs.pay("pay", payment("G1", PAYEE, "Lion City Logistics Pte. Ltd.", true, "120.00"), crossBank,
                payment("G3", "0310000199999999", "Unknown Pte. Ltd.", true, "10.00"));
        // Even the payment to the unknown account is only SUBMITED at this stage; its failure
        // shows up in the status query.
        assertEquals("SUBMITED", statuses.get(2).getState());
        // Queried by the same detail ids, and results are read back in that order.
        List<PayStatus> settled = jobs.queryPay("queryPay", "G1", "G2", "G3");
        assertEquals("SUCCESS", settled.get(0).getState());
        assertEquals("SUCCESS", settled.get(1).getState());
        assertEquals("FAIL", settled.get(2).getState());
        // Expected drop is 120.00 + 300.00 = 420.00; the failed 10.00 is not debited.
        assertEquals(0, before.subtract(new BigDecimal("420.00")).compareTo(jobs.balance("balance", PAYER).get(0).getCurrentBalance()));
    }

    @Test
    public void detailOfTodayShowsThePayment() {
        login(APP_PRIVATE_KEY);
        jobs.pay("pay", payment("D1", PAYEE, "Lion City Logistics Pte. Ltd.", true, "12.34"));
        // LocalDate.toString gives ISO yyyy-MM-dd, and the same day is used as both start and end
        // of the range.
        String today = LocalDate.now().toString();
        List<DetailInfo> details = BankJobs.rows(jobs.detail(PAYER, "USD", today, today));
        // The last row of today's detail is expected to be the 12.34 debit just paid, so the
        // payment must be the latest entry on the account.
        assertEquals(0, new BigDecimal("12.34").compareTo(details.get(details.size() - 1).getDebitAmount()));
    }

    @Test
    public void aKeyTheGatewayDoesNotKnowOrNoKeyIsRefused() throws Exception {
        // A fresh 2048-bit RSA key whose public half was never registered, so the gateway must
        // reject the signature.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        login(Base64.getEncoder().encodeToString(generator.generateKeyPair().getPrivate().getEncoded()));
        try {
            jobs.balance("balance", PAYER);
            fail("the gateway checks the signature");
        } catch (RuntimeException e) {
            // A balance call reports the rejection by throwing, with the gateway's
            // signature-failure text in the message.
            assertTrue(e.getMessage(), e.getMessage().contains("签名验证失败"));
        }
        // An empty key fails when the client is created. A payment then comes back as a FAIL
        // status carrying that message, instead of an exception.
        login("");
        PayStatus status = jobs.pay("pay", payment("K1", PAYEE, "Lion City Logistics Pte. Ltd.", true, "1.00")).get(0);
        assertEquals("FAIL", status.getState());
        assertTrue(status.getMessage(), status.getMessage().contains("实例化客户端异常"));
    }
}
