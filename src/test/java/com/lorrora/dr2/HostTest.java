/*
 * Base for Robolectric tests that drive UnityHost against two MockWebServer proxies: server for
 * HTTPS tunnels and plain for HTTP. startGame must run before each test to set up the dispatcher,
 * servers, proxy properties and host, in that order. stopServer undoes the properties. requests
 * and unity let tests read what the SDK sent, and each look consumes the recorded requests.
 */
package com.lorrora.dr2;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * The game started on a fresh device, with MockWebServer answering for the community and report
 * servers through the proxy settings: each answer is a JSON body for the requests whose line holds its key.
 * The https server holds a key for api.community.example that the JVM trusts.
 */
public abstract class HostTest {
    /**
     * A code 1 login whose config sets a 60 s polling interval; its uin, game id and token
     * reappear in the tests' expected URLs.
     */
    static final String LOGIN = "{\"code\":1,\"msg\":\"ok\",\"obj\":{\"uin\":\"7\",\"gameId\":\"2001\",\"accessToken\":\"tk\","
            + "\"bindUin\":\"0\",\"expireAt\":4102444800000,\"config\":{\"nextReqTime\":60}}}";
    /**
     * Built in the static initializer, before any client opens its first TLS connection, so the
     * trust store property is already set when the default SSL context is created.
     */
    static final SSLSocketFactory TLS = tls();
    final MockWebServer server = new MockWebServer();
    final MockWebServer plain = new MockWebServer();
    /**
     * Insertion-ordered, so when several keys match a request line, the one put first wins.
     * Putting an existing key again changes its answer but not its place.
     */
    final Map<String, String> answers = new LinkedHashMap<>();
    UnityHost host;

    /**
     * Once for all tests: a key made by keytool, which the JVM takes as its trust store.
     */
    static SSLSocketFactory tls() {
        try {
            // A fresh temporary directory on each run, so keytool never finds an existing
            // keystore.
            String keys = Files.createTempDirectory("tls") + "/community.p12";
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keys, "-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=api.community.example",
                    "-ext", "SAN=dns:api.community.example").inheritIO().start();
            // A nonzero exit means no key was made; failing here, as with any exception below,
            // stops the class from loading.
            if (keytool.waitFor() != 0) {
                throw new AssertionError("keytool failed");
            }
            System.setProperty("javax.net.ssl.trustStore", keys);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keys)) {
                store.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, "changeit".toCharArray());
            SSLContext tls = SSLContext.getInstance("TLS");
            // Key managers only, since the server presents the key; null trust managers take the
            // defaults.
            tls.init(keyManagers.getKeyManagers(), null, null);
            return tls.getSocketFactory();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void startGame() throws IOException {
        Dispatcher dispatcher = new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The HTTPS proxy receives CONNECT first; UPGRADE_TO_SSL_AT_END answers it and
                // then switches the socket to TLS for the tunneled requests.
                if (request.getMethod().equals("CONNECT")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
                }
                for (Map.Entry<String, String> answer : answers.entrySet()) {
                    if (request.getRequestLine().contains(answer.getKey())) {
                        return new MockResponse().setBody(answer.getValue());
                    }
                }
                return new MockResponse().setResponseCode(404);
            }

            @Override
            public MockResponse peek() { // MockWebServer takes a tunnel's policy from here, before its CONNECT
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        };
        // true makes the server expect a tunnel: CONNECT first, then TLS. Allowing only HTTP/1.1
        // keeps clients from negotiating HTTP/2 inside the tunnel.
        server.useHttps(TLS, true);
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.setDispatcher(dispatcher);
        plain.setDispatcher(dispatcher);
        server.start();
        plain.start();
        // Clients that use the default ProxySelector now send HTTPS through server and HTTP
        // through plain, so every request reaches the mock servers.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(plain.getPort()));
        // Report posts always get an empty 200 answer.
        answers.put("/submitText", "");
        host = new UnityHost();
        host.start();
    }

    @After
    public void stopServer() throws IOException {
        // Cleared so that later tests do not route through ports that are about to close.
        for (String property : new String[] {"https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort"}) {
            System.clearProperty(property);
        }
        server.shutdown();
        plain.shutdown();
    }

    /**
     * The requests that reached the servers since the last look, https before http: request line
     * (with the full URL) and body of each.
     */
    String requests() throws InterruptedException {
        StringBuilder all = new StringBuilder();
        for (MockWebServer each : new MockWebServer[] {server, plain}) {
            // Drains each queue until no request arrives for 100 ms, so nothing is left over for
            // the next look.
            for (RecordedRequest r; (r = each.takeRequest(100, TimeUnit.MILLISECONDS)) != null; ) {
                String line = r.getHandshake() == null ? r.getRequestLine()
                        : r.getRequestLine().replaceFirst(" ", " https://" + r.getHeader("Host"));
                if (!r.getMethod().equals("CONNECT")) {
                    all.append(line).append('\n').append(r.getBody().readUtf8()).append("\n\n");
                }
            }
        }
        return all.toString();
    }

    List<String> unity() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            sent.add(item.msg);
        }
        return sent;
    }

    /**
     * Logs in through the browser and closes it again.
     */
    void logIn() throws InterruptedException {
        answers.put("/user/login", LOGIN);
        host.call("InitWGSdk 1001 Ann");
        host.call("StartBrowser");
        host.call("Back");
        // Drains the login's requests, so the caller sees only its own.
        requests();
    }
}
