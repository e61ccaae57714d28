/*
 * Singleton entry point a game uses to start a background WeGamersService, receive notice messages
 * from it, and open BrowserWebActivity. The game sets params with setSdkParams, then calls
 * initialize, which checks them and starts the service with a shared connection object. When the
 * service binds, WGServiceConnection registers one remote callback. Each JSON notice the callback
 * receives updates the game's red-dot listener and may show a notice dialog on the stored
 * Activity. Public entry points return the checkParams code, where 0 means success, and onDestroy
 * stops the service and drops the singleton.
 */
package com.syvitia.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.syvitia.android.client.aidl.IRemoteCallback;
import com.syvitia.android.core.model.MessageEvent;
import com.syvitia.android.core.model.WeGamersSDKParams;
import com.syvitia.android.service.ServiceCompat;
import com.syvitia.android.util.DisplayUtil;
import com.syvitia.android.util.MLog;
import com.syvitia.android.util.SimpleImageLoader;
import com.syvitia.android.util.WeGamersUtil;
import com.syvitia.wegamers.sns.sdk.R;

public class WegamersSDK {
    /**
     * The SDK's version: the app version that the server is sent, and "version=" in report headers,
     * in place of the app's own version code.
     */
    public static final int ANDROID_SDK_VERTION = 30000001;
    private static final String TAG = "WegamersSDK";
    /**
     * Created lazily by getInstance and cleared by onDestroy, so the next getInstance after
     * onDestroy returns a fresh object with no params, listener or context.
     */
    private static WegamersSDK mInstance;
    private WeGamersSDKParams mSdkParams;
    /**
     * Context stored by initialize and used by checkNewNoticeMessage and the notice dialog;
     * showNoticeDialog casts it to Activity, so initialize should be given an Activity.
     */
    private Context ctx;
    private Dialog mNoticeDialog;
    private WGMsgReddotListener mReddotListener;
    private WGServiceConnection mWGServiceConnection;
    /**
     * The single callback registered with the bound service; non-null means it is already
     * registered, which keeps a repeated onServiceConnected from registering a second one.
     */
    private IRemoteCallback.Stub mServiceCallback;
    /**
     * Read both before the dialog is posted and again inside the posted Runnable.
     */
    private boolean isInComBat;

    public static WegamersSDK getInstance() {
        if (mInstance == null) {
            mInstance = new WegamersSDK();
        }
        return mInstance;
    }

    /**
     * Stores ctx even when the check fails, but starts the service with ACTION_INIT and the params
     * only when checkParams returns 0. The code is returned either way, for example 6004 if
     * setSdkParams was never called.
     */
    public int initialize(Context ctx) {
        this.ctx = ctx;
        int iRet = checkParams();
        MLog.e("WegamersSDK initialize check iRet =" + iRet);
        if (iRet <= 0) {
            MLog.e("WegamersSDK initialize start");
            WeGamersService.start(
                    ctx,
                    getConnection(),
                    mSdkParams,
                    WeGamersService.ACTION_INIT
            );
        }
        return iRet;
    }

    /**
     * One connection object is reused for every service start, so initialize and
     * checkNewNoticeMessage share the callback state kept through it.
     */
    private ServiceCompat.IntentServiceConnection getConnection() {
        if (mWGServiceConnection == null) {
            mWGServiceConnection = new WGServiceConnection();
        }
        return mWGServiceConnection;
    }

    /**
     * 未读消息监听，开发者通过这个回调设置游戏里面 咨询按钮的 reddot
     *
     * @param reddotListener
     */
    public void setWGMsgReddotListener(WGMsgReddotListener reddotListener) {
        mReddotListener = reddotListener;
    }

