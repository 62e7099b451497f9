/*
 * Shows the signed-in customer's recent machine usage at their primary location as a sorted list,
 * or shows one of several error and empty-state panels in its place. onResume picks the location
 * from the shared locations update whose ID matches the customer's primary location and passes it
 * to updateLocationStatus. That method keeps only usages newer than a remotely configured number
 * of hours, matches them to the location's machines, sorts them, hands them to the adapter and
 * then picks which panel is visible. The views looked up in onCreateView must exist before either
 * display method or updateLocationStatus runs.
 */
package com.solrelia.laundrycat.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelia.laundrycat.HostApplication;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.activity.BaseActivity;
import com.solrelia.laundrycat.adapter.UsageAdapter;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomerConfig;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.model.Location;
import com.solrelia.laundrycat.model.Machine;
import com.solrelia.laundrycat.model.MachineUsage;
import com.solrelia.laundrycat.utility.ConnectionStateMonitor;
import com.solrelia.laundrycat.viewModel.LocationsUpdate;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;

public class UsageFragment extends ActivityFragment {
    private static final String LOG_TAG = "UsageFragment";
    /**
     * Cached single instance handed out by getFragment; it is replaced only when forceNew is
     * requested.
     */
    private static UsageFragment INSTANCE;

    /**
     * List of recently used machines; hidden whenever an error or the empty-activity panel is
     * shown.
     */
    RecyclerView recyclerViewUsages;
    private View error_indication_display;
    private TextView location_error_message;
    private View no_recent_activity_display;
    private TextView no_cycles_message;
    /**
     * Public and never assigned in this class, so it stays null unless set from outside.
     */
    public ImageView nfc_status_indicator_image;
    private View help_instruction_frame;

    /**
     * Created in onCreateView and refilled on each updateLocationStatus call, after its offline,
     * group and account flags have been set.
     */
    private UsageAdapter usedMachinesAdapter;
    /**
     * The hosting activity, cast in onAttach; onResume reads its progress display to decide
     * whether to show an error yet.
     */
    private BaseActivity baseActivity;

    private View rootView;
    private SharedPreferences preferences;

    public UsageFragment() {
        // Required empty public constructor
    }

