/*
 * Device, process and scheduling helpers: device identity strings, the first IPv4 address, the
 * version code and process name, repeating service alarms, and immersive full screen.
 * startPollingService and stopPollingService build an equal PendingIntent, so a stop cancels the
 * alarm that a matching start set.
 */
package com.syvitia.android.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class WeGamersUtil {

    public static class P2PNetInfo {
        public String strIP = "";
    }

    /**
     * Falls back to the given context when it has no application context.
     */
    public static Context getAppContext(Context context) {
        Context app = context.getApplicationContext();
        return app != null ? app : context;
    }

    /**
     * ANDROID_ID can be null, so an empty string stands in and callers never get null.
     */
    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    public static String getSystemModel() {
        return String.valueOf(Build.MODEL);
    }

    public static String getDeviceBrand() {
        return String.valueOf(Build.BRAND);
    }

    /**
     * The device's IPv4 address on its first active network, "" with none.
     */
    public static P2PNetInfo getNetWorkTypeIP(Context context) {
        P2PNetInfo info = new P2PNetInfo();
        try {
            // getNetworkInterfaces can return null. Collections.list then throws
            // NullPointerException, which is caught below and leaves the address empty.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Down and loopback interfaces are skipped. The first IPv4 address of the first
                // remaining interface wins, and IPv6 addresses are passed over.
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        info.strIP = address.getHostAddress();
                        return info;
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            MLog.e("getNetWorkTypeIP " + e);
        }
        return info;
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Matches the running processes against this process's pid; returns null when the list is
     * unavailable or has no match.
     */
    public static String getCurProcessName(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null && manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        return null;
    }

    /**
     * Alarms match their PendingIntent by component, action and request code 0, so start and stop
     * with the same class and action address the same alarm. FLAG_UPDATE_CURRENT reuses one
     * PendingIntent, and FLAG_IMMUTABLE stops senders from changing its intent.
     */
    private static PendingIntent getPollingIntent(Context context, Class<?> cls, String action) {
        Intent intent = new Intent(context, cls);
        intent.setAction(action);
        return PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 开启轮询: 每 seconds 秒以 action 启动服务 cls
     */
    public static void startPollingService(Context context, int seconds, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Multiplying by 1000L keeps the math in long: 60 s gives 60000 ms, and large values
        // cannot overflow int.
        long interval = seconds * 1000L;
        // The first alarm fires one interval from now. ELAPSED_REALTIME_WAKEUP counts time asleep
        // and wakes the device. A new alarm for an equal PendingIntent replaces the old one.
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                interval, getPollingIntent(context, cls, action));
    }

    public static void stopPollingService(Context context, Class<?> cls, String action) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(getPollingIntent(context, cls, action));
    }

    public static void fullScreenImmersive(View view) {
        // Lays the view out behind the system bars and hides the status and navigation bars; with
        // IMMERSIVE_STICKY a swipe shows them only briefly.
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