    /**
     * API >= 21; 主动查询信息，开发者控制调用时机，line or resume，设置离线公告
     */
    public int checkNewNoticeMessage() {
        int iRet;
        // Below API 21 this returns 6003 without checking params or starting the service.
        if (Build.VERSION.SDK_INT < 21) {
            iRet = 6003;
        } else {
            iRet = checkParams();
            if (iRet <= 0) {
                MLog.e("WegamersSDK checkNewNoticeMessage start");
                // Uses the ctx stored by initialize, so initialize must run first.
                WeGamersService.start(
                        ctx,
                        getConnection(),
                        WeGamersService.ACTION_CHECK_NOTICE
                );
            }
        }
        return iRet;
    }

    /**
     * 开发者根据战斗状态在游戏里面调用这个接口
     *
     * @param isInComBat : true 进入战斗 ； 心跳服务不中断，在线消息（WGMsgReddotListener）还是通知，只是不显示弹窗
     */
    public void setInComBat(boolean isInComBat) {
        this.isInComBat = isInComBat;
    }

    /**
     * Does nothing unless the event carries a noticeMsg, the Activity is not finishing and the
     * game is not in combat. The dialog is built inside a Runnable posted to the UI thread,
     * because views must be touched there.
     */
    private void showNoticeDialog(MessageEvent event) {
        if (event != null && event.noticeMsg != null) {
            if (ctx != null && !((Activity) ctx).isFinishing() && !isInComBat) {
                ((Activity) ctx).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Combat may have started between posting and running, so the flag is
                        // checked again.
                        if (isInComBat) {
                            return;
                        }
                        // Dismisses any notice still showing so that only one is on screen before
                        // the field is replaced.
                        if (mNoticeDialog != null && mNoticeDialog.isShowing()) {
                            mNoticeDialog.dismiss();
                        }
                        ViewGroup contentView = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.layout_notice_dialog, null);
                        mNoticeDialog = new Dialog(ctx, R.style.Dialog);
                        mNoticeDialog.setContentView(contentView);
                        ImageView ivImg = contentView.findViewById(R.id.iv_img);
                        TextView tvCot = contentView.findViewById(R.id.tv_content);
                        int screenWidth = DisplayUtil.getScreenWidth();
                        int screenHeight = DisplayUtil.getScreenHeight();
                        // Landscape sizes the text from the screen height and portrait from the
                        // width. On a 2400x1080 landscape screen the max width is 1080 minus 80dp
                        // and the min width is 540; on a 1080x2400 portrait screen the max is 1080
                        // minus 180dp and the min is 540.
                        if (screenWidth > screenHeight) {
                            tvCot.setMaxWidth(screenHeight - DisplayUtil.dp2px(80.0F));
                            tvCot.setMinWidth(screenHeight / 2);
                        } else {
                            tvCot.setMaxWidth(screenWidth - DisplayUtil.dp2px(180.0F));
                            tvCot.setMinWidth(screenWidth / 2);
                        }
                        tvCot.setText(event.noticeMsg.content);
                        // The image is loaded only when a URL is present; otherwise the ImageView
                        // keeps what the layout gives it.
                        if (!TextUtils.isEmpty(event.noticeMsg.imgUrl)) {
                            SimpleImageLoader.getInstance().displayImage(ivImg, event.noticeMsg.imgUrl);
                        }
                        Window window = mNoticeDialog.getWindow();
                        // The window is shown unfocusable so the immersive call on its decor view
                        // is applied before the dialog takes focus. The flag is cleared right
                        // after so the dialog can receive key input.
                        window.setFlags(
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        );
                        mNoticeDialog.show();
                        WeGamersUtil.fullScreenImmersive(mNoticeDialog.getWindow().getDecorView());
                        mNoticeDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                        // click
                        contentView.findViewById(R.id.layout).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mNoticeDialog.dismiss();
                                // The whole notice is passed to the browser as JSON, alongside its
                                // targetUrl.
                                String params = new Gson().toJson(event.noticeMsg);
                                BrowserWebActivity.startBrowserWebActivity(ctx, event.noticeMsg.targetUrl, params);
                            }
                        });
                        contentView.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mNoticeDialog.dismiss();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Works only after initialize has stored a context. It stops the ACTION_CHECK polling, stops
     * the service, dismisses any notice and clears the singleton.
     */
    public void onDestroy() {
        if (ctx != null) {
            WeGamersUtil.stopPollingService(ctx, WeGamersService.class, WeGamersService.ACTION_CHECK);
            Intent intent = new Intent(ctx, WeGamersService.class);
            WeGamersService.stopService(ctx, intent);
            if (mNoticeDialog != null) {
                mNoticeDialog.dismiss();
            }
            mNoticeDialog = null;
            mInstance = null;
        }
    }

    /**
     * Uses the Context passed here rather than the stored one, and needs only valid params, not
     * initialize.
     */
    public int startBrowser(Context ctx) {
        int iRet = checkParams();
        if (iRet <= 0) {
            // start browsing
            MLog.e("WegamersSDK startBrowser start");
            BrowserWebActivity.startBrowserWebActivity(ctx);
        }
        return iRet;
    }

    public int startBrowser(Context ctx, String targetUrl) {
        int iRet = checkParams();
        if (iRet <= 0) {
            // start browsing
            MLog.e("WegamersSDK startBrowser2 start");
            // Passes null as the extra params, unlike the notice click, which passes the notice
            // JSON.
            BrowserWebActivity.startBrowserWebActivity(ctx, targetUrl, null);
        }
        return iRet;
    }

    /**
     * Returns 6004 when no params are set, 6000 for an empty game account id, 6001 for an empty
     * sdk id, and 0 otherwise. The account id is checked first, so params with both fields empty
     * give 6000.
     */
    private int checkParams() {
        int iRet = 0;
        if (mSdkParams == null) {
            MLog.e(TAG, "game params == null");
            iRet = 6004;
        } else {
            if (TextUtils.isEmpty(mSdkParams.getGameAccountId())) {
                MLog.e(TAG, "game id == null");
                iRet = 6000;
                return iRet;
            }
            if (TextUtils.isEmpty(mSdkParams.getSdkId())) {
                MLog.e(TAG, "game sdkId == null");
                iRet = 6001;
                return iRet;
            }
        }
        return iRet;
    }

    public void setSdkParams(WeGamersSDKParams sdkParams) {
        this.mSdkParams = sdkParams;
    }

    public enum NET_SERVER {
        // 测试服
        NET_SERVER_DEV,
        // 内部测试
        NET_SERVER_QA,
        // 外部线上
        NET_SERVER_OUT
    }

    public interface WGMsgReddotListener {
        void onMsgReddot(boolean isHasNewMsg);
    }

    /**
     * Links the bound service to the SDK by registering the notice callback once per binding and
     * dropping it on disconnect, so the next binding registers a fresh one.
     */
    class WGServiceConnection extends ServiceCompat.IntentServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            super.onServiceConnected(name, service);
            if (mIntentService != null) {
                try {
                    if (mServiceCallback == null) {
                        mServiceCallback = new IRemoteCallback.Stub() {
                            @Override
                            public void onNoticeMessage(String msg) throws RemoteException {
                                // Empty messages are ignored. Otherwise the JSON is parsed to a
                                // MessageEvent, the red-dot listener gets isHasNewMsg even during
                                // combat, and showNoticeDialog decides whether to show the dialog.
                                if (!TextUtils.isEmpty(msg)) {
                                    MessageEvent event = new Gson().fromJson(msg, MessageEvent.class);
                                    if (mReddotListener != null) {
                                        mReddotListener.onMsgReddot(event.isHasNewMsg);
                                    }
                                    showNoticeDialog(event);
                                }
                            }
                        };
                        mIntentService.registerRemote(mServiceCallback);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (mIntentService != null) {
                try {
                    mIntentService.unregisterRemote();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Cleared even when unregistering throws, as it does on a dead service.
                mIntentService = null;
                mServiceCallback = null;
            }
            super.onServiceDisconnected(name);
        }
    }
}
