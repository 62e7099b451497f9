/*
 * Drives the signed-in main screen against a local portal server and checks the Availability and
 * My cycles lists, live machine reports, countdowns, error messages and the connectivity alert.
 * Each test starts a fresh process, signs in, and reads the screen back through rows(), which
 * flattens each visible row into a "title | state [| Yours]" string so a whole list is checked
 * with one assertion. Live changes are posted as JSON to the server's report endpoint and then
 * awaited with AppDriver.until, because they reach the screen asynchronously. Some tests build
 * Location objects from JSON to exercise sorting and deduplication without going through the
 * network.
 */
package com.solrelia.laundrycat.availability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrelia.laundrycat.AppDriver;
import com.solrelia.laundrycat.HostApplication;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.activity.BaseActivity;
import com.solrelia.laundrycat.fragment.ActivityFragment;
import com.solrelia.laundrycat.model.Location;
import com.solrelia.laundrycat.model.Machine;
import com.solrelia.laundrycat.model.MachineUsage;
import com.solrelia.laundrycat.nfc.MachineData;
import com.solrelia.laundrycat.repositories.network.NetworkClient;
import com.solrelia.laundrycat.utility.ConnectionStateMonitor;
import com.solrelia.laundrycat.viewModel.LocationsUpdate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.PortalServer;

