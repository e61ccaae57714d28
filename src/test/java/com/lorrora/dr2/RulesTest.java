/*
 * Robolectric tests of the SDK's rules, run on the host that HostTest provides. Each test gives
 * server answers through answers, then drives the SDK either directly or through host.call. It
 * then settles the host and checks what came out: the requests sent, the Unity messages, the
 * dialog, toast and URL the host recorded, or the saved login. Each test starts from the host
 * HostTest sets up, so no state carries between them.
 */
package com.lorrora.dr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syvitia.android.HttpCore;
import com.syvitia.android.WegamersSDK;
import com.syvitia.android.agent.TagPushDiscussionClickMsg;
import com.syvitia.android.core.model.LoginModel;
import com.syvitia.android.core.model.NoticeModel;
import com.syvitia.android.core.model.TokenModel;
import com.syvitia.android.core.model.WeGamersSDKParams;
import com.syvitia.android.core.net.ApiCallBack;
import com.syvitia.android.util.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends HostTest {
    /**
     * Code 1 with an obj makes the notice show: the combat test expects its content "Season 2" as
     * the dialog text.
     */
    static final String NOTICE = "{\"code\":1,\"obj\":{\"msgId\":\"n1\",\"content\":\"Season 2\"}}";

    /**
     * Empty strings are passed as they are, so a test can trip the SDK's parameter checks.
     */
    static WeGamersSDKParams params(String account, String nickname, String sdkId) {
        WeGamersSDKParams params = new WeGamersSDKParams();
        params.setGameAccountId(account);
        params.setNickName(nickname);
        params.setSdkId(sdkId);
        return params;
    }

    @Test
    public void badParamsReturnTheirCodeAndStartNothing() {
        WegamersSDK sdk = WegamersSDK.getInstance();
        // With no params set, initialize answers 6004.
        assertEquals(6004, sdk.initialize(host.main()));
        sdk.setSdkParams(params("", "Ann", ""));
        // An empty account and SDK id give 6000 from both initialize and startBrowser.
        assertEquals(6000, sdk.initialize(host.main()));
        assertEquals(6000, sdk.startBrowser(host.main()));
        sdk.setSdkParams(params("1001", "Ann", ""));
        // With the account filled but the SDK id still empty, the notice check answers 6001
        // instead.
        assertEquals(6001, sdk.checkNewNoticeMessage());
        // None of the refused calls may have started the service or an activity.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void checkTokenLogsInUnlessARecentLoginsTokenIsAccepted() throws InterruptedException {
        // The token check is answered with code 0, so the SDK must fall back to the login, whose
        // answer carries the token "tk" asserted at the end.
        answers.put("/user/tokens/old", "{\"code\":0,\"msg\":\"expired\"}");
        answers.put("/user/login", LOGIN);
        HttpCore core = new HttpCore();
        core.init(host.app, WegamersSDK.NET_SERVER.NET_SERVER_OUT, null);
        ApiCallBack<TokenModel> ignored = new ApiCallBack<TokenModel>(null) {
            @Override
            public void onResult(int code, String message, TokenModel model) {
            }
        };
        LoginModel login = new LoginModel();
        login.accessToken = "old";
        // The token expires 25 hours from now.
        login.expireAt = System.currentTimeMillis() + 25 * 3600 * 1000L;
        core.saveLoginData(login);
        assertTrue(core.checkTokenTimeout(ignored));// no history version yet
        // Once a history version is stored, the same 25-hour token is not timed out, and the token
        // is sent to the server for checking.
        SharedPreferencesUtils.setEntryPreference(host.app, "key_history_version", 30000001);
        assertFalse(core.checkTokenTimeout(ignored));
        host.settle();
        assertTrue(requests().startsWith("GET https://api.community.example/gameWebApi/user/tokens/old "));
        // At 23 hours left the token counts as timed out, so the cut lies between 23 and 25 hours.
        login.expireAt -= 2 * 3600 * 1000L;
        core.saveLoginData(login);
        assertTrue(core.checkTokenTimeout(ignored));
        // With no saved login at all, the check also reports a timeout.
        core.removeLoginData();
        assertTrue(core.checkTokenTimeout(ignored));

        // Back at 25 hours, the server check of "old" fails with code 0, so checkToken posts a
        // login and saves the new token "tk".
        login.expireAt += 2 * 3600 * 1000L;
        core.saveLoginData(login);
        core.checkToken(params("1001", "Ann", "YOUR_SDK_ID"), new ApiCallBack<LoginModel>(null) {
            @Override
            public void onResult(int code, String message, LoginModel model) {
            }
        });
        host.settle();
        String sent = requests();
        assertTrue(sent, sent.startsWith("GET https://api.community.example/gameWebApi/user/tokens/old "));
        assertTrue(sent, sent.contains("POST https://api.community.example/gameWebApi/user/login "));
        assertEquals("tk", core.getLoginModel().accessToken);
    }

    @Test
    public void aServerUrlWithAPortIsKeptAndOneWithABadPortFallsBackToTheDefault() throws InterruptedException {
        ApiCallBack<NoticeModel> ignored = new ApiCallBack<NoticeModel>(null) {
            @Override
            public void onResult(int code, String message, NoticeModel model) {
            }
        };
        HttpCore core = new HttpCore();
        // Port 9191 is within range and is kept in every request URL.
        core.init(host.app, WegamersSDK.NET_SERVER.NET_SERVER_OUT, "http://api.community.example:9191/");
        core.checkNewNoticeMessage(params("1001", "Ann", "YOUR_SDK_ID"), ignored);
        // 91910 exceeds the largest port, 65535, so the URL falls back to the port-less host
        // asserted below.
        core.init(host.app, WegamersSDK.NET_SERVER.NET_SERVER_OUT, "http://api.community.example:91910/");
        core.checkNewNoticeMessage(params("1001", "Ann", "YOUR_SDK_ID"), ignored);
        // Both checks were made before settling, yet the first still went to 9191, so each request
        // takes the base URL current when it is made.
        host.settle();
        String sent = requests();
        assertTrue(sent, sent.contains("GET http://api.community.example:9191/gameWebApi/msg/getLastestCommunityMsg?"));
        assertTrue(sent, sent.contains("GET http://api.community.host.example/gameWebApi/msg/getLastestCommunityMsg?"));
    }

    /**
     * Starts with 1001/Ann, logs in, starts again with the given params: whether the login stays.
     */
    boolean initKeepsLogin(WeGamersSDKParams params, String bindUin) throws InterruptedException {
        // The login is rewritten in its stored JSON so that only bindUin differs, and a new
        // initialize then decides whether to keep it.
        logIn();
        LoginModel login = HttpCore.getLoginModel(host.app);
        login.bindUin = bindUin;
        SharedPreferencesUtils.setEntryPreference(host.app, HttpCore.KEY_LOGIN_JSON, new com.google.gson.Gson().toJson(login));
        WegamersSDK.getInstance().setSdkParams(params);
        WegamersSDK.getInstance().initialize(host.main());
        host.settle();
        return HttpCore.getLoginModel(host.app) != null;
    }

    @Test
    public void initDropsTheLoginWhenTheAccountSdkOrUnboundNicknameChanges() throws InterruptedException {
        // Same params with bindUin "0": kept.
        assertTrue(initKeepsLogin(params("1001", "Ann", "YOUR_SDK_ID"), "0"));
        // Nickname changed but bindUin "5": kept. Next, the same change with "0" is dropped, as
        // are a changed account or SDK id even when bound.
        assertTrue(initKeepsLogin(params("1001", "Bob", "YOUR_SDK_ID"), "5"));
        assertFalse(initKeepsLogin(params("1001", "Bob", "YOUR_SDK_ID"), "0"));
        assertFalse(initKeepsLogin(params("1002", "Ann", "YOUR_SDK_ID"), "5"));
        assertFalse(initKeepsLogin(params("1001", "Ann", "OTHER_SDK"), "5"));
    }

    @Test
    public void redDotHidesOnceSeenAndANewIntervalReschedulesPolling() throws InterruptedException {
        logIn();
        // One answer carries a mention seq of 3 and a nextReqTime of 120, which becomes a 120000
        // ms alarm interval.
        answers.put("/getCommunityMentionSeq", "{\"code\":1,\"obj\":{\"maxMentionSeq\":3,\"nextReqTime\":120}}");
        host.call("Poll");
        assertEquals("WeGame.ShowRedHot()", unity().get(unity().size() - 1));
        assertEquals(120000, host.alarms().peekNextScheduledAlarm().interval);
        // Opening the community and backing out counts mention 3 as seen, so the next poll, with
        // the same answer, hides the dot.
        host.call("StartBrowser");
        host.call("Back");
        host.call("Poll");
        assertEquals("WeGame.HideRedHot()", unity().get(unity().size() - 1));
    }

    @Test
    public void combatKeepsTheNoticeShutButTellsTheListener() {
        answers.put("/getLastestCommunityMsg", NOTICE);
        host.call("InitWGSdk 1001 Ann");
        // In combat, the notice check sends Unity only HideRedHot and opens no dialog.
        WegamersSDK.getInstance().setInComBat(true);
        host.call("CheckNewNoticeMessage");
        assertNull(host.dialog);
        assertEquals("[WeGame.HideRedHot()]", unity().toString());
        WegamersSDK.getInstance().setInComBat(false);
        host.call("CheckNewNoticeMessage");
        assertEquals("Season 2", host.dialogText());
        // Closing the notice dismisses it without opening the browser, so url stays null.
        host.call("Tap iv_close");
        assertFalse(host.dialog.isShowing());
        assertNull(host.url);
    }

    @Test
    public void aRefusedLoginShowsTheServersMessage() {
        // Code 0 refuses the login, and its msg is shown as a toast. No browser opens and no login
        // is saved.
        answers.put("/user/login", "{\"code\":0,\"msg\":\"account banned\"}");
        host.call("InitWGSdk 1001 Ann");
        host.call("StartBrowser");
        assertEquals("account banned", String.valueOf(host.toast));
        assertNull(host.url);
        assertNull(HttpCore.getLoginModel(host.app));
    }

    @Test
    public void aReportWithoutBodySendsNothing() throws InterruptedException {
        host.call("InitWGSdk 1001 Ann");
        // An event with a null body must not send any request.
        TagPushDiscussionClickMsg.onEvent(null);
        host.settle();
        assertEquals("", requests());
    }
}
