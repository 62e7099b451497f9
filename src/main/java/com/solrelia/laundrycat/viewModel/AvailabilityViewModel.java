/*
 * Keeps the live list of locations and their washers and dryers for the availability screen,
 * merging three inputs into one LiveData of LocationsUpdate values tagged by source. A portal
 * status response replaces the list and starts the timers and the WebSocket client. The refresh
 * timer then re-requests status, the countdown timer decrements running machines, and WebSocket
 * machine messages are merged into the same Location objects. NFC taps add MachineUsage records
 * that later WebSocket busy transitions use to attribute a machine to an account. One instance is
 * shared through a static field.
 */
package com.solrelia.laundrycat.viewModel;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.solrelia.laundrycat.HostApplication;
import com.solrelia.laundrycat.activity.BaseActivity;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomerConfig;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.model.Location;
import com.solrelia.laundrycat.model.Machine;
import com.solrelia.laundrycat.model.MachineStatusType;
import com.solrelia.laundrycat.model.MachineUsage;
import com.solrelia.laundrycat.nfc.MachineData;
import com.solrelia.laundrycat.nfc.ReaderData;
import com.solrelia.laundrycat.repositories.portal.PortalClient;
import com.solrelia.laundrycat.repositories.portal.response.MachineStatusResponse;
import com.solrelia.laundrycat.repositories.websocket.WSClient;
import com.solrelia.laundrycat.repositories.websocket.response.WSContent;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

@SuppressWarnings("ALL")
public class AvailabilityViewModel extends AndroidViewModel
{
    private static final String LOG_TAG = "AvailabilityViewModel";

    /**
     * Set by getAvailabilityViewModel and cleared by clearSources; haveAvailabilityViewModel only
     * tests it for null.
     */
    static private AvailabilityViewModel INSTANCE = null;

    /**
     * A cancelled Timer cannot be rescheduled, so startTimers builds a new one each time. These
     * initial Timers let stopTimers run even before any start. The flags record whether each timer
     * is currently scheduled.
     */
    private Timer countDownTimer = new Timer();
    private Timer customPaymentRefreshTimer = new Timer();
    private Timer refreshTimer = new Timer();
    private boolean countDownTimerRunning = false;
    private boolean customPaymentRefreshTimerRunning = false;
    private boolean refreshTimerRunning = false;

    /**
     * Fed by the three sources registered in the constructor. Every update's list refers to the
     * same Location objects, which the timers and WebSocket handler mutate in place.
     */
    private MediatorLiveData<LocationsUpdate> locationsUpdate = new MediatorLiveData<>();
    private MutableLiveData<MachineStatusResponse> machineStatusLiveData = new MutableLiveData<>();
    private MutableLiveData<WSContent> wsUpdate = new MutableLiveData<>();
    /**
     * Only the emission matters: the observer ignores the posted number and re-emits the current
     * list.
     */
    private MutableLiveData<Integer> elapsedTime = new MutableLiveData<>();

    private SharedPreferences preferences;
    private PortalClient portalClient;
    private WSClient wsClient;

    private BaseActivity baseActivity;

    private String currentCustomer;

