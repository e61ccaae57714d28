/*
 * Runs each SDK job through UnityHost while the HostTest servers answer. Each test then checks the
 * requests sent, the Unity messages logged, the stored login, the alarms, the dialog and the
 * services.
 */
package com.lorrora.dr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.syvitia.android.HttpCore;
import com.syvitia.android.WeGamersService;
import com.syvitia.android.WegamersSDK;
import com.syvitia.android.agent.TagUsedTimeForDiscussionEvent;
import com.syvitia.libstatistics.StatisticsAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One test for each job, run the way the game runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends HostTest {

    @Test
    public void unityCallTestCallsUnityBack() {
        // The text after the call name comes back inside the Unity callback.
        host.call("UnityCallTest hi");
        assertEquals("[UnityCallTest.OnJavaCallback(hi)]", unity().toString());
    }

    @Test
    public void initWGSdkStartsTheServiceWithTheParams() {
        // An empty account id starts no service.
        host.main().InitWGSdk("", "Ann");
        assertNull(shadowOf(host.app).getNextStartedService());
        host.main().InitWGSdk("1001", "Ann");
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(WeGamersService.ACTION_INIT, intent.getAction());
        assertTrue(intent.getStringExtra(WeGamersService.EXTRA_PARAMS_JSON).contains("\"gameAccountId\":\"1001\""));
    }

    @Test
    public void loginKeepsTheLoginAndStartsPolling() throws InterruptedException {
        // The login goes out as a POST through the HTTPS tunnel with the account and SDK ids in
        // its body. The alarm interval equals the config's nextReqTime of 60 times 1000.
        answers.put("/user/login", LOGIN);
        host.call("InitWGSdk 1001 Ann");
        host.call("StartBrowser");
        String sent = requests();
        assertTrue(sent, sent.startsWith("POST https://api.community.example/gameWebApi/user/login "));
        assertTrue(sent, sent.contains("\"accountId\":\"1001\"") && sent.contains("\"sdkId\":\"YOUR_SDK_ID\""));
        assertEquals("tk", HttpCore.getLoginModel(host.app).accessToken);
        assertEquals(60000, host.alarms().peekNextScheduledAlarm().interval);
    }

    @Test
    public void pollShowsTheRedDotForNewReplies() throws InterruptedException {
        // The mention query carries uin 7 and game id 2001 from LOGIN and account id 1001 from
        // InitWGSdk; the last Unity message turns the red dot on.
        logIn();
        answers.put("/getCommunityMentionSeq", "{\"code\":1,\"obj\":{\"maxMentionSeq\":3,\"nextReqTime\":60}}");
        host.call("Poll");
        assertTrue(requests().startsWith(
                "GET https://api.community.example/gameWebApi/sns/getCommunityMentionSeq?uin=7&gameid=2001&accountid=1001&sdkid=YOUR_SDK_ID "));
        assertEquals("WeGame.ShowRedHot()", unity().get(unity().size() - 1));
    }

    @Test
    public void browserShowsTheCommunityClearsTheRedDotAndReportsTheTimeSpent() throws InterruptedException {
        answers.put("/user/login", LOGIN);
        host.call("InitWGSdk 1001 Ann");
        host.call("StartBrowser");
        // The web URL plus the token tk and the skin type 2 from the saved params.
        assertEquals("https://api.community.example?accessToken=tk&skinType=2", host.url);
        assertEquals("[WeGame.HideRedHot()]", unity().toString());
        // Draining here leaves only the time report, which is sent when Back destroys the browser.
        requests();
        host.call("Back");
        String sent = requests();
        assertTrue(sent, sent.startsWith("POST http://crash.example:86/submitText "));
        assertTrue(sent, sent.matches("(?s).*;type=UsedTimeForDiscussionEvent;length=\\d+;gameId=2001;.*"));
    }

    @Test
    public void noticeOpensItsDialogAndATapOpensItsPage() throws InterruptedException {
        // The notice query goes out before any login, hence the empty game id; lang comes from the
        // default locale.
        host.call("InitWGSdk 1001 Ann");
        answers.put("/getLastestCommunityMsg", "{\"code\":1,\"obj\":{\"msgId\":\"n1\",\"content\":\"Season 2\","
                + "\"imgUrl\":\"http://api.community.example/n1.png\",\"targetUrl\":\"http://api.community.example/post/2\"}}");
        answers.put("/user/login", LOGIN);
        host.call("CheckNewNoticeMessage");
        assertEquals("Season 2", host.dialogText());
        String sent = requests();
        assertTrue(sent, sent.contains("GET https://api.community.example/gameWebApi/msg/getLastestCommunityMsg?gameid=&sdkid=YOUR_SDK_ID&lang=en"));
        // The notice's image is downloaded through the HTTP proxy.
        assertTrue(sent, sent.contains("GET http://api.community.example/n1.png "));
        // Tapping closes the dialog, reports the click with the notice's id and target URL, and
        // opens that URL with the login's token.
        host.call("Tap layout");
        assertFalse(host.dialog.isShowing());
        assertTrue(requests().contains(";type=PushDiscussionClickMsg;msgId=n1;targetUrl=http://api.community.example/post/2;"));
        assertEquals("http://api.community.example/post/2?accessToken=tk&skinType=2", host.url);
    }

    @Test
    public void reportsWaitForTheStartThenGoOutWithTheSdkVersion() throws InterruptedException {
        // Reported before InitWGSdk starts the agent, so the item waits and goes out with the
        // first start, while uin is still empty.
        StatisticsAgent.getInstance().report(new TagUsedTimeForDiscussionEvent(120));
        host.call("InitWGSdk 1001 Ann");
        String sent = requests();
        assertTrue(sent, sent.startsWith("POST http://crash.example:86/submitText "));
        assertTrue(sent, sent.contains("\nuin=;lang=en;channel=android_sdk;version=" + WegamersSDK.ANDROID_SDK_VERTION
                + ";type=UsedTimeForDiscussionEvent;length=120;"));
    }

    @Test
    public void closingTheGameStopsPollingAndTheServiceAndClosesTheNotice() throws InterruptedException {
        // logIn has already set the polling alarm; CheckNewNoticeMessage shows the dialog that
        // Back must close.
        logIn();
        answers.put("/getLastestCommunityMsg", "{\"code\":1,\"obj\":{\"msgId\":\"n1\",\"content\":\"Season 2\"}}");
        host.call("CheckNewNoticeMessage");
        assertNotNull(host.alarms().peekNextScheduledAlarm());
        host.call("Back");
        assertNull(host.alarms().peekNextScheduledAlarm());
        assertTrue(host.serviceStopped);
        assertFalse(host.dialog.isShowing());
    }
}
