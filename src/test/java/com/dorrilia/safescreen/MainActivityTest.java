/*
 * Checks MainActivity's status text, the start of the monitor service and the three buttons that
 * send the user to system screens. Usage access is held by AppOpsManager, overlay permission by
 * ShadowSettings, the PIN flag by PinActivity's preferences and the admin by DevicePolicyManager.
 * Each test flips these fakes between resumes or clicks to walk the activity through its branches.
 */
package com.dorrilia.safescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the usage-stats op for this process's uid and package to allowed or ignored; static and
     * package-private so other test classes in the package can call it.
     */
    static void setUsageAccess(Context context, boolean granted) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * Every test starts with usage access denied, so the granted branch is reached only where a
     * test grants it itself.
     */
    @Before
    public void denyUsageAccess() {
        setUsageAccess(app, false);
    }

    private void activateAdmin() {
        // Marks the app's own receiver as active admin, the same component the admin button asks
        // Android to enable.
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, SafeScreenAdminReceiver.class));
    }

    @Test
    public void statusTellsPermissionsPinAndAdminAndStartsMonitorOnlyWithBoth() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = controller.get().findViewById(R.id.tvStatus);
        assertEquals("> SYS_STATUS: WARNING\n> PERMISSIONS: MISSING\n> PIN_LOCK: NOT SET ⚠\n"
                + "> UNINSTALL_BLOCK: OFF ⚠", status.getText().toString());

        // Overlay alone is not enough: after a resume with overlay granted but usage access still
        // denied, no service is started.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());

        setUsageAccess(app, true);
        app.getSharedPreferences(PinActivity.PREFS_PIN, Context.MODE_PRIVATE).edit()
                .putBoolean(PinActivity.KEY_PIN_SET, true).commit();
        activateAdmin();
        // The pause and resume make the activity rebuild its status from the fakes and decide
        // again whether to start the monitor.
        controller.pause().resume();
        assertEquals("> SYS_STATUS: ACTIVE\n> PERMISSIONS: GRANTED\n> PIN_LOCK: ENABLED\n"
                + "> UNINSTALL_BLOCK: ACTIVE", status.getText().toString());
        // The service is started only once both usage access and overlay are granted.
        assertEquals(AppMonitorService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void permissionsButtonAsksUsageAccessThenOverlayThenConfirms() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each click asks for the first permission still missing: usage access first, then
        // overlay, and with both granted it starts nothing and only toasts.
        activity.findViewById(R.id.btnPermissions).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        setUsageAccess(app, true);
        activity.findViewById(R.id.btnPermissions).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The overlay request names this app through a package: URI, so the settings screen opens
        // on its entry.
        assertEquals(Uri.parse("package:" + app.getPackageName()), overlay.getData());

        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.btnPermissions).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("All permissions granted!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activateAdminAsksAndroidUntilActive() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // While the receiver is inactive the click opens the system add-admin screen naming
        // SafeScreenAdminReceiver; once active it only shows a toast.
        activity.findViewById(R.id.btnActivateAdmin).performClick();
        Intent ask = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertEquals(new ComponentName(app, SafeScreenAdminReceiver.class),
                ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName.class));

        activateAdmin();
        activity.findViewById(R.id.btnActivateAdmin).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("> ADMIN: Already active!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void userManualOpensTheManual() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnUserManual).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://manual.example/home-page"), view.getData());
    }
}
