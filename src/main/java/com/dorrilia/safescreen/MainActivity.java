/*
 * Serves as the home screen: it connects each menu tile to a PIN-gated settings screen, the device
 * admin prompt, a manual link or the permission flow. It rebuilds a status panel whenever the
 * activity resumes or a launched screen returns a result. PIN state is read through PinActivity's
 * static helper from shared preferences, so a PIN set or cleared on that screen appears here on
 * the next resume. The monitoring service is started from the status refresh, and only once both
 * usage access and overlay permission are granted.
 */
package com.dorrilia.safescreen;

import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult ignores which one came back and
     * only refreshes the status, so the values just need to differ from each other.
     */
    private static final int OVERLAY_PERMISSION_CODE = 1001;
    private static final int ADMIN_REQUEST_CODE      = 2001;

    private LinearLayout btnActivateAdmin;
    private LinearLayout btnUserManual;
    private LinearLayout btnBlockedApps;
    private LinearLayout btnTimer;
    private LinearLayout btnCustomBlock;
    private LinearLayout btnSetPin;
    private Button       btnPermissions;
    private TextView     tvStatus;

    /**
     * Built once in onCreate and reused by the admin tile and by every status refresh to test
     * whether this app's admin component is active.
     */
    private DevicePolicyManager dpm;
    private ComponentName adminComponent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bar; returning the insets unconsumed leaves them available to child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Both must be assigned before any listener fires or onResume runs, since updateStatusText
        // and the admin tile call dpm.isAdminActive.
        dpm            = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(this, SafeScreenAdminReceiver.class);

        btnActivateAdmin = findViewById(R.id.btnActivateAdmin);
        btnUserManual    = findViewById(R.id.btnUserManual);
        btnBlockedApps   = findViewById(R.id.btnBlockedApps);
        btnTimer         = findViewById(R.id.btnTimer);
        btnCustomBlock   = findViewById(R.id.btnCustomBlock);
        btnSetPin        = findViewById(R.id.btnSetPin);
        btnPermissions   = findViewById(R.id.btnPermissions);
        tvStatus         = findViewById(R.id.tvStatus);

        // Blocked Apps — PIN Lock
        btnBlockedApps.setOnClickListener(v -> openWithPin(PinActivity.TARGET_BLOCKED_APPS));

        // User Manual
        btnUserManual.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://manual.example/home-page"));
            startActivity(intent);
        });

        // Device admin — uninstall protection
        btnActivateAdmin.setOnClickListener(v -> {
            // When admin is already active, only a toast is shown; otherwise the system add-admin
            // screen opens, and its result reaches onActivityResult, which redraws the
            // UNINSTALL_BLOCK line.
            if (dpm.isAdminActive(adminComponent)) {
                Toast.makeText(this, "> ADMIN: Already active!", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        "Activate to prevent uninstall without PIN.");
                startActivityForResult(intent, ADMIN_REQUEST_CODE);
            }
        });

        // Timer — PIN Lock
        btnTimer.setOnClickListener(v -> openWithPin(PinActivity.TARGET_TIMER));

        // Custom App Block — PIN Lock
        btnCustomBlock.setOnClickListener(v -> openWithPin(PinActivity.TARGET_CUSTOM_BLOCK));

        // Set / Change PIN
        btnSetPin.setOnClickListener(v -> {
            // With a PIN stored, changing it first requires the old one: the "change_pin" target
            // makes PinActivity reopen itself in setup mode after a correct entry. Without a PIN,
            // setup starts directly.
            if (PinActivity.isPinSet(this)) {
                Intent i = new Intent(this, PinActivity.class);
                i.putExtra("mode", PinActivity.MODE_VERIFY);
                i.putExtra("target", "change_pin");
                startActivity(i);
            } else {
                Intent i = new Intent(this, PinActivity.class);
                i.putExtra("mode", PinActivity.MODE_SETUP);
                startActivity(i);
            }
        });

        btnPermissions.setOnClickListener(v -> requestAllPermissions());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up permissions granted in system settings and PIN
        // changes made in PinActivity, since neither reports back through a result.
        updateStatusText();
    }

    /**
     * Builds three status parts in order: permissions, PIN, uninstall block. The text colour
     * follows only the PIN state, not the permission or admin state.
     */
    private void updateStatusText() {
        boolean usageOk   = hasUsageAccess();
        boolean overlayOk = Settings.canDrawOverlays(this);
        boolean pinOk     = PinActivity.isPinSet(this);

        StringBuilder status = new StringBuilder();
        if (usageOk && overlayOk) {
            status.append("> SYS_STATUS: ACTIVE\n");
            status.append("> PERMISSIONS: GRANTED\n");
            // Called on every refresh where both permissions hold, for example each time the user
            // returns to this screen after granting them.
            startService(new Intent(this, AppMonitorService.class));
        } else {
            status.append("> SYS_STATUS: WARNING\n");
            status.append("> PERMISSIONS: MISSING\n");
        }

        if (pinOk) {
            status.append("> PIN_LOCK: ENABLED");
            tvStatus.setTextColor(0xFF00FF9C);
        } else {
            status.append("> PIN_LOCK: NOT SET ⚠");
            tvStatus.setTextColor(0xFFFFAA00);
        }

        // DevicePolicy সক্রিয় আছে কিনা লাইভ চেক করা হচ্ছে
        boolean adminOk = dpm.isAdminActive(adminComponent);
        if (adminOk) {
            status.append("\n> UNINSTALL_BLOCK: ACTIVE");
        } else {
            status.append("\n> UNINSTALL_BLOCK: OFF ⚠");
        }

        tvStatus.setText(status.toString());
    }

    /**
     * Gates the three settings screens: with a PIN stored, the request goes through PinActivity,
     * which opens the target only after a correct PIN; without one, the screen opens directly
     * after a toast. A target not matched by the switch opens nothing in that branch.
     */
    private void openWithPin(String target) {
        if (PinActivity.isPinSet(this)) {
            Intent i = new Intent(this, PinActivity.class);
            i.putExtra("mode", PinActivity.MODE_VERIFY);
            i.putExtra("target", target);
            startActivity(i);
        } else {
            Toast.makeText(this,
                    "Tip: Set a PIN to protect settings!", Toast.LENGTH_SHORT).show();
            switch (target) {
                case PinActivity.TARGET_BLOCKED_APPS:
                    startActivity(new Intent(this, BlockedAppsActivity.class));
                    break;
                case PinActivity.TARGET_TIMER:
                    startActivity(new Intent(this, TimerActivity.class));
                    break;
                case PinActivity.TARGET_CUSTOM_BLOCK:
                    startActivity(new Intent(this, CustomAppBlockActivity.class));
                    break;
            }
        }
    }

    private boolean hasUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
        // checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so
        // MODE_DEFAULT or MODE_IGNORED both read as no access.
        int mode = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Asks for one missing permission per tap, usage access first, then overlay; each branch
     * returns after opening settings, so the user taps again after coming back. Only when both are
     * present does it confirm and refresh.
     */
    private void requestAllPermissions() {
        if (!hasUsageAccess()) {
            Toast.makeText(this, "Please enable Usage Access", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            return;
        }
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Please allow Display over other apps", Toast.LENGTH_LONG).show();
            // The package URI opens the overlay setting for this app rather than the list of all
            // apps.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_CODE);
            return;
        }
        Toast.makeText(this, "All permissions granted!", Toast.LENGTH_SHORT).show();
        updateStatusText();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request and result code is handled the same way, including a denied admin request,
        // because the status is recomputed from live checks.
        updateStatusText();
    }
}
