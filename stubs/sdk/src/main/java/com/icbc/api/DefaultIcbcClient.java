// Stand-in replacement for the ICBC open-platform SDK class com.icbc.api.DefaultIcbcClient,
// written for this project (not the vendor's code). Only the members this project calls: the
// three constructors that set the client up with the app id, keys and signing type, and execute,
// which sends one request to the platform over HTTP.
package com.icbc.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Client of the ICBC open platform, set up for one app: its id, the signing type and key, and
 * the platform's public key that answers are verified with.
 *
 * <p>A request is a form POST to the API's address: app_id, msg_id, format (json), charset, sign_type,
 * timestamp, biz_content (the business parameters as JSON), ca (CA signing only) and sign. The signed text
 * is the API path, "?", then the other parameters sorted by name as name=value joined by "&amp;"; RSA signs
 * with SHA1withRSA, RSA2 and CA with SHA256withRSA. The answer is JSON: response_biz_content (the business
 * result) and sign, the platform's signature of the response_biz_content text with the same algorithm.
 * Keys are Base64 (PKCS#8 private, X.509 public), PEM header lines allowed.
 */
public class DefaultIcbcClient {

    /** RSA 签名 */
    public static final String SIGN_TYPE_RSA = "RSA";
    /** CA 证书签名 */
    public static final String SIGN_TYPE_CA = "CA";

    private static final String RESPONSE_BIZ_CONTENT = "response_biz_content";
    private static final int TIMEOUT_MILLIS = 60000;

    private final String appId;
    private final String signType;
    private final String privateKey;
    private final String icbcPublicKey;
    /** CA 证书公钥内容（仅 CA 签名） */
    private String ca;
    /** CA 证书私钥密码（仅 CA 签名） */
    private String password;

    /**
     * RSA 签名：应用 id、应用私钥、工行网关公钥
     */
    public DefaultIcbcClient(String appId, String privateKey, String icbcPublicKey) {
        this(appId, SIGN_TYPE_RSA, privateKey, icbcPublicKey);
    }

    /**
     * 指定签名类型（如 RSA、RSA2）：应用 id、签名类型、应用私钥、工行网关公钥
     */
    public DefaultIcbcClient(String appId, String signType, String privateKey, String icbcPublicKey) {
        this.appId = appId;
        this.signType = signType;
        this.privateKey = privateKey;
        this.icbcPublicKey = icbcPublicKey;
    }

    /**
     * CA 证书签名：应用 id、CA 私钥、工行网关公钥、CA 公钥、CA 私钥密码
     */
    public DefaultIcbcClient(String appId, String privateKey, String icbcPublicKey, String ca, String password) {
        this(appId, SIGN_TYPE_CA, privateKey, icbcPublicKey);
        this.ca = ca;
        this.password = password;
    }

    /**
     * Sends one request and gives back the response_biz_content text once the platform's signature of it
     * checks out.
     *
     * @param serviceUrl the API's address, e.g. http://127.0.0.1:18029/api/mybank/enterprise/account/qaccbal/V1
     * @param bizContent the business parameters, JSON text
     * @param msgId      the message id, unique per request
     * @param charset    the charset of the form and the answer
     * @throws IOException              when the platform cannot be reached or answers something else
     * @throws GeneralSecurityException when a key cannot be used or the answer's signature does not match
     */
    public String execute(String serviceUrl, String bizContent, String msgId, String charset)
            throws IOException, GeneralSecurityException {
        boolean ca = SIGN_TYPE_CA.equalsIgnoreCase(signType);
        String algorithm = SIGN_TYPE_RSA.equalsIgnoreCase(signType) ? "SHA1withRSA" : "SHA256withRSA";
        Map<String, String> params = new TreeMap<>();
        params.put("app_id", appId);
        params.put("msg_id", msgId);
        params.put("format", "json");
        params.put("charset", charset);
        params.put("sign_type", ca ? SIGN_TYPE_CA : signType.toUpperCase());
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        params.put("biz_content", bizContent);
        if (ca) {
            params.put("ca", keyBody(this.ca));
        }
        URL url = new URL(serviceUrl);
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key(privateKey))));
        signer.update((url.getPath() + "?" + join(params, null)).getBytes(charset));
        params.put("sign", Base64.getEncoder().encodeToString(signer.sign()));

        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setConnectTimeout(TIMEOUT_MILLIS);
        http.setReadTimeout(TIMEOUT_MILLIS);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + charset);
        try {
            try (OutputStream out = http.getOutputStream()) {
                out.write(join(params, charset).getBytes(charset));
            }
            int status = http.getResponseCode();
            InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
            String answer = in == null ? "" : new String(readAll(in), charset);
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("ICBC open platform answered HTTP " + status + ": " + answer);
            }
            return verifiedBizContent(answer, algorithm, charset);
        } finally {
            http.disconnect();
        }
    }

    private String verifiedBizContent(String answer, String algorithm, String charset)
            throws IOException, GeneralSecurityException {
        String biz = rawObject(answer, "\"" + RESPONSE_BIZ_CONTENT + "\"");
        String sign = com.alibaba.fastjson.JSON.parseObject(answer).getString("sign");
        if (biz == null || sign == null) {
            throw new IOException("ICBC open platform answer without " + RESPONSE_BIZ_CONTENT + " or sign: " + answer);
        }
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key(icbcPublicKey))));
        verifier.update(biz.getBytes(charset));
        if (!verifier.verify(Base64.getMimeDecoder().decode(sign))) {
            throw new GeneralSecurityException("ICBC open platform answer's signature does not match");
        }
        return biz;
    }

    /** The text of the JSON object that follows the key, as it stands in the answer; null if none. */
    private static String rawObject(String json, String key) {
        int keyIndex = json.indexOf(key);
        int start = keyIndex < 0 ? -1 : json.indexOf('{', keyIndex);
        if (start < 0) {
            return null;
        }
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return json.substring(start, i + 1);
            }
        }
        return null;
    }

    /** name=value pairs joined by "&amp;", values form-encoded in the charset (null = as they are). */
    private static String join(Map<String, String> params, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                sb.append(sb.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
                        .append(charset == null ? entry.getValue() : URLEncoder.encode(entry.getValue(), charset));
            }
        }
        return sb.toString();
    }

    private static byte[] key(String key) {
        return Base64.getMimeDecoder().decode(keyBody(key));
    }

    /** The Base64 body of a key: PEM header and footer lines and whitespace left out. */
    private static String keyBody(String key) {
        StringBuilder sb = new StringBuilder();
        for (String line : (key == null ? "" : key).split("\\r?\\n")) {
            if (!line.startsWith("-----")) {
                sb.append(line.trim());
            }
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
