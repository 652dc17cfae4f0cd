package kd.ebg.aqap.banks.icbcasia.dc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.icbcasia.dc.IcbcAsiaMetaDataImpl;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.core.utils.StringUtils;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.communication.ConnectionFactory;
import kd.ebg.aqap.common.framework.conf.IParameter;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;
import kd.ebg.aqap.common.framework.frame.EBGLogger;

/**
 * 工行开放平台网关请求的组装与应答的验签
 * 请求以表单 POST 到 API 路径：app_id、msg_id、format、charset、sign_type、timestamp、biz_content（JSON），
 * 签名内容为 "API路径?" 加按参数名排序的 "名=值" 以 "&" 连接，RSA 用 SHA1withRSA，RSA2 与 CA 用 SHA256withRSA（CA 方式另带 ca 参数）。
 * 应答为 JSON：response_biz_content 为业务结果（return_code 为 0 时成功），sign 为网关对 response_biz_content 原文的签名。
 */
public class IcbcApiHelper {

    private static final EBGLogger logger = EBGLogger.getInstance().getLogger(IcbcApiHelper.class);

    public static final String RESPONSE_BIZ_CONTENT = "response_biz_content";
    public static final String RETURN_CODE = "return_code";
    public static final String RETURN_MSG = "return_msg";

    /**
     * 业务参数公共部分：集团CIS号、归属银行编号
     */
    public static JSONObject newBizContent() {
        IParameter parameter = RequestContextUtils.getParameter();
        JSONObject biz = new JSONObject(true);
        biz.put("cis", nullAsBlank(parameter.getBankParameter("cis")));
        biz.put("bank_code", nullAsBlank(parameter.getBankParameter("bankCode")));
        return biz;
    }

    /**
     * 银行测试系统日期（yyyyMMdd）：配置时用于代替当天
     */
    public static String getTestServerDate() {
        String date = RequestContextUtils.getBankParameterValue(IcbcAsiaMetaDataImpl.testServerDate);
        return StringUtils.isEmpty(date) ? null : date.trim();
    }

