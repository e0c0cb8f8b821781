/*
 * Runs as a foreground service that polls, every 200 ms, for the package most recently used
 * according to usage statistics, and opens BlockScreenActivity when that package should be
 * blocked. Each poll re-reads the shared preference file written by BlockedAppsActivity,
 * CustomAppBlockActivity and TimerActivity, so settings saved in those screens apply on the next
 * poll without restarting the service. An active timer whose end time has passed blocks every
 * other app before any per-app rule is checked. The polling loop starts in onCreate and is stopped
 * in onDestroy by removing the posted runnable.
 */
package com.dorrilia.safescreen;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class AppMonitorService extends Service {

    private static final String CHANNEL_ID = "FocusGuardChannel";
    /**
     * Each poll queries usage stats and reads preferences, so a smaller value means more work per
     * second, while a larger one leaves a blocked app visible for longer before the block screen
     * opens.
     */
    private static final int CHECK_INTERVAL_MS = 200;

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the service;
     * Android creates services on the main thread, so the checks and startActivity calls run
     * there.
     */
    private Handler handler = new Handler();
    private Runnable checkRunnable;
    private String lastBlockedApp = "";

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // Android 14 and later take an explicit foreground service type here; both branches use
        // notification id 1 and the same notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(1, buildNotification());
        }
        startMonitoring();
    }
    private void startMonitoring() {
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                checkCurrentApp();
                // Reposts itself only after the check finishes, so runs are 200 ms apart plus the
                // check's own duration; an exception thrown by checkCurrentApp would skip the
                // repost and stop the loop.
                handler.postDelayed(this, CHECK_INTERVAL_MS);
            }
        };
        // The first check runs on the next pass of the message loop rather than after a full
        // interval.
        handler.post(checkRunnable);
    }

    private void checkCurrentApp() {
        String currentApp = getForegroundApp();
        // Skips this app's own package, which includes the block screen it opens, so the block
        // screen does not block itself.
        if (currentApp == null || currentApp.equals(getPackageName())) return;

        SharedPreferences prefs = getSharedPreferences(BlockedAppsActivity.PREFS_NAME, MODE_PRIVATE);

        boolean timerActive = prefs.getBoolean(TimerActivity.KEY_TIMER_ACTIVE, false);
        // The end time is an epoch millisecond value; with the flag set and no end time stored,
        // the default of 0 is already past, so every other app is blocked. Example: end 10000 and
        // now 10001 blocks, and the return stops the per-app message from showing.
        if (timerActive) {
            long endTime = prefs.getLong(TimerActivity.KEY_TIMER_END_TIME, 0);
            if (System.currentTimeMillis() > endTime) {
                showBlockScreen("TIME_LIMIT_REACHED\naccess_level = DENIED");
                return;
            }
        }

        boolean blocked = isAppBlocked(currentApp, prefs);

        if (blocked) {
            showBlockScreen("APP_BLOCKED\npackage = " + currentApp + "\naccess_level = DENIED");
            lastBlockedApp = currentApp;
        } else {
            lastBlockedApp = "";
        }
    }

    /**
     * Checks each enabled category in turn and returns true at the first hit; category rules match
     * fragments of the name, while custom entries must equal the whole package name.
     */
    private boolean isAppBlocked(String packageName, SharedPreferences prefs) {
        // Matching is by substring, except the short "imo", which must be a whole dot-separated part
        // of the name so that names merely containing those letters don't match.
        if (prefs.getBoolean(BlockedAppsActivity.KEY_BLOCK_INSTAGRAM, false) && packageName.contains("instagram"))
            return true;
        // contains is case-sensitive, so these lowercase fragments match only lowercase letters in
        // the package name.
        if (prefs.getBoolean(BlockedAppsActivity.KEY_BLOCK_TIKTOK, false) && (
                packageName.contains("tiktok") || packageName.contains("musically")))
            return true;
        if (prefs.getBoolean(BlockedAppsActivity.KEY_BLOCK_FACEBOOK, false) && (
                packageName.contains("facebook") || packageName.contains("katana")))
            return true;
        if (prefs.getBoolean(BlockedAppsActivity.KEY_BLOCK_YOUTUBE, false) && packageName.contains("youtube"))
            return true;
        if (prefs.getBoolean(BlockedAppsActivity.KEY_BLOCK_SNAPCHAT, false) && packageName.contains("snapchat"))
            return true;
        if (prefs.getBoolean(BlockedAppsActivity.KEY_BLOCK_WHATSAPP, false) && packageName.contains("whatsapp"))
            return true;
        // Example: "com.imo.android" becomes ".com.imo.android.", which contains ".imo." and
        // matches; "com.imoji" becomes ".com.imoji.", which does not.
        if (prefs.getBoolean(BlockedAppsActivity.KEY_BLOCK_IMO, false) && ("." + packageName + ".").contains(".imo."))
            return true;
        if (prefs.getBoolean(BlockedAppsActivity.KEY_BLOCK_ADULT, false) && (
                packageName.contains("pornhub") || packageName.contains("xvideo")
                        || packageName.contains("xnxx") || packageName.contains("adult")))
            return true;

        // The stored value is a comma-separated string written by CustomAppBlockActivity; entries
        // are trimmed and blank ones skipped, so "a.b, ,c.d" checks only a.b and c.d.
        String customList = prefs.getString(CustomAppBlockActivity.KEY_CUSTOM_APPS, "");
        if (!customList.isEmpty()) {
            for (String custom : customList.split(",")) {
                String trimmed = custom.trim();
                if (!trimmed.isEmpty() && packageName.equals(trimmed))
                    return true;
            }
        }
        return false;
    }

    private void showBlockScreen(String message) {
        Intent intent = new Intent(this, BlockScreenActivity.class);
        intent.putExtra("message", message);
        // A service context needs NEW_TASK to start an activity; SINGLE_TOP with CLEAR_TOP reuses
        // a block screen already on top, delivering the new message to it through onNewIntent
        // instead of stacking a new one on every poll.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        startActivity(intent);
    }

    private String getForegroundApp() {
        UsageStatsManager usageManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        // Asks for stats over the last 3 seconds; the daily buckets returned overlap that window.
        // Without usage-access permission the list comes back empty and the method returns null.
        List<UsageStats> stats = usageManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, now - 3000, now);

        if (stats == null || stats.isEmpty()) return null;

        // Keyed by lastTimeUsed, so the largest key is the most recent app. Example: a used at 500
        // and b at 900 gives lastKey 900, so b. Entries with the same timestamp keep only the one
        // put last.
        SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();
        for (UsageStats usageStats : stats)
            sortedMap.put(usageStats.getLastTimeUsed(), usageStats);

        if (sortedMap.isEmpty()) return null;
        return sortedMap.get(sortedMap.lastKey()).getPackageName();
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("FocusGuard ACTIVE")
                .setContentText("> monitoring all apps...")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    private void createNotificationChannel() {
        // Channels exist only from Android 8.0; creating one with an existing id again does not
        // reset the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "FocusGuard Monitor", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY has the system recreate the service after it is killed; onCreate then
        // restarts the notification and polling, which do not use the intent, since it may be null
        // on such a restart.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the callback ends the self-reposting loop; otherwise polling would continue
        // after the service is destroyed.
        if (handler != null && checkRunnable != null) {
            handler.removeCallbacks(checkRunnable);
        }
    }
}
