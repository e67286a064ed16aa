package com.draratro.smarteyeglass.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.draratro.smarteyeglass.R;
import com.sonyericsson.j2.preferences.AppSortListActivity;

/**
 * The main menu, opened from the ongoing notification. Each button opens the screen it names.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        setButtonTarget(R.id.appsButton, MisiExtensions.class);
        setButtonTarget(R.id.sortAppsButton, AppSortListActivity.class);
        setButtonTarget(R.id.hwSettingsButton, HwSettingsPreferences.class);
        setButtonTarget(R.id.aboutButton, MisiFirmwarePreferences.class);
        setButtonTarget(R.id.xperiaInputButton, TouchInputActivity.class);

        // There is no screen for sorting widgets, so its button is not shown.
        findViewById(R.id.sortWidgetsButton).setVisibility(View.GONE);
    }

    private void setButtonTarget(int buttonId, final Class<? extends Activity> target) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, target));
            }
        });
    }
}
