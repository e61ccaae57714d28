/*
 * Opens the community page in a WebView. onCreate reads the saved SDK params, records a notice
 * click if one was passed, and clears the red dot. It then asks HttpCore to check the token, and
 * only that callback loads the page with the access token and skin type appended. mStartTime is
 * set at creation and read in onDestroy, which reports the seconds spent and destroys the WebView.
 */
package com.syvitia.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.syvitia.a.b.a.Recycler;
import com.syvitia.android.agent.TagPushDiscussionClickMsg;
import com.syvitia.android.agent.TagUsedTimeForDiscussionEvent;
import com.syvitia.android.core.model.LoginModel;
import com.syvitia.android.core.model.NoticeModel;
import com.syvitia.android.core.model.WeGamersSDKParams;
import com.syvitia.android.core.net.ApiCallBack;
import com.syvitia.android.util.SharedPreferencesUtils;
import com.syvitia.libstatistics.StatisticsAgent;

/**
 * The community browser: logs in, then shows the community page (or a notice's targetUrl) with
 * the login's access token and the skin type. Closing it reports the time spent.
 */
public class BrowserWebActivity extends Activity {
    /**
     * Extra keys written by startBrowserWebActivity and read back in onCreate; either value may be
     * null.
     */
    private static final String EXTRA_TARGET_URL = "target_url";
    private static final String EXTRA_PARAMS_JSON = "params_json";

    private WebView mWebView;
    private long mStartTime;

    public static void startBrowserWebActivity(Context ctx) {
        startBrowserWebActivity(ctx, null, null);
    }

    /**
     * paramsJson: the notice that was clicked, or null
     */
    public static void startBrowserWebActivity(Context ctx, String targetUrl, String paramsJson) {
        Intent intent = new Intent(ctx, BrowserWebActivity.class);
        intent.putExtra(EXTRA_TARGET_URL, targetUrl);
        intent.putExtra(EXTRA_PARAMS_JSON, paramsJson);
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
        // Activity, such as the application or a service.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStartTime = System.currentTimeMillis();
        // An empty or missing saved JSON yields default params: skin type 0, portrait,
        // NET_SERVER_OUT and a null HTTP URL.
        String json = SharedPreferencesUtils.getStringPreference(this, "key_params_json", "");
        final WeGamersSDKParams params = TextUtils.isEmpty(json)
                ? new WeGamersSDKParams() : new Gson().fromJson(json, WeGamersSDKParams.class);
        setRequestedOrientation(params.isLandscape()
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);

        String paramsJson = getIntent().getStringExtra(EXTRA_PARAMS_JSON);
        if (!TextUtils.isEmpty(paramsJson)) {
            TagPushDiscussionClickMsg.onEvent(new Gson().fromJson(paramsJson, NoticeModel.class));
        }
        // These run before the token check, so the red dot is cleared even when the login then
        // fails.
        final HttpCore httpCore = new HttpCore();
        httpCore.init(this, params.getServerType(), params.getHttpUrl());
        httpCore.removeReddotData();
        WeGamersService.start(this, null, WeGamersService.ACTION_REMOVE_RED);

        final String targetUrl = getIntent().getStringExtra(EXTRA_TARGET_URL);
        // mWebView must exist before this call because the callback loads into it. On any code but
        // 1, or with no model, only a toast with the server's message is shown and the page stays
        // empty.
        httpCore.checkToken(params, new ApiCallBack<LoginModel>(new Recycler()) {
            @Override
            public void onResult(int code, String message, LoginModel model) {
                if (code != 1 || model == null) {
                    Toast.makeText(BrowserWebActivity.this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                // Example: with no target URL, web URL W, token tk and skin type 2, the result is
                // W?accessToken=tk&skinType=2. A notice's target URL takes W's place.
                String url = TextUtils.isEmpty(targetUrl) ? httpCore.getWebUrl() : targetUrl;
                mWebView.loadUrl(Uri.parse(url).buildUpon()
                        .appendQueryParameter("accessToken", model.accessToken)
                        .appendQueryParameter("skinType", String.valueOf(params.getSkinType()))
                        .toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Whole seconds, truncated: 125900 ms after onCreate reports 125. If StatisticsAgent has
        // not been started, the event waits in its queue.
        StatisticsAgent.getInstance().report(new TagUsedTimeForDiscussionEvent((System.currentTimeMillis() - mStartTime) / 1000));
        mWebView.destroy();
        super.onDestroy();
    }
}