    public AvailabilityViewModel(@NonNull Application application)
    {
        super(application);

        // Dereferences the current AccountInfo and its active customer, so both must exist when
        // the ViewModel is first created.
        setCurrentCustomer(AccountInfo.getAccountInfo().getValue().getActiveCustomerData().getCustomerId());

        preferences = application.getSharedPreferences("com.solrelia.laundrycat.userprefs", Context.MODE_PRIVATE);
        // The same preferences are handed to the WebSocket client in startWSClient.
        portalClient = PortalClient.getPortalClient(preferences, true);

        locationsUpdate.addSource(machineStatusLiveData, new Observer<MachineStatusResponse>()
        {
            @Override
            public void onChanged(MachineStatusResponse machineStatusResponse)
            {
                // On failure, only the countdown timer and the WebSocket client stop. A running
                // refresh timer keeps calling machineStatus, so a later success restarts
                // everything. The null list tells observers that no data is available.
                if(machineStatusResponse.getServerFailure())
                {
                    countDownTimer.cancel();
                    countDownTimer.purge();
                    countDownTimerRunning = false;

                    stopWSClient();

                    locationsUpdate.setValue(new LocationsUpdate(null, LocationsUpdate.Source.PORTAL_API));
                    return;
                }

                List<Location> locations;

                // A missing list becomes an empty one, so the loops below and the timers never see
                // null from a successful response.
                if(machineStatusResponse.getLocations() != null)
                    locations = machineStatusResponse.getLocations();
                else
                    locations = new ArrayList<Location>();

                for(Location location : locations)
                    location.setMachineUsages();

                locationsUpdate.setValue(new LocationsUpdate(locations, LocationsUpdate.Source.PORTAL_API));

                // baseActivity is only set by getAvailabilityViewModel, so that call must happen
                // before the first successful response arrives.
                baseActivity.swipeContainer.setEnabled(false);

                // Both calls are guarded by flags or a null check, so repeated responses do not
                // duplicate timers or clients. startWSClient reads the list set just above. Once a
                // client exists, later responses do not change its locations.
                startTimers();

                startWSClient();
            }
        });

        locationsUpdate.addSource(elapsedTime, new Observer<Integer>()
        {
            @Override
            public void onChanged(Integer elapsedTime)
            {
                LocationsUpdate locationsUpdateValue = locationsUpdate.getValue();
                List<Location> locations = null;

                if(locationsUpdateValue != null)
                    locations = locationsUpdateValue.locations;

                // Re-emits the unchanged list, or null if nothing has loaded, so observers redraw
                // the countdowns.
                locationsUpdate.setValue(new LocationsUpdate(locations, LocationsUpdate.Source.MACHINE_TIMERS));
            }
        });

        locationsUpdate.addSource(wsUpdate, new Observer<WSContent>()
        {
            @Override
            public void onChanged(WSContent wsContent)
            {
                // WebSocket content that is not a Machine is ignored.
                if(wsContent instanceof Machine)
                    wsMachineUpdate((Machine) wsContent);
            }
        });
    }

    /**
     * With an activity, the instance is fetched from the activity-scoped provider when none is
     * held or when reuseViewModel is true. That also rebinds baseActivity. With a null activity,
     * the current instance, possibly null, is returned unchanged.
     */
    static public AvailabilityViewModel getAvailabilityViewModel(FragmentActivity activity, boolean reuseViewModel)
    {
        if(activity != null)
        {
            if(INSTANCE == null || reuseViewModel)
            {
                INSTANCE = new ViewModelProvider(activity).get(AvailabilityViewModel.class);

                INSTANCE.baseActivity = (BaseActivity) activity;
            }
        }

        return INSTANCE;
    }

    static public boolean haveAvailabilityViewModel()
    {
        return (INSTANCE != null);
    }

    //region - Public Methods Section

    public BaseActivity getBaseActivity()
    {
        return baseActivity;
    }

