/*
 * Checks what the application sets up at launch and how its static foreground and lock flags
 * follow the process lifecycle and screen broadcasts. Each test starts and ends a simulated
 * process through AppDriver, so the flags and androidx lifecycle singletons do not carry over
 * between tests. The single test reads remote-config defaults and notification channels, drives a
 * sign-in activity through resume and stop, then sends screen-off and user-present broadcasts.
 */
package com.solrelia.laundrycat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.solrelia.laundrycat.activity.SigninActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HostApplicationTest {

    @Before
    public void setUp() throws Exception {
        // This must run before any application state is read: it resets the static flags and
        // creates the startup provider that ties the process lifecycle to activities.
        AppDriver.freshProcess();
    }

    @After
    public void tearDown() {
        AppDriver.endProcess();
    }

    @Test
    public void launchSetsUpConfigsChannelsAndLifecycleFlags() {
        HostApplication app = (HostApplication) RuntimeEnvironment.getApplication();

        assertTrue(Integer.parseInt(HostApplication.firebaseRemoteConfig.getString("location_refresh_interval")) > 0);
        assertTrue(Integer.parseInt(HostApplication.firebaseRemoteConfig.getString("machine_countdown_interval")) > 0);
        assertEquals(24, HostApplication.firebaseRemoteConfig.getLong("usage_history_hours_back"));
        assertFalse(HostApplication.firebaseRemoteConfig.getBoolean("nfc_abort_logging"));
        assertEquals(4, app.getSystemService(NotificationManager.class).getNotificationChannels().size());

        // The process lifecycle follows the activities: foreground while one is started, background
        // once the last one has stopped (after ProcessLifecycleOwner's 700 ms delay).
        Lifecycle process = ProcessLifecycleOwner.get().getLifecycle();
        ActivityController<SigninActivity> controller = Robolectric.buildActivity(SigninActivity.class).setup();
        assertEquals(Lifecycle.State.RESUMED, process.getCurrentState());
        assertTrue(HostApplication.isRunning);
        assertFalse(HostApplication.inBackground);
        assertFalse(HostApplication.wasInBackground);
        controller.pause().stop();
        // Idling one second of looper time moves the clock past that delay. A plain idle() runs
        // only what is already due, so it would leave the process in RESUMED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Lifecycle.State.CREATED, process.getCurrentState());
        assertTrue(HostApplication.wasInBackground);
        assertTrue(HostApplication.inBackground);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HostApplication.isLocked);
        assertTrue(HostApplication.wasLocked);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(HostApplication.isLocked);
        // Unlike isLocked, wasLocked stays true after unlocking, so it records that a lock
        // happened at some point.
        assertTrue(HostApplication.wasLocked);
    }
}
