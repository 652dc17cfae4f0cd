/*
 * Sends text to an external signing service and pulls the signature out of the reply, and sends
 * signed bank data to the same kind of service for verification and pulls out the verified body.
 * Both paths share one private channel. It sets a Content-Type naming the operation and a
 * byte-based Content-Length on a ConnectionFactory, opens a sign connection, writes the whole
 * request and then reads the whole reply. A reply is accepted only when the text between its
 * result tags trims to "0". The opened connection is stored in the request's EBContext so that
 * send and receive can reuse it when a proxy type is set, and unit-test mode skips the network
 * calls.
 */
package kd.ebg.aqap.banks.spdb.dc.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBServiceException;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.communication.IConnection;
import kd.ebg.aqap.common.framework.communication.SSLConnection;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;
import kd.ebg.aqap.common.utils.StringLength;

/**
 * Keeps no per-call state apart from the shared singleton; connection state for a request lives in
 * EBContext.
 */
public class Signature{
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(Signature.class);
    /**
     * Created lazily by getInstance and null until the first call.
     */
    private static Signature sign = null;

    /**
     * 单实例
     */
    private Signature() {
    }

    /**
     * Synchronized so two threads calling at once cannot build two instances; every later call
     * returns the same object.
     */
    public static synchronized Signature getInstance() {
        if (sign == null) {
            sign = new Signature();
        }
        return sign;
    }


