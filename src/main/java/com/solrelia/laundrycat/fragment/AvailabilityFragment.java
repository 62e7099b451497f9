/*
 * Shows the machines of the active customer's primary location in a RecyclerView, or swaps the
 * list for an error panel carrying a message. getFragment hands out one shared instance, which is
 * retained across configuration changes. onResume redraws from the latest LocationsUpdate held by
 * the activity's view model. updateLocationStatus, the ActivityFragment hook, chooses between
 * three error messages and the sorted machine list. Views are bound in onCreateView, so both
 * redraw paths need the view to exist first.
 */
package com.solrelia.laundrycat.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.activity.BaseActivity;
import com.solrelia.laundrycat.adapter.UsageAdapter;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomerConfig;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.model.Location;
import com.solrelia.laundrycat.model.Machine;
import com.solrelia.laundrycat.utility.ConnectionStateMonitor;
import com.solrelia.laundrycat.viewModel.LocationsUpdate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Availability tab: the primary location's washers, then dryers, by number, with their status and
 * time left. Redrawn on every LocationsUpdate (portal answers, count-down ticks, websocket).
 */
public class AvailabilityFragment extends ActivityFragment {
    private static final String LOG_TAG = "AvailabilityFragment";
    /**
     * Shared instance returned by getFragment; it is replaced only when it is null or a new one is
     * forced.
     */
    private static AvailabilityFragment INSTANCE;

    private RecyclerView recyclerViewMachines;
    private View error_indication_display;
    private TextView location_error_message;

    private UsageAdapter machinesAdapter;
    private BaseActivity baseActivity;

    public AvailabilityFragment() {
        // Required empty public constructor
    }

    /**
     * Passing forceNew true replaces the shared instance, so a caller still holding the old one
     * keeps a fragment that this method no longer returns. The empty argument Bundle means
     * getArguments is never null for instances made here.
     */
    public static AvailabilityFragment getFragment(boolean forceNew) {
        if (INSTANCE == null || forceNew) {
            INSTANCE = new AvailabilityFragment();
            INSTANCE.setArguments(new Bundle());
        }

        return INSTANCE;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast ties this fragment to BaseActivity, and attaching to any other activity throws
        // ClassCastException; onResume reads the activity's progressDisplay.
        this.baseActivity = (BaseActivity) context;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps this instance across configuration changes; the views and adapter are still
        // rebuilt in onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_availability, container, false);

        this.recyclerViewMachines = rootView.findViewById(R.id.recyclerViewMachines);
        this.recyclerViewMachines.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        // Each new view gets a new adapter, so no machines appear until the next update fills it.
        this.machinesAdapter = new UsageAdapter(this.getActivity());
        this.recyclerViewMachines.setAdapter(this.machinesAdapter);

        this.error_indication_display = rootView.findViewById(R.id.error_indication_display);
        this.location_error_message = rootView.findViewById(R.id.location_error_message);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires AccountInfo to hold a value with an active customer by the time of resume.
        CustomerData customerData = AccountInfo.getAccountInfo().getValue().getActiveCustomerData();
        LocationsUpdate locationsUpdate = BaseActivity.availabilityViewModel.getLocationsUpdate().getValue();

        // The same rules as UsageFragment: an empty list is a server error, and nothing is shown
        // while the progress display says loading is under way.
        if (locationsUpdate != null && locationsUpdate.locations != null) {
            if (locationsUpdate.locations.size() < 1) {
                portalServerErrorDisplay();
                return;
            }

            // Only the location whose id matches the primary location is drawn; if none matches,
            // the views keep whatever they last showed.
            for (Location location : locationsUpdate.locations) {
                if (location.getLocationId().equals(customerData.getPrimaryLocation())) {
                    this.updateLocationStatus(location, LocationsUpdate.Source.RESUME_ACTIVITY);
                }
            }
        } else if (this.baseActivity.progressDisplay.getVisibility() != View.VISIBLE) {
            if (!ConnectionStateMonitor.internetReachable) {
                noInternetDisplay();
            } else {
                portalServerErrorDisplay();
            }
        }
    }

    @Override
    public void noInternetDisplay() {
        errorDisplay(R.string.no_internet_connect_to_wi_fi_or_cellular_network);
    }

    @Override
    public void portalServerErrorDisplay() {
        errorDisplay(R.string.machine_availability_is_temporarily_unavailable);
    }

    @Override
    public void updateLocationStatus(Location location, LocationsUpdate.Source source) {
        AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();
        // Returns without drawing while no account is published.
        if (null == accountInfo) return;
        CustomerData customerData = accountInfo.getActiveCustomerData();
        CustomerConfig globalConfig = customerData.getGlobalConfig();
        CustomerConfig customerConfig = customerData.getCustomerConfig();
        // Counts machines whose status timed out, over both washers and dryers, for the majority
        // check below.
        int timedOut = 0;

        for (Machine machine : location.getWashers()) {
            if (machine.getStatusTimeout()) timedOut++;
        }
        for (Machine machine : location.getDryers()) {
            if (machine.getStatusTimeout()) timedOut++;
        }

        // The checks run in order and the first match wins: app disabled globally or for the
        // customer, then a deactivated location, then an offline or mostly timed-out one.
        if ((globalConfig != null && !globalConfig.getAppEnabled()) || (customerConfig != null && !customerConfig.getAppEnabled())) {
            errorDisplay(R.string.this_location_cannot_presently_be_used_with_the_app);
        }
        else if (location.getDeploymentPhase().equals("Deactivated")) {
            errorDisplay(R.string.this_location_has_been_deactivated_please_speak_to_your_laundry_service_provider_about_updating_your_account);
        }
        else if (!location.getSystemOnline() || !location.getMainVacOnline() || timedOut > (location.getWashers().size() + location.getDryers().size()) / 2) {
            portalServerErrorDisplay();
        }
        else {
            // Copies are sorted, so the location's own lists keep their order; washers come first,
            // then dryers, each in ascending number.
            List<Machine> washers = new ArrayList<>(location.getWashers());
            List<Machine> dryers = new ArrayList<>(location.getDryers());

            washers.sort(Comparator.comparingInt(Machine::getNumber));
            dryers.sort(Comparator.comparingInt(Machine::getNumber));

            List<Machine> machines = new ArrayList<>(washers);
            machines.addAll(dryers);

            // The adapter's flags and account are set before setMachines hands it the list; a null
            // customer config turns both flags off.
            this.machinesAdapter.offlineMachines = (customerConfig != null && customerConfig.getOfflineLocation());
            this.machinesAdapter.showMachineGroup = (customerConfig != null && customerConfig.getShowMachineGroups());
            this.machinesAdapter.account = accountInfo.getAccount();
            this.machinesAdapter.setMachines(machines);

            this.error_indication_display.setVisibility(View.GONE);
            this.recyclerViewMachines.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the panel with the given string resource id and hides the list; the success branch
     * above does the reverse.
     */
    private void errorDisplay(int message) {
        this.error_indication_display.setVisibility(View.VISIBLE);
        this.location_error_message.setText(message);
        this.recyclerViewMachines.setVisibility(View.GONE);
    }
}
