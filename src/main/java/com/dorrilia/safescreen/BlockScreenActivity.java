package com.dorrilia.safescreen;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Raised by AppMonitorService over a blocked app; shows the service's "message" extra and leads
 * home.
 */
public class BlockScreenActivity extends AppCompatActivity {

    private TextView tvBlockMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_screen);

        tvBlockMessage = findViewById(R.id.tvBlockMessage);
        Button btnGoHome = findViewById(R.id.btnGoHome);

        showMessage(getIntent());

        btnGoHome.setOnClickListener(v -> {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        });
    }

    /**
     * The service reuses an open block screen (SINGLE_TOP), which then gets the new message here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showMessage(intent);
    }

    private void showMessage(Intent intent) {
        tvBlockMessage.setText(intent.getStringExtra("message"));
    }
}
