// Stand-in replacement for the CZB (浙商银行) open platform SDK class com.czb.sap.sdk.ServiceBean,
// written for this project (not the vendor's code). It really calls the configured platform over
// HTTP; only the members this project calls are here.
package com.czb.sap.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.czb.sap.sdk.exception.SdkException;
import com.czb.sap.sdk.inf.ApiHeader;
import com.czb.sap.sdk.inf.ApiRspData;
import com.czb.sap.sdk.inf.DownloadFileIn;
import com.czb.sap.sdk.inf.DownloadFileOut;

/**
 * Client of the bank's open platform. Its settings are read from system properties at each call,
 * so the code that initialises the SDK sets them before calling:
 * <ul>
 * <li>czb.sdk.apiUrl: API address, e.g. https://openapi.czbank.com/api/ (the interface name is
 * appended)</li>
 * <li>czb.sdk.fileUrl: file address, e.g. https://openapi.czbank.com/fgtw/ ("download" is appended)</li>
 * <li>czb.sdk.openid, czb.sdk.appid: merchant and application numbers sent with each call</li>
 * <li>czb.sdk.appkey: application key; each request carries the hex HMAC-SHA256 of its JSON text
 * under this key in the HTTP header "sign"</li>
 * <li>czb.sdk.timeout: connect and read timeout in milliseconds, default 60000</li>
 * </ul>
 * An API call posts {"header":{appid, openid, msgtype, traceno, timestamp}, "body":{...}} as
 * UTF-8 JSON and reads back {"resultcode", "resultdesc", "traceno", "body":{...}}.
 */
public class ServiceBean {

    private static final ServiceBean SERVICE = new ServiceBean();

    private ServiceBean() {
    }

    public static ServiceBean getService() {
        return SERVICE;
    }

    /** Calls the interface header.msgtype with the body and gives back the platform's answer. */
    public ApiRspData invoke(ApiHeader header, Map<String, ?> body) throws SdkException {
        JSONObject head = new JSONObject(true);
        head.put("appid", setting("appid"));
        head.put("openid", setting("openid"));
        head.put("msgtype", header.getMsgtype());
        head.put("traceno", header.getTraceno());
        head.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        JSONObject request = new JSONObject(true);
        request.put("header", head);
        request.put("body", body);
        String address = requiredSetting("apiUrl");
        byte[] answer = post(address + (address.endsWith("/") ? "" : "/") + header.getMsgtype(), request.toJSONString());
        JSONObject rsp;
        try {
            rsp = JSON.parseObject(new String(answer, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new SdkException("RSP_FORMAT", "answer is not JSON", e);
        }
        if (rsp == null) {
            throw new SdkException("RSP_FORMAT", "empty answer");
        }
        return new ApiRspData(rsp.getString("resultcode"), rsp.getString("resultdesc"),
                rsp.getString("traceno"), rsp.getJSONObject("body"));
    }

    /** Downloads the file with the given file id; the answer's bytes are the file. */
    public DownloadFileOut downloadFile(DownloadFileIn in) throws SdkException {
        JSONObject request = new JSONObject(true);
        request.put("appid", setting("appid"));
        request.put("openid", setting("openid"));
        request.put("traceno", in.getTraceno());
        request.put("fileid", in.getFileid());
        String address = requiredSetting("fileUrl");
        return new DownloadFileOut(post(address + (address.endsWith("/") ? "" : "/") + "download", request.toJSONString()));
    }

    private static String setting(String name) {
        return System.getProperty("czb.sdk." + name, "");
    }

    private static String requiredSetting(String name) throws SdkException {
        String value = setting(name);
        if (value.isEmpty()) {
            throw new SdkException("CONFIG", "czb.sdk." + name + " is not set");
        }
        return value;
    }

    private static byte[] post(String address, String json) throws SdkException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        int timeout;
        try {
            timeout = Integer.parseInt(setting("timeout"));
        } catch (NumberFormatException e) {
            timeout = 60000;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("sign", hmacSha256Hex(setting("appkey"), data));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(data);
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                InputStream err = conn.getErrorStream();
                String text = err == null ? "" : new String(readAll(err), StandardCharsets.UTF_8);
                throw new SdkException("HTTP_" + status, text);
            }
            try (InputStream in = conn.getInputStream()) {
                return readAll(in);
            }
        } catch (IOException e) {
            throw new SdkException("IO", address + " " + e, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String hmacSha256Hex(String key, byte[] data) throws SdkException {
        if (key.isEmpty()) {
            throw new SdkException("CONFIG", "czb.sdk.appkey is not set");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new SdkException("SIGN", e.toString(), e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