    /**
     * Returns the cached instance unless there is none or forceNew is true, in which case a new
     * fragment with an empty arguments Bundle replaces the cache.
     */
    public static UsageFragment getFragment(boolean forceNew) {
        if (INSTANCE == null || forceNew) {
            INSTANCE = new UsageFragment();

            Bundle args = new Bundle();
            INSTANCE.setArguments(args);
        }

        return INSTANCE;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.preferences = context.getSharedPreferences("com.solrelia.laundrycat.userprefs", Context.MODE_PRIVATE);
        // The cast throws a ClassCastException if this fragment is attached to an activity that is
        // not a BaseActivity.
        this.baseActivity = (BaseActivity) context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Keeps this fragment object across configuration changes, so its fields and the cached
        // INSTANCE stay the same object.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.rootView = inflater.inflate(R.layout.fragment_usage, container, false);

        this.recyclerViewUsages = rootView.findViewById(R.id.recyclerViewUsages);
        // The list is laid out vertically, one row per used machine, in the order set by
        // updateLocationStatus.
        this.recyclerViewUsages.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        this.usedMachinesAdapter = new UsageAdapter(this.getActivity());
        this.recyclerViewUsages.setAdapter(this.usedMachinesAdapter);

        this.error_indication_display = rootView.findViewById(R.id.error_indication_display);
        this.location_error_message = rootView.findViewById(R.id.location_error_message);
        this.no_recent_activity_display = rootView.findViewById(R.id.no_recent_activity_display);
        this.no_cycles_message = rootView.findViewById(R.id.no_cycles_message);
        this.help_instruction_frame = rootView.findViewById(R.id.help_instruction_frame);

        // Gives the help frame, the empty-activity panel and the error panel the same 16-unit
        // margin on every side.
        ConstraintLayout.LayoutParams helpFrameLP = (ConstraintLayout.LayoutParams) this.help_instruction_frame.getLayoutParams();
        helpFrameLP.setMargins(16, 16, 16, 16);
        this.help_instruction_frame.setLayoutParams(helpFrameLP);

        // Values here are in pixels
        ConstraintLayout.LayoutParams noActivityLP = (ConstraintLayout.LayoutParams) this.no_recent_activity_display.getLayoutParams();
        noActivityLP.setMargins(16, 16, 16, 16);
        this.no_recent_activity_display.setLayoutParams(noActivityLP);

        ConstraintLayout.LayoutParams errorLP = (ConstraintLayout.LayoutParams) this.error_indication_display.getLayoutParams();
        errorLP.setMargins(16, 16, 16, 16);
        this.error_indication_display.setLayoutParams(errorLP);

        return this.rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Assumes account info is already loaded; unlike updateLocationStatus, a null value here
        // is not checked and would throw.
        AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();
        CustomerData customerData = accountInfo.getActiveCustomerData();
        LocationsUpdate locationsUpdate = BaseActivity.availabilityViewModel.getLocationsUpdate().getValue();

        // To make sure the data we have is associated with the primary location for this
        // customer...
        if (locationsUpdate != null && locationsUpdate.locations != null) {
            // An empty locations list is treated as a server-side problem rather than a missing
            // primary location.
            if (locationsUpdate.locations.size() < 1) {
                portalServerErrorDisplay();
                return;
            }

            // Only the location whose ID equals the customer's primary location is rendered; if
            // none matches, or the primary location is null, the current views are left unchanged.
            for (Location location : locationsUpdate.locations) {
                if (null != customerData.getPrimaryLocation()) {
                    if (location.getLocationId().equals(customerData.getPrimaryLocation())) {
                        this.updateLocationStatus(location, LocationsUpdate.Source.RESUME_ACTIVITY);
                    }
                }
            }
        } else {
            // While the activity's progress display is visible the locations are presumed still
            // loading, so no error panel is shown yet.
            if (this.baseActivity.progressDisplay.getVisibility() == View.VISIBLE) {
                return;
            }

            // issue locations message
            if (!ConnectionStateMonitor.internetReachable) {
                // With no reachable internet the connection message is shown; otherwise missing
                // data is blamed on the server.
                noInternetDisplay();
            }
            else {
                portalServerErrorDisplay();
            }
        }
    }

    /**
     * Both display methods show the error panel with its own message and hide the list and the
     * empty-activity panel, leaving the help frame as it was.
     */
    @Override
    public void noInternetDisplay() {
        this.error_indication_display.setVisibility(View.VISIBLE);
        this.location_error_message.setText(R.string.no_internet_connect_to_wi_fi_or_cellular_network);
        this.no_recent_activity_display.setVisibility(View.GONE);
        this.recyclerViewUsages.setVisibility(View.GONE);
    }

    @Override
    public void portalServerErrorDisplay() {
        this.error_indication_display.setVisibility(View.VISIBLE);
        this.location_error_message.setText(R.string.your_recent_activity_report_is_temporarily_unavailable);
        this.no_recent_activity_display.setVisibility(View.GONE);
        this.recyclerViewUsages.setVisibility(View.GONE);
    }

