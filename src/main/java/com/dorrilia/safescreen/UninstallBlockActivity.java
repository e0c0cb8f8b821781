/*
 * Shows a four-digit PIN keypad that the admin receiver opens on a disable request; a correct PIN
 * removes this app's device-admin status and closes the screen. The saved PIN and the
 * wrong-attempt lockout are read from PinActivity's preferences through its helpers, so this
 * screen shares that wrong-attempt count with PinActivity.
 */
package com.dorrilia.safescreen;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

// =============================================================
// SafeScreen — UNINSTALL BLOCK ACTIVITY
// Device Administrator kaldırılmaya çalışıldığında PIN sorulur.
// PIN doğru girilirse admin devre dışı bırakılır → uninstall serbest.
// =============================================================
public class UninstallBlockActivity extends AppCompatActivity {

    private TextView tvDisplay, tvError;
    /**
     * Holds the digits typed so far; onDigit keeps it at no more than four, and it is emptied
     * after every failed check.
     */
    private StringBuilder pinInput = new StringBuilder();
    private DevicePolicyManager dpm;
    private ComponentName adminComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall_block);

        tvDisplay = findViewById(R.id.tvUninstallPinDisplay);
        tvError   = findViewById(R.id.tvUninstallError);

        dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Names SafeScreenAdminReceiver, the component whose admin status removeActiveAdmin drops.
        adminComponent = new ComponentName(this, SafeScreenAdminReceiver.class);

        setupKeypad();
    }

    private void setupKeypad() {
        int[] ids = {
            R.id.ubtn0, R.id.ubtn1, R.id.ubtn2, R.id.ubtn3, R.id.ubtn4,
            R.id.ubtn5, R.id.ubtn6, R.id.ubtn7, R.id.ubtn8, R.id.ubtn9
        };
        int[] vals = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

        for (int i = 0; i < ids.length; i++) {
            int val = vals[i];
            Button btn = findViewById(ids[i]);
            // val is a fresh local on each iteration, so each listener captures its own digit;
            // buttons missing from the layout are skipped.
            if (btn != null) btn.setOnClickListener(v -> onDigit(String.valueOf(val)));
        }

        Button back = findViewById(R.id.ubtnBackspace);
        if (back != null) back.setOnClickListener(v -> {
            if (pinInput.length() > 0) {
                pinInput.deleteCharAt(pinInput.length() - 1);
                updateDisplay();
            }
        });

        Button clear = findViewById(R.id.ubtnClear);
        if (clear != null) clear.setOnClickListener(v -> {
            pinInput.setLength(0);
            updateDisplay();
        });
    }

    private void onDigit(String d) {
        if (pinInput.length() >= 4) return;
        pinInput.append(d);
        updateDisplay();
        tvError.setVisibility(View.GONE);
        // A fifth digit is never accepted, so reaching exactly four triggers the check
        // automatically, without a confirm button.
        if (pinInput.length() == 4) checkPin();
    }

    private void checkPin() {
        SharedPreferences prefs = getSharedPreferences(PinActivity.PREFS_PIN, MODE_PRIVATE);
        String savedPin = prefs.getString(PinActivity.KEY_PIN, "");

        boolean locked = PinActivity.isLockedOut(prefs);
        // During a lockout even the correct PIN is refused, and the failed attempt is not added to
        // the wrong-PIN count.
        if (!locked && pinInput.toString().equals(savedPin)) {
            // A success clears the wrong-attempt record, so lockout counting starts from zero the
            // next time.
            prefs.edit().remove(PinActivity.KEY_WRONG_PINS).apply();
            Toast.makeText(this, "> PIN VERIFIED. Admin deactivating...", Toast.LENGTH_SHORT).show();
            dpm.removeActiveAdmin(adminComponent);
            finish();
        } else {
            if (!locked) PinActivity.countWrongPin(prefs);
            tvError.setText(locked ? PinActivity.LOCKED_MESSAGE : "> ERROR: Wrong PIN. Uninstall blocked.");
            tvError.setVisibility(View.VISIBLE);
            pinInput.setLength(0);
            updateDisplay();
        }
    }

    private void updateDisplay() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            // Filled dots mark typed digits and hollow ones the rest, so two typed digits show as
            // ●  ●  ○  ○.
            dots.append(i < pinInput.length() ? "●" : "○");
            if (i < 3) dots.append("  ");
        }
        tvDisplay.setText(dots.toString());
    }

    @Override
    public void onBackPressed() { /* Block back */ }
}
