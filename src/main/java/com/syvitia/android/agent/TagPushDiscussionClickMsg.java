/*
 * Statistics report item for a click on a pushed discussion notice. onEvent wraps a NoticeModel
 * and passes it to StatisticsAgent. getBody builds a semicolon-separated body, and
 * addOtherHeadData adjusts the header. getBody stores the Context that addOtherHeadData later
 * reads, so the header edit relies on getBody having already run on the same item.
 */
package com.syvitia.android.agent;

import android.content.Context;

import com.syvitia.android.HttpCore;
import com.syvitia.android.WegamersSDK;
import com.syvitia.android.core.model.LoginModel;
import com.syvitia.android.core.model.NoticeModel;
import com.syvitia.android.util.MLog;
import com.syvitia.android.util.WeGamersUtil;
import com.syvitia.libstatistics.c.ReportItem;

public class TagPushDiscussionClickMsg extends ReportItem {
    private final String type = "PushDiscussionClickMsg";
    public NoticeModel model;
    public Context context;

    public TagPushDiscussionClickMsg() {
    }

    public static void onEvent(NoticeModel model) {
        TagPushDiscussionClickMsg item = new TagPushDiscussionClickMsg();
        item.model = model;
        com.syvitia.libstatistics.StatisticsAgent.getInstance().report(item);
    }

    @Override
    protected void success(Context ctx) {
    }

    @Override
    public void failed(Context ctx, String string) {

    }

    @Override
    protected boolean isReportImmediately(Context ctx) {
        return true;
    }

    @Override
    protected String getBody(Context ctx) {
        // With no model the body is null and context stays unset.
        if (model == null) {
            return null;
        }
        this.context = ctx;
        StringBuilder builder = new StringBuilder();
        builder.append("type=").append(type).append(";");
        builder.append("msgId=").append(model.msgId).append(";");// 消息发送记录ID
        builder.append("targetUrl=").append(model.targetUrl).append(";");// 消息发送的url
        builder.append("additional=").append(model.additional).append(";");// 附加信息
        builder.append("action=").append("click").append(";");// 动作（发送、点击、关闭）
        LoginModel loginModel = HttpCore.getLoginModel(ctx);
        // gameId is left out when there is no login model yet.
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