    /**
     * Builds the used-machine list for the given location and switches panels; source is accepted
     * but not read here.
     */
    @Override
    public void updateLocationStatus(Location location, LocationsUpdate.Source source) {

        AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();
        // Returns quietly before touching any view if account info has not been loaded.
        if (null == accountInfo) return;
        CustomerData customerData = accountInfo.getActiveCustomerData();
        CustomerConfig globalConfig = customerData.getGlobalConfig();
        CustomerConfig customerConfig = customerData.getCustomerConfig();
        // Offline-location customers get placeholder rows for unknown machines and skip the online
        // and timeout checks further down.
        boolean offlineMachines = (customerConfig != null && customerConfig.getOfflineLocation());
        boolean showMachineGroups = (customerConfig != null && customerConfig.getShowMachineGroups());

        // Usage timestamps are parsed as plain wall-clock text, so both they and "now" must be
        // compared in one time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        DateTime nowLaundroDateTime = new DateTime(new Date());
        // The current time is moved into the America/Toronto zone so it matches the zone given to
        // parsed usage times below.
        DateTimeZone laundroTimeZone = DateTimeZone.forID("America/Toronto");
        nowLaundroDateTime = nowLaundroDateTime.withZone(laundroTimeZone);
        // Converts the remote-config hour count to seconds; for example 24 hours gives 24 * 60 *
        // 60 = 86400 seconds.
        long cutoff = HostApplication.firebaseRemoteConfig.getLong("usage_history_hours_back") * 60 * 60;

        final String account = accountInfo.getAccount();
        // Machines keyed by machine ID; a repeated ID keeps the washer entry, since washers are
        // added after dryers.
        Map<String, Machine> machineMap = new HashMap<>();
        List<Machine> timedOutWashers = new ArrayList<>();
        List<Machine> timedOutDryers = new ArrayList<>();

        // Timed-out machines are counted separately per kind for the majority check near the end
        // of this method.
        for (Machine dryer : location.getDryers()) {
            if (dryer.getStatusTimeout()) {
                timedOutDryers.add(dryer);
            }
            machineMap.put(dryer.getMachineId(), dryer);
        }
        for (Machine washer : location.getWashers()) {
            if (washer.getStatusTimeout()) {
                timedOutWashers.add(washer);
            }
            machineMap.put(washer.getMachineId(), washer);
        }

        // Only usages inside the cutoff window produce rows; each qualifying usage adds at most
        // one machine.
        List<Machine> usedMachines = new ArrayList<>();
        List<MachineUsage> machinesUsages = location.getMachineUsages();
        for (MachineUsage machineUsage : machinesUsages) {
            String machineUseTimestampString = machineUsage.getLastUsedAt();
            long usageSeconds;
            try{
                Date machineUseDate = simpleDateFormat.parse(machineUseTimestampString);
                // withZoneRetainFields keeps the parsed clock fields and reads them as Toronto
                // time; a use at 10:00:00 with now at 13:30:00 gives 12600 seconds.
                DateTime laundromatDateTime = new DateTime(machineUseDate).withZoneRetainFields(laundroTimeZone);
                usageSeconds = Seconds.secondsBetween(laundromatDateTime, nowLaundroDateTime).getSeconds();
            }
            catch(Throwable e){
                // An unparseable or null timestamp is set equal to the cutoff, which fails the
                // strict less-than test, so that usage is dropped.
                usageSeconds = cutoff;
            }
            // Negative ages from timestamps later than now also pass this test and are kept.
            if (usageSeconds < cutoff) {
                // A usage with aliases always gets a placeholder row with status -1, without a
                // lookup in machineMap.
                if (machineUsage.getAliases() != null) {
                    Machine placeholder = new Machine();
                    placeholder.setNumber(machineUsage.getNumber());
                    placeholder.setStatus(-1);
                    usedMachines.add(placeholder);
                }
                else {
                    // The usage's number is used as the key into the map built from machine IDs;
                    // without a hit the usage is dropped unless the location is offline.
                    Machine machine = machineMap.get(machineUsage.getNumber());
                    if (machine == null && offlineMachines) {
                        machine = new Machine();
                        machine.setNumber(machineUsage.getNumber());
                        machine.setStatus(-1);
                    }
                    if (machine != null) {
                        usedMachines.add(machine);
                    }
                }
            }
        }

        // The adapter flags are set before setMachines so the new rows are built with this
        // location's settings and account.
        usedMachinesAdapter.offlineMachines = offlineMachines;
        usedMachinesAdapter.showMachineGroup = showMachineGroups;
        usedMachinesAdapter.account = account;

        // A failing sort is reported instead of crashing
        try{
            // Sorted order is PAYMENT_MADE, then ACTIVE, then COMPLETED, then STATELESS; within
            // one state washers come before dryers, then lower machine numbers first.
            Collections.sort(usedMachines, new Comparator<Machine>() {
                @Override
                public int compare(Machine firstMachine, Machine secondMachine) {
                    Machine.Kind firstMachineKind = firstMachine.getKind();
                    Machine.Kind secondMachineKind = secondMachine.getKind();
                    Machine.ActiveState firstMachineActiveState = firstMachine.getActiveState(account);
                    Machine.ActiveState secondMachineActiveState = secondMachine.getActiveState(account);

                    // The active state depends on the account, so the same machine can sort
                    // differently for different accounts.
                    switch (firstMachineActiveState) {
                        case STATELESS:
                            if (secondMachineActiveState != Machine.ActiveState.STATELESS) {
                                return 1;
                            }
                            if (firstMachineKind == Machine.Kind.WASHER && secondMachineKind == Machine.Kind.DRYER) {
                                return -1;
                            }
                            if (firstMachineKind == Machine.Kind.DRYER && secondMachineKind == Machine.Kind.WASHER) {
                                return 1;
                            }

                            // Number difference gives ascending order, for example machine 3
                            // against machine 7 returns -4, putting 3 first.
                            return firstMachine.getNumber() - secondMachine.getNumber();
                        case ACTIVE:
                            // An ACTIVE machine goes before COMPLETED and STATELESS ones but after
                            // a PAYMENT_MADE one.
                            if (secondMachineActiveState == Machine.ActiveState.STATELESS || secondMachineActiveState == Machine.ActiveState.COMPLETED) {
                                return -1;
                            }
                            if (secondMachineActiveState == Machine.ActiveState.PAYMENT_MADE) {
                                return 1;
                            }
                            if (firstMachineKind == Machine.Kind.WASHER && secondMachineKind == Machine.Kind.DRYER) {
                                return -1;
                            }
                            if (firstMachineKind == Machine.Kind.DRYER && secondMachineKind == Machine.Kind.WASHER) {
                                return 1;
                            }
                            return firstMachine.getNumber() - secondMachine.getNumber();
                        case COMPLETED:
                            if (secondMachineActiveState == Machine.ActiveState.STATELESS) {
                                return -1;
                            }
                            if (secondMachineActiveState == Machine.ActiveState.ACTIVE || secondMachineActiveState == Machine.ActiveState.PAYMENT_MADE) {
                                return 1;
                            }
                            if (firstMachineKind == Machine.Kind.WASHER && secondMachineKind == Machine.Kind.DRYER) {
                                return -1;
                            }
                            if (firstMachineKind == Machine.Kind.DRYER && secondMachineKind == Machine.Kind.WASHER) {
                                return 1;
                            }
                            return firstMachine.getNumber() - secondMachine.getNumber();
                        case PAYMENT_MADE:
                            // PAYMENT_MADE is placed before every other state; ties among
                            // PAYMENT_MADE fall through to kind and number.
                            if (secondMachineActiveState != Machine.ActiveState.PAYMENT_MADE) {
                                return -1;
                            }
                            if (firstMachineKind == Machine.Kind.WASHER && secondMachineKind == Machine.Kind.DRYER) {
                                return -1;
                            }
                            if (firstMachineKind == Machine.Kind.DRYER && secondMachineKind == Machine.Kind.WASHER) {
                                return 1;
                            }
                            return firstMachine.getNumber() - secondMachine.getNumber();
                        default:
                            // States not listed above compare as equal to any machine.
                            return 0;
                    }
                }
            });
        }
        catch (Throwable e){
            Log.d("KNOWN_EXCEPTIONS", "Comparison Method Issue");
            Sentry.captureMessage("Comparison Method Issue on UsageFragment");
        }


        // The list reaches the adapter even when the sort threw.
        this.usedMachinesAdapter.setMachines(usedMachines);

        // Panels are chosen by priority: app disabled, then deactivated location, then offline
        // mode, then system or timeout problems, then normal display; only the app-disabled case
        // hides the help frame.
        if ((globalConfig != null && !globalConfig.getAppEnabled()) || (customerConfig != null && !customerConfig.getAppEnabled())) {
            this.error_indication_display.setVisibility(View.VISIBLE);
            this.location_error_message.setText(R.string.this_location_cannot_presently_be_used_with_the_app);
            this.no_recent_activity_display.setVisibility(View.GONE);
            this.recyclerViewUsages.setVisibility(View.GONE);
            this.help_instruction_frame.setVisibility(View.GONE);
        }
        else if (location.getDeploymentPhase().equals("Deactivated")) {
            this.error_indication_display.setVisibility(View.VISIBLE);
            this.location_error_message.setText(R.string.this_location_has_been_deactivated_please_speak_to_your_laundry_service_provider_about_updating_your_account);
            this.no_recent_activity_display.setVisibility(View.GONE);
            this.recyclerViewUsages.setVisibility(View.GONE);
            this.help_instruction_frame.setVisibility(View.VISIBLE);
        }
        else if (offlineMachines) {
            // The empty message reuses the remote hour count, so it always names the same window
            // the cutoff filter used.
            if (usedMachines.size() == 0) {
                this.error_indication_display.setVisibility(View.GONE);
                this.no_recent_activity_display.setVisibility(View.VISIBLE);
                this.no_cycles_message.setText(String.format(this.getString(R.string.no_cycles_found_in_the_last__hours), Long.toString(HostApplication.firebaseRemoteConfig.getLong("usage_history_hours_back"))));
                this.recyclerViewUsages.setVisibility(View.GONE);
                this.help_instruction_frame.setVisibility(View.VISIBLE);
            }
            else {
                this.error_indication_display.setVisibility(View.GONE);
                this.no_recent_activity_display.setVisibility(View.GONE);
                this.recyclerViewUsages.setVisibility(View.VISIBLE);
                this.help_instruction_frame.setVisibility(View.VISIBLE);
            }
        }
        else if (location.getSystemOnline() == false || location.getMainVacOnline() == false || (timedOutWashers.size() + timedOutDryers.size()) > (machineMap.size() / 2)) {
            this.error_indication_display.setVisibility(View.VISIBLE);
            this.location_error_message.setText(R.string.your_recent_activity_report_is_temporarily_unavailable);
            this.no_recent_activity_display.setVisibility(View.GONE);
            this.recyclerViewUsages.setVisibility(View.GONE);
            this.help_instruction_frame.setVisibility(View.VISIBLE);
        }
        else {
            // Same empty and non-empty handling as the offline branch, reached only when the
            // location passed the online and timeout checks.
            if (usedMachines.size() == 0) {
                this.error_indication_display.setVisibility(View.GONE);
                this.no_recent_activity_display.setVisibility(View.VISIBLE);
                this.no_cycles_message.setText(String.format(this.getString(R.string.no_cycles_found_in_the_last__hours), Long.toString(HostApplication.firebaseRemoteConfig.getLong("usage_history_hours_back"))));
                this.recyclerViewUsages.setVisibility(View.GONE);
                this.help_instruction_frame.setVisibility(View.VISIBLE);
            }
            else {
                this.error_indication_display.setVisibility(View.GONE);
                this.no_recent_activity_display.setVisibility(View.GONE);
                this.recyclerViewUsages.setVisibility(View.VISIBLE);
                this.help_instruction_frame.setVisibility(View.VISIBLE);
            }
        }
    }
}
