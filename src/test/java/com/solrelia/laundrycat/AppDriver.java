package com.solrelia.laundrycat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.lifecycle.LifecycleDispatcher;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.solrelia.laundrycat.activity.FirebaseLogin;
import com.solrelia.laundrycat.activity.SigninActivity;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.nfc.NFCInfo;
import com.solrelia.laundrycat.utility.ConnectionStateMonitor;
import com.solrelia.laundrycat.viewModel.AvailabilityViewModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.CloudData;
import standin.FunctionsServer;
import standin.PortalServer;

/**
 * Runs the app under Robolectric the way Android would: starts the activities it asks for, hands
 * their results back, and runs the main looper while background threads post to it.
 */
public final class AppDriver {
    private static volatile boolean trapExit;

    /** Thrown instead of ending the test JVM when the app calls System.exit inside {@link #exits}. */
    public static final class ExitCalled extends SecurityException {
        ExitCalled() {
            super("System.exit");
        }
    }

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                if (trapExit) {
                    throw new ExitCalled();
                }
            }
        });
    }

    private AppDriver() {
    }

    /** Runs the main looper for about ms of real time, its clock moving with it. */
    public static void settle(long ms) {
        until(() -> false, ms);
    }

    /** Runs the main looper until done holds or ms of real time pass; returns done's last value. */
    public static boolean until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Whether running r makes the app call System.exit. */
    public static boolean exits(Runnable r) {
        trapExit = true;
        try {
            r.run();
            return false;
        } catch (ExitCalled e) {
            return true;
        } finally {
            trapExit = false;
        }
    }

    /**
     * The next activity start the app asked for, from any activity, service or the application
     * (Robolectric keeps one list; any live activity reads it), or null.
     */
    public static ShadowActivity.IntentForResult nextStart(Activity any) {
        shadowOf(any).getNextStartedActivity();
        return shadowOf(any).getNextStartedActivityForResult();
    }

    /** Creates, starts and resumes the activity an intent names, as Android would on startActivity. */
    public static <T extends Activity> T launch(Intent intent) {
        return launch(intent, null);
    }

    /** As launch(intent), for a start for result by caller (which getCallingActivity then names). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent, Activity caller) {
        try {
            ActivityController<T> controller = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
            if (caller != null) {
                shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
            }
            // As on Android, an activity that finishes itself in onCreate is not started or resumed.
            if (!controller.create().get().isFinishing()) {
                controller.start().postCreate(null).resume().visible();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a finished activity's result to the activity that started it for that request. */
    public static void returnResult(Activity child, Activity parent) {
        ShadowActivity shadowChild = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadowChild.getResultCode(), shadowChild.getResultIntent());
    }

    /**
     * Follows the screens the app opens from start, as Android would: launches each started
     * activity, hands results back when one finishes, and types email and password (when not
     * empty) into the login screen once. Returns the screen it settles on.
     */
    public static Activity follow(Activity start, String email, String password) {
        Deque<Activity> screens = new ArrayDeque<>();
        Deque<Integer> requests = new ArrayDeque<>();
        screens.push(start);
        requests.push(-1);
        boolean typed = email.isEmpty();
        for (int step = 0; step < 40; step++) {
            settle(1000);
            ShadowActivity.IntentForResult next = nextStart(screens.peek());
            if (next != null && next.intent.getComponent() == null) {
                System.out.println("Asked Android for: " + next.intent);
            } else if (next != null) {
                if ((next.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                    for (Activity old : screens) {
                        old.finish();
                    }
                    screens.clear();
                    requests.clear();
                }
                screens.push(launch(next.intent, next.requestCode >= 0 ? screens.peek() : null));
                requests.push(next.requestCode);
            } else if (screens.peek().isFinishing() && screens.size() > 1) {
                Activity done = screens.pop();
                if (requests.pop() >= 0) {
                    returnResult(done, screens.peek());
                }
            } else if (!typed && screens.peek() instanceof FirebaseLogin) {
                Activity login = screens.peek();
                ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
                ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
                login.findViewById(R.id.loginSignIn).performClick();
                typed = true;
            } else {
                break;
            }
        }
        while (screens.peek().isFinishing() && screens.size() > 1) {
            screens.pop();
        }
        return screens.peek();
    }

    /** Launches the app from its launcher icon and follows it with these credentials (see follow). */
    public static Activity signIn(String email, String password) {
        return follow(launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SigninActivity.class.getName())), email, password);
    }

    /**
     * What a new process starts with: the stand-ins hold the sample data of stubs/data again, the
     * app's static lifecycle, sign-in and reader state is back at its initial values, the stand-in
     * servers run, and the manifest's startup provider is created, as Android creates it before the
     * first activity, so the process lifecycle follows the app's activities.
     */
    public static void freshProcess() throws IOException {
        CloudData.reset();
        CloudData.load(new File("stubs/data/cloud.json"));
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        HostApplication.inBackground = true;
        HostApplication.isRunning = false;
        HostApplication.wasInBackground = false;
        HostApplication.isLocked = false;
        HostApplication.wasLocked = false;
        ConnectionStateMonitor.internetReachable = true;
        ReflectionHelpers.setStaticField(SigninActivity.class, "runningActivity", 0);
        SigninActivity.usersInfo = null;
        SigninActivity.loginMessage = null;
        SigninActivity.customerRegistrationPending = false;
        AccountInfo.setAccountInfo(null);
        AccountInfo.setAccountListener(null);
        AccountInfo.setFcmRegistrationToken(null);
        AccountInfo.postOpenLoopPaymentSettings(null);
        NFCInfo.nfcMode = 0;
        NFCInfo.followUpOption = null;
        PortalServer.start();
        FunctionsServer.start();
        Robolectric.setupContentProvider(InitializationProvider.class, "com.solrelia.laundrycat.androidx-startup");
    }

    /**
     * Ends a test's process as Android would end its task: every screen Robolectric keeps alive is
     * destroyed (so none observes the next test's state), the view model's timers and sources
     * stop, and so do the stand-in servers. The process singletons of androidx startup and
     * lifecycle, which Robolectric keeps from one test to the next, are left as a new process has
     * them, so the next application observes a new process lifecycle.
     */
    public static void endProcess() {
        for (Stage stage : new Stage[] {Stage.RESUMED, Stage.PAUSED, Stage.STARTED, Stage.STOPPED, Stage.CREATED}) {
            for (Activity activity : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
                if (stage == Stage.RESUMED) {
                    instrumentation.callActivityOnPause(activity);
                }
                if (stage != Stage.STOPPED && stage != Stage.CREATED) {
                    instrumentation.callActivityOnStop(activity);
                }
                instrumentation.callActivityOnDestroy(activity);
            }
        }
        // Their dialogs' dismissal callbacks are posted: they run now, not in the next test.
        shadowOf(Looper.getMainLooper()).idle();
        if (AvailabilityViewModel.haveAvailabilityViewModel()) {
            AvailabilityViewModel.getAvailabilityViewModel(null, false).clearSources();
        }
        PortalServer.stop();
        FunctionsServer.stop();
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ((AtomicBoolean) ReflectionHelpers.getStaticField(LifecycleDispatcher.class, "initialized")).set(false);
        ProcessLifecycleOwner process = (ProcessLifecycleOwner) ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(process, "registry", new LifecycleRegistry(process));
        ReflectionHelpers.setField(process, "startedCounter", 0);
        ReflectionHelpers.setField(process, "resumedCounter", 0);
        ReflectionHelpers.setField(process, "pauseSent", true);
        ReflectionHelpers.setField(process, "stopSent", true);
    }
}
