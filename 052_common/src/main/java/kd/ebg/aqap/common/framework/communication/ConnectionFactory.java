/*
 * Reads the current request's bank parameters once in getInstanceAutoInit, then builds connections
 * to the front machine for exchange, signing, or the front proxy program. Each create method
 * chooses a protocol and port and goes through createConnection. That method picks TCP or HTTP(S),
 * wraps the result in SSLConnection when the context has a proxy type, and always puts
 * LoggerConnection outermost. setUri and setHttpHeader affect only connections created after they
 * are called. The header map is passed by reference into every HTTP and SSL connection this
 * factory creates.
 */
package kd.ebg.aqap.common.framework.communication;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.common.exception.EBExceiptionUtil;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.context.RequestContextUtils;

/**
 * 按当前前置机的参数（地址、端口、协议、超时、字符集）创建交易连接和签名连接
 */
public class ConnectionFactory {
    private String host;
    private int exchangePort;
    private String exchangeProtocol;
    private String signPort;
    private String signProtocol;
    private String frontProxyHost;
    private String frontProxyPort;
    private String frontProxyProtocol;
    private int timeout;
    private String charset;
    /**
     * Empty by default; HttpConnection turns it into the path "/".
     */
    private String uri = "";
    private Map<String, String> httpHeaders = new HashMap<>(8);

    /**
     * 从当前上下文的前置机参数初始化
     */
    public static ConnectionFactory getInstanceAutoInit() {
        ConnectionFactory factory = new ConnectionFactory();
        factory.host = RequestContextUtils.getBankParameterValue("ip");
        factory.exchangePort = RequestContextUtils.getExchangePort();
        factory.exchangeProtocol = RequestContextUtils.getExchangeProtocol();
        factory.signPort = RequestContextUtils.getBankParameterValue("signPort");
        factory.signProtocol = RequestContextUtils.getBankParameterValue("signProtocol");
        String timeout = RequestContextUtils.getBankParameterValue("timeout");
        // A missing or blank value gives 3, and " 5 " gives 5. Non-numeric text throws
        // NumberFormatException.
        factory.timeout = timeout == null || timeout.trim().isEmpty() ? 3 : Integer.parseInt(timeout.trim());
        factory.charset = RequestContextUtils.getCharset();
        // 前置机代理程序（文件上传下载等），各银行配置项的写法不一，依次取；未配 IP 时与前置机同机
        factory.frontProxyHost = firstBankParameter("frontProxy_ip", "frontProxyIP", "front_proxy_ip");
        factory.frontProxyPort = firstBankParameter("frontProxy_Port", "frontProxy_port", "front_proxy_port");
        factory.frontProxyProtocol = firstBankParameter("frontProxyProtocol", "frontProxy_protocol");
        return factory;
    }

    /**
     * Returns the first candidate whose value is non-blank, trimmed. For example, with "" and then
     * " x " it returns "x". It returns null when every candidate is missing or blank.
     */
    private static String firstBankParameter(String... bankConfigIds) {
        for (String bankConfigId : bankConfigIds) {
            String value = RequestContextUtils.getBankParameterValue(bankConfigId);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    public IConnection createExchangeConnection() {
        return createConnection(exchangeProtocol, exchangePort);
    }

    public IConnection createSignConnection() {
        // A missing sign port fails with a readable service exception before the parse below is
        // reached.
        if (signPort == null || signPort.trim().isEmpty()) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未配置签名端口", "ConnectionFactory_0", "ebg-aqap-common", new Object[0]));
        }
        // Only a null protocol defaults to HTTP; an empty string would reach the
        // unsupported-protocol error.
        return createConnection(signProtocol == null ? "HTTP" : signProtocol, Integer.parseInt(signPort.trim()));
    }

    /**
     * 到前置机代理程序的连接，协议默认 HTTP
     */
    public IConnection createFrontProxyConnection() {
        // firstBankParameter already returns null for blank values and trims the rest, so a null
        // check is enough here.
        if (frontProxyPort == null) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("未配置前置机代理程序端口", "ConnectionFactory_2", "ebg-aqap-common", new Object[0]));
        }
        return createConnection(frontProxyHost == null ? host : frontProxyHost, frontProxyProtocol == null ? "HTTP" : frontProxyProtocol, Integer.parseInt(frontProxyPort));
    }

    private IConnection createConnection(String protocol, int port) {
        return createConnection(host, protocol, port);
    }

    private IConnection createConnection(String host, String protocol, int port) {
        IConnection connection;
        // Protocol names match case-insensitively. HTTP and HTTPS are passed on as given, and
        // HttpConnection uses the name as the URL scheme.
        if ("TCP".equalsIgnoreCase(protocol)) {
            connection = new TcpConnection(host, port, timeout);
        } else if ("HTTP".equalsIgnoreCase(protocol) || "HTTPS".equalsIgnoreCase(protocol)) {
            connection = new HttpConnection(protocol, host, port, uri, httpHeaders, timeout);
        } else {
            // Any other protocol name, including an empty one, stops here, before any network
            // work.
            throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("不支持的通讯协议%s", "ConnectionFactory_1", "ebg-aqap-common", new Object[0]), protocol));
        }
        EBContext context = EBContext.getContext();
        if (context.getProxyType() != null) {
            // The SSL wrapper is built around the plain connection, with the same host, port,
            // timeout, shared headers and charset.
            connection = new SSLConnection(connection, protocol, host, port, timeout, new HashMap<>(4), httpHeaders, charset, context);
        }
        // The logger is applied last, so it wraps the SSL layer when there is one.
        return new LoggerConnection(connection);
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setHttpHeader(String key, String value) {
        httpHeaders.put(key, value);
    }

    public String getCharset() {
        return charset;
    }
}
