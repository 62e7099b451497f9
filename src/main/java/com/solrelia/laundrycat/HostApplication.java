/*
 * Sets up process-wide services once, when the application process starts: crash reporting, the
 * Firestore offline cache, a remote configuration fetch, the notifier, preloaded animations and a
 * screen-lock broadcast receiver. Public static flags hold the app's foreground and lock state.
 * The ProcessLifecycleOwner callbacks and the receiver write these flags, and other code reads
 * them directly.
 */
package com.solrelia.laundrycat;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.airbnb.lottie.LottieCompositionFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.solrelia.laundrycat.messaging.Notifier;
import com.solrelia.laundrycat.model.AccountInfo;

import io.sentry.Hint;
import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryOptions;
import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.SentryAndroidOptions;

import java.util.concurrent.Executors;

public class HostApplication extends Application implements LifecycleObserver {
    private static final String LOG_TAG = HostApplication.class.getSimpleName();


    /**
     * Starts true because the process counts as backgrounded until the first ON_START arrives.
     */
    public static boolean inBackground = true;
    /**
     * Assigned at the start of onCreate, so getAppContext returns null before the application is
     * created.
     */
    private static Context appContext;
    private BroadcastReceiver screenLockReceiver;

    public static boolean isRunning = false;

    public static FirebaseRemoteConfig firebaseRemoteConfig;

    public static boolean isLocked = false;
    /**
     * This class only ever sets wasLocked and wasInBackground to true; nothing here resets them.
     */
    public static boolean wasLocked = false;
    public static boolean wasInBackground = false;

    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Registering with the process lifecycle makes onMoveToForeground and onMoveToBackground
        // fire for the whole app rather than per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Sentry is initialised before the rest of onCreate runs, so failures in the later setup
        // steps can be reported.
        SentryAndroid.init(this, new Sentry.OptionsConfiguration<SentryAndroidOptions>() {
            @Override
            public void configure(SentryAndroidOptions options) {
                options.setDsn("https://SENTRY_PUBLIC_KEY@o0000000.ingest.sentry.io/0000000");
                // With a 60 second interval, a session ends if the app stays in the background
                // longer than a minute.
                options.setSessionTrackingIntervalMillis(60_000);
                options.setEnvironment("production");
                options.setRelease(BuildConfig.GIT_HASH);
                options.setSendDefaultPii(true);
                options.setDebug(BuildConfig.DEBUG);
                // The callback returns each event unchanged, so no event is filtered or altered
                // before it is sent.
                options.setBeforeSend(new SentryOptions.BeforeSendCallback() {
                    @Override
                    public SentryEvent execute(SentryEvent event, Hint hint) {
                        return event;
                    }
                });
            }
        });
        Sentry.setTag("version", BuildConfig.VERSION_NAME);

        // Enable offline capabilities in Firebase
        FirebaseFirestoreSettings firestoreSettings = new FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .setCacheSizeBytes(FirebaseFirestoreSettings.CACHE_SIZE_UNLIMITED)
                .build();
        // Firestore settings must be applied before the instance is used for anything else,
        // otherwise Firestore throws.
        FirebaseFirestore.getInstance().setFirestoreSettings(firestoreSettings);

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // set all remote config defaults from the resource file
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        SharedPreferences sharedPref = getSharedPreferences("com.solrelia.laundrycat.userprefs", MODE_PRIVATE);

        final long fetchInterval;
        // The flag is consumed with a synchronous commit, so the zero interval applies to this
        // launch only.
        if (sharedPref.getBoolean("staleConfigurations", false)) {
            // Check for new/stale remote configurations if the flag has been set locally
            sharedPref.edit().remove("staleConfigurations").commit();
            fetchInterval = 0; // sync with the server now
        } else {
            // Otherwise, set fetch interval to 12 hours
            fetchInterval = 12*60*60;
        }

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings
                .Builder()
                .setMinimumFetchIntervalInSeconds(fetchInterval)
                .build();

        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // fetch any available new configs
        firebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(Executors.newSingleThreadExecutor(), new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            // The result is true only when newly fetched values were activated,
                            // and false if the active values were already current.
                            boolean updated = task.getResult();
                            if (updated) {
                                Log.d(LOG_TAG, "New Remote Configurations fetched and applied");
                            }
                        }
                        else {
                            Log.d(LOG_TAG, "Failed to fetch New Remote Configurations. App is likely offline");
                        }
                    }
                });

        Notifier.getNotifier(this);

        // preload Lottie animations
        LottieCompositionFactory.fromRawRes(this, R.raw.reader_anim);
        LottieCompositionFactory.fromRawRes(this, R.raw.vac_anim);
        LottieCompositionFactory.fromRawRes(this, R.raw.checkmark_anim);


        screenLockReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case Intent.ACTION_SCREEN_ON:
                        HostApplication.isLocked = false;
                        break;
                    // SCREEN_OFF sets both lock flags. SCREEN_ON clears isLocked even while the
                    // keyguard may still be showing, and USER_PRESENT clears it again after
                    // unlock.
                    case Intent.ACTION_SCREEN_OFF:
                        HostApplication.isLocked = true;
                        HostApplication.wasLocked = true;
                        break;
                    case Intent.ACTION_USER_PRESENT:
                        HostApplication.isLocked = false;
                        break;
                }
            }
        };

        // An anonymous subclass with an instance initializer adds the three actions as the filter
        // is built.
        IntentFilter screenLockFilter = new IntentFilter() {
            {
                addAction(Intent.ACTION_SCREEN_ON);
                addAction(Intent.ACTION_SCREEN_OFF);
                addAction(Intent.ACTION_USER_PRESENT);
            }
        };

        // Registered on the application context, so the receiver lives as long as the process.
        appContext.registerReceiver(screenLockReceiver, screenLockFilter);
    }

    public static Context getAppContext() {
        return HostApplication.appContext;
    }

    /**
     * ON_START fires when the first activity starts. ON_STOP fires with a short delay after the
     * last activity stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        HostApplication.isRunning = true;
        HostApplication.inBackground = false;
        // The payment method audit runs on every return to the foreground, not only at launch.
        AccountInfo.auditCustomOpenLoopPaymentMethod(HostApplication.getAppContext());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        HostApplication.wasInBackground = true;
        HostApplication.inBackground = true;
    }
}