    // Used when we see an NFC tap, this method will update the current MachineUsage information
    // with the details of the interaction with the machine
    public void instantUsageRecord(ReaderData event)
    {
        // Only MachineData events with reader type 0 or 1 are handled. Any other event, or a
        // missing account or customer, leaves the state untouched.
        if(event instanceof MachineData && (event.readerType == 0 || event.readerType == 1))
        {
            MachineData machineData = (MachineData) event;

            AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();

            if(accountInfo == null)
                return;

            CustomerData currentCustomer = accountInfo.getActiveCustomerData();

            if(currentCustomer == null)
                return;

            CustomerConfig customerConfig = currentCustomer.getCustomerConfig();

            List<Location> locations = null;
            LocationsUpdate locationsUpdateValue = locationsUpdate.getValue();

            if(locationsUpdateValue != null)
                locations = locationsUpdateValue.locations;

            Location currentLocation = null;

            if(locations != null)
            {
                for(Location location : locations)
                {
                    // The loop does not break, so with duplicate ids the last matching location
                    // wins.
                    if(location.getLocationId().equals(machineData.formattedLocationId()))
                        currentLocation = location;
                }
            }

            if(currentLocation != null)
            {
                List<MachineUsage> machineUsages = currentLocation.getMachineUsages();
                List<Machine> machines = new ArrayList<>();

                machines.addAll(currentLocation.getDryers());
                machines.addAll(currentLocation.getWashers());

                DateTime nowDateTime = new DateTime(new Date());
                // Recorded in the America/Toronto zone with the same pattern that wsMachineUpdate
                // parses when comparing against status timestamps.
                String timeStamp = nowDateTime.withZone(DateTimeZone.forID("America/Toronto")).toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));
                // An account type of 1 records 8 as the last-used type; any other value records 6.
                int recordedLastUsedType = ((int) currentCustomer.getAccountType().doubleValue() == 1) ? 8 : 6;
                boolean unidentifiedMachine = true;

                String machineNumber = machineData.formattedNumberId();
                MachineUsage usageRecord = new MachineUsage(accountInfo.getAccount(), recordedLastUsedType, machineNumber, currentLocation.getLocationId(), currentLocation.getCustomerId(), timeStamp);

                List<String> aliases = new ArrayList<String>() {{
                    add(machineNumber);
                }};

                // Activation type 2 also covers the slave machine, so the record carries both numbers
                if(machineData.machineActivationType == 2)
                {
                    // The record's number becomes both ids joined by a comma, e.g. "X,Y", and its
                    // aliases become [X, Y]. wsMachineUpdate later matches status messages against
                    // these aliases.
                    String slaveNumber = machineData.formattedSlaveNumberId();

                    aliases.add(slaveNumber);
                    usageRecord.setNumber(machineNumber + "," + slaveNumber);
                    usageRecord.setAliases(aliases);
                }

                for(Machine machine : machines)
                {
                    if(aliases.contains(machine.getMachineId()))
                    {
                        // Whether the tap already has a record is decided by MachineUsage
                        // equality. A repeat tap only refreshes that record's timestamp; a new one
                        // goes to the front of the list.
                        if(!machineUsages.contains(usageRecord))
                            machineUsages.add(0, usageRecord);
                        else
                            machineUsages.get(machineUsages.indexOf(usageRecord)).setLastUsedAt(timeStamp, LOG_TAG + "1");

                        // Only single-machine taps update the Machine itself, marking it as used
                        // by this account, flagged updated and given status -1. Paired taps are
                        // recorded only as usage.
                        if(aliases.size() == 1)
                        {
                            machine.setLastUsedBy(accountInfo.getAccount());
                            machine.setLastUsedAt(timeStamp);
                            machine.setLastUsedType(recordedLastUsedType);
                            machine.setMachineUpdated(true);
                            machine.setStatus(-1);
                        }

                        unidentifiedMachine = false;

                        // Stops at the first machine matching any alias, searching dryers before
                        // washers.
                        break;
                    }
                }

                if(unidentifiedMachine)
                {
                    // The machine isn't tracked at this location
                    if(customerConfig != null && customerConfig.getOfflineLocation())
                        machineUsages.add(0, usageRecord);
                    else
                        Sentry.captureMessage("New Un-tracked Machine: " + machineData.formattedNumberId(), SentryLevel.INFO);
                }
            }
        }
    }

    public LiveData<LocationsUpdate> getLocationsUpdate()
    {
        return locationsUpdate;
    }

    public void setCurrentCustomer(String customerId)
    {
        currentCustomer = customerId;
    }

    public CustomerData getCurrentCustomer()
    {
        // Looks up the id stored by setCurrentCustomer in the account's customer map, so it needs
        // AccountInfo to be present.
        return AccountInfo.getAccountInfo().getValue().getCustomers().get(currentCustomer);
    }

    public void startWSClient()
    {
        // Only one client is created. It subscribes to the location ids in the current list, or to
        // none if nothing has loaded.
        if(wsClient == null)
        {
            List<String> locationsList = new ArrayList<>();
            LocationsUpdate locationsUpdateValue = locationsUpdate.getValue();
            List<Location> locations = new ArrayList<>();

            if(locationsUpdateValue != null)
                locations = locationsUpdateValue.locations;

            for(Location location : locations)
                locationsList.add(location.getLocationId());

            wsClient = WSClient.getWSClient(wsUpdate, preferences, locationsList, true);
        }
    }

    public void stopWSClient()
    {
        if(wsClient != null)
        {
            wsClient.shutdown();

            // Clearing the field lets the next startWSClient create a fresh client.
            wsClient = null;
        }
    }

    // Stop any associated background timers and the WebSocket client plus clear this class as a observer of any MediatorLiveData
    public void clearSources()
    {
        stopWSClient();

        stopTimers();

        locationsUpdate.removeSource(machineStatusLiveData);
        locationsUpdate.removeSource(elapsedTime);
        locationsUpdate.removeSource(wsUpdate);

        // With the field cleared, the next getAvailabilityViewModel call fetches an instance again
        // and rebinds the activity.
        INSTANCE = null;
    }

    // Refresh the live-portal-data
    public void machineStatus()
    {
        // Also runs on the refresh timer's thread, so every result is posted rather than set.
        AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();

        if(accountInfo == null)
        {
            // A missing account or active customer is turned into a failure response, so the
            // observer takes its failure path just as for a server error.
            MachineStatusResponse machineStatusError = new MachineStatusResponse();

            machineStatusError.setServerFailure();

            machineStatusLiveData.postValue(machineStatusError);

            Sentry.captureMessage("NO ACCOUNT-INFO ON MACHINE-STATUS CALL");

            return;
        }

        CustomerData activeCustomerData = accountInfo.getActiveCustomerData();

        if(activeCustomerData == null)
        {
            MachineStatusResponse machineStatusError = new MachineStatusResponse();

            machineStatusError.setServerFailure();

            machineStatusLiveData.postValue(machineStatusError);

            Sentry.captureMessage("NO ACTIVE-CUSTOMER ON MACHINE-STATUS CALL");

            return;
        }

        // Requests status for the active customer's primary location and this account only. The
        // response arrives through machineStatusLiveData and its observer.
        portalClient.machineStatus(machineStatusLiveData, accountInfo.getActiveCustomer(), Arrays.asList(activeCustomerData.getPrimaryLocation()), Arrays.asList(accountInfo.getAccount()), true);
    }

    // Start the various repeating timers required by the UI
    public void startTimers()
    {
        // Each timer is scheduled only if its flag is clear. Periods come from remote config as
        // whole seconds; a non-integer value makes parseInt throw. For example, "30" gives a first
        // run after 30000 ms and then one every 30000 ms.
        if(refreshTimerRunning == false)
        {
            int refreshPeriod = Integer.parseInt(HostApplication.firebaseRemoteConfig.getString("location_refresh_interval"));

            refreshTimer = new Timer();

            refreshTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    machineStatus();
                }
            }, refreshPeriod * 1000L, refreshPeriod * 1000L);

            refreshTimerRunning = true;
        }

        if(customPaymentRefreshTimerRunning == false)
        {
            int customRefreshPeriod = Integer.parseInt(HostApplication.firebaseRemoteConfig.getString("custom_payment_refresh_interval"));

            customPaymentRefreshTimer = new Timer();

            customPaymentRefreshTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs on the timer thread with whatever activity getAvailabilityViewModel
                    // last bound.
                    AccountInfo.auditCustomOpenLoopPaymentMethod(baseActivity);
                }
            }, customRefreshPeriod * 1000L, customRefreshPeriod * 1000L);

            customPaymentRefreshTimerRunning = true;
        }

        if(countDownTimerRunning == false)
        {
            // This interval is also the amount subtracted from each running machine, so countdowns
            // advance in step with real time. For example, with "10", ten seconds are removed
            // every ten seconds.
            int countDownDelay = Integer.parseInt(HostApplication.firebaseRemoteConfig.getString("machine_countdown_interval"));

            countDownTimer = new Timer();

            countDownTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    List<Location> locations;
                    // Runs on the timer thread and mutates the Machine objects held in the current
                    // update directly.
                    LocationsUpdate locationsUpdateValue = locationsUpdate.getValue();
                    boolean refreshLocationList = false;

                    if(locationsUpdateValue != null)
                        locations = locationsUpdateValue.locations;
                    else
                        locations = new ArrayList<Location>();

                    for(int index = 0; index < locations.size(); ++index)
                    {
                        Location location = locations.get(index);
                        List<Machine> machineList = location.getDryers();

                        for(int dryerIndex = 0; dryerIndex < machineList.size(); ++dryerIndex)
                        {
                            Machine dryer = machineList.get(dryerIndex);

                            MachineStatusType machineStatus = dryer.getMachineStatusType();

                            // Only running machines are counted down.
                            if(machineStatus == MachineStatusType.RUNNING)
                            {
                                dryer.decrementRemainingTime(countDownDelay);

                                // Any running machine reporting itself updated after the decrement
                                // marks the list for a redraw.
                                if(dryer.getMachineUpdated())
                                    refreshLocationList = true;
                            }
                        }

                        machineList = location.getWashers();

                        for(int washerIndex = 0; washerIndex < machineList.size(); ++washerIndex)
                        {
                            Machine washer = machineList.get(washerIndex);

                            MachineStatusType machineStatus = washer.getMachineStatusType();

                            if(machineStatus == MachineStatusType.RUNNING)
                            {
                                washer.decrementRemainingTime(countDownDelay);

                                if(washer.getMachineUpdated())
                                    refreshLocationList = true;
                            }
                        }

                        AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();

                        // A redraw is posted only while checking the active customer's primary
                        // location. The flag is reset only after posting, so a change found at
                        // another location carries into the next location's check.
                        if(refreshLocationList && accountInfo != null && accountInfo.getActiveCustomerData() != null)
                        {
                            if(location.getLocationId().equals(accountInfo.getActiveCustomerData().getPrimaryLocation()))
                            {
                                // Posted because this runs off the main thread; the value itself
                                // is ignored by the observer.
                                elapsedTime.postValue(1);

                                refreshLocationList = false;
                            }
                        }
                    }
                }
            }, countDownDelay * 1000L, countDownDelay * 1000L);

            countDownTimerRunning = true;
        }
    }

    // Stop any running timers
    public void stopTimers()
    {
        // All three timers are cancelled and their flags cleared, so the next startTimers
        // schedules fresh ones.
        refreshTimer.cancel();
        refreshTimer.purge();
        refreshTimerRunning = false;

        customPaymentRefreshTimer.cancel();
        customPaymentRefreshTimer.purge();
        customPaymentRefreshTimerRunning = false;

        countDownTimer.cancel();
        countDownTimer.purge();
        countDownTimerRunning = false;
    }

    //endregion
    //region - Private Methods Section

    private void wsMachineUpdate(Machine wsMachine)
    {
        AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();

        if(accountInfo == null)
        {
            Sentry.captureMessage("NO ACCOUNT-INFO ON WS-UPDATE: " + new Gson().toJson(wsMachine));
            return;
        }

        List<Location> locations = null;
        LocationsUpdate locationsUpdateValue = locationsUpdate.getValue();

        if(locationsUpdateValue != null)
            locations = locationsUpdateValue.locations;

        Location location = null;
        String machineNumber = wsMachine.getMachineId();

        if(locations != null)
        {
            for(Location currentLocation : locations)
            {
                if(currentLocation.getLocationId().equals(wsMachine.getLocationId()))
                    location = currentLocation;
            }
        }

        // Machine messages for locations not in the current list, or without a machine id, are
        // dropped without an update.
        if(location != null && machineNumber != null)
        {
            List<MachineUsage> machineUsages = location.getMachineUsages();
            MachineUsage wsMachineUsageRecord = new MachineUsage(wsMachine);
            MachineStatusType stateCurrent = wsMachine.getMachineStatusType();
            MachineStatusType statePrevious = wsMachine.getPreviousMachineStatusType();
            String ownerAccount = wsMachine.getLastUsedBy();
            String currentAccount = accountInfo.getAccount();

            // Attribution runs only when a machine turns busy from a non-busy state. Later
            // busy-to-busy messages skip straight to the settings merge.
            if(stateCurrent.isBusy() && statePrevious.isBusy() == false)
            {
                MachineUsage foundUsageRecord = null;
                boolean primaryMachineFound = false;
                boolean noUsageRecordFound = false;
                boolean aliasMachineFound = false;

                if(machineUsages.contains(wsMachineUsageRecord))
                {
                    primaryMachineFound = true;
                    foundUsageRecord = machineUsages.get(machineUsages.indexOf(wsMachineUsageRecord));

                    try
                    {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        DateTime logRecord = new DateTime(format.parse(foundUsageRecord.getLastUsedAt()));
                        DateTime wsStatus = new DateTime(format.parse(wsMachine.getStatusTimestamp()));
                        Seconds secondsDiff = Seconds.secondsBetween(logRecord, wsStatus);

                        // The tap must come less than 120 s before the status. For example, a tap
                        // at 12:00:00 and a status at 12:01:30 differ by 90 s, so the machine is
                        // credited to the tap's account, time and type. A status earlier than the
                        // tap also counts, since the difference is negative.
                        if(secondsDiff.getSeconds() < 120)
                        {
                            wsMachine.setLastUsedBy(foundUsageRecord.getAccount());
                            wsMachine.setLastUsedAt(foundUsageRecord.getLastUsedAt());
                            wsMachine.setLastUsedType(foundUsageRecord.getLastUsedType());

                            Log.d(LOG_TAG, wsMachine.getMachineId() + " UNDER secondsDiff " + secondsDiff.getSeconds() + " " + foundUsageRecord.getLastUsedAt());
                        }
                        else
                        {
                            // An older tap does not count. If the message names the current
                            // account as owner, ownership is cleared to "0".
                            if(ownerAccount != null && ownerAccount.equals(currentAccount))
                            {
                                wsMachine.setLastUsedBy("0");

                                Log.d(LOG_TAG, wsMachine.getMachineId() + " OVER secondsDiff " + secondsDiff.getSeconds() + " " + foundUsageRecord.getLastUsedAt());
                            }
                        }
                    }
                    catch(Throwable throwable)
                    {
                        Sentry.captureMessage("TimeFormat Error: " + throwable.getMessage());
                    }
                }
                else
                {
                    noUsageRecordFound = true;

                    // With no matching record, the current account is not shown as owner.
                    if(ownerAccount != null && ownerAccount.equals(currentAccount))
                        wsMachine.setLastUsedBy("0");
                }

                for(MachineUsage machineUsage : machineUsages)
                {
                    // Also checks records from paired taps whose aliases include this machine,
                    // using the same 120 s rule. With several matches, the last one becomes
                    // foundUsageRecord.
                    if(machineUsage.getAliases() != null && machineUsage.getAliases().contains(wsMachineUsageRecord.getNumber()))
                    {
                        aliasMachineFound = true;
                        noUsageRecordFound = false;
                        foundUsageRecord = machineUsage;

                        try
                        {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            DateTime logRecord = new DateTime(format.parse(machineUsage.getLastUsedAt()));
                            DateTime wsStatus = new DateTime(format.parse(wsMachine.getStatusTimestamp()));
                            Seconds secondsDiff = Seconds.secondsBetween(logRecord, wsStatus);

                            if(secondsDiff.getSeconds() < 120)
                            {
                                wsMachine.setLastUsedBy(machineUsage.getAccount());
                                wsMachine.setLastUsedAt(machineUsage.getLastUsedAt());
                                wsMachine.setLastUsedType(machineUsage.getLastUsedType());
                            }
                            else
                            {
                                if(ownerAccount != null && ownerAccount.equals(currentAccount))
                                    wsMachine.setLastUsedBy("0");
                            }
                        }
                        catch(Throwable throwable)
                        {
                            Sentry.captureMessage("TimeFormat Error: " + throwable.getMessage());
                        }
                    }
                }

                if(noUsageRecordFound && ownerAccount != null && ownerAccount.equals(currentAccount))
                    wsMachine.setLastUsedBy("0");

                // After an alias match, the paired record, and any direct record, are replaced by
                // a single record built from this message and appended at the end.
                if(aliasMachineFound)
                {
                    machineUsages.remove(foundUsageRecord);

                    if(primaryMachineFound)
                        machineUsages.remove(wsMachineUsageRecord);

                    machineUsages.add(wsMachineUsageRecord);
                }
            }

            if(wsMachine.getKind() == Machine.Kind.DRYER)
            {
                // Existing machines are found by Machine equality and take the new settings.
                // Unknown ones are added with the timer hidden, no timeout and the updated flag
                // set.
                if(location.getDryers().contains(wsMachine))
                {
                    Machine currentMachine = location.getDryers().get(location.getDryers().indexOf(wsMachine));

                    currentMachine.updateMachineSettings(wsMachine);
                }
                else
                {
                    wsMachine.setShowTimer(false);
                    wsMachine.setStatusTimeout(false);
                    wsMachine.setMachineUpdated(true);

                    location.getDryers().add(wsMachine);
                }
            }
            else if(wsMachine.getKind() == Machine.Kind.WASHER)
            {
                if(location.getWashers().contains(wsMachine))
                {
                    Machine currentMachine = location.getWashers().get(location.getWashers().indexOf(wsMachine));

                    currentMachine.updateMachineSettings(wsMachine);
                }
                else
                {
                    wsMachine.setShowTimer(false);
                    wsMachine.setStatusTimeout(false);
                    wsMachine.setMachineUpdated(true);

                    location.getWashers().add(wsMachine);
                }
            }

            // Re-emits the same mutated list. setValue is used because this runs from the mediator
            // observer on the main thread.
            locationsUpdate.setValue(new LocationsUpdate(locations, LocationsUpdate.Source.WEB_SOCKETS));
        }
    }
    //endregion
}
