/*
 * Opens a mutually authenticated TLS socket to a network proxy, wraps each outgoing message in a
 * signed JSON envelope, and checks the signature on the proxy's reply. openConnection calls init,
 * which must run before anything else: it decrypts the private and public keystores from the proxy
 * configuration, stores the signing and verifying objects in the shared EBContext, and then
 * connects the socket. sendMsg builds the envelope through getRequest and writes it in slices.
 * getResponse parses the reply and returns its data only when the signature verifies. The wrapped
 * IConnection only supplies the remote URL that goes into each envelope.
 */
package kd.ebg.aqap.common.framework.communication;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;
import kd.ebg.aqap.common.constant.PropertiesConstants;
import kd.ebg.aqap.common.core.utils.DesUtil;
import kd.ebg.aqap.common.core.utils.Sequence;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.exception.EBLoginConnection;
import kd.ebg.aqap.common.exception.EBSSLConnection;
import kd.ebg.aqap.common.framework.communication.bean.OTRequest;
import kd.ebg.aqap.common.framework.communication.bean.OTResponse;
import kd.ebg.aqap.common.framework.communication.util.CertReader;
import kd.ebg.aqap.common.framework.communication.util.ProxySignature;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.frame.EBGLogger;
import kd.ebg.aqap.common.framework.utils.IOUtils;
import kd.ebg.aqap.common.model.BankLoginProxyConfig;
import kd.ebg.aqap.common.utils.StrUtil;

public class SSLConnection implements IConnection {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(SSLConnection.class);

    /**
     * Wrapped connection, read only by getUrl to supply the remote URL that every envelope
     * carries.
     */
    protected IConnection connection;


    /**
     * Compared with the context's proxy type. CFCA_PROXY always signs with SHA256withRSA and makes
     * the stream getters return null. SSL_PROXY is the only type for which a verify signature is
     * built.
     */
    public static final int CFCA_PROXY = 1;
    public static final int SSL_PROXY = 2;
    /**
     * Proxy address read from the proxy config in LoadKeyStoreFromDB; the SSL socket connects
     * here, not to host and port.
     */
    private String DEFAULT_HOST;
    private int DEFAULT_PORT;
    // 私钥库
    private String CLIENT_KEY_STORE;
    // 公钥库
    private String CLIENT_TRUST_KEY_STORE;
    // 指定密钥证书的别名
    private String CLIENT_KEY_STORE_ALIAS = "";
    private String CLIENT_TRUST_KEY_STORE_ALIAS = "";
    // 密钥库访问的密码
    private String CLIENT_KEY_STORE_PASSWORD;
    private String CLIENT_TRUST_KEY_STORE_PASSWORD;

    /**
     * Only "sha1" (any case) selects a SHA1 algorithm; any other value gives SHA256. An empty
     * config value falls back to "sha256".
     */
    private String RSA_SIGN_ALGO = "sha256";

    private String host;
    private String port;
    private String uri;
    private Map<String, String> header;

    private String method;
    private String remoteUrl;
    private String protocol;
    private String charset;
    private String requestSeqID;
    private int proxyType;
    private String response;
    private SSLContext ctx;

    /**
     * Largest slice that sendMsg passes to one write call.
     */
    public static final int PACKETSIZE = 65535 ;


    private SSLSocket sslSocket;
    /**
     * Read timeout in minutes; sslSocketInit multiplies it by 60000, so 3 becomes 180000 ms.
     */
    private int timeout = 3;

    private BankLoginProxyConfig proxyConfig;
    private static final String BANK_MESSAGE_LOG = "aqap_message.";

    /**
     * Creates a business sequence ID only when the context has none, so later request and response
     * entries in the same context reuse it. The type tag is set on the context, not passed to the
     * logger.
     */
    private static void writeLog(String type, String message) {
        if (StringUtils.isEmpty(EBContext.getContext().getLogBizSeqID())) {
            EBContext.getContext().setLogBizSeqID(Sequence.gen18Sequence());
        }
        EBContext.getContext().setType(type);
        logger.info(message);
    }

