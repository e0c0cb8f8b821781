/*
 * Reacts to the device-admin lifecycle: a toast confirms when admin rights are granted or revoked,
 * and a request to revoke them opens UninstallBlockActivity's PIN keypad while returning a
 * warning.
 */
package com.dorrilia.safescreen;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// ============================================================
// SafeScreen ADMIN KURUCUSU — SafeScreenAdminReceiver.java
// Admin devre dışı bırakılmak istenirse CyberTerminal tarzı uyarı gösterir.
// ============================================================
public class SafeScreenAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        Toast.makeText(context, "> DEVICE_ADMIN: ACTIVATED", Toast.LENGTH_SHORT).show();
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        // Kullanıcı admin'i devre dışı bırakmaya çalışırsa PIN ekranına yönlendir
        Intent pinIntent = new Intent(context, UninstallBlockActivity.class);
        // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK, since there
        // is no existing activity task to join.
        pinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(pinIntent);
        // The system shows this text in its deactivation confirmation dialog.
        return "> WARNING: Deactivating will allow uninstall!\n> PIN required to proceed.";
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Toast.makeText(context, "> DEVICE_ADMIN: DEACTIVATED", Toast.LENGTH_SHORT).show();
    }
}
