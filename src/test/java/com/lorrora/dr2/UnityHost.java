/*
 * Plays Unity and the Android system around MainActivity for the tests and for a manual run. start
 * resets the SDK's singletons, creates the WeGamersService, registers it for binding and puts
 * MainActivity on a stack of activities, so it must come before any call. call turns one text
 * command into a MainActivity method, an alarm, a tap or a back press, then settles. settle runs
 * the main looper, delivers started services, and pushes started activities until the work stays
 * quiet. It then records the newest dialog, browser URL and toast in the fields that tests read.
 * These fields persist from call to call.
 */
package com.lorrora.dr2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvitia.android.BrowserWebActivity;
import com.syvitia.android.WeGamersService;
import com.syvitia.android.WegamersSDK;
import com.syvitia.libstatistics.StatisticsAgent;
import com.syvitia.wegamers.sns.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The example: plays Unity and Android's system around MainActivity, one call after another.
 * <pre>
 * mvn test -Dtest=UnityHost -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8099 \
 *     -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=8099 \
 *     -Djavax.net.ssl.trustStore=target/stand-in/community.p12 -Djavax.net.ssl.trustStorePassword=changeit \
 *     "-Dunity.calls=InitWGSdk 1001 Ann; UnityCallTest hi; StartBrowser; Back; Poll; CheckNewNoticeMessage; Tap layout"
 * </pre>
 * Unity's calls: InitWGSdk account nickname, UnityCallTest msg, StartBrowser, CheckNewNoticeMessage
 * ("" for an empty argument). The system's and the player's: Poll fires the due polling alarm,
 * Tap id taps that view of the open dialog, Back closes the top activity. The tests use the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities are pushed at the head, so peek is the top activity and getLast is always the
     * MainActivity pushed by start.
     */
    final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    /**
     * One service instance receives every bind and every start command.
     */
    WeGamersService service;
    /**
     * The newest dialog seen showing. It stays set after being dismissed, so tests check
     * isShowing.
     */
    Dialog dialog;
    String url;
    CharSequence toast;
    /**
     * Set once a stop is seen and never reset.
     */
    boolean serviceStopped;
    /**
     * Counts delivered start commands from 1, as the startId argument.
     */
    private int startId;

    @Test
    public void play() {
        // Sends logs to stdout, among them the Unity messages that the UnityPlayer stub logs.
        ShadowLog.stream = System.out;
        start();
        // Without the property, only the InitWGSdk call runs. Each piece is trimmed in call.
        for (String call : System.getProperty("unity.calls", "InitWGSdk 1001 Ann").split(";")) {
            System.out.println("> " + call.trim());
            call(call);
        }
    }

    /**
     * Android starts the game: a fresh process, its service ready to bind, MainActivity on screen.
     */
    public MainActivity start() {
        try {
            // Clearing both static instances makes every start behave as a fresh process, with
            // nothing kept from an earlier test.
            java.lang.reflect.Field sdk = WegamersSDK.class.getDeclaredField("mInstance");
            java.lang.reflect.Field reports = StatisticsAgent.class.getDeclaredField("instance");
            sdk.setAccessible(true);
            reports.setAccessible(true);
            sdk.set(null, null);
            reports.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        service = Robolectric.buildService(WeGamersService.class).create().get();
        // Binding to WeGamersService then connects to this same instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WeGamersService.class), service.onBind(null));
        // setup runs the activity through create, start and resume.
        activities.push(Robolectric.buildActivity(MainActivity.class).setup());
        return main();
    }

    /**
     * If Back has popped MainActivity itself, the deque is empty and getLast throws
     * NoSuchElementException.
     */
    public MainActivity main() {
        return (MainActivity) activities.getLast().get();
    }

    public ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    public void call(String line) {
        // Two "" tokens are appended so that w[1] and w[2] always exist: "StartBrowser" gives both
        // args "", and "InitWGSdk 1001" gives arg2 "".
        String[] w = (line.trim() + " \"\" \"\"").split("\\s+");
        String arg1 = w[1].equals("\"\"") ? "" : w[1];
        String arg2 = w[2].equals("\"\"") ? "" : w[2];
        switch (w[0]) {
            case "InitWGSdk":
                main().InitWGSdk(arg1, arg2);
                break;
            case "UnityCallTest":
                main().UnityCallTest(arg1);
                break;
            case "StartBrowser":
                main().StartBrowser();
                break;
            case "CheckNewNoticeMessage":
                main().CheckNewNoticeMessage();
                break;
            case "Poll":
                // Fires only the next scheduled alarm, once per Poll.
                if (alarms().peekNextScheduledAlarm() == null) {
                    System.out.println("Android: no polling alarm");
                } else {
                    alarms().fireAlarm(alarms().peekNextScheduledAlarm());
                }
                break;
            case "Tap":
                try {
                    // The argument is a field name of R.id. An unknown name, no dialog, or no such
                    // view in the dialog is printed instead of failing.
                    dialog.findViewById(R.id.class.getField(arg1).getInt(null)).performClick();
                } catch (ReflectiveOperationException | NullPointerException e) {
                    System.out.println("Android: no view " + arg1 + " on screen");
                }
                break;
            case "Back":
                // Pops the top activity, so Back from the browser leaves MainActivity on top
                // again.
                activities.pop().pause().stop().destroy();
                break;
            default:
                throw new IllegalArgumentException("unknown call: " + line);
        }
        settle();
    }

    /**
     * Plays Android until the work settles: runs the started services and activities, and idles
     * the main looper while requests are out, for 10 s at most.
     */
    public void settle() {
        long end = System.currentTimeMillis() + 10000;
        // The loop ends after five quiet rounds in a row (each sleeps 20 ms, so at least 100 ms)
        // or at the 10-second deadline.
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            // Busy while an HTTP request is out or the main looper has queued work.
            boolean busy = requestsOut() || !shadowOf(Looper.getMainLooper()).isIdle();
            for (Intent intent, last = null; (intent = shadowOf(app).getNextStartedService()) != null; last = intent) {
                // The comparison is by identity with the previous intent only.
                if (intent != last) { // Robolectric lists a bind as a start too
                    service.onStartCommand(intent, 0, ++startId);
                }
                busy = true;
            }
            // Every started activity is built as a BrowserWebActivity, whatever component its
            // intent names.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; busy = true) {
                activities.push(Robolectric.buildActivity(BrowserWebActivity.class, intent).setup());
            }
            // At most one stopped service is taken per round.
            if (shadowOf(app).getNextStoppedService() != null) {
                serviceStopped = true;
                System.out.println("Android: " + service.getClass().getSimpleName() + " stopped");
            }
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        // Only a different dialog that is showing replaces the recorded one, so each dialog is
        // printed once.
        if (latest != null && latest != dialog && latest.isShowing()) {
            dialog = latest;
            System.out.println("screen: dialog \"" + dialogText() + "\"");
        }
        Activity top = activities.isEmpty() ? null : activities.peek().get();
        if (top instanceof BrowserWebActivity) {
            // The browser's WebView is taken as the first child of the activity's content view.
            String loaded = shadowOf((WebView) ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0))
                    .getLastLoadedUrl();
            if (loaded != null && !loaded.equals(url)) {
                url = loaded;
                System.out.println("screen: browser " + url);
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
            toast = ShadowToast.getTextOfLatestToast();
            System.out.println("screen: toast \"" + toast + "\"");
        }
    }

    public String dialogText() {
        // Throws NullPointerException when no dialog has been recorded yet.
        return ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString();
    }

    static boolean requestsOut() {
        // Requests are detected only by thread names. Since && binds tighter than ||, any "OkHttp
        // http" thread counts whatever its state, while a "pocketlive_" thread counts only while
        // RUNNABLE.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (name.startsWith("OkHttp http")
                    || name.startsWith("pocketlive_") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }
}
