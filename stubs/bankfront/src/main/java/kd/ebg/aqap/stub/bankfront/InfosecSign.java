// Stand-in for the banks' front-end servers, written for this project: the INFOSEC signing and verifying
// service that several banks' front-end machines run beside their exchange service.
package kd.ebg.aqap.stub.bankfront;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The INFOSEC signing service as the bank folders call it: an HTTP POST with {@code Content-Type:
 * INFOSEC_SIGN/1.0} whose body is the text to sign; the answer is
 * {@code <html><head><title>..</title><result>0</result></head><body><sign>..</sign></body></html>}, or
 * {@code errorCode=..} text when it cannot sign. A POST with {@code Content-Type: INFOSEC_VERIFY_SIGN/1.0} whose
 * body is a signature (a bank's signed answer) is verified: the answer has {@code <result>0</result>} and the
 * signed bytes, as they were signed, in {@code <body><sic>..</sic></body>}. Bank-neutral.
 *
 * <p>The signature is this stand-in's own format: Base64 (MIME lines) of an HMAC-SHA256 over the signed
 * bytes followed by the bytes themselves, under a key made when the program starts, so an exchange handler
 * can {@link #open} it: it gets the signed bytes back only when they came from this service unchanged.
 */
public final class InfosecSign {

    /** The Content-Type of a signing request. */
    public static final String SIGN_TYPE = "INFOSEC_SIGN/1.0";
    /** The Content-Type of a request to verify a signature. */
    public static final String VERIFY_TYPE = "INFOSEC_VERIFY_SIGN/1.0";

    private static final int MAC_LENGTH = 32;
    private static final byte[] KEY = new byte[32];

    static {
        // The key is new on every run, so a signature made before a restart no longer opens. A
        // real INFOSEC service signs with a certificate's key, and its signatures stay valid
        // across restarts.
        new SecureRandom().nextBytes(KEY);
    }

    private InfosecSign() {
    }

    /** Whether the request is a signing request rather than a bank transaction. */
    public static boolean isSignRequest(HttpFront.Request request) {
        return is(request, SIGN_TYPE);
    }

    /** The signing or verifying service's answer, or null when the request is a bank transaction. */
    public static HttpFront.Reply answer(HttpFront.Request request) {
        return isSignRequest(request) ? sign(request) : is(request, VERIFY_TYPE) ? verify(request) : null;
    }

    private static boolean is(HttpFront.Request request, String type) {
        return request.contentType != null && request.contentType.trim().regionMatches(true, 0, type, 0, type.length());
    }

    /** The signing service's answer for the request body. */
    public static HttpFront.Reply sign(HttpFront.Request request) {
        if (request.body.length == 0) {
            return text("errorCode=-1&errorMsg=no data to sign", "sign: empty");
        }
        return text("<html>\n<head>\n<title>sign result</title>\n<result>0</result>\n</head>\n<body>\n<sign>"
                + signature(request.body) + "</sign>\n</body>\n</html>", "sign: " + request.body.length + " bytes signed");
    }

    /** The signature of the bytes as this service makes it (Base64 with MIME line breaks). */
    public static String signature(byte[] content) {
        byte[] signed = new byte[MAC_LENGTH + content.length];
        System.arraycopy(mac(content), 0, signed, 0, MAC_LENGTH);
        System.arraycopy(content, 0, signed, MAC_LENGTH, content.length);
        return Base64.getMimeEncoder().encodeToString(signed);
    }

    /** The verifying service's answer for the signature in the request body: the signed bytes unchanged. */
    private static HttpFront.Reply verify(HttpFront.Request request) {
        byte[] content = open(new String(request.body, StandardCharsets.US_ASCII));
        if (content == null) {
            return text("errorCode=-2&errorMsg=signature not valid", "verify: not valid");
        }
        byte[] head = "<html>\n<head>\n<title>verify result</title>\n<result>0</result>\n</head>\n<body>\n<sic>"
                .getBytes(StandardCharsets.US_ASCII);
        byte[] tail = "</sic>\n</body>\n</html>".getBytes(StandardCharsets.US_ASCII);
        byte[] out = Arrays.copyOf(head, head.length + content.length + tail.length);
        System.arraycopy(content, 0, out, head.length, content.length);
        System.arraycopy(tail, 0, out, head.length + content.length, tail.length);
        return new HttpFront.Reply(200, "text/html", out, "verify: " + content.length + " bytes");
    }

    /**
     * The signed bytes of a signature made by {@link #sign}; null when the text is not such a signature or
     * the bytes were changed. Whitespace in the text (line breaks the client turned into spaces) is ignored.
     */
    public static byte[] open(String signature) {
        byte[] signed;
        try {
            signed = Base64.getMimeDecoder().decode(signature.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (signed.length <= MAC_LENGTH) {
            return null;
        }
        byte[] content = Arrays.copyOfRange(signed, MAC_LENGTH, signed.length);
        return MessageDigest.isEqual(mac(content), Arrays.copyOf(signed, MAC_LENGTH)) ? content : null;
    }

    private static byte[] mac(byte[] content) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(content);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static HttpFront.Reply text(String text, String summary) {
        return new HttpFront.Reply(200, "text/html; charset=US-ASCII", text.getBytes(StandardCharsets.US_ASCII), summary);
    }
}
