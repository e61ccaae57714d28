/*
 * Central network and local-storage helper for the SDK. init picks a base URL and builds the
 * UseCaseRepository and a Runner over a MainTaskExecutor and UIThread. Every request method then
 * gives the runner a repository call plus a WgSubscriber that wraps the caller's ApiCallBack.
 * Successful logins are kept as Gson JSON in shared preferences, and later calls read that JSON
 * back for uin, gameId and the access token. Red-dot state is two stored integers, the seen seq
 * and the newest seq. Until init has run, runner and the repository are null, and request methods
 * either do nothing or report -1.
 */
package com.syvitia.android;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.syvitia.a.b.a.Recycler;
import com.syvitia.android.core.control.MainTaskExecutor;
import com.syvitia.android.core.control.Runner;
import com.syvitia.android.core.control.UIThread;
import com.syvitia.android.core.model.BaseModel;
import com.syvitia.android.core.model.LoginModel;
import com.syvitia.android.core.model.MessageEvent;
import com.syvitia.android.core.model.NewMessageModel;
import com.syvitia.android.core.model.NoticeModel;
import com.syvitia.android.core.model.TokenModel;
import com.syvitia.android.core.model.WeGamersSDKParams;
import com.syvitia.android.core.net.ApiCallBack;
import com.syvitia.android.core.net.UseCaseRepository;
import com.syvitia.android.core.net.WgSubscriber;
import com.syvitia.android.util.LanguageUtil;
import com.syvitia.android.util.SharedPreferencesUtils;
import com.syvitia.android.util.WeGamersUtil;
import com.syvitia.libstatistics.StatisticsAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 *
 * 网络请求class
 *
 */
public class HttpCore {

    /**
     * getHttpUrl picks one of these three hosts from the NET_SERVER value, and a non-empty httpUrl
     * passed to init overrides all of them.
     */
    public static final String HTTP_URL_DEV = "http://10.0.2.128:9191";//开发者测试用http地址
    public static final String HTTP_URL_QA = "http://10.0.2.56:9191";//QA测试用http地址
    public static final String HTTP_URL_OUT = "https://api.community.example";//外网http地址
    private static final String TAG = HttpCore.class.getSimpleName();

    /**
     * Application context taken from WeGamersUtil in init; it is null until then, and every
     * preference read and write below uses it.
     */
    private Context mContext;
    private String mWebUrl;
    private UseCaseRepository useCaseRepository;

    /**
     * Runs repository calls with a WgSubscriber; it is null before init, and the request methods
     * check this to skip the call.
     */
    private Runner runner;

    private static volatile HttpCore instance;

    public String getWebUrl() {
        return mWebUrl;
    }

    public Context getAppContext() {
        return mContext;
    }

    /**
     * The base URL comes from netServer unless httpUrl is non-empty. For example, NET_SERVER_QA
     * with an empty httpUrl gives HTTP_URL_QA, while any non-empty httpUrl wins. Calling init
     * again replaces the repository and runner with new ones.
     */
    public void init(Context context,WegamersSDK.NET_SERVER netServer,String httpUrl) {
        mWebUrl = getHttpUrl(netServer);
        if (!TextUtils.isEmpty(httpUrl)) {
            mWebUrl = httpUrl;
        }
        mContext = WeGamersUtil.getAppContext(context);
        // The repository is built only after mWebUrl is final, so it targets the overridden URL
        // when one was given.
        useCaseRepository = new UseCaseRepository(mContext, mWebUrl);

        MainTaskExecutor threadExecutor = new MainTaskExecutor();
        UIThread uiThread = new UIThread();
        runner = new Runner(threadExecutor, uiThread);
    }

    private String getHttpUrl(WegamersSDK.NET_SERVER netServer) {
        // Compares ordinals so that DEV and QA map to their own hosts and every other server type
        // falls back to HTTP_URL_OUT.
        if (netServer.ordinal() == WegamersSDK.NET_SERVER.NET_SERVER_DEV.ordinal()) {
            return HTTP_URL_DEV;
        } else if (netServer.ordinal() == WegamersSDK.NET_SERVER.NET_SERVER_QA.ordinal()) {
            return HTTP_URL_QA;
        }
        return HTTP_URL_OUT;
    }

    /**
     *
     * 异常类
     *
     */
    class NoInitException extends Exception {
        public NoInitException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Preference key that holds the Gson JSON of the last successful LoginModel; once it is
     * removed, checkTokenTimeout forces a new login.
     */
    public static final String KEY_LOGIN_JSON = "key_login_json";

    /**
     * 清除登录数据
     */
    public void removeLoginData() {
        SharedPreferencesUtils.remove(mContext,KEY_LOGIN_JSON);
    }

