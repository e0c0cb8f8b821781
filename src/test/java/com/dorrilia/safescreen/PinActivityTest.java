/*
 * Exercises PinActivity through the dashboard buttons that open it: setting a PIN twice plus a
 * recovery answer, guarding the settings screens, recovering a forgotten PIN and the four-digit
 * keypad. The helpers click a MainActivity button, take the PinActivity intent it started and
 * build the activity from that intent, so each PinActivity gets exactly the extras the dashboard
 * put in. State lives in PinActivity's preferences file, which savePin fills directly with the PIN
 * 1234 and the answer rex.
 */
package com.dorrilia.safescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PinActivityTest {

    /**
     * Button ids indexed by digit, so DIGITS[c - '0'] maps a typed character to its key; only the
     * characters 0 to 9 are valid input to type.
     */
    private static final int[] DIGITS = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
            R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9};

    private final SharedPreferences pinPrefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences(PinActivity.PREFS_PIN, Context.MODE_PRIVATE);

    /** Clicks a dashboard button and opens the PinActivity it starts. */
    private static PinActivity openPin(MainActivity main, int button) {
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Fails unless the click started PinActivity, so a guarded screen opened directly without
        // asking for the PIN is caught here.
        assertEquals(PinActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PinActivity.class, intent).setup().get();
    }

    private static void type(Activity pin, String digits) {
        // Every four digits complete one entry, so a longer string walks through several entries
        // in a single call.
        for (char c : digits.toCharArray()) pin.findViewById(DIGITS[c - '0']).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void answer(PinActivity pin, String answer) {
        ((EditText) pin.findViewById(R.id.etSecretAnswer)).setText(answer);
        pin.findViewById(R.id.btnConfirmRecover).performClick();
    }

    private void savePin() {
        // The answer is stored already lower-case, matching how setup saves a typed answer after
        // trimming and lowering it.
        pinPrefs.edit().putString(PinActivity.KEY_PIN, "1234").putBoolean(PinActivity.KEY_PIN_SET, true)
                .putString(PinActivity.KEY_SECRET_ANS, "rex").commit();
    }

    @Test
    public void setPinFromDashboardAsksTwiceThenForAnAnswer() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PinActivity pin = openPin(main.get(), R.id.btnSetPin);
        assertEquals("SET_PIN.exe", text(pin, R.id.tvPinTitle));

        type(pin, "1234");
        assertEquals("CONFIRM_PIN.exe", text(pin, R.id.tvPinTitle));
        // A mismatched confirmation sends the flow back to the first entry with an error, not to
        // another confirmation try.
        type(pin, "9999");
        assertEquals("SET_PIN.exe", text(pin, R.id.tvPinTitle));
        assertEquals("> ERROR: PINs do not match. Try again.", text(pin, R.id.tvPinError));
        assertEquals(View.VISIBLE, pin.findViewById(R.id.tvPinError).getVisibility());

        // Eight digits: 1234 as a fresh first entry and 1234 again as its confirmation, after
        // which the recovery-answer panel is shown.
        type(pin, "12341234");
        assertEquals(View.VISIBLE, pin.findViewById(R.id.layoutRecover).getVisibility());
        // Spaces are trimmed and case lowered before saving, so " Rex " is stored as rex, and the
        // activity finishes only once the answer is saved.
        answer(pin, " Rex ");
        assertEquals("1234", pinPrefs.getString(PinActivity.KEY_PIN, null));
        assertTrue(pinPrefs.getBoolean(PinActivity.KEY_PIN_SET, false));
        assertEquals("rex", pinPrefs.getString(PinActivity.KEY_SECRET_ANS, null));
        assertTrue(pin.isFinishing());

        // The dashboard reads the PIN flag again on resume, so the new PIN shows in the status
        // after a pause and resume.
        main.pause().resume();
        assertTrue(text(main.get(), R.id.tvStatus).contains("> PIN_LOCK: ENABLED"));
    }

    @Test
    public void guardedScreensOpenAtOnceWithoutPinAndAfterTheRightPinWithOne() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no PIN the guarded button opens its screen at once and only shows a tip.
        main.findViewById(R.id.btnBlockedApps).performClick();
        assertEquals("Tip: Set a PIN to protect settings!", ShadowToast.getTextOfLatestToast());
        assertEquals(BlockedAppsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        savePin();
        int[] buttons = {R.id.btnBlockedApps, R.id.btnTimer, R.id.btnCustomBlock};
        Class<?>[] screens = {BlockedAppsActivity.class, TimerActivity.class, CustomAppBlockActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            PinActivity pin = openPin(main, buttons[i]);
            // A wrong PIN shows the error, empties the dots and starts nothing, and the same
            // activity then still accepts the right PIN.
            type(pin, "0000");
            assertEquals("> ERROR: Wrong PIN. Access denied.", text(pin, R.id.tvPinError));
            assertEquals("○  ○  ○  ○", text(pin, R.id.tvPinDisplay));
            assertNull(shadowOf(pin).getNextStartedActivity());
            type(pin, "1234");
            // The target screen comes from the intent the dashboard built, so each of the three
            // buttons leads to its own screen.
            assertEquals(screens[i].getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
            assertTrue(pin.isFinishing());
        }

        // Changing an existing PIN first asks for the old one, then starts a second PinActivity in
        // setup mode.
        PinActivity change = openPin(main, R.id.btnSetPin);
        type(change, "1234");
        Intent setup = shadowOf(change).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(PinActivity.MODE_SETUP, setup.getStringExtra("mode"));
    }

    @Test
    public void forgotPinTakesTheSavedAnswerInAnyCaseAndStartsSetup() {
        savePin();
        PinActivity pin = openPin(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.btnTimer);
        pin.findViewById(R.id.btnForgotPin).performClick();
        assertEquals(View.GONE, pin.findViewById(R.id.layoutKeypad).getVisibility());

        // A blank answer is refused with a toast before any comparison, so it counts as neither
        // right nor wrong.
        answer(pin, " ");
        assertEquals("Answer লিখুন!", ShadowToast.getTextOfLatestToast());
        answer(pin, "cat");
        assertEquals("> ERROR: Wrong answer. Try again.", text(pin, R.id.tvPinError));
        // A wrong answer leaves the saved PIN in place.
        assertTrue(pinPrefs.getBoolean(PinActivity.KEY_PIN_SET, false));

        // The typed answer is compared ignoring case, so REX matches rex; a match deletes the PIN,
        // so isPinSet reports false, and the keypad returns in setup mode.
        answer(pin, "REX");
        assertFalse(pinPrefs.contains(PinActivity.KEY_PIN));
        assertFalse(PinActivity.isPinSet(pin));
        assertEquals("SET_PIN.exe", text(pin, R.id.tvPinTitle));
        assertEquals(View.VISIBLE, pin.findViewById(R.id.layoutKeypad).getVisibility());
    }

    @Test
    public void keypadTakesFourDigitsWithBackspaceAndClear() {
        PinActivity pin = openPin(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.btnSetPin);
        type(pin, "12");
        // Four markers joined by two spaces: a filled dot for each digit typed and an empty one
        // for each still missing.
        assertEquals("●  ●  ○  ○", text(pin, R.id.tvPinDisplay));
        pin.findViewById(R.id.btnBackspace).performClick();
        assertEquals("●  ○  ○  ○", text(pin, R.id.tvPinDisplay));
        pin.findViewById(R.id.btnClear).performClick();
        assertEquals("○  ○  ○  ○", text(pin, R.id.tvPinDisplay));

        // Three digits leave the title unchanged; the fourth completes the entry, moves on to
        // confirmation and empties the display for the next entry.
        type(pin, "567");
        assertEquals("SET_PIN.exe", text(pin, R.id.tvPinTitle));
        type(pin, "8");
        assertEquals("CONFIRM_PIN.exe", text(pin, R.id.tvPinTitle));
        assertEquals("○  ○  ○  ○", text(pin, R.id.tvPinDisplay));
    }
}