/** Machine availability, My cycles and the connectivity monitor. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {
    /**
     * Both tabs must show exactly this text for a location whose customer is inactive.
     */
    private static final String DEACTIVATED = "This location has been deactivated. Please speak to your laundry service provider about updating your account.";
    /**
     * Set by signIn() and read by text(), rows() and tab(), so a test must sign in before using
     * them.
     */
    private BaseActivity main;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
    }

    @After
    public void tearDown() {
        AppDriver.endProcess();
        // Cleared after the server stops, so a data file swapped in by one test is not used by the
        // next.
        System.clearProperty("standin.portal.data");
    }

    @Test
    public void availabilityTabListsThePortalsMachinesAndFollowsAReportedChange() throws Exception {
        signIn().findViewById(R.id.availabiltyTabOption).performClick();
        AppDriver.settle(200);
        // The order and states come from the sample portal data. Only washer 12, the signed-in
        // account's running cycle, carries the owner mark.
        assertEquals(Arrays.asList("Washer 11 | Available", "Washer 12 | Running: 25 min left | Yours", "Washer 13 | Cycle finished",
                "Dryer 21 | Available", "Dryer 22 | Available", "Dryer 23 | Running: 40 min left"), rows(R.id.recyclerViewMachines));

        // Waits for the app's single live subscription to location 2001. A report sent before it
        // exists would reach no listener, and the row would never change.
        assertTrue(AppDriver.until(() -> PortalServer.subscriberCount("2001") == 1, 5000));
        report("{locationId:'2001',machineId:'22',status:1,remainingMinutes:45}");
        assertTrue(AppDriver.until(() -> rows(R.id.recyclerViewMachines).contains("Dryer 22 | Running: 45 min left"), 5000));
    }

    @Test
    public void myCyclesListsTheAccountsRecentCyclesInOrderOrSaysThereAreNone() throws Exception {
        // Cycles of account 1000 at 2001: washer 12 running (twice, 10 min and 5 h ago), dryer 21 done,
        // washer 13 since used by another account; dryer 22's, 30 h ago, is past the 24 h window.
        signIn();
        assertEquals(Arrays.asList("Washer 12 | Running: 25 min left | Yours", "Dryer 21 | Available", "Washer 13 | Cycle finished"),
                rows(R.id.recyclerViewUsages));

        // Moves every usage to 24 h plus one minute ago (1441 minutes), just outside the window,
        // so the account still has cycles but none of them qualify.
        JsonObject data = new Gson().fromJson(new String(Files.readAllBytes(new File("stubs/data/portal.json").toPath()), StandardCharsets.UTF_8), JsonObject.class);
        for (JsonElement usage : data.getAsJsonArray("usages")) {
            usage.getAsJsonObject().addProperty("minutesAgo", 24 * 60 + 1);
        }
        File copy = File.createTempFile("portal", ".json");
        copy.deleteOnExit();
        Files.write(copy.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        PortalServer.stop();
        // The property is set between stop and start so the restarted server serves the edited
        // copy.
        System.setProperty("standin.portal.data", copy.getPath());
        PortalServer.start();
        // A manual refresh fetches the edited data now instead of waiting for the periodic
        // refresh.
        main.refreshAction();
        assertTrue(AppDriver.until(() -> main.findViewById(R.id.no_cycles_message).isShown(), 5000));
        assertEquals("No cycles found in the last 24 hours", text(R.id.no_cycles_message));
        assertFalse(main.findViewById(R.id.recyclerViewUsages).isShown());
    }

    @Test
    public void connectivityAlertShowsWhileTheProbeFailsAndGoesWhenItAnswers() {
        signIn();
        // The main screen is in the foreground of the process, as the app's lifecycle observer has it.
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        assertFalse(HostApplication.inBackground);
        TextView alert = main.findViewById(R.id.connectivityAlertsBase).findViewById(R.id.networkConnectivityAlert);
        // Waits for a successful probe to hide the alert before the server is taken away.
        assertTrue(AppDriver.until(() -> alert.getVisibility() == View.GONE, 5000));

        // Reachable: the next probe comes within the slow heartbeat (60 s).
        PortalServer.stop();
        // 65 s is the 60 s slow interval plus margin, so a probe scheduled just before the stop
        // still falls inside the wait.
        assertTrue(AppDriver.until(() -> alert.getVisibility() == View.VISIBLE, 65000));
        assertEquals("No internet connection. Tap to open the settings.", alert.getText().toString());
        assertFalse(ConnectionStateMonitor.internetReachable);
        // A refresh that fails while offline says so rather than blaming the server.
        BaseActivity.availabilityViewModel.machineStatus();
        assertTrue(AppDriver.until(() -> "No internet. Connect to Wi-Fi or a cellular network.".equals(text(R.id.location_error_message)), 5000));

        // Unreachable: the next probe comes after the fast heartbeat (10 s).
        PortalServer.start();
        // 15 s is the 10 s fast interval plus margin.
        assertTrue(AppDriver.until(() -> alert.getVisibility() == View.GONE, 15000));
        assertTrue(ConnectionStateMonitor.internetReachable);

        // Paused while a probe is in flight: its answer starts no further probe.
        List<NetworkClient.OnComplete> probes = new CopyOnWriteArrayList<>();
        // Swaps in a client that only records each probe's callback and never answers, so the test
        // decides when probes complete and with what result.
        ReflectionHelpers.setStaticField(ConnectionStateMonitor.class, "networkClient", new NetworkClient() {
            @Override
            public void checkIsConnectedToNetwork(OnComplete onComplete) {
                probes.add(onComplete);
            }
        });
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        try {
            // Pausing and resuming makes the monitor start a probe on resume, which the recording
            // client captures.
            instrumentation.callActivityOnPause(main);
            instrumentation.callActivityOnResume(main);
            assertTrue(AppDriver.until(() -> !probes.isEmpty(), 2000));
            // Lets any further probes from the resume get recorded before they are counted.
            AppDriver.settle(200);
            int sent = probes.size();
            instrumentation.callActivityOnPause(main);
            // A false answer (unreachable) would normally schedule a retry after the 10 s fast
            // interval. While the screen is paused, no retry may be sent.
            for (NetworkClient.OnComplete probe : probes) {
                probe.callback(false);
            }
            // 11 s is one second past the fast interval, so any retry would have been recorded by
            // now.
            AppDriver.settle(11000);
            assertEquals(sent, probes.size());
        } finally {
            // Restores the default client even if an assertion fails, because the field is static
            // and would otherwise affect later tests.
            ReflectionHelpers.setStaticField(ConnectionStateMonitor.class, "networkClient", NetworkClient.getNetworkClient(false));
        }
        // Leaves the screen resumed, as it was before the pause, for endProcess to tear down.
        instrumentation.callActivityOnResume(main);
    }

    @Test
    public void myCyclesSortsPaidThenRunningThenDoneThenOthersAndDropsOldOrUnknownCycles() {
        signIn();
        // now is a current stamp. old is 25 h back, one hour outside the 24 h window.
        String now = stamp(0);
        String old = stamp(25 * 3600);
        // Usage cases: 16 is too old, 99 names no machine here, 15 has an unparseable time, 21 is
        // stamped 10 minutes in the future, and 17,18 is a combined entry with aliases and no
        // account.
        Location location = new Gson().fromJson("{locationId:'2001',customerId:'101',deploymentPhase:'Live',systemOnline:true,mainVacOnline:true,"
                + "washers:[" + machine("11", 3, "1000") + "," + machine("12", 1, "1000") + "," + machine("13", 0, "1007") + ","
                + machine("14", 2, "1000") + "," + machine("15", 0, "1000") + "," + machine("16", 1, "1000") + "],"
                + "dryers:[" + machine("21", -1, "1000") + "," + machine("22", 1, "1000") + "," + machine("23", 1, "1007") + "],"
                + "machineUsages:[" + usage("23", now) + "," + usage("16", old) + "," + usage("14", now) + "," + usage("22", now) + ","
                + usage("99", now) + "," + usage("13", now) + "," + usage("15", "yesterday") + "," + usage("12", now) + ","
                + usage("21", stamp(-600)) + "," + "{number:'17,18',locationId:'2001',lastUsedAt:'" + now + "',aliases:['17','18']}," + usage("11", now) + "]}", Location.class);
        // Builds the deduplicated, newest-first usage list that the tab reads. It must run before
        // the location is handed over.
        location.setMachineUsages();
        // Given to the tab directly as a portal update, with no network involved.
        tab().updateLocationStatus(location, LocationsUpdate.Source.PORTAL_API);
        AppDriver.settle(100);
        // 16, 99 and 15 are dropped. The owner-marked rows come first (paid, then the
        // status-updating 21, then running). Washer 14's finished cycle shows without the mark,
        // 13, now used by account 1007, shows as available, and 23, running for 1007, comes last.
        assertEquals(Arrays.asList("Washer 11 | Paid: press start | Yours", "Dryer 21 | Status updating | Yours", "Washer 12 | Running | Yours",
                "Dryer 22 | Running | Yours", "Washer 14 | Cycle finished", "Washer 13 | Available", "Machine 17,18 | Status updating",
                "Dryer 23 | Running"), rows(R.id.recyclerViewUsages));
    }

    @Test
    public void setMachineUsagesKeepsTheNewestRecordOfEachMachineNewestFirst() {
        // Machine 12 has three records: two at location 2001 an hour apart and one at 2002.
        // Machine 13's record has no time.
        Location location = new Gson().fromJson("{machineUsages:[" + usage("12", "2024-05-01 10:00:00") + "," + usage("21", "2024-05-01 12:00:00") + ","
                + "{number:'12',locationId:'2001',account:'1007',lastUsedAt:'2024-05-01 11:00:00'},{number:'13',locationId:'2001'},"
                + "{number:'12',locationId:'2002',lastUsedAt:'2024-05-01 09:00:00'}]}", Location.class);
        location.setMachineUsages();
        List<String> usages = new ArrayList<>();
        for (MachineUsage usage : location.getMachineUsages()) {
            usages.add(usage.getLocationId() + "/" + usage.getNumber() + " " + usage.getAccount() + " " + usage.getLastUsedAt());
        }
        // Only the newer 2001/12 record survives, with its account 1007. 2002/12 stays as a
        // separate entry because location is part of the key, and the record without a time sorts
        // last.
        assertEquals(Arrays.asList("2001/21 1000 2024-05-01 12:00:00", "2001/12 1007 2024-05-01 11:00:00",
                "2002/12 null 2024-05-01 09:00:00", "2001/13 null null"), usages);
    }

    @Test
    public void aMachineGoingBusyBelongsToAnAccountThatTappedItWithin120Seconds() throws Exception {
        signIn().findViewById(R.id.availabiltyTabOption).performClick();
        assertTrue(AppDriver.until(() -> PortalServer.subscriberCount("2001") == 1, 5000));
        // Sam taps dryer 22 now; dryer 21 he last used 3 hours ago.
        BaseActivity.availabilityViewModel.instantUsageRecord(new MachineData(101, 2001, 0, 0, 0, 0, 22, 2.0, 45, 1, null));
        report("{locationId:'2001',machineId:'22',status:1,remainingMinutes:45}");
        // Dryer 21's report names account 1000 but follows no recent tap, so it shows without the
        // owner mark.
        report("{locationId:'2001',machineId:'21',status:1,remainingMinutes:30,account:'1000'}");
        assertTrue(AppDriver.until(() -> rows(R.id.recyclerViewMachines).containsAll(Arrays.asList(
                "Dryer 22 | Running: 45 min left | Yours", "Dryer 21 | Running: 30 min left")), 5000));
        assertEquals("1000", machine("22").getLastUsedBy());
        // Owner follows a tap within 120 s, not the report's own account field: 21 still reads 0.
        assertEquals("0", machine("21").getLastUsedBy());
    }

    @Test
    public void countDownTakesOneIntervalOffEachTickAndRedrawsWhenTheMinuteChanges() throws Exception {
        // Shortens the countdown interval to 1 and activates it before sign-in, so the view
        // model's ticks use it from the start.
        FirebaseRemoteConfig.setServerValues(Collections.singletonMap("machine_countdown_interval", "1"));
        HostApplication.firebaseRemoteConfig.fetchAndActivate();
        signIn().findViewById(R.id.availabiltyTabOption).performClick();
        AppDriver.settle(200);
        Machine washer = machine("12");
        assertTrue(rows(R.id.recyclerViewMachines).contains("Washer 12 | Running: 25 min left | Yours"));
        int start = washer.getRemainingSeconds();
        // At least one tick must take a second off within 3 s.
        assertTrue(AppDriver.until(() -> washer.getRemainingSeconds() <= start - 1, 3000));

        // Two seconds above 24 minutes: the view model's ticks bring the screen down to 24.
        washer.decrementRemainingTime(washer.getRemainingSeconds() - (24 * 60 + 2));
        // Leaving 1442 s (24 min 2 s) on the clock does not flag the machine as updated. The
        // screen reaches 24 min only through the following ticks.
        assertFalse(washer.getMachineUpdated());
        assertTrue(AppDriver.until(() -> rows(R.id.recyclerViewMachines).contains("Washer 12 | Running: 24 min left | Yours"), 5000));

        // Subtracting 3600 from about 1442 s would go negative; the value clamps at 0, and
        // reaching zero sets the updated flag.
        washer.decrementRemainingTime(3600);
        assertEquals(0, washer.getRemainingSeconds());
        assertTrue(washer.getMachineUpdated());
    }

    @Test
    public void aDeactivatedLocationSaysSoOnBothTabs() {
        // Customer 101 is made inactive and 102 active before sign-in, so the first load already
        // reports the location deactivated.
        CollectionReference customers = FirebaseFirestore.getInstance().collection("users").document("uid-sample").collection("customers");
        customers.document("101").update("activeCustomer", false);
        customers.document("102").update("activeCustomer", true);
        signIn();
        // My cycles is the tab shown after sign-in, and it shows the message in place of its list.
        assertEquals(DEACTIVATED, text(R.id.location_error_message));
        assertFalse(main.findViewById(R.id.recyclerViewUsages).isShown());
        main.findViewById(R.id.availabiltyTabOption).performClick();
        AppDriver.settle(200);
        assertEquals(DEACTIVATED, text(R.id.location_error_message));
        assertFalse(main.findViewById(R.id.recyclerViewMachines).isShown());
    }

    @Test
    public void aPortalFailureSaysTheListIsUnavailableUntilARefreshSucceeds() {
        signIn().findViewById(R.id.availabiltyTabOption).performClick();
        PortalServer.stop();
        // Forces a refresh that fails against the stopped server.
        BaseActivity.availabilityViewModel.machineStatus();
        assertTrue(AppDriver.until(() -> "Machine availability is temporarily unavailable.".equals(text(R.id.location_error_message)), 5000));
        assertFalse(main.findViewById(R.id.recyclerViewMachines).isShown());
        main.findViewById(R.id.myCyclesTabOption).performClick();
        AppDriver.settle(200);
        // The failure carries over to the other tab, each tab with its own wording.
        assertEquals("Your recent activity report is temporarily unavailable.", text(R.id.location_error_message));

        // Pull-to-refresh stays enabled during the failure so the user can retry.
        assertTrue(main.swipeContainer.isEnabled());
        PortalServer.start();
        main.refreshAction();
        // Three rows are the account's sample cycles, as in the My cycles test above.
        assertTrue(AppDriver.until(() -> rows(R.id.recyclerViewUsages).size() == 3, 5000));
        assertFalse(main.findViewById(R.id.error_indication_display).isShown());
    }

    private Activity signIn() {
        // Follows the app from launch through the login screen and casts the screen it settles on
        // to the main activity.
        main = (BaseActivity) AppDriver.signIn("sam@example.com", "laundry123");
        return main;
    }

    private ActivityFragment tab() {
        return (ActivityFragment) main.getSupportFragmentManager().findFragmentById(R.id.activity_container);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The rows on screen: "kind number | state" plus " | Yours" when the owner mark shows. */
    private List<String> rows(int recyclerId) {
        RecyclerView list = main.findViewById(recyclerId);
        List<String> rows = new ArrayList<>();
        // A hidden or missing list yields no rows, and only laid-out children are read, not every
        // adapter item.
        for (int i = 0; list != null && list.isShown() && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.machine_title)).getText() + " | " + ((TextView) row.findViewById(R.id.machine_state)).getText()
                    + (row.findViewById(R.id.machine_owner).getVisibility() == View.VISIBLE ? " | Yours" : ""));
        }
        return rows;
    }

    private static Machine machine(String id) {
        // Returns the live Machine objects the view model last published, searching dryers before
        // washers, so changes made to them appear on the next redraw.
        for (Location location : BaseActivity.availabilityViewModel.getLocationsUpdate().getValue().locations) {
            for (Machine machine : location.getDryers()) if (machine.getMachineId().equals(id)) return machine;
            for (Machine machine : location.getWashers()) if (machine.getMachineId().equals(id)) return machine;
        }
        throw new AssertionError("no machine " + id);
    }

    private static String machine(String id, int status, String lastUsedBy) {
        // Ids starting with 2 become dryers and all others washers, matching the sample numbering.
        return "{machineId:'" + id + "',locationId:'2001',kind:'" + (id.startsWith("2") ? "DRYER" : "WASHER") + "',status:" + status
                + ",lastUsedBy:'" + lastUsedBy + "'}";
    }

    private static String usage(String number, String lastUsedAt) {
        // Every usage built here belongs to account 1000 and has the same lastUsedType.
        return "{account:'1000',lastUsedType:6,number:'" + number + "',locationId:'2001',lastUsedAt:'" + lastUsedAt + "'}";
    }

    /** Toronto wall-clock time secondsAgo seconds ago, as the portal writes it. */
    private static String stamp(long secondsAgo) {
        // The result carries no offset. A negative secondsAgo gives a time in the future.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("America/Toronto")).format(Instant.now().minusSeconds(secondsAgo));
    }

    private static void report(String json) throws Exception {
        // Posts synchronously and closes the response. The app sees the change only through its
        // subscription.
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:18080/api/machine-report")
                .post(RequestBody.create(MediaType.parse("application/json"), new Gson().fromJson(json, JsonObject.class).toString())).build()).execute().close();
    }
}
