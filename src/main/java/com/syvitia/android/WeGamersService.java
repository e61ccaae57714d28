/*
 * Background service that does the SDK's work when started with an action string; for ACTION_INIT
 * the params also come along as JSON. Init stores the params under key_params_json and clears a
 * saved login when the account, sdk id or, for unbound accounts, nickname changed. It then starts
 * statistics and schedules ACTION_CHECK polling. ACTION_CHECK asks the server for the newest
 * message seq and compares it with the seen seq. The result is sent as a MessageEvent on EventBus
 * and as JSON to every IRemoteCallback in callbacks. HttpCore is created lazily from the current
 * params and reused until init resets it.
 */
package com.syvitia.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvitia.a.b.a.Recycler;
import com.syvitia.android.client.aidl.IRemoteCallback;
import com.syvitia.android.core.model.ConfigModel;
import com.syvitia.android.core.model.LoginModel;
import com.syvitia.android.core.model.MessageEvent;
import com.syvitia.android.core.model.NewMessageModel;
import com.syvitia.android.core.model.NoticeModel;
import com.syvitia.android.core.model.WeGamersSDKParams;
import com.syvitia.android.core.net.ApiCallBack;
import com.syvitia.android.service.ServiceCompat;
import com.syvitia.android.util.LanguageUtil;
import com.syvitia.android.util.MLog;
import com.syvitia.android.util.SharedPreferencesUtils;
import com.syvitia.android.util.TypeUtil;
import com.syvitia.android.util.WeGamersUtil;
import com.syvitia.libstatistics.StatisticsAgent;

import org.greenrobot.eventbus.EventBus;

/**
 *
 * 服务类，用来更新消息
 *
 */
public class WeGamersService extends ServiceCompat {

    /**
     * getCrashurl picks one of these the same way HttpCore picks its API host, and init passes it
     * to StatisticsAgent.
     */
    public static final String CRASHURL_DEV = "http://10.0.2.128:8022/submitText";
    public static final String CRASHURL_QA = "http://10.0.2.128:8021/submitText";
    public static final String CRASHURL_OUT = "http://crash.example:86/submitText";
    /**
     * Action strings that onStartCommand compares against intent.getAction() to choose its work.
     */
    public static final String ACTION_CHECK = "action_message_check";
    public static final String ACTION_CHECK_NOTICE = "action_check_notice";
    public static final String ACTION_INIT = "action_init";
    public static final String ACTION_REMOVE_RED = "action_remove_red";
    public static final String ACTION_START_WEB = "action_start_web";
    public static final String EXTRA_PARAMS_JSON = "params_json";

    /**
     * Params of the current run, set from the intent in initSdkParams or lazily from
     * key_params_json in getSdkParams; after getSdkParams has run it is never null.
     */
    private WeGamersSDKParams mSdkParams;

    private HttpCore mHttpCore;

    /**
     * Shared by the ApiCallBacks created in this service, and created on the first ACTION_CHECK.
     */
    private Recycler recycler;

    /**
     * 启动服务
     */
    public static void start(Context context, IntentServiceConnection connection, WeGamersSDKParams params, String action) {
        // The params travel as Gson JSON in EXTRA_PARAMS_JSON because initSdkParams rebuilds them
        // with Gson.
        Intent intent = new Intent(context, WeGamersService.class);
        Gson gson = new Gson();
        String json = gson.toJson(params);
        intent.putExtra(EXTRA_PARAMS_JSON, json);
        intent.setAction(action);
        startService(context, connection, intent);
    }

