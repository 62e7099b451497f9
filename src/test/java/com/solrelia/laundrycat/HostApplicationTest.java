package com.solrelia.laundrycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostApplicationTest {

    @Test
    public void launchSetsUpConfigsChannelsAndLifecycleFlags() {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();

        assertTrue(Integer.parseInt(HostApplication.firebaseRemoteConfig.getString("location_refresh_interval")) > 0);
        assertTrue(Integer.parseInt(HostApplication.firebaseRemoteConfig.getString("machine_countdown_interval")) > 0);
        assertEquals(24, HostApplication.firebaseRemoteConfig.getLong("usage_history_hours_back"));
        assertFalse(HostApplication.firebaseRemoteConfig.getBoolean("nfc_abort_logging"));
        assertEquals(4, app.getSystemService(NotificationManager.class).getNotificationChannels().size());

        // The process-wide lifecycle (shared by every test in this JVM) is moved as the startup
        // provider's dispatcher would move it when the first activity starts and the last one stops.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        HostApplication.inBackground = true;
        HostApplication.isRunning = false;
        HostApplication.wasInBackground = false;
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(HostApplication.isRunning);
        assertFalse(HostApplication.inBackground);
        assertFalse(HostApplication.wasInBackground);
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertTrue(HostApplication.wasInBackground);
        assertTrue(HostApplication.inBackground);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HostApplication.isLocked);
        assertTrue(HostApplication.wasLocked);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HostApplication.isLocked);
        assertTrue(HostApplication.wasLocked);
    }
}