    /**
     * 组装网关请求：公共参数、业务参数与签名，按报文字符集做表单编码
     */
    public static String buildRequest(String apiPath, JSONObject bizContent) {
        IParameter parameter = RequestContextUtils.getParameter();
        String appId = parameter.getBankParameter("appId");
        String signType = parameter.getBankParameter("signType");
        if (StringUtils.isEmpty(signType)) {
            signType = "RSA";
        }
        if (StringUtils.isEmpty(appId)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未配置应用ID(appId)",
                    "IcbcApiHelper_0", "ebg-aqap-banks-icbcasia-dc", new Object[0]));
        }
        String charset = getCharset();
        Map<String, String> params = new TreeMap<>();
        params.put("app_id", appId);
        params.put("msg_id", Sequence.gen18Sequence());
        params.put("format", "json");
        params.put("charset", charset);
        params.put("sign_type", "CA".equalsIgnoreCase(signType) ? "CA" : signType.toUpperCase());
        params.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        params.put("biz_content", bizContent.toJSONString());
        String privateKey;
        if ("CA".equalsIgnoreCase(signType)) {
            privateKey = StringUtils.byteToString(RequestUtil.getCA("caprivatestr"));
            params.put("ca", keyBody(StringUtils.byteToString(RequestUtil.getCA("capublicstr"))));
        } else {
            privateKey = parameter.getBankParameter("private_key");
        }
        if (StringUtils.isEmpty(privateKey)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未配置签名私钥",
                    "IcbcApiHelper_1", "ebg-aqap-banks-icbcasia-dc", new Object[0]));
        }
        String algorithm = "RSA".equalsIgnoreCase(signType) ? "SHA1withRSA" : "SHA256withRSA";
        String signContent = apiPath + "?" + join(params, false, charset);
        params.put("sign", sign(signContent, privateKey, algorithm, charset));
        logger.info("工行开放平台请求 " + apiPath + "：" + bizContent.toJSONString());
        return join(params, true, charset);
    }

    /**
     * 解析网关应答：有网关公钥时先验签，返回 response_biz_content
     */
    public static JSONObject parseResponse(String rspStr) {
        if (StringUtils.isEmpty(rspStr)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("工行开放平台返回为空",
                    "IcbcApiHelper_2", "ebg-aqap-banks-icbcasia-dc", new Object[0]));
        }
        logger.info("工行开放平台应答：" + rspStr);
        JSONObject rsp = JSON.parseObject(rspStr);
        String rawBiz = rawBizContent(rspStr);
        JSONObject biz = rsp.getJSONObject(RESPONSE_BIZ_CONTENT);
        if (biz == null || rawBiz == null) {
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("工行开放平台返回中没有%s",
                    "IcbcApiHelper_3", "ebg-aqap-banks-icbcasia-dc", new Object[0]), RESPONSE_BIZ_CONTENT));
        }
        String sign = rsp.getString("sign");
        if (!StringUtils.isEmpty(sign)) {
            String publicKey = StringUtils.byteToString(RequestUtil.getCA("public_key"));
            String signType = RequestContextUtils.getParameter().getBankParameter("signType");
            String algorithm = "RSA".equalsIgnoreCase(signType) || StringUtils.isEmpty(signType) ? "SHA1withRSA" : "SHA256withRSA";
            if (!verify(rawBiz, sign, publicKey, algorithm, getCharset())) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("工行开放平台应答验签失败",
                        "IcbcApiHelper_4", "ebg-aqap-banks-icbcasia-dc", new Object[0]));
            }
        }
        return biz;
    }

    /**
     * 业务返回码，缺少时为 -1
     */
    public static int getReturnCode(JSONObject biz) {
        Integer code = biz.getInteger(RETURN_CODE);
        return code == null ? -1 : code;
    }

    /**
     * 返回信息：已知错误码用对照表中的说明
     */
    public static String getReturnMsg(JSONObject biz) {
        int code = getReturnCode(biz);
        String msg = biz.getString(RETURN_MSG);
        if (PayStatus.INSTANCE.isFail(code)) {
            String known = PayStatus.INSTANCE.convertTrans(code);
            return StringUtils.isEmpty(msg) ? known : known + " " + msg;
        }
        return msg == null ? "" : msg;
    }

    /**
     * 设置 API 路径和表单请求头
     */
    public static void configFactory(ConnectionFactory factory, String apiPath) {
        factory.setUri(apiPath);
        factory.setHttpHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + getCharset());
    }

    private static String getCharset() {
        String charset = RequestContextUtils.getCharset();
        return StringUtils.isEmpty(charset) ? "UTF-8" : charset;
    }

    private static String join(Map<String, String> params, boolean encode, String charset) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=');
            try {
                sb.append(encode ? URLEncoder.encode(entry.getValue(), charset) : entry.getValue());
            } catch (UnsupportedEncodingException e) {
                throw EBExceiptionUtil.serviceException(e);
            }
        }
        return sb.toString();
    }

    private static String sign(String content, String privateKey, String algorithm, String charset) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(keyBody(privateKey))));
            Signature signature = Signature.getInstance(algorithm);
            signature.initSign(key);
            signature.update(content.getBytes(charset));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("工行开放平台请求签名失败",
                    "IcbcApiHelper_5", "ebg-aqap-banks-icbcasia-dc", new Object[0]), e);
        }
    }

    private static boolean verify(String content, String sign, String publicKey, String algorithm, String charset) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(keyBody(publicKey))));
            Signature signature = Signature.getInstance(algorithm);
            signature.initVerify(key);
            signature.update(content.getBytes(charset));
            return signature.verify(Base64.getMimeDecoder().decode(sign));
        } catch (Exception e) {
            logger.error("工行开放平台应答验签异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * 去掉 PEM 的首尾行与空白，只留 Base64 内容
     */
    private static String keyBody(String key) {
        StringBuilder sb = new StringBuilder();
        for (String line : key.split("\\r?\\n")) {
            if (!line.startsWith("-----")) {
                sb.append(line.trim());
            }
        }
        return sb.toString();
    }

    /**
     * 取应答中 response_biz_content 的 JSON 原文（验签按原文计算）
     */
    private static String rawBizContent(String rspStr) {
        int keyIndex = rspStr.indexOf("\"" + RESPONSE_BIZ_CONTENT + "\"");
        if (keyIndex < 0) {
            return null;
        }
        int start = rspStr.indexOf('{', keyIndex);
        if (start < 0) {
            return null;
        }
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < rspStr.length(); i++) {
            char c = rspStr.charAt(i);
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
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return rspStr.substring(start, i + 1);
                }
            }
        }
        return null;
    }

    private static String nullAsBlank(String value) {
        return value == null ? "" : value;
    }

}