    /**
     * Takes the proxy type and proxy config from the given context. The header map is changed in
     * place: Content-Type defaults to application/xml when neither casing is present, and for
     * HTTP(S) the "Request Method" pseudo-header is removed and used as the method, with POST as
     * the default. Any protocol other than HTTP, HTTPS or TCP throws.
     */
    public SSLConnection(IConnection connection, String protocol, String ip, int port, int timeout, Map<String, String> protocolKey, Map<String, String> httpHeaders, String charset, EBContext context) {
        this.connection = connection;
        this.host = ip;
        this.port = String.valueOf(port);
        this.header = httpHeaders;
        this.protocol = protocol;
        this.charset = charset;
        this.proxyType = context.getProxyType();
        // A zero or negative timeout falls back to 3 minutes.
        this.timeout = timeout > 0 ? timeout : 3;
        this.proxyConfig = context.getProxyConfig();
        if (!this.header.containsKey("Content-Type") && !this.header.containsKey("content-type")) {
            this.header.put("Content-Type", "application/xml");
        }

        if ("HTTP".equalsIgnoreCase(protocol) || "HTTPS".equalsIgnoreCase(protocol)) {
            this.uri = protocolKey.get("uri");
            this.method = httpHeaders.get("Request Method");
            if (StrUtil.isBlank(this.method)) {
                this.method = "POST";
            } else {
                httpHeaders.remove("Request Method");
            }
        } else if (!"TCP".equalsIgnoreCase(protocol)) {
            throw EBExceiptionUtil.connectionException(String.format(ResManager.loadKDString("不支持的协议类型 ", "SSLConnection_0",
                    "ebg-aqap-common", new Object[0]), protocol));
        }
        // Resolved once from the wrapped connection and reused for every envelope built by
        // getRequest.
        this.remoteUrl = this.getUrl();
    }


    /**
     * Order matters: the Base64 keystores and passwords loaded first are read by both signInit and
     * sslSocketInit, and signInit stores the signer that getRequest later takes from the context.
     */
    public void init() throws IOException {
        //加载密钥库
        LoadKeyStoreFromDB();
        // RSA 签名初始化
        signInit();
        // 创建SSL连接初始化
        createSSLInit();

    }

    /**
     * Decrypts both stored certificates with the tenant ID and keeps them Base64 encoded; signInit
     * and sslSocketInit each decode them again. A missing private or public key throws IOException
     * before any socket is opened.
     */
    private void LoadKeyStoreFromDB() throws IOException {
        this.DEFAULT_HOST = proxyConfig.getProxyHost();
        // A non-numeric proxy port makes parseInt throw NumberFormatException.
        this.DEFAULT_PORT = Integer.parseInt(proxyConfig.getProxyPort());
        if (proxyConfig.getPrivateKey() != null) {
            this.CLIENT_KEY_STORE = Base64.getEncoder().encodeToString(
                    DesUtil.decryptProxyCert(proxyConfig.getPrivateKey(), RequestContext.get().getTenantId(), proxyConfig.getPrivateCertCipherVer(), proxyConfig.getPrivateCertID()));
            this.CLIENT_KEY_STORE_PASSWORD = DesUtil.decryptPwd(proxyConfig.getPrivateKeySecret(), RequestContext.get().getTenantId(), "aqap_proxy_config", proxyConfig.getProxyID(), "private_key_secret");
            this.CLIENT_KEY_STORE_ALIAS = proxyConfig.getPrivateKeyAlias();
            this.CLIENT_TRUST_KEY_STORE_ALIAS = proxyConfig.getPublicKeyAlias();
            this.RSA_SIGN_ALGO = proxyConfig.getRsaSignAlgo();
            if (StringUtils.isEmpty(this.RSA_SIGN_ALGO)) {
                this.RSA_SIGN_ALGO = "sha256";
            }
        } else {
            throw new IOException(ResManager.loadKDString("前置机代理私钥为空","SSLConnection_1",
                    "ebg-aqap-common", new Object[0]));
        }


        if (proxyConfig.getPublicKey() != null) {
            this.CLIENT_TRUST_KEY_STORE = Base64.getEncoder().encodeToString(
                    DesUtil.decryptProxyCert(proxyConfig.getPublicKey(), RequestContext.get().getTenantId(), proxyConfig.getPublicCertCipherVer(), proxyConfig.getPublicCertID()));
            this.CLIENT_TRUST_KEY_STORE_PASSWORD = DesUtil.decryptPwd(proxyConfig.getPublicKeySecret(), RequestContext.get().getTenantId(), "aqap_proxy_config", proxyConfig.getProxyID(), "public_key_secret");
        } else {
            throw new IOException(ResManager.loadKDString("前置机代理公钥为空","SSLConnection_2",
                    "ebg-aqap-common", new Object[0]));
        }

    }

