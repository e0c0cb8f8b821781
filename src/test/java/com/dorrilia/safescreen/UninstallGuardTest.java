/*
 * Tests the device-admin guard against uninstalling: SafeScreenAdminReceiver's toasts and disable
 * request, and UninstallBlockActivity, which asks for the saved PIN before it removes the admin.
 * Admin state is faked through DevicePolicyManager's shadow, while the PIN and the lockout live in
 * PinActivity's preferences, which both PIN screens read, so wrong entries on one lock the other
 * too.
 */
package com.dorrilia.safescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UninstallGuardTest {

    /**
     * UninstallBlockActivity has its own keypad ids, indexed by digit as in PinActivityTest.
     */
    private static final int[] DIGITS = {R.id.ubtn0, R.id.ubtn1, R.id.ubtn2, R.id.ubtn3, R.id.ubtn4,
            R.id.ubtn5, R.id.ubtn6, R.id.ubtn7, R.id.ubtn8, R.id.ubtn9};

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void adminReceiverToastsAndSendsDisableRequestsToThePinScreen() {
        app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        // Idling the main looper delivers the broadcast before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("> DEVICE_ADMIN: ACTIVATED", ShadowToast.getTextOfLatestToast());

        SafeScreenAdminReceiver receiver = new SafeScreenAdminReceiver();
        // Calling the callback directly both returns the warning text and starts the PIN screen;
        // its flags are exactly NEW_TASK because a receiver has no task to start it in.
        CharSequence warning = receiver.onDisableRequested(app, new Intent());
        assertEquals("> WARNING: Deactivating will allow uninstall!\n> PIN required to proceed.", warning);
        Intent pinScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(UninstallBlockActivity.class.getName(), pinScreen.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, pinScreen.getFlags());

        receiver.onDisabled(app, new Intent());
        assertEquals("> DEVICE_ADMIN: DEACTIVATED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedPinRemovesTheAdminAndAWrongOneKeepsIt() {
        // Only the PIN is stored, without the set flag, and both PIN screens still check against
        // it.
        app.getSharedPreferences(PinActivity.PREFS_PIN, Context.MODE_PRIVATE).edit()
                .putString(PinActivity.KEY_PIN, "1234").commit();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, SafeScreenAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        UninstallBlockActivity screen = Robolectric.buildActivity(UninstallBlockActivity.class).setup().get();
        TextView display = screen.findViewById(R.id.tvUninstallPinDisplay);
        TextView error = screen.findViewById(R.id.tvUninstallError);

        screen.findViewById(DIGITS[1]).performClick();
        screen.findViewById(DIGITS[2]).performClick();
        screen.findViewById(R.id.ubtnBackspace).performClick();
        assertEquals("●  ○  ○  ○", display.getText().toString());
        screen.findViewById(R.id.ubtnClear).performClick();
        assertEquals("○  ○  ○  ○", display.getText().toString());

        // Four wrong digits finish an entry: the error shows, the dots clear and the admin stays
        // active.
        for (int i = 0; i < 4; i++) screen.findViewById(DIGITS[9]).performClick();
        assertEquals("> ERROR: Wrong PIN. Uninstall blocked.", error.getText().toString());
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("○  ○  ○  ○", display.getText().toString());
        assertTrue(dpm.isAdminActive(admin));

        // Back is swallowed, so the screen cannot be dismissed without the PIN.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());

        // The right PIN hides the error, removes the admin through DevicePolicyManager and
        // finishes the screen.
        for (char c : "1234".toCharArray()) screen.findViewById(DIGITS[c - '0']).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertFalse(dpm.isAdminActive(admin));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fiveWrongPinsOnEitherPinScreenLockOutTheSavedPinOnBoth() {
        SharedPreferences prefs = app.getSharedPreferences(PinActivity.PREFS_PIN, Context.MODE_PRIVATE);
        prefs.edit().putString(PinActivity.KEY_PIN, "1234").commit();
        DevicePolicyManager dpm = app.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(app, SafeScreenAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        PinActivity pin = Robolectric.buildActivity(PinActivity.class,
                new Intent(app, PinActivity.class).putExtra("target", PinActivity.TARGET_TIMER)).setup().get();
        UninstallBlockActivity screen = Robolectric.buildActivity(UninstallBlockActivity.class).setup().get();

        // Sixteen presses of 9 make four wrong entries on PinActivity.
        for (int i = 0; i < 16; i++) pin.findViewById(R.id.btn9).performClick();
        // A fifth wrong entry, made on the other screen, reaches the limit, so the count is shared
        // through preferences.
        for (int i = 0; i < 4; i++) screen.findViewById(DIGITS[9]).performClick();
        // Even the correct PIN is now refused and the admin stays active.
        for (char c : "1234".toCharArray()) screen.findViewById(DIGITS[c - '0']).performClick();
        assertEquals("> LOCKED: Too many wrong PINs. Try again later.",
                ((TextView) screen.findViewById(R.id.tvUninstallError)).getText().toString());
        assertTrue(dpm.isAdminActive(admin));
        assertFalse(screen.isFinishing());

        // PinActivity refuses the right PIN as well and starts no target screen, so the lockout is
        // read from shared storage rather than held per activity.
        for (int id : new int[] {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4}) pin.findViewById(id).performClick();
        assertEquals("> LOCKED: Too many wrong PINs. Try again later.",
                ((TextView) pin.findViewById(R.id.tvPinError)).getText().toString());
        assertNull(shadowOf(pin).getNextStartedActivity());

        // Moving the lockout end 1 ms into the past ends it, and the right PIN then removes the
        // admin.
        prefs.edit().putLong(PinActivity.KEY_LOCKED_UNTIL, System.currentTimeMillis() - 1).commit();
        for (char c : "1234".toCharArray()) screen.findViewById(DIGITS[c - '0']).performClick();
        assertFalse(dpm.isAdminActive(admin));
    }
}