    /**
     * Variant without params, for actions that rely on params saved by an earlier init.
     */
    public static void start(Context context, IntentServiceConnection connection, String action) {
        Intent intent = new Intent(context, WeGamersService.class);
        intent.setAction(action);
        startService(context, connection, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private String getCrashurl(WegamersSDK.NET_SERVER netServer) {
        if (netServer.ordinal() == WegamersSDK.NET_SERVER.NET_SERVER_DEV.ordinal()) {
            return CRASHURL_DEV;
        } else if (netServer.ordinal() == WegamersSDK.NET_SERVER.NET_SERVER_QA.ordinal()) {
            return CRASHURL_QA;
        }
        return CRASHURL_OUT;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        MLog.d("WeGamersService onStartCommand action " + action);
        if (ACTION_CHECK.equals(action)) {
            checkNewMessage();
        }else if (ACTION_INIT.equals(action)) {
            init(intent);
        }else if (ACTION_CHECK_NOTICE.equals(action)) {
            checkNewNoticeMessage();
        }else if (ACTION_REMOVE_RED.equals(action)) {//外部去掉红点
            // A remote hide of the red dot only notifies the registered callbacks; it does not
            // change the stored seqs or post on EventBus.
            for (IRemoteCallback callback : callbacks) {
                try {
                    Gson gson = new Gson();
                    MessageEvent event = new MessageEvent();
                    event.isHasNewMsg = false;
                    callback.onNoticeMessage(gson.toJson(event));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart this service on
        // its own.
        return START_NOT_STICKY;
    }

    /**
     * A failing code is only logged. Any notice with non-empty content is still forwarded, and
     * only to the remote callbacks, not to EventBus.
     */
    private void checkNewNoticeMessage() {
        getHttpCore(this).checkNewNoticeMessage(getSdkParams(), new ApiCallBack<NoticeModel>(recycler) {
            @Override
            public void onResult(int code, String message, NoticeModel noticeMsg) {
                if (code != 1) {
                    MLog.e("checkNewNoticeMessage", message);
                }
                if (noticeMsg != null && !TextUtils.isEmpty(noticeMsg.content)) {
                    MessageEvent event = new MessageEvent();
                    event.noticeMsg = noticeMsg;
                    for (IRemoteCallback callback : callbacks) {
                        try {
                            Gson gson = new Gson();
                            callback.onNoticeMessage(gson.toJson(event));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * 初始化SDK
     */
    private boolean init(Intent intent) {
        // Returns true only when neither the intent nor an earlier call supplied params, and false
        // after a full init.
        MLog.d("WeGamersService init 1");
        if (initSdkParams(intent) != null) {
            // Dropping the cached HttpCore makes getHttpCore rebuild it with the new server type
            // and URL.
            mHttpCore = null;
            // tempParams holds the previous run's params. They must be read before key_params_json
            // is overwritten below, otherwise every comparison would see the new values.
            String json = SharedPreferencesUtils.getStringPreference(this, "key_params_json", "");
            WeGamersSDKParams tempParams = null;
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                tempParams = gson.fromJson(json, WeGamersSDKParams.class);
            }
            if (tempParams != null && !TextUtils.isEmpty(tempParams.getGameAccountId())) {//之前有登陆信息
                // Example: stored account A with new account B clears the login, so the next token
                // check finds no login and logs in as B.
                if (!tempParams.getGameAccountId().equals(mSdkParams.getGameAccountId())) {//游戏玩家id变更需重新登陆
                    getHttpCore(this).removeLoginData();
                }
            }

            if (tempParams != null && !TextUtils.isEmpty(tempParams.getSdkId())) {//之前有登陆信息
                if (!tempParams.getSdkId().equals(mSdkParams.getSdkId())) {//游戏玩家sdkId变更需重新登陆
                    getHttpCore(this).removeLoginData();
                }
            }

            if (tempParams != null) {//之前有登陆信息
                // An orientation change only removes key_isLandscape; the login itself is kept.
                if (tempParams.isLandscape() != mSdkParams.isLandscape()) {
                    SharedPreferencesUtils.remove(this, "key_isLandscape");//游戏横竖屏变更有清除更新记录表横竖屏标志
                }
            }

            // Read after the removals above, so when the login was cleared model is null and
            // polling is not scheduled here.
            LoginModel model = getHttpCore(this).getLoginModel();
            // A bindUin that TypeUtil.parseInt turns into 0 or less counts as unbound; for such
            // accounts a changed or previously empty nickname also clears the login.
            if (model != null && TypeUtil.parseInt(model.bindUin) <= 0) {//未绑定，检测昵称变化
                if (TextUtils.isEmpty(tempParams.getNickName()) || !tempParams.getNickName().equals(mSdkParams.getNickName())) {//游戏玩家昵称变更需重新登陆
                    getHttpCore(this).removeLoginData();
                }
            }

            Gson gson = new Gson();
            // These saved params are what getSdkParams falls back to when the service later starts
            // without params.
            boolean isSuccess = SharedPreferencesUtils.setEntryPreference(this, "key_params_json", gson.toJson(mSdkParams));
            if (isSuccess) {
                MLog.e("WeGamersSDK init success");
            } else {
                MLog.e("WeGamersSDK init fail");
            }

            MLog.e("WeGamersSDK process " + WeGamersUtil.getCurProcessName(this));

            if(mSdkParams != null) {
                // StatisticsAgent gets the crash URL that matches the configured server type.
                StatisticsAgent.getInstance().start(this, getCrashurl(mSdkParams.getServerType()), LanguageUtil.getShowLanguage(), "android_sdk");
            }
            if(model != null) {
                startMessageCheck(model);
            }
        } else {//传参有问题
            return true;
        }
        return false;
    }

    /**
     * Builds HttpCore lazily from getSdkParams, so before any init it uses the stored params or
     * empty defaults; the instance is cached until init clears it.
     */
    public HttpCore getHttpCore(Context context) {
        if (mHttpCore != null) {
            return mHttpCore;
        }
        mHttpCore = new HttpCore();
        mHttpCore.init(context,getSdkParams().getServerType(),getSdkParams().getHttpUrl());
        return mHttpCore;
    }

    private void startMessageCheck(LoginModel model) {
        // Polling is scheduled only on API 21 and above and only when the login carries a config;
        // the interval is config.nextReqTime parsed by TypeUtil.
        if (model != null && model.config != null) {
            ConfigModel config = model.config;
            if (Build.VERSION.SDK_INT >= 21) {
                WeGamersUtil.startPollingService(this, TypeUtil.parseInt(config.nextReqTime), WeGamersService.class, WeGamersService.ACTION_CHECK);
            }
        }
    }

    /**
     * 得到app跳传递参数
     */
    private WeGamersSDKParams initSdkParams(Intent intent) {
        // With no extra present, mSdkParams keeps its earlier value, so a repeated init without
        // JSON still succeeds with the last params.
        String json = intent.getStringExtra(EXTRA_PARAMS_JSON);
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            mSdkParams = gson.fromJson(json, WeGamersSDKParams.class);
            MLog.e("WeGamersSDK json " + json);
            MLog.e("WeGamersService init 2");
        }
        MLog.e("WeGamersService init 3");
        return mSdkParams;
    }

    /**
     * Falls back to the stored params and then to an empty WeGamersSDKParams, so callers never get
     * null.
     */
    private WeGamersSDKParams getSdkParams() {
        if (mSdkParams == null) {
            String json = SharedPreferencesUtils.getStringPreference(this, "key_params_json", "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                mSdkParams = gson.fromJson(json, WeGamersSDKParams.class);
            }
            if (mSdkParams == null) {
                mSdkParams = new WeGamersSDKParams();
            }
        }
        return mSdkParams;
    }

    /**
     * 检测更新消息
     *
     */
    private void checkNewMessage() {
        // Uses the same API 21 gate as startMessageCheck, so on older devices the check does
        // nothing.
        if (Build.VERSION.SDK_INT >= 21) {
            if (recycler == null) {
                recycler = new Recycler();
            }
            final HttpCore httpCore = getHttpCore(this);
            httpCore.checkNewMessage(getSdkParams(), new ApiCallBack<NewMessageModel>(recycler) {
                @Override
                public void onResult(int code, String message, NewMessageModel result) {
                    // Any code other than 1 is ignored, and the red-dot state stays as it was.
                    if (code == 1) {
                        LoginModel model = httpCore.getLoginModel();
                        if (model != null) {
                            MessageEvent event = new MessageEvent();
                            // For example, with seen seq 5 and server max 7, isHasNewMsg is true;
                            // a server max of 5 or less gives false.
                            event.isHasNewMsg = isHasNewMessage(result.maxMentionSeq);
                            EventBus.getDefault().post(event);
                            for (IRemoteCallback callback : callbacks) {
                                try {
                                    Gson gson = new Gson();
                                    callback.onNoticeMessage(gson.toJson(event));
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                            // When the server sends a different interval, the old ACTION_CHECK
                            // poll is stopped and a new one is scheduled with the new nextReqTime.
                            if (model.config.nextReqTime != result.nextReqTime) {//更新后台定时
                                WeGamersUtil.stopPollingService(WeGamersService.this, WeGamersService.class, ACTION_CHECK);
                                model.config.nextReqTime = result.nextReqTime;
                                startMessageCheck(model);
                            }

                            // Only the max is stored here; in this code the seen seq changes only
                            // in HttpCore.removeReddotData, so the dot stays until that runs.
                            httpCore.saveMaxNewMessageSeq(result.maxMentionSeq);
                            // Saves the updated nextReqTime inside the stored login so that later
                            // runs use it.
                            httpCore.saveLoginData(model);
                        }
                    }
                }
            });
        }
    }

    /**
     * The comparison is strictly greater, so equal seqs mean nothing new.
     */
    private boolean isHasNewMessage(int maxSeq) {
        boolean isHas = false;
        int currenSeq = getHttpCore(this).getCurrenNewMessageSeq();
        if (maxSeq > currenSeq) {
            isHas = true;
        }
        return isHas;
    }

}
