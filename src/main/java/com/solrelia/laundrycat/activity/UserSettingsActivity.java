/*
 * Binds four switches to same-named boolean keys in the shared user-preferences file. Each switch
 * shows its stored value, or on when the key was never set, and writes every toggle back straight
 * away.
 */
package com.solrelia.laundrycat.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.solrelia.laundrycat.R;

/**
 * The user's notification preferences; each is on unless the user turned it off.
 */
public class UserSettingsActivity extends AppCompatActivity
{
    private static final String LOG_TAG = UserSettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);

        final SharedPreferences settings = getSharedPreferences("com.solrelia.laundrycat.userprefs", MODE_PRIVATE);

        bindPreference(settings, R.id.notificationsMachineStatus, "notificationsMachineStatus");
        bindPreference(settings, R.id.notificationsMessaging, "notificationsMessaging");
        bindPreference(settings, R.id.notificationsAccountStatus, "notificationsAccountStatus");
        bindPreference(settings, R.id.notificationsPromotions, "notificationsPromotions");
    }

    /**
     * setChecked runs before the listener is attached, so loading the stored value neither logs
     * nor writes anything.
     */
    private void bindPreference(final SharedPreferences settings, int switchId, final String key)
    {
        SwitchCompat preferenceSwitch = findViewById(switchId);
        preferenceSwitch.setChecked(settings.getBoolean(key, true));
        preferenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(LOG_TAG, key + " set to " + isChecked);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background.
                settings.edit().putBoolean(key, isChecked).apply();
            }
        });
    }
}
