/*
 * Builds the MD5 signature for WeChat Pay requests from a parameter map and the merchant key.
 */
package kd.ebg.aqap.banks.wechat.dc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;

/**
 * 微信支付请求的公共处理
 */
public class RequestUtil {

    private RequestUtil() {
    }

    /**
     * 按微信支付的 MD5 签名规则生成签名：参数按参数名的 ASCII 码从小到大排序，值为空的参数和 sign 本身不参与，
     * 拼成 "k1=v1&amp;k2=v2" 后追加 "&amp;key=签名密钥"，对 UTF-8 字节做 MD5，结果转为大写十六进制。
     *
     * @param params 参与签名的请求参数
     * @param key    商户签名密钥
     * @return 32 位大写签名
     */
    public static String sign(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        // Copying into a TreeMap sorts the names in natural String order, which is ASCII order for
        // ASCII names, and leaves the caller's map untouched; a null key throws
        // NullPointerException.
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if ("sign".equals(name) || StringUtils.isEmpty(value) || value.trim().isEmpty()) {
                continue;
            }
            // Each kept pair ends with '&', so key= needs no separator check. For {b=2, a=1, c="
            // ", sign=X} and key K the text is a=1&b=2&key=K; with no kept pairs it is just key=K.
            sb.append(name).append('=').append(value).append('&');
        }
        sb.append("key=").append(key);
        return md5Upper(sb.toString());
    }

    private static String md5Upper(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff keeps each byte unsigned and %02X pads it to two digits, so
                // the 16-byte digest gives 32 characters.
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("生成微信签名失败",
                    "RequestUtil_0", "ebg-aqap-banks-wechat-dc"), e);
        }
    }
}
