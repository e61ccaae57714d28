package com.lorrora.dr2;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The game started on a fresh device, with MockWebServer answering for the community and report
 * servers through the proxy settings: each answer is a JSON body for the requests whose line holds its key.
 */
public abstract class HostTest {
    static final String LOGIN = "{\"code\":1,\"msg\":\"ok\",\"obj\":{\"uin\":\"7\",\"gameId\":\"2001\",\"accessToken\":\"tk\","
            + "\"bindUin\":\"0\",\"expireAt\":4102444800000,\"config\":{\"nextReqTime\":60}}}";
    final MockWebServer server = new MockWebServer();
    final Map<String, String> answers = new LinkedHashMap<>();
    UnityHost host;

    @Before
    public void startGame() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                for (Map.Entry<String, String> answer : answers.entrySet()) {
                    if (request.getRequestLine().contains(answer.getKey())) {
                        return new MockResponse().setBody(answer.getValue());
                    }
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        answers.put("/submitText", "");
        host = new UnityHost();
        host.start();
    }

    @After
    public void stopServer() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    /**
     * The requests that reached the servers since the last look: request line and body of each.
     */
    String requests() throws InterruptedException {
        StringBuilder all = new StringBuilder();
        for (RecordedRequest r; (r = server.takeRequest(100, TimeUnit.MILLISECONDS)) != null; ) {
            all.append(r.getRequestLine()).append('\n').append(r.getBody().readUtf8()).append("\n\n");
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
        requests();
    }
}
