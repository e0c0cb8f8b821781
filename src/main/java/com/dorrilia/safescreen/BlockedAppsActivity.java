/*
 * Lets the user switch blocking on or off for each app category that AppMonitorService checks.
 * onCreate binds the checkboxes and fills them from the shared preference file, and nothing is
 * written until the save button is tapped. The public constants are the file name and keys the
 * service reads, so changing a value here changes what the service sees and leaves settings stored
 * under the old name unread.
 */
package com.dorrilia.safescreen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class BlockedAppsActivity extends AppCompatActivity {

    /**
     * One preference file shared by every screen and by the service; the custom list and the timer
     * keys are read from this same file.
     */
    public static final String PREFS_NAME = "FocusGuardPrefs";

    public static final String KEY_BLOCK_INSTAGRAM  = "block_instagram";
    public static final String KEY_BLOCK_TIKTOK     = "block_tiktok";
    public static final String KEY_BLOCK_FACEBOOK   = "block_facebook";
    public static final String KEY_BLOCK_YOUTUBE    = "block_youtube";
    public static final String KEY_BLOCK_SNAPCHAT   = "block_snapchat";
    public static final String KEY_BLOCK_ADULT      = "block_adult";
    public static final String KEY_BLOCK_WHATSAPP   = "block_whatsapp";
    /**
     * Each key needs a matching checkbox in both loadSettings and saveSettings and a matching
     * check in AppMonitorService.isAppBlocked; without one side, a toggle is saved but never
     * enforced, or enforced but never shown.
     */
    public static final String KEY_BLOCK_IMO        = "block_imo";

    private CheckBox cbInstagram, cbTikTok, cbFacebook, cbYoutube, cbSnapchat, cbAdult,cbWhatsApp,cbImo;
    private Button btnSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_blocked_apps);
        // Edge-to-edge drawing puts content under the status and navigation bars, so the root view
        // is padded by their insets; returning the insets unconsumed lets child views receive them
        // too.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        cbInstagram = findViewById(R.id.cbInstagram);
        cbTikTok    = findViewById(R.id.cbTikTok);
        cbFacebook  = findViewById(R.id.cbFacebook);
        cbYoutube   = findViewById(R.id.cbYoutube);
        cbSnapchat  = findViewById(R.id.cbSnapchat);
        cbAdult     = findViewById(R.id.cbAdult);
        btnSave     = findViewById(R.id.btnSave);
        cbWhatsApp = findViewById(R.id.cbWhatsApp);
        cbImo = findViewById(R.id.cbImo);

        // Must run after all findViewById calls above, since it sets every checkbox and a checkbox
        // that is still null would throw here.
        loadSettings();

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

    }

    /**
     * Missing keys default to false, so on first launch every box is unchecked, matching the
     * service, which blocks no category by default.
     */
    private void loadSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        cbInstagram.setChecked(prefs.getBoolean(KEY_BLOCK_INSTAGRAM, false));
        cbTikTok.setChecked(prefs.getBoolean(KEY_BLOCK_TIKTOK, false));
        cbFacebook.setChecked(prefs.getBoolean(KEY_BLOCK_FACEBOOK, false));
        cbYoutube.setChecked(prefs.getBoolean(KEY_BLOCK_YOUTUBE, false));
        cbSnapchat.setChecked(prefs.getBoolean(KEY_BLOCK_SNAPCHAT, false));
        cbAdult.setChecked(prefs.getBoolean(KEY_BLOCK_ADULT, false));
        cbWhatsApp.setChecked(prefs.getBoolean(KEY_BLOCK_WHATSAPP, false));
        cbImo.setChecked(prefs.getBoolean(KEY_BLOCK_IMO, false));
    }

    /**
     * Writes all eight flags together from the current box states, so unchecking a box and saving
     * turns that block off; leaving the screen without saving discards changes.
     */
    private void saveSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean(KEY_BLOCK_INSTAGRAM, cbInstagram.isChecked());
        editor.putBoolean(KEY_BLOCK_TIKTOK,    cbTikTok.isChecked());
        editor.putBoolean(KEY_BLOCK_FACEBOOK,  cbFacebook.isChecked());
        editor.putBoolean(KEY_BLOCK_YOUTUBE,   cbYoutube.isChecked());
        editor.putBoolean(KEY_BLOCK_SNAPCHAT,  cbSnapchat.isChecked());
        editor.putBoolean(KEY_BLOCK_ADULT,     cbAdult.isChecked());
        editor.putBoolean(KEY_BLOCK_WHATSAPP,  cbWhatsApp.isChecked());
        editor.putBoolean(KEY_BLOCK_IMO,       cbImo.isChecked());

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a service running in the same process sees the new values on its next poll.
        editor.apply();
        Toast.makeText(this, "✅ Settings saved!", Toast.LENGTH_SHORT).show();
    }

}
