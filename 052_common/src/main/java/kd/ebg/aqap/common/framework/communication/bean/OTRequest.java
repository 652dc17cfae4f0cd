package kd.ebg.aqap.common.framework.communication.bean;

import kd.ebg.aqap.common.framework.communication.SSLConnection;

/**
 * 发往网络代理的请求
 * 代理按 proxyType 和 remoteURL 把 data 转发给银行前置机；signedData 是对 signPlainText 的签名
 */
public class OTRequest {

    /**
     * 转发方式：HTTP、HTTPS、TCP，或 ping 等代理命令
     */
    private String proxyType;

    private String remoteURL;

    private String httpMethod;

    /**
     * HTTP 头，JSON 对象文本
     */
    private String httpHeaders;

    /**
     * 前置机报文的字符集
     */
    private String remoteEncode;

    private String data;

    private String signPlainText;

    private String signedData;

    /**
     * 签名原文
     * The CFCA proxy signs the message alone. The SSL proxy signs the forwarding fields as well,
     * so a request cannot be redirected without breaking its signature:
     * proxyType|remoteURL|httpMethod|remoteEncode|httpHeaders|data.
     */
    public String getPlainText(int proxyMode) {
        if (proxyMode == SSLConnection.CFCA_PROXY) {
            return data;
        }
        return proxyType + "|" + remoteURL + "|" + httpMethod + "|" + remoteEncode + "|" + httpHeaders + "|" + data;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public String getRemoteURL() {
        return remoteURL;
    }

    public void setRemoteURL(String remoteURL) {
        this.remoteURL = remoteURL;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getHttpHeaders() {
        return httpHeaders;
    }

    public void setHttpHeaders(String httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    public String getRemoteEncode() {
        return remoteEncode;
    }

    public void setRemoteEncode(String remoteEncode) {
        this.remoteEncode = remoteEncode;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSignPlainText() {
        return signPlainText;
    }

    public void setSignPlainText(String signPlainText) {
        this.signPlainText = signPlainText;
    }

    public String getSignedData() {
        return signedData;
    }

    public void setSignedData(String signedData) {
        this.signedData = signedData;
    }
}
