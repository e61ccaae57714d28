/*
 * Statistics report item that records a duration length for the discussion feature. The caller
 * supplies the length, and getBody builds a semicolon-separated body with type, length, gameId
 * when logged in, IP and current time. As in the click report, getBody stores the Context that
 * addOtherHeadData needs to compute the app-version entry, which it replaces with the SDK version.
 */
package com.syvitia.android.agent;

import android.content.Context;

import com.syvitia.android.HttpCore;
import com.syvitia.android.WegamersSDK;
import com.syvitia.android.core.model.LoginModel;
import com.syvitia.android.util.MLog;
import com.syvitia.android.util.WeGamersUtil;
import com.syvitia.libstatistics.c.ReportItem;

public class TagUsedTimeForDiscussionEvent extends ReportItem {
    private final String type = "UsedTimeForDiscussionEvent";
    private long length;
    private Context context;

    public TagUsedTimeForDiscussionEvent(long length) {
        this.length = length;
    }

    @Override
    protected boolean isReportImmediately(Context ctx) {
        return true;
    }

    @Override
    protected void success(Context ctx) {
    }

    @Override
    public void failed(Context ctx, String string) {

    }

    @Override
    protected String getBody(Context ctx) {
        // Saved here because addOtherHeadData has no Context parameter.
        this.context = ctx;
        StringBuilder builder = new StringBuilder();
        builder.append("type=").append(type).append(";");
        builder.append("length=").append(length).append(";");
        LoginModel loginModel = HttpCore.getLoginModel(ctx);
        if (loginModel != null) {
            builder.append("gameId=").append(loginModel.gameId).append(";");// 游戏的gameId
        }
        builder.append("ip=").append(WeGamersUtil.getNetWorkTypeIP(ctx).strIP).append(";");// ip地址
        builder.append("time=").append(System.currentTimeMillis()).append(";");// time
        String body = builder.toString();
        MLog.d("getBody = " + body);
        return body;
    }

    @Override
    protected void addOtherHeadData(StringBuilder builder) {
        if (builder != null) {
            // 防止 两个version
            int index = builder.toString().indexOf("version=");
            String versionStr = "version=" + WeGamersUtil.getVersionCode(context) + ";";
            builder.replace(index, index + versionStr.length(), "");
            builder.append("version=").append(WegamersSDK.ANDROID_SDK_VERTION).append(";");
        }
    }

}
