/*
 * Process-wide reporter. report either sends an item at once or queues it in waiting, and start
 * stores the context and settings and then flushes the queue. send prefixes each item's text with
 * a head and posts it with OkHttp, then tells the item the outcome. Public methods hold the
 * instance lock.
 */
package com.syvitia.libstatistics;

import android.content.Context;

import com.syvitia.android.util.MLog;
import com.syvitia.android.util.WeGamersUtil;
import com.syvitia.libstatistics.c.ReportItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The report library: posts each report item to the report URL as text. Items wait in memory
 * until it is started, and those that don't report immediately until the next start.
 */
public class StatisticsAgent {
    private static StatisticsAgent instance;

    private final OkHttpClient client = new OkHttpClient();
    private final List<ReportItem> waiting = new ArrayList<>();
    private Context context;
    private String url;
    private String lang;
    private String channel;
    private String uin = "";

    public static synchronized StatisticsAgent getInstance() {
        if (instance == null) {
            instance = new StatisticsAgent();
        }
        return instance;
    }

    /**
     * 启动: 上报地址, 语言, 渠道
     */
    public synchronized void start(Context ctx, String url, String lang, String channel) {
        this.context = ctx.getApplicationContext();
        this.url = url;
        this.lang = lang;
        this.channel = channel;
        // Every queued item is sent here, including those whose reportsImmediately is false.
        List<ReportItem> items = new ArrayList<>(waiting);
        waiting.clear();
        for (ReportItem item : items) {
            send(item);
        }
    }

    public synchronized void setUin(String uin) {
        this.uin = uin;
    }

    public synchronized void report(ReportItem item) {
        // Before start the context is null, so every item waits. After start, an item that does
        // not report immediately waits until start is called again.
        if (context == null || !item.reportsImmediately(context)) {
            waiting.add(item);
        } else {
            send(item);
        }
    }

    private void send(final ReportItem item) {
        // With no uin set, the head begins uin=; as in
        // uin=;lang=en;channel=android_sdk;version=<version code>;
        String head = "uin=" + uin + ";lang=" + lang + ";channel=" + channel
                + ";version=" + WeGamersUtil.getVersionCode(context) + ";";
        String text = item.buildReport(context, head);
        // A null text drops the item: it is neither sent nor told of any result.
        if (text == null) {
            return;
        }
        // Captured now so that the callbacks, which run later on OkHttp's threads outside the
        // lock, use this send's context.
        final Context ctx = context;
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), text)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MLog.e("report failed " + e);
                item.reported(ctx, false, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Only 2xx codes count as success; other codes report failure with the HTTP reason
                // phrase. Closing the response releases the connection.
                item.reported(ctx, response.isSuccessful(), response.message());
                response.close();
            }
        });
    }
}