    /**
     * 保存个人信息数据
     */
    public void saveLoginData(LoginModel login) {
        // A null login leaves any stored data as it was rather than clearing it.
        if (login != null) {
            Gson gson = new Gson();
            String json = gson.toJson(login);
            SharedPreferencesUtils.setEntryPreference(mContext,KEY_LOGIN_JSON,json);
        }
    }

    /**
     * Returns null when nothing or an empty string is stored. A new object is parsed on every
     * call, so changes to it are kept only if it is passed back to saveLoginData.
     */
    public LoginModel getLoginModel() {
        String loginJson = SharedPreferencesUtils.getStringPreference(mContext,KEY_LOGIN_JSON, null);
        LoginModel model = null;
        if (!TextUtils.isEmpty(loginJson)) {
           Gson gson = new Gson();
           model = gson.fromJson(loginJson,LoginModel.class);
        }
        return model;
    }

    /**
     * Static twin of getLoginModel for callers that have a Context but no initialized HttpCore.
     */
    public static LoginModel getLoginModel(Context context) {
        String loginJson = SharedPreferencesUtils.getStringPreference(context, KEY_LOGIN_JSON, null);
        LoginModel model = null;
        if (!TextUtils.isEmpty(loginJson)) {
            Gson gson = new Gson();
            model = gson.fromJson(loginJson,LoginModel.class);
        }
        return model;
    }

    /**
     * 当前系统红点消息seq
     */
    public int getCurrenNewMessageSeq() {
        return SharedPreferencesUtils.getIntPreference(mContext, "key_currenmentionseq", 0);
    }

    public int getMaxNewMessageSeq() {
        return SharedPreferencesUtils.getIntPreference(mContext, "key_maxmentionseq", 0);
    }

    public void saveCurrenNewMessageSeq(int currentSeq) {
        SharedPreferencesUtils.setEntryPreference(mContext, "key_currenmentionseq", currentSeq);
    }

    public void saveMaxNewMessageSeq(int maxSeq) {
        SharedPreferencesUtils.setEntryPreference(mContext, "key_maxmentionseq", maxSeq);
    }

