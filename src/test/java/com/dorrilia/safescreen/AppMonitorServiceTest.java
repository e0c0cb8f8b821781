/*
 * Drives AppMonitorService under Robolectric by faking usage stats for the app in front, seeding
 * the settings preferences and stepping the main looper so the service's checks run. Each test
 * writes the keys the settings screens use, reports one package as last used, then reads the next
 * activity the application started to see whether a block screen was raised, with which message
 * and with which flags. The last test feeds BlockScreenActivity intents directly and follows its
 * go-home button.
 */
package com.dorrilia.safescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppMonitorServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the settings screens write, so whatever a test puts here is what
     * the service acts on at its next check.
     */
    private final SharedPreferences prefs =
            app.getSharedPreferences(BlockedAppsActivity.PREFS_NAME, Context.MODE_PRIVATE);

    /** Reports the package as the one last used, as Android's usage stats do for the app in front. */
    private void inFront(String packageName) {
        // The usage window ends at the current time and opens one second earlier, so a record
        // added later in the same test carries a larger last-used time and becomes the app in
        // front.
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(packageName)
                        .setFirstTimeStamp(now - 1000).setLastTimeStamp(now).setLastTimeUsed(now).build());
    }

    /** Starts the service, lets its first check run and returns the block screen it raised, if any. */
    private Intent firstCheck() {
        ServiceController<AppMonitorService> service = Robolectric.buildService(AppMonitorService.class).create();
        // One idle runs only work already due on the main looper, which is the first check but not
        // the next one 200 ms later.
        shadowOf(Looper.getMainLooper()).idle();
        Intent raised = shadowOf(app).getNextStartedActivity();
        // Destroying before returning stops the repeating check, so it cannot raise more screens
        // into a later call of this helper.
        service.destroy();
        return raised;
    }

    private static void assertBlockScreen(String message, Intent raised) {
        assertEquals(BlockScreenActivity.class.getName(), raised.getComponent().getClassName());
        assertEquals(message, raised.getStringExtra("message"));
        // The flags must match exactly: a new task, because the service starts the screen from
        // outside any activity, plus SINGLE_TOP and CLEAR_TOP, so an open block screen is reused
        // and gets the message through onNewIntent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP,
                raised.getFlags());
    }

    @Test
    public void blockedCategoryIsCheckedInForegroundEvery200msUntilDestroyed() {
        prefs.edit().putBoolean(BlockedAppsActivity.KEY_BLOCK_TIKTOK, true).commit();
        inFront("com.zhiliaoapp.musically");
        ServiceController<AppMonitorService> service = Robolectric.buildService(AppMonitorService.class).create();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("FocusGuard ACTIVE", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1073741824, service.get().getForegroundServiceType());

        shadowOf(Looper.getMainLooper()).idle();
        assertBlockScreen("APP_BLOCKED\npackage = com.zhiliaoapp.musically\naccess_level = DENIED",
                shadowOf(app).getNextStartedActivity());
        // The first check has already run; 199 ms more of looper time must start nothing, and the
        // 200th millisecond must start the next, which pins the interval at exactly 200 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(BlockScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        service.destroy();
        // A full second after destroy, which would hold five checks at the 200 ms rate, must start
        // no activity at all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void customPackageIsBlockedOnExactMatch() {
        // Entries are comma-separated with a space after the comma, so com.game only matches if
        // the service trims each entry.
        prefs.edit().putString(CustomAppBlockActivity.KEY_CUSTOM_APPS, "com.other, com.game").commit();
        inFront("com.game");
        assertBlockScreen("APP_BLOCKED\npackage = com.game\naccess_level = DENIED", firstCheck());
    }

    @Test
    public void expiredTimerBlocksAnyApp() {
        // An end time of 1 ms after the epoch is long past, so the timer counts as expired; the
        // message names no package because the timer blocks whatever is in front.
        prefs.edit().putBoolean(TimerActivity.KEY_TIMER_ACTIVE, true).putLong(TimerActivity.KEY_TIMER_END_TIME, 1).commit();
        inFront("com.calculator");
        assertBlockScreen("TIME_LIMIT_REACHED\naccess_level = DENIED", firstCheck());
    }

    @Test
    public void unblockedAppsOwnAppAndStoppedTimerAreLeftAlone() throws InterruptedException {
        // Three near misses at once: the app in front only starts with a listed name, the category
        // flag set belongs to a different app, and the timer end is past while the active flag is
        // still unset.
        prefs.edit().putString(CustomAppBlockActivity.KEY_CUSTOM_APPS, "com.game")
                .putBoolean(BlockedAppsActivity.KEY_BLOCK_YOUTUBE, true)
                .putLong(TimerActivity.KEY_TIMER_END_TIME, 1).commit();
        inFront("com.game.extra");
        assertNull(firstCheck());

        // The timer is now active and expired, yet with the app's own package in front nothing is
        // raised, so the service passes its own app before the timer rule applies.
        prefs.edit().putBoolean(TimerActivity.KEY_TIMER_ACTIVE, true).commit();
        Thread.sleep(5); // the service takes the app last used by the wall clock
        inFront(app.getPackageName());
        assertNull(firstCheck());
    }

    @Test
    public void blockScreenShowsEachMessageAndGoesHome() {
        Intent raised = new Intent(app, BlockScreenActivity.class).putExtra("message", "APP_BLOCKED");
        ActivityController<BlockScreenActivity> controller = Robolectric.buildActivity(BlockScreenActivity.class, raised).setup();
        BlockScreenActivity screen = controller.get();
        TextView message = screen.findViewById(R.id.tvBlockMessage);
        assertEquals("APP_BLOCKED", message.getText().toString());

        // The second message arrives through newIntent on the same activity, so the TextView
        // already found must change without a new screen being built.
        controller.newIntent(new Intent(app, BlockScreenActivity.class).putExtra("message", "TIME_LIMIT_REACHED"));
        assertEquals("TIME_LIMIT_REACHED", message.getText().toString());

        screen.findViewById(R.id.btnGoHome).performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        // The home intent must carry exactly the home category and no other.
        assertEquals(java.util.Set.of(Intent.CATEGORY_HOME), home.getCategories());
    }
}
