/*
 * Covers the three settings screens that write BlockedAppsActivity's preferences file: category
 * checkboxes, the custom package list and the timer. Each test drives the real layouts by setting
 * views and clicking, then reads the preferences and a freshly built activity to see that what was
 * saved is shown again. The custom-list test installs fake packages through Robolectric's package
 * manager so the screen has apps to list.
 */
package com.dorrilia.safescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(BlockedAppsActivity.PREFS_NAME, Context.MODE_PRIVATE);

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void categoriesAreSavedAndShownTickedAgain() {
        BlockedAppsActivity screen = Robolectric.buildActivity(BlockedAppsActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.cbInstagram)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.cbImo)).setChecked(true);
        screen.findViewById(R.id.btnSave).performClick();
        assertTrue(prefs.getBoolean(BlockedAppsActivity.KEY_BLOCK_INSTAGRAM, false));
        assertTrue(prefs.getBoolean(BlockedAppsActivity.KEY_BLOCK_IMO, false));
        // Unticked categories are read with a default of true, so this passes only if save writes
        // an explicit false for each unticked box.
        assertFalse(prefs.getBoolean(BlockedAppsActivity.KEY_BLOCK_TIKTOK, true));

        // A new activity instance must restore the ticks from preferences, since it has no saved
        // instance state to draw on.
        BlockedAppsActivity reopened = Robolectric.buildActivity(BlockedAppsActivity.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.cbInstagram)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.cbImo)).isChecked());
        assertFalse(((CheckBox) reopened.findViewById(R.id.cbAdult)).isChecked());
    }

    private static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The nonLocalizedLabel gives the label the package manager returns without any string
        // resource.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The label text, then the toggle, of each installed-app row; or each chip's text and [X]. */
    private static TextView cell(Activity screen, int container, int row, int cell) {
        LinearLayout rows = screen.findViewById(container);
        return (TextView) ((LinearLayout) rows.getChildAt(row)).getChildAt(cell);
    }

    private static void addByHand(Activity screen, String packageName) {
        ((EditText) screen.findViewById(R.id.etManualPackage)).setText(packageName);
        screen.findViewById(R.id.btnAddManual).performClick();
    }

    @Test
    public void customListTogglesAddsByHandRemovesChipsAndPersists() {
        install("com.zeta", "Zeta", 0);
        install("com.alpha", "alpha", 0);
        // FLAG_SYSTEM marks this app as a system app, and the screen leaves it out of the list.
        install("com.system", "System", ApplicationInfo.FLAG_SYSTEM);
        CustomAppBlockActivity screen = Robolectric.buildActivity(CustomAppBlockActivity.class).setup().get();
        LinearLayout list = screen.findViewById(R.id.listContainer);
        // The system app is left out, and the two user apps are sorted by label ignoring case, so
        // lowercase alpha comes before Zeta.
        assertEquals(2, list.getChildCount());
        assertEquals("alpha\ncom.alpha", cell(screen, R.id.listContainer, 0, 0).getText().toString());
        assertEquals("Zeta\ncom.zeta", cell(screen, R.id.listContainer, 1, 0).getText().toString());
        LinearLayout chips = screen.findViewById(R.id.blockedContainer);
        // With nothing blocked the chip area holds a single placeholder line.
        assertEquals("> NO_CUSTOM_APPS_BLOCKED", ((TextView) chips.getChildAt(0)).getText().toString());

        // A toggle click blocks the package at once, with no save button: its toggle text flips
        // and a chip appears.
        cell(screen, R.id.listContainer, 0, 1).performClick();
        assertEquals("[UNBLOCK]", cell(screen, R.id.listContainer, 0, 1).getText().toString());
        assertEquals("> com.alpha", cell(screen, R.id.blockedContainer, 0, 0).getText().toString());

        // Input that is blank after trimming is refused with a toast.
        addByHand(screen, "  ");
        assertEquals("Package name লিখুন!", ShadowToast.getTextOfLatestToast());
        addByHand(screen, "com.manual");
        addByHand(screen, "com.alpha");
        assertEquals("Already blocked!", ShadowToast.getTextOfLatestToast());
        // The list is stored comma-joined without spaces in the order added, and duplicates are
        // refused, so com.alpha appears once.
        assertEquals("com.alpha,com.manual", prefs.getString(CustomAppBlockActivity.KEY_CUSTOM_APPS, null));

        // Removing the chip drops the package from the saved list and resets its row toggle,
        // keeping both views in step.
        cell(screen, R.id.blockedContainer, 0, 1).performClick();
        assertEquals("com.manual", prefs.getString(CustomAppBlockActivity.KEY_CUSTOM_APPS, null));
        assertEquals("[BLOCK]", cell(screen, R.id.listContainer, 0, 1).getText().toString());
        // Two clicks on the same toggle block and then unblock Zeta, leaving the saved list as it
        // was.
        cell(screen, R.id.listContainer, 1, 1).performClick();
        cell(screen, R.id.listContainer, 1, 1).performClick();
        assertEquals("com.manual", prefs.getString(CustomAppBlockActivity.KEY_CUSTOM_APPS, null));

        install("com.beta", "Beta", 0);
        // Refresh rebuilds the list from the package manager, picking up the app installed after
        // the screen opened as a third row.
        screen.findViewById(R.id.btnRefreshApps).performClick();
        assertEquals(3, list.getChildCount());

        CustomAppBlockActivity reopened = Robolectric.buildActivity(CustomAppBlockActivity.class).setup().get();
        assertEquals("> com.manual", cell(reopened, R.id.blockedContainer, 0, 0).getText().toString());
    }

    @Test
    public void timerStartsWithTheChosenTimeStopsAndExpires() {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        NumberPicker minutes = timer.findViewById(R.id.pickerMinute);
        // With the minute picker at 0 the start is refused with a toast and the active key is
        // never written.
        minutes.setValue(0);
        timer.findViewById(R.id.btnStartTimer).performClick();
        assertEquals("Please select at least 1 minute!", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains(TimerActivity.KEY_TIMER_ACTIVE));

        ((NumberPicker) timer.findViewById(R.id.pickerDay)).setValue(1);
        minutes.setValue(30);
        long before = System.currentTimeMillis();
        timer.findViewById(R.id.btnStartTimer).performClick();
        // Expected length for 1 day and 30 minutes: (24 * 60 + 30) = 1470 minutes, times 60000
        // gives 88,200,000 ms; the saved end must lie that far after the click window.
        long span = (24 * 60 + 30) * 60 * 1000L;
        long end = prefs.getLong(TimerActivity.KEY_TIMER_END_TIME, 0);
        assertTrue(end >= before + span && end <= System.currentTimeMillis() + span);
        assertTrue(prefs.getBoolean(TimerActivity.KEY_TIMER_ACTIVE, false));
        // A second may tick by before the status is drawn, so either 30m 0s or 29m 59s is
        // accepted.
        assertTrue(text(timer, R.id.tvTimerStatus).matches("> TIMER: RUNNING\n> REMAINING: 1d (30m 0s|29m 59s)\n> STATUS: ACTIVE"));

        timer.findViewById(R.id.btnStopTimer).performClick();
        // Read with a default of true, so this passes only if stop writes the flag as false.
        assertFalse(prefs.getBoolean(TimerActivity.KEY_TIMER_ACTIVE, true));
        assertEquals("> TIMER: INACTIVE\n> STATUS: STANDBY", text(timer, R.id.tvTimerStatus));

        // An active timer whose end time is long past must show the expired status as soon as the
        // screen opens.
        prefs.edit().putBoolean(TimerActivity.KEY_TIMER_ACTIVE, true).putLong(TimerActivity.KEY_TIMER_END_TIME, 1).commit();
        TimerActivity expired = Robolectric.buildActivity(TimerActivity.class).setup().get();
        assertEquals("> TIMER: EXPIRED\n> TIME_LIMIT: REACHED\n> STATUS: LOCKED", text(expired, R.id.tvTimerStatus));
    }
}
