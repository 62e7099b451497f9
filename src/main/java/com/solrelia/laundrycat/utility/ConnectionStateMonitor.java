/*
 * Tracks whether the device can reach the internet and whether NFC is on, and reports each change
 * through a NetworkChangeCallbacks listener. Reachability comes from two sources that both write
 * the shared static internetReachable flag. One is a Timer heartbeat that reschedules itself after
 * each NetworkClient probe. The other is the set of ConnectivityManager callbacks for networks
 * appearing or being lost. While HostApplication reports a background or lock state, probes are
 * skipped and the app is treated as connected. Callers pair enable() with disable() and call
 * unregisterReceivers() when finished, while static helpers read airplane mode, radio,
 * restriction, transport and address state.
 */
package com.solrelia.laundrycat.utility;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.solrelia.laundrycat.HostApplication;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.repositories.network.NetworkClient;

import io.sentry.Sentry;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {

    final private static String LOG_TAG = "ConnectionStateMonitor";
    /**
     * Shared by every instance and created when the class loads, with the argument false.
     */
    private static NetworkClient networkClient = NetworkClient.getNetworkClient(false);
    /**
     * Static, so all instances and outside readers see the latest probe result. It starts true, so
     * networkRetry treats the network as reachable before any probe has finished.
     */
    public static boolean internetReachable = true;
    private Context context;
    private NetworkChangeCallbacks networkChangeCallbacks;
    private ConnectivityManager connectivityManager;
    private NfcAdapter nfcAdapter;
    private BroadcastReceiver nfcBroadcastReceiver;
    /**
     * Remote config gives these in seconds, converted here to milliseconds; for example 30 becomes
     * 30000. They are read once at class load, so later config fetches do not change them.
     */
    static long networkHeartBeatFast = HostApplication.firebaseRemoteConfig.getLong("network_heartbeat_fast") * 1000;
    static long networkHeartBeatSlow = HostApplication.firebaseRemoteConfig.getLong("network_heartbeat_slow") * 1000;
    private Timer internetCheckTimer = new Timer();
    /**
     * Volatile because stopInternetCheckTimer sets it on the caller's thread while probe callbacks
     * read it on another thread.
     */
    private volatile boolean internetCheckStopped = false;

    public interface NetworkChangeCallbacks
    {
        void onConnected();
        void onDisconnected();
        void nfcUp();
        void nfcDown();
    }

    /**
     * With several transport types the request matches a network that has any one of them, so
     * Wi-Fi, cellular, ethernet and VPN networks all trigger the callbacks below.
     */
    private NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build();

    public ConnectionStateMonitor(Context context, NetworkChangeCallbacks networkChangeCallbacks)
    {
        super();

        this.context = context;
        this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.networkChangeCallbacks = networkChangeCallbacks;
        this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);

        // The receiver exists only when the device has an NFC adapter; unregisterReceivers checks
        // the same condition before unregistering.
        if(this.nfcAdapter != null){
            this.nfcBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent.getAction().equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)){
                        // A missing extra falls back to STATE_OFF and so reports nfcDown. The
                        // turning-on and turning-off states match no case and produce no callback.
                        final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE,
                                NfcAdapter.STATE_OFF);
                        switch (state){
                            case NfcAdapter.STATE_OFF:
                                networkChangeCallbacks.nfcDown(); break;
                            case NfcAdapter.STATE_ON:
                                networkChangeCallbacks.nfcUp(); break;
                        }
                    }
                }
            };
            context.registerReceiver(this.nfcBroadcastReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        }
    }
    public void enable()
    {
        // A delay of 0 runs the first probe at once.
        startInternetCheckTimer(0);
        if(ConnectionStateMonitor.nfcAvailable(this.context)){
            try {
                // The cast needs an Activity context; any other context throws here, the throwable
                // goes to Sentry, and nfcUp still runs.
                this.nfcAdapter.disableReaderMode((Activity)context);
            } catch (Throwable t) {
                Sentry.captureException(t);
            }
            this.networkChangeCallbacks.nfcUp();
        } else {
            this.networkChangeCallbacks.nfcDown();
        }
        // Registered last and removed by disable(). Calls must alternate enable, disable, because
        // ConnectivityManager rejects registering the same callback twice and unregistering one
        // that is not registered.
        this.connectivityManager.registerNetworkCallback(networkRequest, this);
    }
    public void disable()
    {
        stopInternetCheckTimer();
        this.connectivityManager.unregisterNetworkCallback(this);
    }
    /**
     * Call once per instance; a second unregisterReceiver on the same receiver throws
     * IllegalArgumentException.
     */
    public void unregisterReceivers(){
        if(this.nfcAdapter != null){
            context.unregisterReceiver(nfcBroadcastReceiver);
        }
    }
    /**
     * Replaces any pending check. A cancelled Timer cannot take new tasks, so a fresh one is
     * created each time. The task reschedules itself, so one call keeps the heartbeat going until
     * stopInternetCheckTimer(), which also keeps a probe still in flight from rescheduling.
     */
    public void startInternetCheckTimer(long delay){
        internetCheckStopped = false;
        internetCheckTimer.cancel();
        internetCheckTimer.purge();
        internetCheckTimer = new Timer();
        internetCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            // A probe runs only when none of the four HostApplication background or lock flags is
            // set; otherwise the else branch reports connected without any network call.
            if( !HostApplication.wasInBackground && !HostApplication.inBackground && !HostApplication.isLocked && !HostApplication.wasLocked ){
                networkClient.checkIsConnectedToNetwork(new NetworkClient.OnComplete() {
                    public void callback(boolean isConnected) {
                        internetReachable = isConnected;
                        if (internetReachable) {
                            networkChangeCallbacks.onConnected();
                        } else {
                            networkChangeCallbacks.onDisconnected();
                        }
                         // Example: a reachable result waits the slow interval, and an unreachable
                         // one waits the fast interval, so recovery is noticed sooner.
                         long duration = internetReachable ? networkHeartBeatSlow : networkHeartBeatFast;
                         // The probe can finish after stopInternetCheckTimer(); this check keeps a
                         // late result from starting a new heartbeat.
                         if (!internetCheckStopped) startInternetCheckTimer(duration);
                    }
                });
            } else {
                // wasLocked is cleared only here, so one tick after unlock later allows a real
                // probe, once the other three flags are also clear.
                if ( HostApplication.wasLocked )  HostApplication.wasLocked = false;
                internetReachable = true;
                networkChangeCallbacks.onConnected();
                // Half the fast interval; for example 10000 ms becomes a retry after 5000 ms while
                // backgrounded or locked.
                startInternetCheckTimer(networkHeartBeatFast / 2);
            }
            }
        }, delay);
    }
    public void stopInternetCheckTimer(){
        // The flag is set before cancelling, so a probe already in flight sees it and does not
        // reschedule.
        internetCheckStopped = true;
        internetCheckTimer.cancel();
        internetCheckTimer.purge();
    }
    static public boolean airplaneMode(Context context)
    {
        // A missing setting reads as 0, so the result is false.
        return Settings.Global.getInt(
                context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1;
    }
    static public boolean wifiNetworkEnabled(Context context)
    {
        return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }
    static public boolean mobileNetworkEnabled(Context context)
    {
        // True only when the SIM is ready and the data state is anything other than disconnected,
        // so connecting, connected and suspended all count as enabled.
        return ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimState() == TelephonyManager.SIM_STATE_READY && (((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDataState() != TelephonyManager.DATA_DISCONNECTED);

    }
    static public boolean isBackgroundRestricted(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean rtnVal = false;
        // Before API 28 the ActivityManager call does not exist, so the method returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            rtnVal = activityManager.isBackgroundRestricted();

        }
        return rtnVal;
    }
    // Bit flags of the active network's transports: 1 cellular, 2 wifi, 4 ethernet, 8 vpn
    public static byte networkStats(Context context)
    {
        byte rtnVal = 0b00;
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null){
            // When the capabilities are null, no bit is set and the result is 0. Example: Wi-Fi
            // over a VPN sets 0b010 and 0b1000, giving 10.
            NetworkCapabilities activeNetwork = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (activeNetwork != null){
                if ( activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    rtnVal =  (byte)(rtnVal | 0b001);
                }
                if ( activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    rtnVal =  (byte)(rtnVal | 0b010);
                }
                if ( activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    rtnVal =  (byte)(rtnVal | 0b100);
                }
                if ( activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    rtnVal =  (byte)(rtnVal | 0b1000);
                }
            }
        }
        return rtnVal;
    }

    /**
     * Returns the last non-loopback address found across all interfaces, IPv4 or IPv6, whichever
     * comes last. Any throwable, including a null interface list, is swallowed and the empty
     * string is returned.
     */
    static public String getIpAddress() {
        String ip = "";
        try {
            Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (enumNetworkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                while (enumInetAddress.hasMoreElements()) {
                    InetAddress inetAddress = enumInetAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ip = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Throwable t) { }
        return ip;
    }

    static public boolean nfcAvailable(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // False both when the device has no adapter and when NFC is switched off.
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    static public ConnectionStateMonitor getConnectionStateMonitor(final Activity activity) {
        // The activity layout must contain connectivityAlertsBase with both alert views inside it;
        // otherwise a lookup returns null and the following call throws.
        final View viewGroup = activity.findViewById(R.id.connectivityAlertsBase);
        final View connectivityAlert = viewGroup.findViewById(R.id.networkConnectivityAlert);
        connectivityAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                // Both alerts launch their settings screen with request code 5, so the activity's
                // result handler cannot tell them apart by code.
                activity.startActivityForResult(intent, 5);
            }
        });
        final View nfcAlert = viewGroup.findViewById(R.id.nfcCommunicationAlert);
        nfcAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
                activity.startActivityForResult(intent, 5);
            }
        });
        // Each callback posts to the UI thread because it may be invoked from a Timer thread, a
        // probe callback or the ConnectivityManager callback thread.
        return new ConnectionStateMonitor(activity, new NetworkChangeCallbacks() {
            @Override
            public void onConnected() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectivityAlert.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onDisconnected() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectivityAlert.setVisibility(View.VISIBLE);
                        // bringToFront keeps the alert drawn above its siblings inside the
                        // container.
                        connectivityAlert.bringToFront();
                    }
                });
            }

            @Override
            public void nfcUp() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nfcAlert.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void nfcDown() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nfcAlert.setVisibility(View.VISIBLE);
                        nfcAlert.bringToFront();
                    }
                });
            }
        });
    }
    @Override
    public void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        // Only a successful probe is reported; a failed probe updates the flag but leaves the
        // alert to the heartbeat.
        if ( !HostApplication.wasInBackground && !HostApplication.inBackground && !HostApplication.isLocked && !HostApplication.wasLocked ) {
            networkClient.checkIsConnectedToNetwork(new NetworkClient.OnComplete() {
                public void callback(boolean isConnected) {
                    internetReachable = isConnected;
                    if (internetReachable) {
                        networkChangeCallbacks.onConnected();
                    }
                }
            });
        } else {
            internetReachable = true;
            networkChangeCallbacks.onConnected();
        }
    }

    @Override
    public void onLost(@NonNull Network network) {
        super.onLost(network);
        if ( !HostApplication.wasInBackground && !HostApplication.inBackground && !HostApplication.isLocked && !HostApplication.wasLocked) {
            // A one-shot Timer waits 1000 ms before probing. Only an unreachable result is
            // reported here, so a success leaves the views unchanged.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    networkClient.checkIsConnectedToNetwork(new NetworkClient.OnComplete() {
                        public void callback(boolean isConnected) {
                            internetReachable = isConnected;
                            if (!internetReachable) {
                                networkChangeCallbacks.onDisconnected();
                            }
                        }
                    });
                    // Cancelling the one-shot Timer ends its thread once the probe has been
                    // started.
                    timer.cancel();
                }
            }, 1000);
        } else {
            // While backgrounded or locked, a lost network is still reported as connected,
            // matching the heartbeat's else branch.
            internetReachable = true;
            networkChangeCallbacks.onConnected();
        }
    }

    /**
     * Keeps networkRetry from stacking dialogs; the button, cancel and dismiss listeners each
     * reset it to false.
     */
    boolean showingNetworkIssue = false;
    public void alertNetworkIssueDialog(String message){
        // The message is parsed as HTML, so markup in the string resource is rendered.
        final Dialog dialog = new AlertDialog.Builder(this.context)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(R.string.ok, (dialog1, which) -> showingNetworkIssue = false)
                .setOnCancelListener(dialog12 -> showingNetworkIssue = false)
                .setOnDismissListener(dialog13 -> showingNetworkIssue = false)
                .create();
        // The dialog is shown only for a context that is an Activity and not finishing.
        if ((context instanceof Activity) ) {
            if (!((Activity)context).isFinishing()) {
                dialog.getWindow().setDimAmount(.25f);
                dialog.show();
            }
        }
    }
    public interface NetworkRetryCallback {
        void callback();
    }
    public void networkRetry(final NetworkRetryCallback callback){
        // Waits networkHeartBeatFast milliseconds; the one-second ticks do nothing. CountDownTimer
        // needs a thread with a Looper, such as the main thread.
        CountDownTimer timer = new CountDownTimer(networkHeartBeatFast, 1000) {
            @Override
            public void onTick(long millisUntilFinished) { }

            @Override
            public void onFinish() {
                    // The dialog appears only when the last probe said reachable and no dialog is
                    // up. The retry callback runs in every case.
                    if(internetReachable && !showingNetworkIssue){
                        showingNetworkIssue = true;
                        alertNetworkIssueDialog(context.getString(R.string.we_re_having_trouble_with_your_current_network_connection_try_switching_to_cellular_data_or_another_wifi_network));
                    }
                    callback.callback();
            }
        };
        timer.start();
    }

}
