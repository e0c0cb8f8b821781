/*
 * One screen runs three flows chosen by the "mode" extra: setup (enter a 4-digit PIN, confirm it,
 * then give a recovery answer), verify (check the PIN against shared preferences, then open the
 * screen named by the "target" extra) and recovery (match the stored answer, wipe the PIN and fall
 * back into setup). Keypad taps accumulate in pinInput; the fourth digit hands it to the setup or
 * verify handler. The flags waitingForConfirm and waitingForAnswer step setup through its phases
 * while updateUI redraws titles and swaps the keypad for the answer field. The stored PIN, answer,
 * wrong-PIN count and lockout end time share one preferences file, and the static helpers let
 * other classes read the PIN flag and apply the same lockout counting.
 */
package com.dorrilia.safescreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class PinActivity extends AppCompatActivity {

    /**
     * Public keys into one preferences file so other classes can read the same values; renaming
     * one would orphan values already saved under the old name.
     */
    public static final String PREFS_PIN       = "pin_prefs";
    public static final String KEY_PIN         = "user_pin";
    public static final String KEY_PIN_SET     = "pin_is_set";
    public static final String KEY_SECRET_ANS  = "secret_answer";
    public static final String KEY_WRONG_PINS  = "wrong_pin_count";
    public static final String KEY_LOCKED_UNTIL = "pin_locked_until";

    /**
     * Values of the "mode" extra; TARGET_ values name the screen opened after a correct PIN, while
     * "change_pin" is a fourth target written as a literal by callers and in navigateToTarget.
     */
    public static final String MODE_SETUP    = "setup";
    public static final String MODE_VERIFY   = "verify";
    public static final String MODE_RECOVER  = "recover";
    public static final String TARGET_BLOCKED_APPS  = "blocked_apps";
    public static final String TARGET_TIMER         = "timer";
    public static final String TARGET_CUSTOM_BLOCK  = "custom_block";

    /**
     * Setup progress lives only in these fields; nothing reaches preferences until the recovery
     * answer is submitted.
     */
    private String currentMode   = MODE_VERIFY;
    private String targetScreen  = "";
    private StringBuilder pinInput = new StringBuilder();
    private String firstPin      = "";
    private String firstSecretAnswer = ""; // setup mode এ প্রথমবার
    private boolean waitingForConfirm = false;
    private boolean waitingForAnswer  = false; // secret answer দেওয়ার phase

    private TextView      tvTitle, tvSubtitle, tvPinDisplay, tvError;
    private LinearLayout  layoutKeypad, layoutRecover;
    private EditText      etSecretAnswer;
    private Button        btnConfirmRecover;
    private Button        btnForgotPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        tvTitle          = findViewById(R.id.tvPinTitle);
        tvSubtitle       = findViewById(R.id.tvPinSubtitle);
        tvPinDisplay     = findViewById(R.id.tvPinDisplay);
        tvError          = findViewById(R.id.tvPinError);
        layoutKeypad     = findViewById(R.id.layoutKeypad);
        layoutRecover    = findViewById(R.id.layoutRecover);
        etSecretAnswer   = findViewById(R.id.etSecretAnswer);
        btnConfirmRecover= findViewById(R.id.btnConfirmRecover);
        btnForgotPin     = findViewById(R.id.btnForgotPin);

        currentMode  = getIntent().getStringExtra("mode");
        targetScreen = getIntent().getStringExtra("target");
        // Either extra may be missing; without these defaults, the equals calls in updateUI and
        // the String switch in navigateToTarget would throw on null.
        if (currentMode  == null) currentMode  = MODE_VERIFY;
        if (targetScreen == null) targetScreen = "";

        updateUI();
        setupKeypad();

        // "Forgot PIN?" button
        btnForgotPin.setOnClickListener(v -> showRecoverMode());

        // Recovery confirm button
        btnConfirmRecover.setOnClickListener(v -> checkSecretAnswer());
    }

    /**
     * Always hides the error first, so a caller wanting an error visible must call showError after
     * updateUI, as handleSetupMode does. Setup's answer phase reuses the recovery layout with a
     * relabelled button, and checkSecretAnswer tells the two uses apart by currentMode and
     * waitingForAnswer.
     */
    private void updateUI() {
        tvError.setVisibility(View.GONE);

        if (currentMode.equals(MODE_RECOVER)) {
            // Recovery mode
            layoutKeypad.setVisibility(View.GONE);
            layoutRecover.setVisibility(View.VISIBLE);
            btnForgotPin.setVisibility(View.GONE);
            tvTitle.setText("RECOVERY.exe");
            tvSubtitle.setText("> answer to reset PIN");
            tvPinDisplay.setText("? ? ? ?");
        } else {
            layoutKeypad.setVisibility(View.VISIBLE);
            layoutRecover.setVisibility(View.GONE);

            if (currentMode.equals(MODE_SETUP)) {
                btnForgotPin.setVisibility(View.GONE);
                // Checked before waitingForConfirm because that flag stays true once the answer
                // phase begins.
                if (waitingForAnswer) {
                    // PIN confirm হয়ে গেছে, এখন secret answer দাও
                    layoutKeypad.setVisibility(View.GONE);
                    layoutRecover.setVisibility(View.VISIBLE);
                    btnConfirmRecover.setText("[ SET_ANSWER() ]");
                    tvTitle.setText("SECRET_ANSWER.exe");
                    tvSubtitle.setText("> set your recovery answer\n> (e.g. mother's name)");
                    tvPinDisplay.setText("● ● ● ●");
                } else if (!waitingForConfirm) {
                    tvTitle.setText("SET_PIN.exe");
                    tvSubtitle.setText("> enter new 4-digit PIN");
                } else {
                    tvTitle.setText("CONFIRM_PIN.exe");
                    tvSubtitle.setText("> re-enter PIN to confirm");
                }
            } else {
                btnForgotPin.setVisibility(View.VISIBLE);
                tvTitle.setText("PIN_REQUIRED.exe");
                tvSubtitle.setText("> enter PIN to continue");
            }
            updatePinDisplay();
        }
    }

    /**
     * Shows only how many digits were typed, never the digits themselves; with two entered, the
     * text is "●  ●  ○  ○".
     */
    private void updatePinDisplay() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            dots.append(i < pinInput.length() ? "●" : "○");
            if (i < 3) dots.append("  ");
        }
        tvPinDisplay.setText(dots.toString());
    }

    private void setupKeypad() {
        // Parallel arrays: the button at ids[i] types vals[i]. Copying into the final local val
        // gives each lambda its own digit, and buttons absent from the layout are skipped.
        int[] ids  = {R.id.btn0,R.id.btn1,R.id.btn2,R.id.btn3,R.id.btn4,
                R.id.btn5,R.id.btn6,R.id.btn7,R.id.btn8,R.id.btn9};
        int[] vals = {0,1,2,3,4,5,6,7,8,9};

        for (int i = 0; i < ids.length; i++) {
            final int val = vals[i];
            Button btn = findViewById(ids[i]);
            if (btn != null) btn.setOnClickListener(v -> onDigitPressed(String.valueOf(val)));
        }

        Button btnBack = findViewById(R.id.btnBackspace);
        if (btnBack != null) {
            btnBack.setOnClickListener(v -> {
                // Backspace on empty input is ignored, so deleteCharAt never receives -1.
                if (pinInput.length() > 0) {
                    pinInput.deleteCharAt(pinInput.length() - 1);
                    updatePinDisplay();
                    tvError.setVisibility(View.GONE);
                }
            });
        }

        Button btnClear = findViewById(R.id.btnClear);
        if (btnClear != null) {
            btnClear.setOnClickListener(v -> {
                pinInput.setLength(0);
                updatePinDisplay();
                tvError.setVisibility(View.GONE);
            });
        }
    }

    private void onDigitPressed(String digit) {
        // Caps input at four. Every handler path except a correct PIN clears pinInput; after a
        // correct PIN the input stays full, so this return ignores further taps while the screen
        // finishes.
        if (pinInput.length() >= 4) return;
        pinInput.append(digit);
        updatePinDisplay();
        tvError.setVisibility(View.GONE);
        if (pinInput.length() == 4) {
            // Any mode other than setup is treated as verify; in recovery mode the keypad is
            // hidden.
            if (currentMode.equals(MODE_SETUP)) handleSetupMode();
            else handleVerifyMode();
        }
    }

    /**
     * The first pass stores the PIN and asks for it again. A match moves to the answer phase,
     * keeping firstPin for checkSecretAnswer to save, while a mismatch discards both entries and
     * restarts at the first entry. Nothing is written to preferences here.
     */
    private void handleSetupMode() {
        if (!waitingForConfirm) {
            firstPin = pinInput.toString();
            pinInput.setLength(0);
            waitingForConfirm = true;
            updateUI();
        } else {
            if (pinInput.toString().equals(firstPin)) {
                // PIN match — এখন secret answer নাও
                pinInput.setLength(0);
                waitingForAnswer = true;
                updateUI();
            } else {
                pinInput.setLength(0);
                firstPin = "";
                waitingForConfirm = false;
                updateUI();
                // updateUI hides the error view, so show the error afterwards
                showError("> ERROR: PINs do not match. Try again.");
            }
        }
    }

    /**
     * The lockout is tested before the comparison, so while locked even the correct PIN is
     * rejected and no extra wrong attempt is counted. With no PIN stored, the saved value defaults
     * to "", which a four-digit input never equals. A correct PIN removes only the wrong count,
     * because a lock end time that is not in the future does not block entry.
     */
    private void handleVerifyMode() {
        SharedPreferences prefs = getSharedPreferences(PREFS_PIN, MODE_PRIVATE);
        String savedPin = prefs.getString(KEY_PIN, "");

        boolean locked = isLockedOut(prefs);
        if (!locked && pinInput.toString().equals(savedPin)) {
            prefs.edit().remove(KEY_WRONG_PINS).apply();
            navigateToTarget();
        } else {
            if (!locked) countWrongPin(prefs);
            showError(locked ? LOCKED_MESSAGE : "> ERROR: Wrong PIN. Access denied.");
            pinInput.setLength(0);
            updatePinDisplay();
        }
    }

    // ── Recovery ──────────────────────────────────
    private void showRecoverMode() {
        currentMode = MODE_RECOVER;
        updateUI();
    }

    /**
     * Both sides are lowercased and the input is trimmed, so "  Rose " matches a stored "rose";
     * empty input is rejected before either branch runs. Recovery attempts have no counter or
     * lockout of their own.
     */
    private void checkSecretAnswer() {
        String input = etSecretAnswer.getText().toString().trim().toLowerCase();
        if (input.isEmpty()) {
            Toast.makeText(this, "Answer লিখুন!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (currentMode.equals(MODE_RECOVER)) {
            // Recovery mode — answer মেলাও
            SharedPreferences prefs = getSharedPreferences(PREFS_PIN, MODE_PRIVATE);
            String savedAnswer = prefs.getString(KEY_SECRET_ANS, "").toLowerCase();

            if (input.equals(savedAnswer)) {
                // সঠিক! PIN reset করার mode এ নাও
                prefs.edit().remove(KEY_PIN)
                        .remove(KEY_WRONG_PINS).remove(KEY_LOCKED_UNTIL)
                        .putBoolean(KEY_PIN_SET, false)
                        .apply();
                Toast.makeText(this, "✅ Verified! Set a new PIN.", Toast.LENGTH_SHORT).show();
                currentMode = MODE_SETUP;
                firstPin = "";
                waitingForConfirm = false;
                waitingForAnswer  = false;
                pinInput.setLength(0);
                etSecretAnswer.setText("");
                updateUI();
            } else {
                tvError.setText("> ERROR: Wrong answer. Try again.");
                tvError.setVisibility(View.VISIBLE);
            }

        } else if (waitingForAnswer) {
            // Setup mode এ secret answer save করো
            firstSecretAnswer = input;
            SharedPreferences prefs = getSharedPreferences(PREFS_PIN, MODE_PRIVATE);
            // The PIN confirmed earlier and the answer are written in one editor commit with the
            // flag, so isPinSet turns true only together with a stored PIN and answer.
            prefs.edit()
                    .putString(KEY_PIN, firstPin)
                    .putBoolean(KEY_PIN_SET, true)
                    .putString(KEY_SECRET_ANS, firstSecretAnswer)
                    .apply();
            Toast.makeText(this, "✅ PIN & Recovery set!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Each branch finishes this activity, so returning from the target does not land back on the
     * PIN prompt. "change_pin" starts a fresh setup instance without a target, and an empty or
     * unknown target only closes this screen.
     */
    private void navigateToTarget() {
        Intent intent;
        switch (targetScreen) {
            case TARGET_BLOCKED_APPS:
                intent = new Intent(this, BlockedAppsActivity.class);
                break;
            case TARGET_TIMER:
                intent = new Intent(this, TimerActivity.class);
                break;
            case TARGET_CUSTOM_BLOCK:
                intent = new Intent(this, CustomAppBlockActivity.class);
                break;
            case "change_pin":
                intent = new Intent(this, PinActivity.class);
                intent.putExtra("mode", MODE_SETUP);
                startActivity(intent);
                finish();
                return;
            default:
                finish();
                return;
        }
        startActivity(intent);
        finish();
    }

    private void showError(String msg) {
        tvError.setText(msg);
        tvError.setVisibility(View.VISIBLE);
    }

    /**
     * Overridden without calling super, so the back key does nothing; this class closes the screen
     * itself only after a correct PIN or after setup saves the answer.
     */
    @Override
    public void onBackPressed() {
        // Back button সম্পূর্ণ disable।
    }

    static final String LOCKED_MESSAGE = "> LOCKED: Too many wrong PINs. Try again later.";

    /** True while wrong PINs, counted on this screen and the uninstall screen alike, lock PIN entry. */
    static boolean isLockedOut(SharedPreferences prefs) {
        // The stored value is an absolute time in epoch milliseconds set by countWrongPin; the
        // default of 0 means never locked.
        return System.currentTimeMillis() < prefs.getLong(KEY_LOCKED_UNTIL, 0);
    }

    /** From the fifth wrong PIN in a row on, each one locks PIN entry 30 seconds longer than the last. */
    static void countWrongPin(SharedPreferences prefs) {
        // The count keeps rising until a correct PIN or recovery removes it. Below five, the end
        // time is reset to 0. From there, the 5th wrong PIN locks for 30 s, the 6th for 60 s and
        // the 7th for 90 s. The long literal keeps the multiplication in long arithmetic.
        int wrong = prefs.getInt(KEY_WRONG_PINS, 0) + 1;
        prefs.edit().putInt(KEY_WRONG_PINS, wrong)
                .putLong(KEY_LOCKED_UNTIL, wrong < 5 ? 0 : System.currentTimeMillis() + (wrong - 4) * 30_000L)
                .apply();
    }

    /**
     * Reads only the flag, not whether a PIN string exists; an empty preferences file yields
     * false.
     */
    public static boolean isPinSet(Context context) {
        return context.getSharedPreferences(PREFS_PIN, MODE_PRIVATE)
                .getBoolean(KEY_PIN_SET, false);
    }
}
