/*
 * Exercises the connection classes against a peer that runs on one background thread over a
 * loopback socket. The plain TCP test sends one line through a bare TcpConnection and through a
 * LoggerConnection wrapping one, and the peer answers with the line's length. The SSL test starts
 * a TLS server with a self-signed key. The client then wraps a TcpConnection in SSLConnection,
 * which sends the request as a signed JSON frame to the proxy named by the BankLoginProxyConfig in
 * EBContext and checks the proxy's signed reply. The EBContext set in setup is shared by both
 * tests and removed after each one.
 */
package kd.ebg.aqap.common.framework.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.ebg.aqap.common.TestKeyStores;
import kd.ebg.aqap.common.framework.communication.bean.OTRequest;
import kd.ebg.aqap.common.framework.communication.bean.OTResponse;
import kd.ebg.aqap.common.framework.context.EBContext;
import kd.ebg.aqap.common.framework.utils.IOUtils;
import kd.ebg.aqap.common.model.BankLoginProxyConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionTest {

    /**
     * Holds non-ASCII characters, so a charset mismatch would change the bytes; the peer echoes
     * its length in chars.
     */
    private static final String REQUEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><req><acc>6225</acc><name>张三</name></req>";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * A single peer thread lets the test thread act as the client at the same time; shutdownNow in
     * stopPeer interrupts a peer that is still blocked.
     */
    private final ExecutorService peer = Executors.newSingleThreadExecutor();

    private ServerSocket server;

    @Before
    public void useContext() {
        EBContext context = EBContext.builder().customID("custom-1").bankLoginID("login-1").build();
        // The parameter lookup answers only for the key charset; every other key gives null.
        context.setParameter(key -> "charset".equals(key) ? "UTF-8" : null);
        EBContext.setContext(context);
    }

    @After
    public void stopPeer() throws Exception {
        peer.shutdownNow();
        if (server != null) {
            server.close();
        }
        EBContext.removeContext();
    }

    @Test
    public void tcpAndLoggerConnectionsExchangeMessages() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 on loopback suffices because
        // each round has one client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The same server serves both connections in turn; each round submits a fresh accept, so
        // the peer handles exactly one socket per connection.
        for (IConnection connection : new IConnection[] {tcp(), new LoggerConnection(tcp())}) {
            Future<String> received = peer.submit(() -> {
                try (Socket socket = server.accept()) {
                    // readLine stops at the newline the client appends, so the peer does not wait
                    // for the client to close its stream.
                    String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
                    // The reply carries no newline; the peer's try-with-resources closes the
                    // socket afterwards, which ends the client's stream.
                    socket.getOutputStream().write(("<rsp>" + line.length() + "</rsp>").getBytes(StandardCharsets.UTF_8));
                    return line;
                }
            });
            connection.openConnection();
            try {
                OutputStream out = connection.getOutputStream();
                out.write((REQUEST + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The expected reply is built the same way the peer builds it, from the request's
                // char count rather than its UTF-8 byte count.
                assertEquals("<rsp>" + REQUEST.length() + "</rsp>", IOUtils.readFully(connection.getInputStream()));
                assertEquals(REQUEST, received.get(5, TimeUnit.SECONDS));
                // getUrl reports the tcp scheme with the host and the port the connection was
                // constructed with.
                assertEquals("tcp://127.0.0.1:" + server.getLocalPort(), connection.getUrl());
            } finally {
                connection.closeConnection();
            }
        }
    }

    @Test
    public void sslConnectionSignsRequestAndVerifiesReply() throws Exception {
        KeyPair proxyKeys = TestKeyStores.keyPair();
        X509Certificate proxyCert = TestKeyStores.selfSigned(proxyKeys, "127.0.0.1");
        KeyPair clientKeys = TestKeyStores.keyPair();
        X509Certificate clientCert = TestKeyStores.selfSigned(clientKeys, "ebg-client");

        // TestKeyStores produces the proxy key store as PKCS12 bytes, and it is loaded with the
        // shared test password.
        KeyStore proxyStore = KeyStore.getInstance("PKCS12");
        proxyStore.load(new ByteArrayInputStream(TestKeyStores.keyStore(dir.getRoot(), "proxy", proxyKeys, proxyCert)),
                TestKeyStores.PASSWORD.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(proxyStore, TestKeyStores.PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only key managers are installed, so the server presents the proxy certificate and
        // requests no client certificate.
        sslContext.init(kmf.getKeyManagers(), null, null);
        server = sslContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());

        // the network proxy: checks the request signature, answers with a signed reply
        Future<OTRequest> received = peer.submit(() -> {
            try (Socket socket = server.accept()) {
                // The client frames its JSON as length#json, and readFrame undoes that framing.
                OTRequest request = JSON.parseObject(readFrame(socket.getInputStream()), OTRequest.class);
                Signature verifier = Signature.getInstance("SHA256withRSA");
                verifier.initVerify(clientCert.getPublicKey());
                verifier.update(request.getSignPlainText().getBytes(StandardCharsets.UTF_8));
                // The signature covers getSignPlainText rather than the raw data, and is checked
                // against the client certificate whose key store goes into proxyConfig.
                assertTrue(verifier.verify(Base64.getDecoder().decode(request.getSignedData())));

                OTResponse response = new OTResponse();
                response.setData("<rsp><code>0000</code></rsp>");
                Signature signer = Signature.getInstance("SHA256withRSA");
                signer.initSign(proxyKeys.getPrivate());
                // The reply is signed over its data field with the proxy's private key, matching
                // the proxy certificate placed in the client's trust store.
                signer.update(response.getData().getBytes(StandardCharsets.UTF_8));
                response.setSignature(Base64.getEncoder().encodeToString(signer.sign()));
                // The reply is written as bare JSON with no length prefix.
                socket.getOutputStream().write(JSON.toJSONString(response).getBytes(StandardCharsets.UTF_8));
                return request;
            }
        });

        // The same tenant id is one of the inputs desPassword uses for the stored key store
        // secrets below, so the two must match.
        RequestContext requestContext = new RequestContext();
        requestContext.setTenantId("tenant-1");
        RequestContext.set(requestContext);
        BankLoginProxyConfig proxyConfig = new BankLoginProxyConfig();
        proxyConfig.setProxyID("proxy-1");
        proxyConfig.setProxyHost("127.0.0.1");
        proxyConfig.setProxyPort(String.valueOf(server.getLocalPort()));
        // The client key store bytes together with the alias client select the key that signs
        // requests.
        proxyConfig.setPrivateKey(TestKeyStores.keyStore(dir.getRoot(), "client", clientKeys, clientCert));
        proxyConfig.setPrivateKeyAlias("client");
        // Each secret goes through desPassword with the tenant id, entity name, proxy id and field
        // name as inputs.
        proxyConfig.setPrivateKeySecret(TestKeyStores.desPassword(TestKeyStores.PASSWORD, "tenant-1",
                "aqap_proxy_config", "proxy-1", "private_key_secret"));
        proxyConfig.setPublicKey(TestKeyStores.trustStore(dir.getRoot(), "proxy", proxyCert));
        proxyConfig.setPublicKeyAlias("proxy");
        proxyConfig.setPublicKeySecret(TestKeyStores.desPassword(TestKeyStores.PASSWORD, "tenant-1",
                "aqap_proxy_config", "proxy-1", "public_key_secret"));
        EBContext context = EBContext.getContext();
        // The proxy type and the proxy config are placed on the same context object that the
        // SSLConnection receives below.
        context.setProxyType(SSLConnection.SSL_PROXY);
        context.setProxyConfig(proxyConfig);

        // Nothing in this test listens on port 7001; it only reaches the proxy as the remote URL
        // of the request.
        TcpConnection front = new TcpConnection("127.0.0.1", 7001, 1);
        SSLConnection connection = new SSLConnection(front, "TCP", "127.0.0.1", 7001, 1, new HashMap<String, String>(),
                new HashMap<String, String>(), "GBK", context);
        connection.openConnection();
        try {
            // sendMsg wraps REQUEST into the signed frame; getResponse yields the data field of
            // the verified reply.
            connection.sendMsg(connection.getOutputStream(), REQUEST);
            assertEquals("<rsp><code>0000</code></rsp>", connection.getResponse(connection.getInputStream()));
        } finally {
            connection.closeConnection();
        }
        OTRequest request = received.get(5, TimeUnit.SECONDS);
        assertEquals(REQUEST, request.getData());
        assertEquals("tcp://127.0.0.1:7001", request.getRemoteURL());
        assertEquals("TCP", request.getProxyType());
        // GBK, the encoding given to the constructor, travels as remoteEncode, independent of the
        // UTF-8 charset parameter in the context.
        assertEquals("GBK", request.getRemoteEncode());
    }

    private TcpConnection tcp() {
        // Built on each call, so each round of the TCP test gets its own connection to the current
        // server port.
        return new TcpConnection("127.0.0.1", server.getLocalPort(), 1);
    }

    /**
     * Reads one "length#json" frame, the length counting the UTF-8 bytes of the JSON.
     */
    private static String readFrame(InputStream in) throws Exception {
        StringBuilder length = new StringBuilder();
        int c;
        // Length digits are collected one byte at a time up to the # separator; end of stream
        // before it means a truncated frame.
        while ((c = in.read()) != '#') {
            if (c < 0) {
                throw new EOFException();
            }
            length.append((char) c);
        }
        // A read may return fewer bytes than asked, so the loop continues until the declared count
        // is filled; a frame starting 12# needs exactly 12 more bytes.
        byte[] json = new byte[Integer.parseInt(length.toString())];
        int read = 0;
        while (read < json.length) {
            int n = in.read(json, read, json.length - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return new String(json, StandardCharsets.UTF_8);
    }
}