    /**
     * 检测新公告消息
     */
    public void checkNewNoticeMessage(WeGamersSDKParams params,ApiCallBack<NoticeModel> callBack) {
        // With no stored login the request is sent with an empty uin. With no runner or no params
        // nothing is sent and callBack is never called.
        try {
            if (runner != null && params != null) {
                String uin = "";
                LoginModel model = getLoginModel();
                if (model != null) {
                    uin = model.gameId;
                }
                runner.execute(getUseCaseRepository().checkNewNoticeMessage(uin, params.getSdkId(),
                        LanguageUtil.getShowLanguage(), WeGamersUtil.getDeviceID(mContext)), new WgSubscriber(callBack));
            }
        } catch (NoInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the request was queued and -1 when runner or params is missing or the
     * repository is not initialized; the server's answer arrives later through callBack.
     */
    public int login(WeGamersSDKParams params, ApiCallBack<LoginModel> callBack) {
        int errorcode = 0;
        try {
            if (runner != null && params != null) {
                Map<String, Object> args = new HashMap<>();
                args.put("accountId", params.getGameAccountId());
                args.put("sdkId", params.getSdkId());
                args.put("nickName", params.getNickName());
                args.put("lang", LanguageUtil.getShowLanguage());// sdk当前使用的语言
                args.put("deviceId", WeGamersUtil.getDeviceID(mContext));// 设备唯一id
                args.put("appVersion", WegamersSDK.ANDROID_SDK_VERTION);// 客户端当前版本号
                args.put("model", WeGamersUtil.getSystemModel()); // 手机型号
                args.put("model2", WeGamersUtil.getDeviceBrand()); // 手机品牌
                WeGamersUtil.P2PNetInfo info = WeGamersUtil.getNetWorkTypeIP(mContext);
                // The ip field is sent only when network info could be read.
                if (info != null) {
                    args.put("ip", info.strIP); // IP
                }
                args.put("platform", 0);// 平台
                runner.execute(getUseCaseRepository().getLogin(args), new WgSubscriber<LoginModel>(callBack) {
                    @Override
                    public void onNext(BaseModel<LoginModel> t) {
                        // Only a response with code 1 and a non-null body counts as success; any
                        // other response still goes to super.onNext without touching stored data.
                        if (t != null && t.getObj() != null && t.getCode() == 1) {
                            LoginModel loginModel = t.getObj();
                            // Polling starts only when no login was stored before this one. This
                            // check must run before saveLoginData, otherwise it would always find
                            // a stored model.
                            if (HttpCore.this.getLoginModel() == null) {
                                WeGamersUtil.startPollingService(mContext, loginModel.config.nextReqTime,
                                        WeGamersService.class, WeGamersService.ACTION_CHECK);
                            }
                            HttpCore.this.saveLoginData(loginModel);
                            StatisticsAgent.getInstance().setUin(t.getObj().uin);
                            // Storing the current SDK version here is what lets checkTokenTimeout
                            // pass its version check on later runs.
                            SharedPreferencesUtils.setEntryPreference(mContext,"key_history_version", WegamersSDK.ANDROID_SDK_VERTION);
                        }
                        // super.onNext is called only after the login and version have been
                        // stored.
                        super.onNext(t);
                    }
                });
            } else {
                errorcode = -1;
            }
        } catch (NoInitException e) {
            e.printStackTrace();
            errorcode = -1;
        }
        return errorcode;
    }

    /**
     * Reuses a stored login when possible. If checkTokenTimeout reports it stale, a full login
     * runs at once; otherwise the token check result decides, and any server code other than 1
     * falls back to login.
     */
    public void checkToken(WeGamersSDKParams params,ApiCallBack<LoginModel> callBack) {
        ApiCallBack<TokenModel> tokenCallBack = new ApiCallBack<TokenModel>(new Recycler()) {
            @Override
            public void onResult(int code, String message, TokenModel model) {
                if (code != 1) {
                    login(params,callBack);
                } else {
                    // On a valid token, the stored login gets the new config and head image, is
                    // saved, and is returned to callBack with code 1 without any login request.
                    LoginModel tempLogin = getLoginModel();
                    tempLogin.config = model.config;
                    tempLogin.headImgUrl = model.headImg;
                    saveLoginData(tempLogin);
                    callBack.onResult(1, "success",tempLogin);
                }
            }
        };
        if(checkTokenTimeout(tokenCallBack)){
            login(params,callBack);
        }
    }

    /**
     * 检测token是否过期，返回true时需重新登录
     */
    public boolean checkTokenTimeout(ApiCallBack<TokenModel> callBack) {
        try {
            // Defaults to 1 when no version was saved, so any SDK version number above 1 forces a
            // login on the first run.
            int historyCode = SharedPreferencesUtils.getIntPreference(mContext,"key_history_version", 1);
            if (historyCode < WegamersSDK.ANDROID_SDK_VERTION) {
                return true;
            }
            LoginModel loginModel = getLoginModel();
            if (loginModel == null || System.currentTimeMillis() > (loginModel.expireAt - (24*60*60*1000L)) || runner == null) {
                return true;
            }
            runner.execute(getUseCaseRepository().checkToken(loginModel.accessToken), new WgSubscriber(callBack));
        } catch (NoInitException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 检测更新消息
     */
    public void checkNewMessage(WeGamersSDKParams params,ApiCallBack<NewMessageModel> callBack) {
        try {
            if (runner != null) {
                LoginModel loginModel = getLoginModel();
                if (loginModel != null && params != null) {
                    runner.execute(getUseCaseRepository().checkNewMessage(loginModel.uin, loginModel.gameId
                            , params.getGameAccountId(), params.getSdkId()), new WgSubscriber(callBack));
                }
            }
        } catch (NoInitException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every request goes through this guard, so a missing init shows up as NoInitException instead
     * of a call on null.
     */
    private UseCaseRepository getUseCaseRepository()throws NoInitException {
        if (useCaseRepository == null) {
            throw new NoInitException("no init");
        }

        return useCaseRepository;
    }

    /**
     * Marks everything as read by copying the max seq into the seen seq. It then posts a
     * MessageEvent with isHasNewMsg false on the default EventBus so that listeners in this
     * process can hide the dot.
     */
    public void removeReddotData() {
        saveCurrenNewMessageSeq(getMaxNewMessageSeq());
        MessageEvent event = new MessageEvent();
        event.isHasNewMsg = false;
        EventBus.getDefault().post(event);
    }

    /**
     *
     * 下载图片
     *
     */
    public static void downloadImg(String url,final ApiCallBack<byte[]> callBack) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
            callBack.onResult(-1,null);
        } else {
            OkHttpClient mOkHttpClient = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (callBack != null) {
                        callBack.onResult(-1, e.getMessage());
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Reads the whole response body into memory and passes it to callBack with
                    // code 1.
                    byte[] byteArry =  response.body().bytes();
                    if (callBack != null) {
                        callBack.onResult(1,"",byteArry);
                    }
                }
            });
        }
    }
}
