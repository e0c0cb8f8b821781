/*
 * Lets the user pick a duration from five NumberPickers and turns it into an absolute end
 * timestamp. The timestamp is stored with an active flag in the SharedPreferences file named by
 * BlockedAppsActivity.PREFS_NAME. startTimer and stopTimer write those entries and then call
 * refreshStatusText, which reads them back to show a running, expired or inactive status.
 * FLAG_SECURE keeps the window's contents out of screenshots.
 */
package com.dorrilia.safescreen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

// =============================================================
// SafeScreen — TIMER ACTIVITY
// NumberPicker ile yıl, ay, hafta, gün, dakika seçimi
// WindowManager.LayoutParams.FLAG_SECURE = ekran görüntüsü engeli
// =============================================================
public class TimerActivity extends AppCompatActivity {

    /**
     * The picker ranges set in onCreate bound each unit, so the largest duration is 5 years, 11
     * months, 52 weeks, 30 days and 59 minutes.
     */
    private NumberPicker pickerYear, pickerMonth, pickerWeek, pickerDay, pickerMinute;
    private Button btnStartTimer, btnStopTimer;
    private TextView tvTimerStatus;

    // SharedPreferences anahtarları
    public static final String KEY_TIMER_END_TIME = "timer_end_time";
    /**
     * Stored beside KEY_TIMER_END_TIME (epoch milliseconds); while it is true and that time has
     * passed, refreshStatusText reports the limit as reached.
     */
    public static final String KEY_TIMER_ACTIVE   = "timer_active";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_timer);

        // EdgeToEdge lets content draw under the status and navigation bars, so the root view is
        // padded by their insets to keep the controls visible.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Ekran görüntüsü alınmasını engelle
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        // ---- VIEW REFERANSLARI ----
        pickerYear   = findViewById(R.id.pickerYear);
        pickerMonth  = findViewById(R.id.pickerMonth);
        pickerWeek   = findViewById(R.id.pickerWeek);
        pickerDay    = findViewById(R.id.pickerDay);
        pickerMinute = findViewById(R.id.pickerMinute);
        btnStartTimer = findViewById(R.id.btnStartTimer);
        btnStopTimer  = findViewById(R.id.btnStopTimer);
        tvTimerStatus = findViewById(R.id.tvTimerStatus);

        // ---- NUMBERPICKER SINIRLARI ----
        // Yıl: 0 - 5
        pickerYear.setMinValue(0);
        pickerYear.setMaxValue(5);
        pickerYear.setValue(0);

        // Ay: 0 - 11
        pickerMonth.setMinValue(0);
        pickerMonth.setMaxValue(11);
        pickerMonth.setValue(0);

        // Hafta: 0 - 52
        pickerWeek.setMinValue(0);
        pickerWeek.setMaxValue(52);
        pickerWeek.setValue(0);

        // Gün: 0 - 30
        pickerDay.setMinValue(0);
        pickerDay.setMaxValue(30);
        pickerDay.setValue(0);

        // Dakika: 0 - 59
        pickerMinute.setMinValue(0);
        pickerMinute.setMaxValue(59);
        pickerMinute.setValue(30); // Varsayılan 30 dakika

        // ---- BUTON CLICK LISTENER'LARI ----
        btnStartTimer.setOnClickListener(v -> startTimer());
        btnStopTimer.setOnClickListener(v -> stopTimer());

        // Mevcut durumu göster
        refreshStatusText();
    }

    // -------------------------------------------------------
    // Kronometryi başlat
    // -------------------------------------------------------
    private void startTimer() {
        int years   = pickerYear.getValue();
        int months  = pickerMonth.getValue();
        int weeks   = pickerWeek.getValue();
        int days    = pickerDay.getValue();
        int minutes = pickerMinute.getValue();

        // An all-zero selection would set an end time equal to now, so it is rejected before
        // anything is saved.
        if (years == 0 && months == 0 && weeks == 0 && days == 0 && minutes == 0) {
            Toast.makeText(this, "Please select at least 1 minute!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Bitiş zamanını UNIX timestamp olarak hesapla
        long totalMillis = 0L;
        // The cast widens the count before multiplying, which matters because one year is
        // 31,536,000,000 ms, past the int range; a month counts as 30 days, so 1 year plus 1 month
        // is 395 days.
        totalMillis += (long) years   * 365 * 24 * 60 * 60 * 1000;
        totalMillis += (long) months  * 30  * 24 * 60 * 60 * 1000;
        totalMillis += (long) weeks   * 7   * 24 * 60 * 60 * 1000;
        totalMillis += (long) days    * 24  * 60 * 60 * 1000;
        totalMillis += (long) minutes * 60  * 1000;

        // The end is stored as an absolute wall-clock time, so the remaining time can be
        // recomputed later from the clock alone.
        long endTime = System.currentTimeMillis() + totalMillis;

        // SharedPreferences'a kaydet
        SharedPreferences prefs = getSharedPreferences(
                BlockedAppsActivity.PREFS_NAME, MODE_PRIVATE);
        prefs.edit()
                .putLong(KEY_TIMER_END_TIME, endTime)
                .putBoolean(KEY_TIMER_ACTIVE, true)
                .apply();

        // Kullanıcıya bilgi ver
        String msg = "Timer started: ";
        // Only nonzero units appear; for 2 months and 3 days the message is "Timer started: 2mo 3d
        // ".
        if (years > 0)   msg += years   + "y ";
        if (months > 0)  msg += months  + "mo ";
        if (weeks > 0)   msg += weeks   + "w ";
        if (days > 0)    msg += days    + "d ";
        if (minutes > 0) msg += minutes + "min";
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

        refreshStatusText();
    }

    // -------------------------------------------------------
    // Kronometryi durdur
    // -------------------------------------------------------
    private void stopTimer() {
        SharedPreferences prefs = getSharedPreferences(
                BlockedAppsActivity.PREFS_NAME, MODE_PRIVATE);
        // Only the active flag is cleared; the old end time stays stored but is ignored while the
        // flag is false.
        prefs.edit()
                .putBoolean(KEY_TIMER_ACTIVE, false)
                .apply();
        Toast.makeText(this, "Timer stopped.", Toast.LENGTH_SHORT).show();
        refreshStatusText();
    }

    // -------------------------------------------------------
    // Kalan süreyi göster
    // -------------------------------------------------------
    private void refreshStatusText() {
        // The status is computed once per call, and within this activity that happens only in
        // onCreate, startTimer and stopTimer, so the remaining time does not count down on screen.
        SharedPreferences prefs = getSharedPreferences(
                BlockedAppsActivity.PREFS_NAME, MODE_PRIVATE);
        boolean isActive = prefs.getBoolean(KEY_TIMER_ACTIVE, false);

        if (isActive) {
            long endTime = prefs.getLong(KEY_TIMER_END_TIME, 0L);
            // A true flag with no stored end time falls back to 0, which makes remaining negative
            // and shows the expired state.
            long remaining = endTime - System.currentTimeMillis();

            if (remaining > 0) {
                // Weeks and months were folded into days when saving, so only years, days mod 365,
                // hours, minutes and seconds are shown; 400 days and 3 hours left yields "1y 35d
                // 3h 0m 0s".
                long y  = remaining / (365L * 24 * 60 * 60 * 1000);
                long d  = (remaining / (24L * 60 * 60 * 1000)) % 365;
                long h  = (remaining / (60L * 60 * 1000)) % 24;
                long m  = (remaining / (60 * 1000)) % 60;
                long s  = (remaining / 1000) % 60;

                String timeStr = "";
                if (y > 0) timeStr += y + "y ";
                if (d > 0) timeStr += d + "d ";
                if (h > 0) timeStr += h + "h ";
                timeStr += m + "m " + s + "s";

                // TextView'da güncelle — CyberTerminal stili
                tvTimerStatus.setText("> TIMER: RUNNING\n> REMAINING: " + timeStr + "\n> STATUS: ACTIVE");
                tvTimerStatus.setTextColor(0xFF00FF9C); // Yeşil
            } else {
                // This branch is reached when the end time is now or past while the flag is still
                // set, and the text stays this way until stopTimer clears the flag.
                tvTimerStatus.setText("> TIMER: EXPIRED\n> TIME_LIMIT: REACHED\n> STATUS: LOCKED");
                tvTimerStatus.setTextColor(0xFFFF4444); // Kırmızı
            }
        } else {
            tvTimerStatus.setText("> TIMER: INACTIVE\n> STATUS: STANDBY");
            tvTimerStatus.setTextColor(0xFF006640); // Koyu yeşil
        }
    }
}