    /**
     * Canned signing reply that comm4Sign returns in unit-test mode. It has a result of 0 and a
     * sign element, so sign can parse it without a network call.
     */
    private String testSign = "<html>\n" +
            "<head>\n" + ResManager.loadKDString("<title>签名结果</title>", "Signature_6", "ebg-aqap-banks-spdb-dc", new Object[0]) + "\n" +
            "<result>0</result>\n" +
            "</head>\n" +
            "<body>\n" +
            "<sign>MIIJ6AYJKoZIhvcNAQcCoIIJ2TCCCdUCAQExCzAJBgUrDgMCGgUAMIHTBgkqhkiG\n" +
            "9w0BBwGggcUEgcI8Ym9keT4NCiAgICA8YWNjdE5vPjc4MDUwMTU0NTAwMDAwNTg1\n" +
            "PC9hY2N0Tm8+DQogICAgPGJlZ2luRGF0ZT4yMDIxMTEwNTwvYmVnaW5EYXRlPg0K\n" +
            "ICAgIDxlbmREYXRlPjIwMjExMTA1PC9lbmREYXRlPg0KICAgIDxxdWVyeU51bWJl\n" +
            "cj4yMDwvcXVlcnlOdW1iZXI+DQogICAgPGJlZ2luTnVtYmVyPjE8L2JlZ2luTnVt\n" +
            "YmVyPg0KPC9ib2R5PqCCB5YwggQLMIIC86ADAgECAgUTKTd5YjANBgkqhkiG9w0B\n" +
            "AQUFADAhMQswCQYDVQQGEwJDTjESMBAGA1UEChMJQ0ZDQSBPQ0ExMB4XDTIxMDQx\n" +
            "MjEwMzkxNVoXDTIzMDQxMTE2MDAwMFowdzELMAkGA1UEBhMCQ04xFTATBgNVBAoT\n" +
            "DENGQ0EgT0NBMSBDQTENMAsGA1UECxMEU1BEQjEUMBIGA1UECxMLRW50ZXJwcmlz\n" +
            "ZXMxLDAqBgNVBAMUIzA0MUA3NzUzNTg5ODgtNEAyMDAxODg3Nzg4QDAxMDAwMDAx\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAuluBgNVKCFxri1JrUGC2\n" +
            "5GkwFuJJaYWf6bwxDaB7EZYLT99IQYgEQFBuLRTtQy1cZhW8gnKMC7rYW0xPUPQ7\n" +
            "EjtL0kpwosCAYms/93Jws4X8uKdw28Hsluto9wL1YQ+yLGVG8vTws1CdeILn5OxK\n" +
            "UD6PmklGehaoZyTi65duNfEgsOWU7PHkRGZ/VNpkjni2mfzMK0kPHLbeIVpTwQI/\n" +
            "YyS2DIlwJiulZPav/Iobc17sKQEaz3JlvjuY+/MleuSAr24ufuNQLVvw2PNC2sHL\n" +
            "OmRrbYanL7HzSZU9VWFZBjg6a+URDIDl1e+qAyfPQgCjUTJEiKj++RqhRO7tDIcD\n" +
            "3wIDAQABo4HzMIHwMB8GA1UdIwQYMBaAFNHb6YiC5d0aj0yqAIy+fPKrG/bZMEgG\n" +
            "A1UdIARBMD8wPQYIYIEchu8qAQEwMTAvBggrBgEFBQcCARYjaHR0cDovL3d3dy5j\n" +
            "ZmNhLmNvbS5jbi91cy91cy0xNC5odG0wOAYDVR0fBDEwLzAtoCugKYYnaHR0cDov\n" +
            "L2NybC5jZmNhLmNvbS5jbi9SU0EvY3JsMjczNjMuY3JsMAsGA1UdDwQEAwID6DAd\n" +
            "BgNVHQ4EFgQUAUhTRvQzwsf0Xz0WvjZebX5dFA0wHQYDVR0lBBYwFAYIKwYBBQUH\n" +
            "AwIGCCsGAQUFBwMEMA0GCSqGSIb3DQEBBQUAA4IBAQBSrdNOFJmQw+y38bSZPQzD\n" +
            "EWfomT6QQeOUtF/dUDruJvJ7d6Co8JyWgSCYXH2l5LeuF72RqungZEVtl6Wj18AN\n" +
            "8cn0YPC0UpwfUNn2hjfvVRo2dz4tZSwy64+vDdncbs6qjl0fGC6uKT/K2gesz7wl\n" +
            "tDpiNRXzsy4NTZHC9b2O4KEf68IUgiZhebdjD+k5H4yFa6sPNQC7cKUZUZJp1FLo\n" +
            "KPSRW5oR5ZCRRuVFwul+u+UH7/hceBZsSa4YVUxXhelqg6RUzluo5PM0Zwxk0Ou9\n" +
            "fWWoAc8Irve0e0SZt27GYwvdAelcUkLwT8GdsyvDCAduj9xpgpAoKo+YdOeOxhzK\n" +
            "MIIDgzCCAmugAwIBAgIFEAAAABkwDQYJKoZIhvcNAQEFBQAwIjELMAkGA1UEBhMC\n" +
            "Q04xEzARBgNVBAoTCkNGQ0EgQ1MgQ0EwHhcNMTEwNTIwMTc0MTI0WhcNMzEwNTE1\n" +
            "MTc0MTI0WjAhMQswCQYDVQQGEwJDTjESMBAGA1UEChMJQ0ZDQSBPQ0ExMIIBIjAN\n" +
            "BgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApR8eQ7of5iMfk2hlgGC9Z0jcpiFs\n" +
            "f6ligck4WoLNgEiYg7jWL0jKkcxxlTt79maSEHRWHbdYCIQ0gq/xdIY6EUbIJ4Wd\n" +
            "J46dTHBOL+OVE93P3Qd422WiDMTkYsH3Mb2BcTKK/1B4jPNCL0eqCDmJrYgBiAo8\n" +
            "FZqm9zHmDNZHwRF/5NsyoqwuZBbTiU+JVZqrxZRtQY2k74H+umQXBNoxxHlsi0QQ\n" +
            "itqrhuLczY21Q0IsAAYkAuok1amDdTvNBNeP2c0lKs6N8tOfCDzi6Xz+VxMs7nJj\n" +
            "6sz5GCR1d1rRQDh59DfmxKlWVzAiSDIdAfBAbICLE0NQNAhYulwUSJS1wQIDAQAB\n" +
            "o4HAMIG9MB8GA1UdIwQYMBaAFFhpydXdFLMToHE8fAONA+Y9D44BMAwGA1UdEwQF\n" +
            "MAMBAf8wYAYDVR0fBFkwVzBVoFOgUaRPME0xCzAJBgNVBAYTAkNOMRMwEQYDVQQK\n" +
            "EwpDRkNBIENTIENBMQwwCgYDVQQLEwNDUkwxDDAKBgNVBAsTA1JTQTENMAsGA1UE\n" +
            "AxMEY3JsMTALBgNVHQ8EBAMCAQYwHQYDVR0OBBYEFNHb6YiC5d0aj0yqAIy+fPKr\n" +
            "G/bZMA0GCSqGSIb3DQEBBQUAA4IBAQAhsQGgMpueLi4lVn+TmU8MN7sO+T9/fg1S\n" +
            "KPKedwPZ4arpRC2etLtQ1YC4xK8LdZcQVC3cCJ3MXeBLPJS0fVOtMI10LIhasYyy\n" +
            "U1Zj3OSwPSBbHXwMiaTdphDMG3ZowZ7x/4OL/QS90+Zp8zfCxt9uPWPKS6QR81oa\n" +
            "nkrXhPJ13zBMhbP8ZpakhSfMqYG8z9l41ujmI92NahrFivl/qQrIVP6A+8KsS45d\n" +
            "0MVnkM2ggqDDi42KZ05zkpwpLdGOSfZ+V54GqfhjgtYxkd5I3vAGNad0hWPuIQ59\n" +
            "H2HILbGHI45vG7803rh5CsyqvaW1KUD4i2sLkgs9vI432PyPJVBiMYIBUTCCAU0C\n" +
            "AQEwKjAhMQswCQYDVQQGEwJDTjESMBAGA1UEChMJQ0ZDQSBPQ0ExAgUTKTd5YjAJ\n" +
            "BgUrDgMCGgUAMA0GCSqGSIb3DQEBAQUABIIBAH3bN+SIOYEQ78Rizdm3nv+ToKX0\n" +
            "GUcnH+/4diS/ZlY/8aSTIuQ2j4KlxwRWkvcmdLpORzDICWfwkFFFsxyzi61lHPOM\n" +
            "KoJ26V/F9MmA3M4odNEfs9/Mdbpy9zS/J8zr39tOicys2i4zImOExe/bHo1BXDX+\n" +
            "062rgdY+e/xMJl0tJySevXiSvL5zUkEw7P1/SzjVNz3oK7Z1kxgQoPDQ+4VXnVG1\n" +
            "MJq4JnYEk5gpz44m4W2qbWo6EeiMlJGKrjUZ2RZmuZCbY2KVo75cIrYU7u8xiCju\n" +
            "3YSA/JmZoPiJjuJWTgyX+ODpgt/qyNMuMfIr5nvYjqJE8DoQKfo4hr/LYl0=</sign>\n" +
            "</body>\n" +
            "</html>";


