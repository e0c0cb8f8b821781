/*
 * Maintains the user's own list of blocked package names, stored as one comma-separated string
 * under KEY_CUSTOM_APPS in the preference file AppMonitorService reads. blockedList is the
 * in-memory working copy: it is loaded once in onCreate, and every add or remove saves the whole
 * list and rebuilds the blocked-chip section. Two lists are drawn, installed non-system apps each
 * with a toggle button, and blocked packages as removable chips, which also show names typed in by
 * hand that need not be installed. Every change made from a button also rebuilds the installed-app
 * list so toggle labels match the current state.
 */
package com.dorrilia.safescreen;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomAppBlockActivity extends AppCompatActivity {

    /**
     * Stored format is package names joined by commas without spaces, for example
     * "com.a.x,com.b.y"; the service compares each entry to the full package name, and a name
     * containing a comma would be split into two entries.
     */
    public static final String KEY_CUSTOM_APPS = "custom_blocked_apps";

    // views
    private LinearLayout listContainer;    // installed apps list
    private LinearLayout blockedContainer; // currently blocked chips
    private EditText etManualPackage;
    private Button btnAddManual;
    private Button btnRefreshApps;

    /**
     * Keeps insertion order, which is the order saved to preferences and the order chips are
     * shown.
     */
    private List<String> blockedList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_custom_app_block);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // bind views
        listContainer    = findViewById(R.id.listContainer);
        blockedContainer = findViewById(R.id.blockedContainer);
        etManualPackage  = findViewById(R.id.etManualPackage);
        btnAddManual     = findViewById(R.id.btnAddManual);
        btnRefreshApps   = findViewById(R.id.btnRefreshApps);

        // restore saved list
        loadBlockedList();

        // load all installed apps into listContainer
        loadInstalledApps();

        // manual add button
        btnAddManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only surrounding spaces are removed; the name is not checked against installed
                // packages, so a mistyped name is stored and never matches any app.
                String pkg = etManualPackage.getText().toString().trim();
                if (pkg.isEmpty()) {
                    Toast.makeText(CustomAppBlockActivity.this,
                            "Package name লিখুন!",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                addToBlockList(pkg);
                // The field is cleared even when addToBlockList reports the name as already
                // blocked.
                etManualPackage.setText("");
            }
        });

        // refresh / reload apps
        btnRefreshApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadInstalledApps only appends rows, so old rows must be removed first or the
                // list would appear twice.
                listContainer.removeAllViews();
                loadInstalledApps();
            }
        });
    }

    // ── load all installed non-system apps dynamically ───────────────────────
    private void loadInstalledApps() {
        PackageManager pm = getPackageManager();
        // On Android 11 and later, package visibility rules limit which apps this returns unless
        // the manifest allows querying them.
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // sort alphabetically by app name
        Collections.sort(apps, (a, b) -> {
            String nameA = pm.getApplicationLabel(a).toString();
            String nameB = pm.getApplicationLabel(b).toString();
            return nameA.compareToIgnoreCase(nameB);
        });

        for (ApplicationInfo app : apps) {
            // only user apps (skip system apps)
            boolean isSystem = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (isSystem) continue;

            // skip our own app
            if (app.packageName.equals(getPackageName())) continue;

            String appName    = pm.getApplicationLabel(app).toString();
            // Captured by this row's click listener, so each button acts on its own package.
            String packageName = app.packageName;

            // ── app row ──
            LinearLayout appRow = new LinearLayout(this);
            appRow.setOrientation(LinearLayout.HORIZONTAL);
            appRow.setPadding(12, 10, 12, 10);
            appRow.setBackgroundResource(R.drawable.cyber_card);
            LinearLayout.LayoutParams rowP = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowP.setMargins(0, 0, 0, 6);
            appRow.setLayoutParams(rowP);

            // app name label
            TextView tvApp = new TextView(this);
            tvApp.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            tvApp.setText(appName + "\n" + packageName);
            tvApp.setTextColor(0xFF00CC7A);
            tvApp.setTextSize(11);
            tvApp.setTypeface(Typeface.MONOSPACE);
            tvApp.setLineSpacing(2, 1.0f);

            // toggle button (block / unblock)
            Button btnAction = new Button(this);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnAction.setLayoutParams(bp);
            btnAction.setTextSize(10);
            btnAction.setTypeface(Typeface.MONOSPACE);
            btnAction.setPadding(16, 4, 16, 4);

            // set correct label + color based on current block state
            if (blockedList.contains(packageName)) {
                btnAction.setText("[UNBLOCK]");
                btnAction.setTextColor(0xFF00FF9C);
                btnAction.setBackgroundTintList(ColorStateList.valueOf(0xFF001A0D));
            } else {
                btnAction.setText("[BLOCK]");
                btnAction.setTextColor(0xFF001A0D);
                btnAction.setBackgroundTintList(ColorStateList.valueOf(0xFF00FF9C));
            }

            btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (blockedList.contains(packageName)) {
                        removeFromBlockList(packageName);
                    } else {
                        addToBlockList(packageName);
                    }
                    // refresh the installed list to update button states
                    listContainer.removeAllViews();
                    loadInstalledApps();
                }
            });

            appRow.addView(tvApp);
            appRow.addView(btnAction);
            listContainer.addView(appRow);
        }
    }

    // ── refresh blocked chips section ────────────────────────────────────────
    private void refreshBlockedSection() {
        // Chips are appended below, so the old ones are cleared first; the placeholder text is
        // shown only when the list is empty.
        blockedContainer.removeAllViews();

        if (blockedList.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("> NO_CUSTOM_APPS_BLOCKED");
            empty.setTextColor(0xFF003320);
            empty.setTextSize(11);
            empty.setTypeface(Typeface.MONOSPACE);
            empty.setPadding(0, 8, 0, 8);
            blockedContainer.addView(empty);
            return;
        }

        // Iterates over a copy so the loop does not walk the live list that the remove buttons
        // change.
        for (String pkg : new ArrayList<>(blockedList)) {
            LinearLayout chip = new LinearLayout(this);
            chip.setOrientation(LinearLayout.HORIZONTAL);
            chip.setPadding(12, 10, 12, 10);
            chip.setBackgroundResource(R.drawable.cyber_card_left_accent);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.setMargins(0, 0, 0, 6);
            chip.setLayoutParams(cp);

            TextView tvPkg = new TextView(this);
            tvPkg.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            tvPkg.setText("> " + pkg);
            tvPkg.setTextColor(0xFF00FF9C);
            tvPkg.setTextSize(11);
            tvPkg.setTypeface(Typeface.MONOSPACE);

            Button btnRemove = new Button(this);
            btnRemove.setText("[X]");
            btnRemove.setTextColor(0xFFFF4444);
            btnRemove.setTextSize(10);
            btnRemove.setTypeface(Typeface.MONOSPACE);
            btnRemove.setBackgroundTintList(ColorStateList.valueOf(0xFF1A0000));
            btnRemove.setPadding(16, 4, 16, 4);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // removeFromBlockList already rebuilds the chip section; the installed list is
                    // rebuilt as well so that app's button goes back to [BLOCK].
                    removeFromBlockList(pkg);
                    // refresh install list too
                    listContainer.removeAllViews();
                    loadInstalledApps();
                }
            });

            chip.addView(tvPkg);
            chip.addView(btnRemove);
            blockedContainer.addView(chip);
        }
    }

    // ── list operations ──────────────────────────────────────────────────────
    private void addToBlockList(String packageName) {
        // Duplicates are found by exact string equality, so names differing only in letter case
        // are stored as separate entries.
        if (!blockedList.contains(packageName)) {
            blockedList.add(packageName);
            saveBlockedList();
            refreshBlockedSection();
            Toast.makeText(this, "BLOCKED: " + packageName, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Already blocked!", Toast.LENGTH_SHORT).show();
        }
    }

    private void removeFromBlockList(String packageName) {
        // Removes the first equal entry; if the name is absent the list is unchanged, but it is
        // still saved and the toast still shows.
        blockedList.remove(packageName);
        saveBlockedList();
        refreshBlockedSection();
        Toast.makeText(this, "UNBLOCKED: " + packageName, Toast.LENGTH_SHORT).show();
    }

    // ── persistence ──────────────────────────────────────────────────────────
    private void loadBlockedList() {
        // Cleared before parsing so a repeated call does not double entries. Example: " com.a ,
        // ,com.b" yields com.a and com.b.
        SharedPreferences prefs = getSharedPreferences(
                BlockedAppsActivity.PREFS_NAME, MODE_PRIVATE);
        String saved = prefs.getString(KEY_CUSTOM_APPS, "");
        blockedList.clear();
        if (!saved.isEmpty()) {
            for (String pkg : saved.split(",")) {
                String t = pkg.trim();
                if (!t.isEmpty()) blockedList.add(t);
            }
        }
        // Builds the chip section, so this method must be called after blockedContainer is bound
        // in onCreate.
        refreshBlockedSection();
    }

    /**
     * An empty list is saved as an empty string, which this screen and the service both read as no
     * entries.
     */
    private void saveBlockedList() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < blockedList.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(blockedList.get(i));
        }
        SharedPreferences prefs = getSharedPreferences(
                BlockedAppsActivity.PREFS_NAME, MODE_PRIVATE);
        prefs.edit().putString(KEY_CUSTOM_APPS, sb.toString()).apply();
    }
}
