// Stand-in for the banks' front-end servers, written for this project: the signing service beside the front-end.
package kd.ebg.aqap.stub.bankfront;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The signing service that 015_dc, 022_dc, 033_dc and 040_dc call on their front machine's sign port
 * before sending a message: request {@code <?xml .. encoding="X"?><msg><msg_head>..<msg_id>1005</msg_id>..
 * </msg_head><msg_body><origin_data_len>n</origin_data_len><origin_data>TEXT</origin_data></msg_body></msg>}
 * in charset X (n = byte length of TEXT in X; TEXT is taken as written, markup included), answer the same
 * envelope with {@code <msg_body><signed_data>S</signed_data></msg_body>}, or {@code <error_no>} when the
 * request is not a readable 1005 message. S is this stand-in's signature: Base64 of the SHA-256 digest of
 * TEXT in UTF-8 (no keys); the handlers check a message's signature by signing its text again.
 * Error numbers (stand-in's choice): 1001 no origin_data, 1002 origin_data_len differs from the data.
 */
final class FrontSign {

    private static final Pattern ENCODING = Pattern.compile("encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

    private FrontSign() {
    }

    /** Whether the body is a signing request. */
    static boolean isRequest(byte[] body) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        return text.contains("<msg>") && text.contains("<msg_id>1005</msg_id>");
    }

    /** The answer to a signing request, in the request's charset. */
    static byte[] answer(byte[] body) throws UnsupportedEncodingException {
        Matcher m = ENCODING.matcher(new String(body, 0, Math.min(body.length, 200), StandardCharsets.ISO_8859_1));
        String charset = m.find() && Charset.isSupported(m.group(1)) ? m.group(1) : "UTF-8";
        String text = new String(body, charset);
        String origin = between(text, "origin_data");
        String declared = between(text, "origin_data_len");
        String result;
        if (origin == null) {
            result = "<error_no>1001</error_no><error_msg>no origin_data</error_msg>";
        } else if (declared == null || !declared.trim().equals(String.valueOf(origin.getBytes(charset).length))) {
            result = "<error_no>1002</error_no><error_msg>origin_data_len " + declared + " differs from the data</error_msg>";
        } else {
            result = "<signed_data>" + sign(origin) + "</signed_data>";
        }
        return ("<?xml version=\"1.0\" encoding=\"" + charset + "\"?><msg><msg_head><msg_type>0</msg_type><msg_id>1005</msg_id>"
                + "<msg_sn>0</msg_sn><version>1</version></msg_head><msg_body>" + result + "</msg_body></msg>").getBytes(charset);
    }

    /** This stand-in's signature of the text. */
    static String sign(String text) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The raw text between {@code <tag>} and {@code </tag>}, or null. */
    static String between(String text, String tag) {
        int from = text.indexOf("<" + tag + ">");
        int to = text.indexOf("</" + tag + ">");
        return from < 0 || to < from ? null : text.substring(from + tag.length() + 2, to);
    }
}