    /**
     * 签名
     */
    public synchronized String sign(String srcSign) {
        //访问签名服务
        String signed = comm4Sign(srcSign);
        // The reply is logged before the null check, so a missing reply is logged as null.
        log.info("签名响应报文：{}", signed);
        // A null reply is reported as empty signing data rather than failing later in the tag
        // parsing.
        if (null == signed) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获得银行响应'签名'数据为空,请检查'签名'过程是否正常.",
                    "Signature_1",
                    "ebg-aqap-banks-spdb-dc", new Object[0]));
        }
        String msg = "";
        // The code treats -1 from Check.getSignIndex as a tag that was not found; both tags are
        // looked up in the raw reply.
        int resultStartIndex = Check.getSignIndex(signed, "<result>");
        int resultEndIndex = Check.getSignIndex(signed, "</result>");
        // The whole value between "<result>" and "</result>" must be '0', and only when both tags
        // were found in order.
        if (-1 != resultStartIndex && resultEndIndex > resultStartIndex
                && "0".equals(signed.substring(resultStartIndex + "<result>".length(), resultEndIndex).trim())) {
            // Adding the tag length skips past the opening tag, so the substring starts at the
            // first character of the signature value.
            int signStart = Check.getSignIndex(signed, "<sign>") + "<sign>".length();
            int signEnd = Check.getSignIndex(signed, "</sign>");
            msg = signed.substring(signStart, signEnd);
            // String.replaceFirst takes a regex, but "\r\n" matches a literal CR LF pair, so the
            // loop removes every CR LF. A lone LF, as between the lines of testSign, is kept.
            while (-1 != msg.indexOf("\r\n")) {
                msg = msg.replaceFirst("\r\n", "");
            }
        } else {
            // Reached when either result tag is missing or out of order, or when the trimmed value
            // is not exactly "0". For example "<result>1</result>" and "<result>00</result>" both
            // end up here, while "<result> 0 </result>" passes.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的<result>节点值不是0;签名失败.", "Signature_2",
                    "ebg-aqap-banks-spdb-dc", new Object[0]));
        }
        return msg;
    }

    /**
     * 解签名+验签
     *
     * @param signedData 已签名的数据
     */
    public String validateSignedData(String signedData) {
        // In unit-test mode the preset test data from the context is returned at once, so no tag
        // is parsed and no service is called.
        EBContext context = EBContext.getContext();
        boolean unitTest = context.isUnitTest();
        if (unitTest) {
            return context.getUnitTestData();
        }
        // Only the text between the signature tags is sent for verification; the rest of the bank
        // message is dropped.
        int signatureStartIndex = Check.getDecodeSignIndex(signedData, "<signature>");
        int signatureEndIndex = Check.getDecodeSignIndex(signedData, "</signature>");

        //取出报文中signature标签节点内的内容
        signedData = signedData.substring(signatureStartIndex + "<signature>".length(), signatureEndIndex);

        //访问验签服务
        String deSignData = comm4ValidateSign(signedData);
        // deSignData is joined into the log text before the null check below, so a null reply is
        // logged as "null".
        log.info("验签结果：\n" + deSignData);

        if (null == deSignData) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获得银行响应'验证签名'数据为空,请检查'验证签名'过程是否正常.", "Signature_3",
                    "ebg-aqap-banks-spdb-dc", new Object[0]));
        }
        //验签结果是0,则代表验签成功
        int resultStartIndex = Check.getDecodeSignIndex(deSignData, "<result>");
        int resultEndIndex = Check.getDecodeSignIndex(deSignData, "</result>");
        String sic;
        // The whole value between "<result>" and "</result>" must be '0', and only when both tags
        // were found in order.
        if (-1 != resultStartIndex && resultEndIndex > resultStartIndex
                && "0".equals(deSignData.substring(resultStartIndex + "<result>".length(), resultEndIndex).trim())) {
            // The verified business content is taken from between the sic tags; unlike in sign,
            // line breaks inside it are kept.
            int sicStart = Check.getDecodeSignIndex(deSignData, "<sic>") + "<sic>".length();
            int sicEnd = Check.getDecodeSignIndex(deSignData, "</sic>");
            sic = deSignData.substring(sicStart, sicEnd);
            log.info("验签响应报文体:" + sic);
        } else {
            // Reuses the signing-failure message key for verification failures.
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("银行返回的<result>节点值不是0;签名失败.", "Signature_2",
                    "ebg-aqap-banks-spdb-dc", new Object[0]));
        }
        return sic;
    }

    /**
     * Builds the signing request headers, then either returns testSign or calls the service. Any
     * failure, including a service exception raised by commumication, is logged and rethrown
     * wrapped as a service exception.
     */
    private String comm4Sign(String rqstStr) {
        try {
            String encoding = RequestContextUtils.getCharset();
            // Content-Length is the byte count of the request in the request charset, not its
            // character count, so multibyte text gives a larger value.
            String length = "" + StringLength.getLength4DataWithEncoding(rqstStr, encoding);

            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();

            // The Content-Type value tells the service which operation to run; comm4ValidateSign
            // sets the verify value on the same header name.
            factory.setHttpHeader("Content-Type", "INFOSEC_SIGN/1.0");

            factory.setHttpHeader("Content-Length", length);
            EBContext context = EBContext.getContext();
            boolean unitTest = context.isUnitTest();
            // The headers are set before this check, so unit-test mode still computes the length
            // but skips the network.
            if (unitTest) {
                return testSign;
            }
            return commumication(factory, rqstStr);
        } catch (Exception e) {
            log.error("签名过程发生异常", e);
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    /**
     * Works like comm4Sign but for verification; it differs only in the Content-Type value and in
     * echoing the request back in unit-test mode.
     */
    private String comm4ValidateSign(String rqstStr) {
        try {
            String encoding = RequestContextUtils.getCharset();
            String length = "" + StringLength.getLength4DataWithEncoding(rqstStr, encoding);
            ConnectionFactory factory = ConnectionFactory.getInstanceAutoInit();

            factory.setHttpHeader("Content-Type", "INFOSEC_VERIFY_SIGN/1.0");

            factory.setHttpHeader("Content-Length", length);

            EBContext context = EBContext.getContext();
            boolean unitTest = context.isUnitTest();
            // Echoes the request, so in unit-test mode the caller parses its own input as if it
            // were the reply.
            if (unitTest) {
                return rqstStr;
            }
            return commumication(factory, rqstStr);
        } catch (Exception e) {
            log.error("验证签名过程发生异常", e);
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    private String commumication(ConnectionFactory factory, String rqstStr) {
        try {
            // The connection comes from the factory, which now carries the headers set by the
            // caller.
            IConnection conn = factory.createSignConnection();
            // This must run before send and recv, because openConnection stores the connection in
            // EBContext, where both look it up when a proxy type is set.
            openConnection(conn);
            // The streams are nested so the whole request is written before the reply is read; the
            // input stream closes first, then the output stream.
            try (OutputStream os = conn.getOutputStream();) {
                this.send(os, rqstStr, "1");
                try (InputStream is = conn.getInputStream();) {
                    return this.recv(is, "1");
                }
            }
        } catch (Exception e) {
            // Any failure in creating, opening, sending or receiving comes out as a service
            // exception.
            throw EBExceiptionUtil.serviceException(e);
        }
    }

    public void openConnection(IConnection connection) {
        try {
            // The context is set before the connection is opened, so the connection is recorded
            // for this request even if opening fails.
            EBContext.getContext().setConnection(connection);
            connection.openConnection();
        } catch (IOException e) {
            // Only IOException is translated here, with its message placed into the localized
            // text; other exceptions pass through to the caller.
            throw EBExceiptionUtil.serviceException(
                    String.format(ResManager.loadKDString("打开连接异常：%s", "Signature_7", "ebg-aqap-banks-spdb-dc", new Object[0]), e.getMessage()), e);
        }
    }

    public boolean isSSLProxyConnection() {
        // Any non-null proxy type counts as an SSL proxy connection; no other property is checked.
        return EBContext.getContext().getProxyType() != null;
    }

    public void send(OutputStream outputStream, String requestStr, String bizSeqId) {
        if (this.isSSLProxyConnection()) {
            // Relies on openConnection having stored an SSLConnection in the context; any other
            // IConnection type here would fail the cast.
            SSLConnection connection = (SSLConnection) EBContext.getContext().getConnection();
            connection.sendMsg(outputStream, requestStr);
        } else {
            // Without a proxy, the request string is written straight to the stream.
            IOUtils.sendFully(outputStream, requestStr);
        }
    }

    public String recv(InputStream inputStream, String bizSeqId) {
        if (this.isSSLProxyConnection()) {
            try {
                SSLConnection connection = (SSLConnection) EBContext.getContext().getConnection();
                return connection.getResponse(inputStream);
            } catch (Exception e) {
                // An exception with an empty message gets a generic localized text, an
                // EBServiceException keeps its error code, and any other exception is wrapped with
                // its own message. The cause is attached in every case.
                if (StringUtils.isEmpty(e.getMessage())) {
                    throw EBExceiptionUtil.serviceException(ResManager.loadKDString("获取输入流异常", "Signature_5", "ebg-aqap-banks-spdb-dc", new Object[0]), e);
                } else {
                    if (e instanceof EBServiceException) {
                        throw EBExceiptionUtil.serviceException(e.getMessage(), ((EBServiceException) e).getErrorCode(), e);
                    } else {
                        throw EBExceiptionUtil.serviceException(e.getMessage(), e);
                    }
                }
            }
        }
        // Reached only without a proxy, since the proxy branch either returns or throws.
        return IOUtils.readFully(inputStream);
    }
}