    /**
     * Loads the private keystore as JKS and stores a signer in the context. The algorithm is
     * chosen in this order: a CFCA proxy gives SHA256withRSA, a DSA key gives SHA1withDSA, an algo
     * of sha1 gives SHA1withRSA, and anything else gives SHA256withRSA. For example, an RSA key
     * with algo "SHA1" under SSL_PROXY signs with SHA1withRSA.
     */
    private void signInit() {
        byte[] clientkeyBytes = Base64.getDecoder().decode(this.CLIENT_KEY_STORE);
        InputStream inputStream = new ByteArrayInputStream(clientkeyBytes);
        // The keystore type is a static CertReader setting, so it is set again before each reader
        // is built.
        CertReader.setKeyStoreTypr("JKS");
        CertReader reader = new CertReader(inputStream, CLIENT_KEY_STORE_PASSWORD, CLIENT_KEY_STORE_ALIAS);
        reader.setName("PRIVATEKEY");
        // RSA签名初始化
        try {
            reader.initKeyStore();
            ProxySignature signature = new ProxySignature(reader.getPublicKey(), reader.getPrivateKey());
            if (CFCA_PROXY == proxyType) {
                signature.init("SHA256withRSA");
            } else if (reader.getPublicKey().getAlgorithm().contains("DSA")) {
                signature.init("SHA1withDSA");
            } else if (RSA_SIGN_ALGO.equalsIgnoreCase("sha1")) {
                signature.init("SHA1withRSA");
            } else {
                signature.init("SHA256withRSA");
            }
            EBContext.getContext().setSignature(signature);
        } catch (Exception ex) {
            // Any keystore or signature failure becomes a service exception that carries the
            // original message and cause.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银企云初始化签名密钥出现异常：%s","SSLConnection_24",
                    "ebg-aqap-common", new Object[0]) +"\n", ex.getMessage()), ex);
        }

        // RSA验签初始化
        if (SSL_PROXY == proxyType) {
            // Only the SSL proxy builds a verifier. Its key comes from the trust keystore under
            // the public-key alias, and it follows the same DSA, sha1 and sha256 choice without
            // the CFCA case.
            byte[] clientTrustkeyBytes = Base64.getDecoder().decode(this.CLIENT_TRUST_KEY_STORE);
            inputStream = new ByteArrayInputStream(clientTrustkeyBytes);

            CertReader.setKeyStoreTypr("JKS");

            CertReader cer_reader = new CertReader(inputStream, CLIENT_TRUST_KEY_STORE_PASSWORD, CLIENT_TRUST_KEY_STORE_ALIAS);
            cer_reader.setName("PUBLICKEY");
            try {
                cer_reader.initKeyStore();
                ProxySignature verifySignature = new ProxySignature(cer_reader.getPublicKey(CLIENT_TRUST_KEY_STORE_ALIAS));
                if (cer_reader.getPublicKey(CLIENT_TRUST_KEY_STORE_ALIAS).getAlgorithm().contains("DSA")) {
                    verifySignature.init("SHA1withDSA");
                } else if (RSA_SIGN_ALGO.equalsIgnoreCase("sha1")) {
                    verifySignature.init("SHA1withRSA");
                } else {
                    verifySignature.init("SHA256withRSA");
                }
                EBContext.getContext().setVerifySignature(verifySignature);
            } catch (Exception ex) {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银企云初始化验证签名密钥出现异常：%s","SSLConnection_25",
                        "ebg-aqap-common", new Object[0]) +"\n", ex.getMessage()), ex);
            }
        }
    }

    private void createSSLInit() {
        sslSocketInit();
    }

    /**
     * Builds a TLS context whose key managers present the client keystore and whose trust managers
     * check the proxy against the trust keystore. It then connects to the proxy address at once;
     * the TLS handshake runs on the first read or write.
     */
    private void sslSocketInit() {
        KeyManagerFactory kmf; // 密钥管理器工厂对象
        TrustManagerFactory tmf; // 信任库管理器工厂对象
        KeyStore ks;
        KeyStore tks;
        try {
            this.ctx = SSLContext.getInstance("TLS");
            // 创建密钥管理器工厂对象
            kmf = KeyManagerFactory.getInstance("SunX509");
            // 创建信任库管理器工厂对象
            tmf = TrustManagerFactory.getInstance("SunX509");

            // 生成密钥库
            ks = KeyStore.getInstance("JKS");

            // 生成信任库
            tks = KeyStore.getInstance("JKS");

            // 加载客户端密钥库
            byte[] clientkeyBytes = Base64.getDecoder().decode(this.CLIENT_KEY_STORE);
            InputStream inputStream = new ByteArrayInputStream(clientkeyBytes);
            ks.load(inputStream, CLIENT_KEY_STORE_PASSWORD.toCharArray());

            byte[] clientTrustkeyBytes = Base64.getDecoder().decode(this.CLIENT_TRUST_KEY_STORE);
            inputStream = new ByteArrayInputStream(clientTrustkeyBytes);

            // 加载客服端信任库
            tks.load(inputStream, CLIENT_TRUST_KEY_STORE_PASSWORD.toCharArray());

            // 初始化密钥管理器
            kmf.init(ks, CLIENT_KEY_STORE_PASSWORD.toCharArray());

            // 初始化信任库管理器
            tmf.init(tks);

            // 初始化SSLContext
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            sslSocket = (SSLSocket) ctx.getSocketFactory().createSocket(DEFAULT_HOST, DEFAULT_PORT);
            sslSocket.setSoTimeout(timeout * 60 * 1000);

        } catch (Exception e) {
            // A refused TCP connect gets its own message. Any other failure, such as a wrong
            // password, a corrupt keystore or an unknown host, is reported as an init error. Both
            // cases become IllegalStateException.
            if (e instanceof ConnectException) {
                throw new IllegalStateException(
                        String.format(ResManager.loadKDString("银企云与网络代理建立SSL连接失败，%s","SSLConnection_18",
                                "ebg-aqap-common", new Object[0]), e.getMessage()), e);
            } else {
                throw new IllegalStateException(
                        String.format(ResManager.loadKDString("银企云与网络代理通信中断，初始化ssl连接出现异常，%s","SSLConnection_19",
                                "ebg-aqap-common", new Object[0]), e.getMessage()), e);
            }
        }
    }

    /**
     * For the SSL proxy, the socket stream is read as UTF-8 JSON into an envelope. Its data is
     * returned only when the signature verifies and the envelope is not flagged as an exception; a
     * flagged envelope throws with its data as the message and its error code. The CFCA branch
     * parses the response field instead of the stream.
     */
    public String getResponse(InputStream inputStream) {
        if (CFCA_PROXY == proxyType) {
            OTResponse rsp = JSON.parseObject(this.response, OTResponse.class);
            boolean isVer = verifySignedData(rsp.getSignature(), rsp.getData());//进行签名验证
            if (isVer) {
                writeLog("response", String.format(ResManager.loadKDString("接收到的响应%1$s %2$s","SSLConnection_26",
                               "ebg-aqap-common", new Object[0]), "\n", rsp.getData()));
                return rsp.getData();
            } else {
                throw EBExceiptionUtil
                        .serviceException(ResManager.loadKDString("验证响应报文签名失败。","SSLConnection_8",
                               "ebg-aqap-common", new Object[0]));
            }
        } else {
            String rsqStr = IOUtils.readFully(inputStream, "UTF-8");
            OTResponse response = JSON.parseObject(rsqStr, OTResponse.class);
            boolean isVer = verifySignedData(response.getSignature(), response.getData());//进行签名验证
            if (isVer) {
                if (response.isException()) {
                    throw EBExceiptionUtil
                            .serviceException(response.getData(), response.getErrorCode());
                } else {
                    writeLog("response", String.format(ResManager.loadKDString("SSL接收到的响应%1$s %2$s","SSLConnection_27",
                                   "ebg-aqap-common", new Object[0]), "\n", response.getData()));
                    return response.getData();
                }
            } else {
                throw EBExceiptionUtil
                        .serviceException(ResManager.loadKDString("验证响应报文签名失败。","SSLConnection_8",
                               "ebg-aqap-common", new Object[0]));
            }
        }
    }

    /**
     * A null or empty input throws before anything is written. Write errors become service
     * exceptions. The stream is neither flushed nor closed here.
     */
    public void sendMsg(OutputStream outputStream, String requestUrl) {
        if (Strings.isNullOrEmpty(requestUrl)) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("要发送的内容为空","SSLConnection_10",
                   "ebg-aqap-common", new Object[0]));
        }
        try {
            byte[] buffer = getRequest(requestUrl).getBytes("UTF-8");
            int off = 0;
            int len = buffer.length;
            int writeLen = 0;
            int count = 0;
            // 按 PACKETSIZE 分段写出
            while (len > count * PACKETSIZE) {
                writeLen = len - off;
                if (writeLen > PACKETSIZE) {
                    writeLen = PACKETSIZE;
                }
                outputStream.write(buffer, off, writeLen);
                count++;
                off = count * PACKETSIZE;
            }
        } catch (IOException e) {
            throw EBExceiptionUtil
                    .serviceException(String.format(ResManager.loadKDString("银企云发送数据到网络代理失败,%s","SSLConnection_22",
                           "ebg-aqap-common", new Object[0]), e.getMessage()), e);
        }
    }

    /**
     * A leading "#proto#" replaces this.protocol, also for later calls, and is stripped:
     * "#ping#[...]" sets protocol "ping" and leaves "[...]" as the data. The prefix must be closed
     * by a second "#", otherwise substring runs past the end. The plain text that OTRequest builds
     * for the proxy type is signed with the context signer.
     */
    public String getRequest(String requestUrl) {
        OTRequest request = new OTRequest();
        if (requestUrl.startsWith("#")) {
            String[] parts = requestUrl.split("#");
            this.protocol = parts[1];
            requestUrl = requestUrl.substring(this.protocol.length() + 2, requestUrl.length());
        }

        // 协议
        if ("HTTP".equalsIgnoreCase(protocol)) {
            request.setProxyType("HTTP");
        } else if ("TCP".equalsIgnoreCase(protocol)) {
            request.setProxyType("TCP");
        } else if ("HTTPS".equalsIgnoreCase(protocol)) {
            request.setProxyType("HTTPS");
        } else {
            request.setProxyType(protocol);
        }

        request.setRemoteURL(this.remoteUrl);
        request.setData(requestUrl);

        if (StrUtil.isBlank(this.method)) {
            this.method = "POST";
        }
        request.setHttpMethod(this.method);

        request.setSignedData("");
        request.setRemoteEncode(this.charset);
        request.setHttpHeaders(JSONObject.toJSONString(this.header));
        String signPlainText = request.getPlainText(proxyType);

        request.setSignPlainText(signPlainText);

        logger.info("当前请求原始报文：" + request.getData());
        logger.info("当前请求签名原文：" + request.getSignPlainText());

        try {
            // If signing throws, the envelope keeps the empty signedData set above.
            request.setSignedData(EBContext.getContext().getSignature().sign(signPlainText.getBytes("UTF-8")));// 本地交易报文签名
        } catch (Exception e) {
            // ignore
        }
        String reqStr = JSON.toJSONString(request);

        writeLog("request", String.format(ResManager.loadKDString("SSL发送出的请求：%1$s %2$s","SSLConnection_28",
                       "ebg-aqap-common", new Object[0]), "\n", request.getData())); //记录请求报文


        int len = 0;
        try {
            len = reqStr.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            logger.info(e.toString());
        }
        // The prefix is the UTF-8 byte count of the JSON, not its character count; for example,
        // 120 bytes of JSON become "120#{...}".
        reqStr = len + "#" + reqStr;
        return reqStr;
    }

    /**
     * Verifies the UTF-8 bytes of data with the context's verify signature. Any exception, for
     * example from null data, returns false, so callers report a signature failure.
     */
    public boolean verifySignedData(String signedData, String data) {
        String charset = "UTF-8";
        try {
            return EBContext.getContext().getVerifySignature().verify(signedData, data.getBytes(charset));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does all setup, including connecting the socket, so it must come before the stream getters.
     */
    @Override
    public void openConnection() throws IOException {
        init();
    }

    /**
     * Returns null for the CFCA proxy; otherwise the socket must already exist from
     * openConnection.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        if (CFCA_PROXY == proxyType) {
            return null;
        } else {
            return sslSocket.getInputStream();
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (CFCA_PROXY == proxyType) {
            return null;
        } else {
            return this.sslSocket.getOutputStream();
        }
    }


    /**
     * Always 200; no status is read from the proxy.
     */
    @Override
    public int getResponseCode() throws IOException {
        return 200;
    }

    /**
     * Close errors are only logged, including the one raised when no socket was ever opened.
     */
    @Override
    public void closeConnection() {
        try {
            this.sslSocket.close();
        } catch (Exception e) {
            logger.info(e.toString());
        }
    }

    @Override
    public String getUrl() {
        return connection.getUrl();
    }


    /**
     * A null or unconnected socket throws EBSSLConnection. Otherwise a ping envelope naming the
     * front machine's IP and port is sent, and the test passes only when the verified reply
     * contains the NORMAL_COMMUNICATION property value. A reply without it throws
     * EBLoginConnection, and an IO error closes the socket and throws EBSSLConnection.
     */
    public void connectionTest(SSLSocket sslSocket, String frontIP, String frontPort) throws IOException {
        boolean isConnected = sslSocket != null ? sslSocket.isConnected() : false;
        if (!isConnected) {
            try {
                if (sslSocket != null) {
                    sslSocket.close();
                }
            } catch (IOException e) {
                throw new EBSSLConnection(
                        String.format(ResManager.loadKDString("测试连接前置机代理不通","SSLConnection_13",
                               "ebg-aqap-common", new Object[0]), e.getMessage()));
            }
            throw new EBSSLConnection(ResManager.loadKDString("测试连接网络代理不通，请检查网络代理运行情况","SSLConnection_14",
                   "ebg-aqap-common", new Object[0]));
        }
        // frontPort goes into the JSON without quotes, so it must be numeric text for the JSON to
        // parse. The "#ping#" prefix makes getRequest set the protocol to ping.
        String data = "#ping#[{\"bankLoginId\":\"test\",\"bankLoginName\":\"Test\",\"bankVersionId\":\"Test\",\"email\":\"test\",\"ip\":\"" + frontIP + "\",\"phoneNum\":\"test\",\"ping\":true,\"port\":" + frontPort + "}]";
        try {
            sendMsg(sslSocket.getOutputStream(), data);
            // 已经检查过是连接状态
            String rep = getResponse(sslSocket.getInputStream());
            if (rep.contains(PropertiesConstants.getValue("NORMAL_COMMUNICATION"))) {
                return;
            } else {
                throw new EBLoginConnection(ResManager.loadKDString("银行前置机连接不通，请检查银行前置机运行情况","SSLConnection_15",
                       "ebg-aqap-common", new Object[0]));
            }
        } catch (IOException e) {
            if (sslSocket != null) {
                sslSocket.close();
            }
            throw new EBSSLConnection(ResManager.loadKDString("测试连接网络代理不通，请检查网络代理运行情况","SSLConnection_14",
                   "ebg-aqap-common", new Object[0]));
        }

    }


}
