/*
 * Hosts the signed-in main screen and redirects to SigninActivity first when no user or account
 * info is loaded. It builds two copies of the balance header, a navigation drawer and a two-tab
 * selector that swaps AvailabilityFragment and UsageFragment in one container. Display state is
 * driven by LiveData observers on AccountInfo, the locations update of the shared
 * AvailabilityViewModel and NFCInfo, and most of them funnel into reviewBalanceDisplay, which
 * rebuilds both headers and the add-funds menu item. Connection callbacks show or hide alert
 * banners, and refreshAction starts a status reload whose result arrives through the locations
 * observer. The monitor is enabled in onResume and disabled in onPause, and every helper assumes
 * onCreate got past the sign-in check and bound its views.
 */
package com.solrelia.laundrycat.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.solrelia.laundrycat.BuildConfig;
import com.solrelia.laundrycat.HostApplication;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.fragment.ActivityFragment;
import com.solrelia.laundrycat.fragment.AvailabilityFragment;
import com.solrelia.laundrycat.fragment.ChangeLocationDialogFragment;
import com.solrelia.laundrycat.fragment.PromotionDialogFragment;
import com.solrelia.laundrycat.fragment.ReaderGeneralDialog;
import com.solrelia.laundrycat.fragment.UsageFragment;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomPaymentOption;
import com.solrelia.laundrycat.model.CustomerConfig;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.model.Location;
import com.solrelia.laundrycat.model.OpenLoopPaymentSettings;
import com.solrelia.laundrycat.nfc.NFCConfirmation;
import com.solrelia.laundrycat.nfc.NFCInfo;
import com.solrelia.laundrycat.utility.AccountSettings;
import com.solrelia.laundrycat.utility.ConnectionStateMonitor;
import com.solrelia.laundrycat.utility.Numbers;
import com.solrelia.laundrycat.utility.ScreenLayoutHelper;
import com.solrelia.laundrycat.utility.UnitConversion;
import com.solrelia.laundrycat.utility.UpdateHelper;
import com.solrelia.laundrycat.viewModel.AvailabilityViewModel;
import com.solrelia.laundrycat.viewModel.LocationsUpdate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Base container activity for main-screen and menu-driven content. This activity contains
 * a number of fragment display sections which it manages.
 */
public class BaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
{
    /**
     * Tag for the debug lines that onActivityResult writes for completed results.
     */
    private static final String LOG_TAG = "BaseActivity";

    // pointer to network connectivity monitoring service:
    public ConnectionStateMonitor connectionStateMonitor;

    // pointers to fragments:
    public AvailabilityFragment availabilityFragment;
    /**
     * Built once in onCreate and reused by every tab switch, so its state survives moving between
     * tabs.
     */
    public UsageFragment usageFragment;
    /**
     * Static, so it is shared by every instance of this activity and replaced each time onCreate
     * runs; refreshAction, reviewBalanceDisplay and the location dialog all read its locations
     * update.
     */
    public static AvailabilityViewModel availabilityViewModel;
    /**
     * The dialog instance that the NFC confirmation observer fills in and shows.
     */
    protected ReaderGeneralDialog readerGeneralDialog;

    // drawer layout for nav menu
    protected DrawerLayout drawer;

    // navigation view for main menu
    protected NavigationView navigationView;

    // sign out button for drawer
    protected View signOutControl;

    // main status header
    protected View mainHeader;

    // location change control
    protected TextView locationChange;

    // account sub-header and tab selector
    protected View subHeader;
    /**
     * Hidden by reviewGeneralDisplay when the customer config explicitly disables availability,
     * leaving only the cycles view.
     */
    protected View tabSelector;

    // customer portal logo
    protected ImageView customerLogo;

    // main scroll view, and stationary sub-headers with nfc indicator icon
    protected NestedScrollView nestedScrollView;
    /**
     * Copy of the sub-header that is shown only once the scroll view has scrolled far enough;
     * every balance update is written to both copies so they stay in step.
     */
    protected View stationarySubHeader;
    /**
     * Public so other code can change the NFC indicator icon.
     */
    public ImageView nfc_status_indicator_image;

    // selected tab management
    ImageView tabSelectorCTIcon;
    TextView tabSelectorCTLabel;
    ImageView tabSelectorATIcon;
    TextView tabSelectorATLabel;
    /**
     * Status-alert banner, filled from the "main" entry of the customer's status alerts in
     * reviewBalanceDisplay.
     */
    TextView mainAlert;

    // indicator overlay for progress display
    public View progressDisplay;

    // user data structure
    protected FirebaseUser firebaseUser;

    // logging data structure
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Starts disabled; it is enabled only after a disconnect or a failed locations load, so
     * pull-to-refresh is offered as a retry path.
     */
    public SwipeRefreshLayout swipeContainer;

    /**
     * Builds the whole screen, but only after the sign-in check; an early return leaves every view
     * field and connectionStateMonitor null, which onDestroy has to tolerate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window and safe-area setup runs before the sign-in check, so it applies even when the
        // activity finishes at once.
        ScreenLayoutHelper.edgesIgnoringSafeAreaWindow(this);
        ScreenLayoutHelper.edgesIgnoringSafeAreaActivity(this, true, false);

        // process the application launch parameters:
        Intent intent = getIntent();

        // display any alert message from the startup process
        String message = intent.getStringExtra("message");
        // A startup message takes the place of the update check, so the two dialogs never compete
        // on the same launch.
        if (message != null)
            alertDialog(message);
        else
            UpdateHelper.checkForAppUpdate(this);

        // ensure there is a valid user token available, or send to the signin activity:
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // Both a current user and already-loaded account info are required; without account info
        // the observers and display helpers below would have no customer data to show.
        if ((firebaseUser == null) || (AccountInfo.getAccountInfo().getValue() == null)) {
            Intent signinIntent = new Intent(this, SigninActivity.class);
            // The original extras are forwarded so that a notification bundle or message reaches
            // the sign-in flow instead of being lost.
            signinIntent.putExtras(intent);
            startActivity(signinIntent);
            // Finishing inside onCreate skips onStart and onResume, and the return keeps
            // setContentView and all listener setup from running.
            finish();
            return;
        }

        // Same mode value that onResume sets before a reload and that the NFC observer gives the
        // reader dialog.
        NFCInfo.nfcMode = 1;

        // analytics event logger:
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Every findViewById below depends on this layout, so it must stay ahead of them.
        setContentView(R.layout.activity_base_container);
        this.mainAlert = findViewById(R.id.mainAlert);

        // swipe to refresh container
        swipeContainer = findViewById(R.id.main_contents);

        // setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Sets the spinner explicitly, and the locations observer turns it off again when
                // the reload answer arrives.
                swipeContainer.setRefreshing(true);
                refreshAction();
            }
        });

        // configure the refresh colors
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        // Disabled until a disconnect or a load failure enables it.
        swipeContainer.setEnabled(false);

        this.progressDisplay = findViewById(R.id.baseProgress);
        // Alpha runs from 0 to 255, so 170 leaves the progress overlay about two-thirds opaque.
        progressDisplay.getBackground().setAlpha(170);

        // navigation drawer, view model and reader dialog:
        drawer = findViewById(R.id.drawer_layout);

        // Assigned before any observer or refreshAction can read the static field.
        availabilityViewModel = AvailabilityViewModel.getAvailabilityViewModel(this, true);
        readerGeneralDialog = ReaderGeneralDialog.getMachineGeneralDialog(true);

        this.mainHeader = findViewById(R.id.mainHeader);
        // Top padding equal to the status bar height keeps header content below the bar, since the
        // window draws under the system areas.
        mainHeader.setPadding(0, ScreenLayoutHelper.getMaxStatusBarHeight(), 0, 0);

        this.subHeader = findViewById(R.id.subHeader);
        this.customerLogo = mainHeader.findViewById(R.id.customerLogo);

        this.stationarySubHeader = findViewById(R.id.stationarySubHeader);
        // The height grows by the same amount the padding adds, so the visible content area keeps
        // its designed height; with a 24px status bar, a 120px header becomes 144px with 24px of
        // top padding.
        stationarySubHeader.getLayoutParams().height +=ScreenLayoutHelper.getMaxStatusBarHeight();
        stationarySubHeader.setPadding(0, ScreenLayoutHelper.getMaxStatusBarHeight(), 0, 0);

        this.tabSelector = findViewById(R.id.tabSelector);
        // Bottom padding keeps the tabs clear of the navigation bar.
        tabSelector.setPadding(0,0,0,ScreenLayoutHelper.getMaxNavBarHeight());

        this.navigationView = drawer.findViewById(R.id.nav_view);

        // The scrolling and the stationary header each have their own add-funds and refresh
        // buttons, so every listener is attached twice with the same action.
        subHeader.findViewById(R.id.add_funds_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent purchaseIntent = new Intent(BaseActivity.this, AddFundsActivity.class);
                // Request 912 is not handled in onActivityResult, which only logs codes 1, 2 and
                // 5.
                startActivityForResult(purchaseIntent, 912);
            }
        });

        subHeader.findViewById(R.id.refresh_open_loop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-checks the custom payment method; results come back through the open-loop
                // settings observer, which refreshes the balances.
                AccountInfo.auditCustomOpenLoopPaymentMethod(BaseActivity.this);
            }
        });

        stationarySubHeader.findViewById(R.id.add_funds_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent purchaseIntent = new Intent(BaseActivity.this, AddFundsActivity.class);
                startActivityForResult(purchaseIntent, 912);
            }
        });

        stationarySubHeader.findViewById(R.id.refresh_open_loop_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountInfo.auditCustomOpenLoopPaymentMethod(BaseActivity.this);
            }
        });

        this.signOutControl = drawer.findViewById(R.id.signOutControl);
        // The nav-bar height plus 20dp keeps the sign-out control above the system navigation bar.
        this.signOutControl.setPadding(0,0,0,ScreenLayoutHelper.getMaxNavBarHeight()+UnitConversion.dpToPx(20f,this));

        signOutControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The drawer is closed before signing out so it is not left open during the
                // sign-out flow.
                drawer.closeDrawer(GravityCompat.START);
                AccountSettings.signout(BaseActivity.this);
            }
        });

        // store the nfc status indicator icon:
        this.nfc_status_indicator_image = findViewById(R.id.nfc_status_indicator_image);

        // configure the tab selector for the current context:
        this.tabSelectorATLabel = tabSelector.findViewById(R.id.availability_label);
        this.tabSelectorATIcon = tabSelector.findViewById(R.id.availability_icon);
        this.tabSelectorCTLabel = tabSelector.findViewById(R.id.my_cycles_label);
        this.tabSelectorCTIcon = tabSelector.findViewById(R.id.my_cycles_icon);

        // Each tab click both swaps the fragment and recolours the tab labels; setActiveFragment
        // ignores a click on the tab that is already shown.
        tabSelector.findViewById(R.id.availabiltyTabOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveFragment(AvailabilityFragment.class, availabilityFragment);
                availabilityTabSelected(true);
            }
        });

        tabSelector.findViewById(R.id.myCyclesTabOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setActiveFragment(UsageFragment.class, usageFragment);
                availabilityTabSelected(false);
            }
        });

        this.locationChange = mainHeader.findViewById(R.id.locationChange);
        locationChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes null to the dialog when no locations update has arrived yet.
                LocationsUpdate locations = availabilityViewModel.getLocationsUpdate().getValue();
                ChangeLocationDialogFragment changeLocationFragment = new ChangeLocationDialogFragment(locations != null ? locations.locations : null);
                changeLocationFragment.show(getSupportFragmentManager(), "ChangeLocationDialogFragment");
            }
        });

        final View connectivityAlerts = findViewById(R.id.connectivityAlertsBase);
        final View connectivityAlertsStationary = findViewById(R.id.connectivityAlertsBaseStationary);
        final View connectivityAlert = connectivityAlerts.findViewById(R.id.networkConnectivityAlert);
        final View connectivityAlertStationary = connectivityAlertsStationary.findViewById(R.id.networkConnectivityAlert);
        // One listener is shared by both copies of the connectivity alert; request code 5 is the
        // one onActivityResult logs as a completed device-settings action.
        View.OnClickListener connectivitySettingsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivityForResult(intent, 5);
            }
        };
        connectivityAlert.setOnClickListener(connectivitySettingsClickListener);
        connectivityAlertStationary.setOnClickListener(connectivitySettingsClickListener);

        final View nfcCommunicationAlert = connectivityAlerts.findViewById(R.id.nfcCommunicationAlert);
        final View nfcCommunicationAlertStationary = connectivityAlertsStationary.findViewById(R.id.nfcCommunicationAlert);
        View.OnClickListener nfcSettingsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                startActivityForResult(intent, 5);
            }
        };
        nfcCommunicationAlert.setOnClickListener(nfcSettingsClickListener);
        nfcCommunicationAlertStationary.setOnClickListener(nfcSettingsClickListener);


        // Enable connection state monitoring:
        connectionStateMonitor = new ConnectionStateMonitor(this, new ConnectionStateMonitor.NetworkChangeCallbacks() {
            // Each callback posts its work to the UI thread, since it changes views and may be
            // invoked off the main thread.
            @Override
            public void onConnected() {
                BaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Balances are hidden while offline, so reconnecting re-runs
                        // reviewBalanceDisplay to bring them back.
                        connectivityAlert.setVisibility(View.GONE);
                        connectivityAlertStationary.setVisibility(View.GONE);


                        reviewBalanceDisplay();
                    }
                });
            }

            @Override
            public void onDisconnected() {

                BaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        connectivityAlert.setVisibility(View.VISIBLE);
                        connectivityAlert.bringToFront();
                        connectivityAlertStationary.setVisibility(View.VISIBLE);
                        connectivityAlertStationary.bringToFront();

                        // Going offline turns pull-to-refresh on, so the user can reload once the
                        // connection returns.
                        swipeContainer.setEnabled(true);
                        reviewBalanceDisplay();
                    }
                });
            }

            @Override
            public void nfcUp() {
                BaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nfcCommunicationAlert.setVisibility(View.GONE);
                        nfcCommunicationAlertStationary.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void nfcDown() {
                BaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nfcCommunicationAlert.setVisibility(View.VISIBLE);
                        nfcCommunicationAlert.bringToFront();
                        nfcCommunicationAlertStationary.setVisibility(View.VISIBLE);
                        nfcCommunicationAlertStationary.bringToFront();
                    }
                });
            }
        });

        // main scroll view element, and scroll change listener:
        this.nestedScrollView = findViewById(R.id.scrollingVue);
        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Above 365 pixels of scroll the stationary header takes over, and the safe-area
                // call switches as well; the value is re-applied on every scroll event, not only
                // when the threshold is crossed.
                if (scrollY > 365) {
                    stationarySubHeader.setVisibility(View.VISIBLE);
                    connectivityAlertsStationary.setVisibility(View.VISIBLE);
                    ScreenLayoutHelper.edgesIgnoringSafeAreaActivity(BaseActivity.this, false, false);
                } else {
                    stationarySubHeader.setVisibility(View.GONE);
                    connectivityAlertsStationary.setVisibility(View.GONE);
                    ScreenLayoutHelper.edgesIgnoringSafeAreaActivity(BaseActivity.this, true, false);
                }
            }
        });

        // Both fragments are created up front so that tab switches and notification actions can
        // hand them to setActiveFragment.
        this.availabilityFragment = AvailabilityFragment.getFragment(true);

        this.usageFragment = UsageFragment.getFragment(true);

        // A notification bundle can choose the first tab: "usage" opens the cycles tab, and
        // "promotion" does the same and also shows the promotion dialog on top.
        Bundle notificationIntentData = intent.getBundleExtra("notification");
        if ((notificationIntentData != null) && (notificationIntentData.getString("action") != null)) {
            switch (notificationIntentData.getString("action"))
            {
                case "usage":
                    setActiveFragment(UsageFragment.class, usageFragment);
                    availabilityTabSelected(false);
                    break;

                case "promotion":
                    setActiveFragment(UsageFragment.class, usageFragment);
                    availabilityTabSelected(false);
                    // The whole notification bundle is handed to the dialog to build its contents.
                    PromotionDialogFragment promoMessageFragment = new PromotionDialogFragment(notificationIntentData);
                    promoMessageFragment.show(getSupportFragmentManager(), "PromotionDialogFragment");
                    break;
            }
        }
        else
        {
            // With no notification action, the cycles tab is the default first view.
            setActiveFragment(UsageFragment.class, usageFragment);
            availabilityTabSelected(false);
        }

        // navigation menu open/close event responders:
        drawer.setScrimColor(Color.parseColor("#33000000"));

        // A null toolbar is passed, so the toggle serves only as a drawer listener, and the menu
        // button below opens and closes the drawer itself.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawer, null, R.string.open_drawer, R.string.close_drawer) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset){
                super.onDrawerSlide(drawerView, slideOffset);

                // shift the main view content to reveal the side panel:
                float moveFactor = navigationView.getWidth() * slideOffset;
                // Shifts the main content right by the drawer width times the slide offset; an
                // 800px drawer at an offset of 0.5 moves it 400px.
                drawer.findViewById(R.id.main_contents).setTranslationX(moveFactor);

                // set current account info in this drawer:
                AccountInfo currentAccount = AccountInfo.getAccountInfo().getValue();
                // The header is rebuilt on every slide frame from the current account info, so it
                // reflects any account change since the last time the drawer opened.
                if (currentAccount != null) {
                    TextView version = findViewById(R.id.versionInfo);
                    version.setText(String.format("V%s", BuildConfig.VERSION_NAME));

                    // greet the user by name, if known:
                    String firstName = currentAccount.getName();

                    TextView hello = findViewById(R.id.nav_header_user_name);
                    if ((firstName != null) && (firstName.length() > 0)) {
                        hello.setText(String.format(getString(R.string.hello__), firstName));
                        hello.setVisibility(View.VISIBLE);
                    } else
                        hello.setVisibility(View.GONE);


                    // The banned flag counts only when active customer data exists; it drives both
                    // the notice and the red header tint.
                    boolean userBanned = ((currentAccount.getActiveCustomerData() != null) && (currentAccount.getActiveCustomerData().getIsBanned()));

                    TextView accountID = findViewById(R.id.nav_header_user_account);
                    // Shows the localized account word followed by ": M" and the account value,
                    // for example "Account: M12345".
                    accountID.setText(String.format("%s: M%s", getString(R.string.account_lc), currentAccount.getAccount()));

                    findViewById(R.id.banned_notice).setVisibility((userBanned ? View.VISIBLE : View.GONE));

                    // The tint is set in both branches, so the header returns to its normal colour
                    // if a ban is lifted.
                    if (userBanned)
                        findViewById(R.id.nav_header_main).setBackgroundTintList(ContextCompat.getColorStateList(BaseActivity.this, R.color.red));
                    else
                        findViewById(R.id.nav_header_main).setBackgroundTintList(ContextCompat.getColorStateList(BaseActivity.this, R.color.darkerBackground));
                }
            }
        };

        this.mainHeader.findViewById(R.id.navMenuButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu button toggles the drawer from its current state.
                if (drawer.isDrawerOpen(GravityCompat.START))
                    drawer.closeDrawer(GravityCompat.START);
                else
                    drawer.openDrawer(GravityCompat.START);
            }
        });

        // Without this registration the slide callback above, and with it the content shift and
        // the header refresh, would never run.
        drawer.addDrawerListener(actionBarDrawerToggle);

        navigationView.setNavigationItemSelectedListener(this);
        // Inflates the standard menu and applies the add-funds visibility rule right away.
        showDefaultNavMenu();

        // handle account info updates:
        AccountInfo.getAccountInfo().observe(this, new Observer<AccountInfo>() {
            @Override
            public void onChanged(AccountInfo accountInfo) {
                // The headers are updated only when the account, its active customer data, the
                // balance and the free balance are all present; any missing piece leaves the old
                // text in place.
                if ((accountInfo != null) && (accountInfo.getActiveCustomerData() != null) && (accountInfo.getActiveCustomerData().getBalance() != null) && (accountInfo.getActiveCustomerData().getFreeBalance() != null)) {
                    final String balance = Numbers.currency(accountInfo.getActiveCustomerData().getBalance());
                    final String dryBalance = Numbers.currency(accountInfo.getActiveCustomerData().getFreeBalance());

                    TextView topBalanceValue = subHeader.findViewById(R.id.balance_value);
                    topBalanceValue.setText(balance);

                    TextView topStationaryBalanceValue = stationarySubHeader.findViewById(R.id.balance_value);
                    topStationaryBalanceValue.setText(balance);

                    TextView mainDryBalanceValue = subHeader.findViewById(R.id.dry_balance_value);
                    mainDryBalanceValue.setText(dryBalance);

                    TextView stationaryDryBalanceValue = stationarySubHeader.findViewById(R.id.dry_balance_value);
                    stationaryDryBalanceValue.setText(dryBalance);

                    // Runs after the texts are set so that visibility matches the new account
                    // state.
                    reviewBalanceDisplay();
                }
            }
        });

        AccountInfo.getConfigurationUpdate().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer notification) {

                // Configuration changes can alter alerts, payment options and whether the
                // availability tab exists, so both review helpers run.
                BaseActivity.this.reviewBalanceDisplay();
                BaseActivity.this.reviewGeneralDisplay();

                // instruct the host fragment to refresh the local display:
                ActivityFragment hostFragment = (ActivityFragment) BaseActivity.this.getSupportFragmentManager().findFragmentById(R.id.activity_container);
                // onResume of the hosted fragment is called directly so that it redraws from the
                // new configuration.
                if (hostFragment != null)
                    hostFragment.onResume();
            }
        });

        AccountInfo.getOpenLoopPaymentSettings().observe(this, new Observer<OpenLoopPaymentSettings>() {
            @Override
            public void onChanged(OpenLoopPaymentSettings newValue) {
                // A null settings value is ignored; a null balance still triggers the visibility
                // review but keeps the old balance text.
                if (newValue != null) {

                    if (newValue.getBalance() != null) {
                        final String balance = Numbers.currency(newValue.getBalance());

                        TextView openLoopBalanceValue = subHeader.findViewById(R.id.open_loop_balance_value);
                        openLoopBalanceValue.setText(balance);

                        TextView stationaryOpenLoopBalanceValue = stationarySubHeader.findViewById(R.id.open_loop_balance_value);
                        stationaryOpenLoopBalanceValue.setText(balance);
                    }

                    BaseActivity.this.reviewBalanceDisplay();
                }
            }
        });

        // handle change in currently active location
        availabilityViewModel.getLocationsUpdate().observe(this, new Observer<LocationsUpdate>() {
            @Override
            public void onChanged(LocationsUpdate locationsUpdate) {
                // Reads the current account snapshot so that the location matching the customer's
                // primary location can be found.
                AccountInfo account = AccountInfo.getAccountInfo().getValue();
                CustomerData currentCustomerData = account.getActiveCustomerData();
                // Any locations answer, success or failure, ends the progress overlay and the
                // swipe spinner that refreshAction started.
                BaseActivity.this.progressDisplay.setVisibility(View.GONE);
                BaseActivity.this.swipeContainer.setRefreshing(false);

                if ((locationsUpdate != null) && (locationsUpdate.locations != null)) {
                    // The location switcher appears only when there is more than one location to
                    // choose from.
                    if (locationsUpdate.locations.size() > 1)
                        BaseActivity.this.locationChange.setVisibility(View.VISIBLE);
                    else
                        BaseActivity.this.locationChange.setVisibility(View.GONE);

                    FirebaseStorage storage = FirebaseStorage.getInstance();

                    StorageReference storageRef = storage.getReferenceFromUrl(String.format("gs://%s/%s", getResources().getString(R.string.google_storage_bucket), availabilityViewModel.getCurrentCustomer().getCustomerConfig().getLogo()));
                    Glide.with(BaseActivity.this)
                            .load(storageRef)
                            .into(BaseActivity.this.customerLogo);

                    for(Location item : locationsUpdate.locations)
                    {
                        // Only the entry whose id equals the customer's primary location updates
                        // the address line and is passed to the hosted fragment together with the
                        // update's source.
                        if (item.getLocationId().equals(currentCustomerData.getPrimaryLocation()))
                        {
                            TextView locationAddress = findViewById(R.id.locationAddress);
                            // Formatted as "address, city", for example "12 Main St, Springfield".
                            locationAddress.setText(String.format("%s, %s", item.getLocationAddress(), item.getLocationCity()));

                            BaseActivity.this.reviewBalanceDisplay();

                            // The hosted fragment, whichever tab is showing, receives the matched
                            // location so that it can refresh its own content.
                            ActivityFragment hostFragment = (ActivityFragment) BaseActivity.this.getSupportFragmentManager().findFragmentById(R.id.activity_container);
                            if (hostFragment != null)
                                hostFragment.updateLocationStatus(item, locationsUpdate.source);
                        }
                    }
                }
                else
                {
                    // With no fragment attached there is nothing to show the error in, so the
                    // method returns before enabling pull-to-refresh.
                    ActivityFragment hostFragment = (ActivityFragment) BaseActivity.this.getSupportFragmentManager().findFragmentById(R.id.activity_container);
                    if (hostFragment == null)
                        return;

                    // The static reachability flag picks the message: a no-internet view when
                    // offline, otherwise a server-error view.
                    if (!ConnectionStateMonitor.internetReachable)
                        hostFragment.noInternetDisplay();
                    else
                        hostFragment.portalServerErrorDisplay();

                    // Lets the user retry by pulling down after a failed load.
                    BaseActivity.this.swipeContainer.setEnabled(true);
                }
            }
        });

        NFCInfo.getNFCConfirmation().observe(this, new Observer<NFCConfirmation>() {
            @Override
            public void onChanged(NFCConfirmation nfcUpdate) {

                // Null updates are ignored; onStop passes null to setNFCConfirmation when it
                // clears the confirmation.
                if (nfcUpdate == null)
                    return;

                BaseActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cancels any pending auto-dismiss before the dialog is reused for the new
                        // confirmation.
                        readerGeneralDialog.clearDismissalTimer();
                        readerGeneralDialog.setNfcMode(1);
                        // The dialog receives a new NFCConfirmation built from the update rather
                        // than the observed object.
                        readerGeneralDialog.setNFCConfirmation(new NFCConfirmation(nfcUpdate));

                        readerGeneralDialog.showDialogContents(getSupportFragmentManager());
                    }
                });
            }
        });

        // request notifications permission on API level 33 and above:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            // Without the grant the launcher asks the user; once granted, this check skips the
            // request on later launches.
            boolean isPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

            if (!isPermissionGranted) {

                // Directly ask for the permission
                requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Registered in a field initializer, which runs before the activity starts, as
     * registerForActivityResult requires.
     */
    private ActivityResultLauncher<String> requestNotificationPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
                @Override
                public void onActivityResult(Boolean isPermissionGranted) {
                    SharedPreferences settings = getSharedPreferences("com.solrelia.laundrycat.userprefs", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // if no current settings, assume the user wants all of them:
                    if (!settings.contains("notificationsMachineStatus") && !settings.contains("notificationsMessaging") && !settings.contains("notificationsAccountStatus") && !settings.contains("notificationsPromotions")) {
                        // All four notification categories are switched on only when none of the
                        // keys exists yet, whatever the grant result; existing choices are never
                        // overwritten.
                        editor.putBoolean("notificationsMachineStatus", true);
                        editor.putBoolean("notificationsMessaging", true);
                        editor.putBoolean("notificationsAccountStatus", true);
                        editor.putBoolean("notificationsPromotions", true);

                        editor.apply();
                    }
                }
            });

    /**
     * true highlights the availability tab and greys the cycles tab, and false does the opposite;
     * it only recolours, so callers must swap the fragment themselves.
     */
    protected void availabilityTabSelected(boolean selected)
    {
        if (selected)
        {
            tabSelectorATLabel.setTextColor(getResources().getColor(R.color.navBlue));
            tabSelectorATIcon.setImageTintList(ContextCompat.getColorStateList(this,R.color.navBlue));

            tabSelectorCTLabel.setTextColor(getResources().getColor(R.color.disabled));
            tabSelectorCTIcon.setImageTintList(ContextCompat.getColorStateList(this, R.color.disabled));
        }
        else
        {
            tabSelectorATLabel.setTextColor(getResources().getColor(R.color.disabled));
            tabSelectorATIcon.setImageTintList(ContextCompat.getColorStateList(this, R.color.disabled));

            tabSelectorCTLabel.setTextColor(getResources().getColor(R.color.navBlue));
            tabSelectorCTIcon.setImageTintList(ContextCompat.getColorStateList(this, R.color.navBlue));
        }
    }

    /**
     * Update the contents and appearance of the fragment container depending on the method
     * of launch and the user's selections during runtime.
     *
     * @param activeTabFragment - Current contents of the fragment container depending on the current
     *                          selections from the main menu.
     */
    protected void setActiveFragment(Class<?> activeTabFragmentClass, ActivityFragment activeTabFragment)
    {
        // The fragment currently in the container, or null before the first tab has been placed.
        ActivityFragment currentTabFragment = ((ActivityFragment) getSupportFragmentManager().findFragmentById(R.id.activity_container));

        // Returns when the shown fragment already is of the requested class or a subclass, so
        // repeated taps add no back-stack entries and consecutive entries always alternate tabs.
        if ((currentTabFragment != null) && activeTabFragmentClass.isAssignableFrom(currentTabFragment.getClass()))
            return;

        // The first placement is committed without a back-stack entry, so Back from the first tab
        // leaves the activity; later swaps are recorded under the class's simple name so that Back
        // returns to the previous tab.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().replace(R.id.activity_container, activeTabFragment);

        // if there is no fragment currently attached, this is the initial instantiation
        if (currentTabFragment == null)
            transaction.commit();

        // otherwise, this is a response to a tab menu selection
        else
            transaction.addToBackStack(activeTabFragmentClass.getSimpleName()).commit();
    }

    /**
     * normalize list of menu items, and set overall content of navigation menu to standard items.
     */
    public void showDefaultNavMenu()
    {
        // Clearing first prevents the inflated items from adding to the legal items already in the
        // menu.
        this.navigationView.getMenu().clear();
        this.navigationView.inflateMenu(R.menu.nav_main_drawer);

        // Re-inflating restores nav_add_funds to its XML visibility, so the add-funds rule must be
        // applied again.
        reviewBalanceDisplay();
    }

    /**
     * Swaps in the legal menu; reviewBalanceDisplay skips the add-funds item when findItem returns
     * null for it here.
     */
    public void showLegalNavMenu()
    {
        this.navigationView.getMenu().clear();
        this.navigationView.inflateMenu(R.menu.nav_legal_drawer);
    }

    /**
     * Handles notifications that arrive while the activity already exists; here "promotion" only
     * shows the dialog and leaves the current tab as it is.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Same bundle key and action values as the launch handling in onCreate.
        Bundle notificationIntentData = intent.getBundleExtra("notification");
        if ((notificationIntentData != null) && (notificationIntentData.getString("action") != null)) {
            switch (notificationIntentData.getString("action"))
            {
                case "usage":
                    setActiveFragment(UsageFragment.class, usageFragment);
                    availabilityTabSelected(false);
                    break;

                case "promotion":
                    PromotionDialogFragment promoMessageFragment = new PromotionDialogFragment(notificationIntentData);
                    promoMessageFragment.show(getSupportFragmentManager(), "PromotionDialogFragment");
                    break;
            }
        }
    }

    /**
     * Adds nothing beyond the superclass; reloads after a return from the background are handled
     * in onResume instead.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    /*
    Show or hide the tab selector depending on whether the availability view is enabled
     */
    protected void reviewGeneralDisplay()
    {
        // Needs account info, active customer data and a customer config; without all three the
        // tab selector keeps its current state.
        if ((AccountInfo.getAccountInfo().getValue() == null) || (AccountInfo.getAccountInfo().getValue().getActiveCustomerData() == null) ||(AccountInfo.getAccountInfo().getValue().getActiveCustomerData().getCustomerConfig() == null))
            return;

        CustomerConfig customerConfiguration = AccountInfo.getAccountInfo().getValue().getActiveCustomerData().getCustomerConfig();

        // if the availability view is explicitly disabled,
        // configure this display for the onlyMyCycles option:
        if ((customerConfiguration.getActivitiesEnabled() != null) && (customerConfiguration.getActivitiesEnabled().get("availability") != null) && !customerConfiguration.getActivitiesEnabled().get("availability")) {
            // Only an explicit false for "availability" hides the tabs; a missing map, a missing
            // key or true keeps them visible.
            tabSelector.setVisibility(View.GONE);

            ActivityFragment currentTabFragment = ((ActivityFragment) getSupportFragmentManager().findFragmentById(R.id.activity_container));
            // The current fragment is matched by simple class name, and it is moved to the cycles
            // tab so the hidden tab never stays on screen.
            if ((currentTabFragment != null) && currentTabFragment.getClass().getSimpleName().equals("AvailabilityFragment")) {
                setActiveFragment(UsageFragment.class, usageFragment);
                availabilityTabSelected(false);
            }
        }
        else
            tabSelector.setVisibility(View.VISIBLE);
    }

    /*
    Update displays and button configurations on the main portal activity, based on the current
    configuration data
     */
    protected void reviewBalanceDisplay()
    {
        // read the user's selected payment method:
        SharedPreferences settings = getSharedPreferences("com.solrelia.laundrycat.userprefs", MODE_PRIVATE);

        // The stored payment method is either a custom option id or one of "payment_profile" and
        // "google_pay", and the branch chosen below depends on it.
        String customType = settings.getString("paymentMethod", null);
        // Returns early for the same missing-data cases as reviewGeneralDisplay, leaving the
        // headers untouched.
        if ((AccountInfo.getAccountInfo().getValue() == null) || (AccountInfo.getAccountInfo().getValue().getActiveCustomerData() == null) ||(AccountInfo.getAccountInfo().getValue().getActiveCustomerData().getCustomerConfig() == null))
            return;

        AccountInfo accountData = AccountInfo.getAccountInfo().getValue();
        CustomerData currentCustomerData = accountData.getActiveCustomerData();
        CustomerConfig customerConfiguration = currentCustomerData.getCustomerConfig();

        // buildup display data in case of a custom type wallet:
        CustomPaymentOption activeCustomPaymentOption = null;
        // Enabled options are collected into this list, and the one whose id matches the stored
        // method becomes the active custom option.
        List<CustomPaymentOption> supportedCustomPaymentOptions = new ArrayList<>();

        if (customerConfiguration.getCustomPaymentOptions() != null) {
            for (CustomPaymentOption customPaymentOption : customerConfiguration.getCustomPaymentOptions()) {
                // Disabled options are skipped, so a stored id pointing at a disabled option
                // leaves activeCustomPaymentOption null and falls into the last branch.
                if (customPaymentOption.getEnabled()) {
                    supportedCustomPaymentOptions.add(customPaymentOption);

                    // remember the active payment option for displays:
                    if (customPaymentOption.getId().equals(customType))
                        activeCustomPaymentOption = customPaymentOption;
                }
            }
        }

        /* check for active status alerts */
        if (customerConfiguration.getStatusAlerts() != null && customerConfiguration.getStatusAlerts().get("main") != null)
        {
            // Alerts are keyed by two-letter language code, such as "fr", taken from the device
            // locale.
            String userLanguage = Locale.getDefault().getLanguage();

            // Uses the user's language first and falls back to "en" when there is no translation.
            String statusNow = customerConfiguration.getStatusAlerts().get("main").get(userLanguage);
            if(statusNow == null)
            {
                statusNow = customerConfiguration.getStatusAlerts().get("main").get("en");
            }
            // Set before it is made visible so the banner never appears with stale text.
            this.mainAlert.setText(statusNow);

            this.mainAlert.setVisibility(View.VISIBLE);
        }
        else
        {
            this.mainAlert.setVisibility(View.GONE);
        }


        // Three flags pick one of three layouts: a payment-profile or Google Pay method, an active
        // custom option, or neither.
        boolean paymentOptionsEnabled = customerConfiguration.getPaymentOptionsEnabled();
        // A payment profile or Google Pay counts only while payment options are enabled; with them
        // disabled, a stored "google_pay" falls through to the later branches.
        boolean paymentProfileSelected = paymentOptionsEnabled && ("payment_profile".equals(customType) || "google_pay".equals(customType));
        // Open accounts keep add-funds available even when no payment method is in use.
        boolean openAccountsAvailable = customerConfiguration.getVacPaymentOptionsEnabled();

        // Payment-profile layout: open-loop items and the refresh button are hidden and add-funds
        // is shown, and the balance appears only while online.
        if (paymentProfileSelected) {
            subHeader.findViewById(R.id.refresh_open_loop_button).setVisibility(View.GONE);
            stationarySubHeader.findViewById(R.id.refresh_open_loop_button).setVisibility(View.GONE);

            subHeader.findViewById(R.id.openLoopbalanceItems).setVisibility(View.GONE);
            stationarySubHeader.findViewById(R.id.openLoopbalanceItems).setVisibility(View.GONE);

            subHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.GONE);
            stationarySubHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.GONE);

            subHeader.findViewById(R.id.no_payment_method_setup_label).setVisibility(View.GONE);
            stationarySubHeader.findViewById(R.id.no_payment_method_setup_label).setVisibility(View.GONE);

            subHeader.findViewById(R.id.add_funds_button).setVisibility(View.VISIBLE);
            stationarySubHeader.findViewById(R.id.add_funds_button).setVisibility(View.VISIBLE);

            // The balance is shown only when the internet is reachable, since offline values could
            // be stale.
            if(ConnectionStateMonitor.internetReachable) {
                ((TextView)subHeader.findViewById(R.id.balance_label)).setText(getString(R.string.balance));
                ((TextView)stationarySubHeader.findViewById(R.id.balance_label)).setText(getString(R.string.balance));

                subHeader.findViewById(R.id.balanceItems).setVisibility(View.VISIBLE);
                stationarySubHeader.findViewById(R.id.balanceItems).setVisibility(View.VISIBLE);

                // The free balance appears only when the primary location in the latest locations
                // update has free balance configured; with no update loaded it stays hidden.
                boolean isFreeBalanceEnabled = false;
                LocationsUpdate locationsUpdate = availabilityViewModel.getLocationsUpdate().getValue();
                if ((locationsUpdate != null) && (locationsUpdate.locations != null)) {
                    for (Location item : locationsUpdate.locations) {
                        // Stops at the first primary-location match that enables free balance.
                        if ((item.getLocationId().equals(currentCustomerData.getPrimaryLocation())) && item.getFreeBalanceConfiguration()) {
                            isFreeBalanceEnabled = true;
                            break;
                        }
                    }
                }
                if (isFreeBalanceEnabled) {
                    subHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.VISIBLE);
                    stationarySubHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.VISIBLE);
                }
                else {
                    subHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.GONE);
                    stationarySubHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.GONE);
                }
            }
            else {
                // Offline, both balance groups are hidden and add-funds stays visible.
                subHeader.findViewById(R.id.balanceItems).setVisibility(View.GONE);
                stationarySubHeader.findViewById(R.id.balanceItems).setVisibility(View.GONE);

                subHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.GONE);
                stationarySubHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.GONE);
            }
        }
        else if (activeCustomPaymentOption != null) {
            // Custom-option layout: add-funds, the free balance and the no-method label are
            // hidden, and the refresh button lets the user re-audit the external account.
            subHeader.findViewById(R.id.add_funds_button).setVisibility(View.GONE);
            stationarySubHeader.findViewById(R.id.add_funds_button).setVisibility(View.GONE);

            subHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.GONE);
            stationarySubHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.GONE);

            subHeader.findViewById(R.id.no_payment_method_setup_label).setVisibility(View.GONE);
            stationarySubHeader.findViewById(R.id.no_payment_method_setup_label).setVisibility(View.GONE);

            subHeader.findViewById(R.id.refresh_open_loop_button).setVisibility(View.VISIBLE);
            stationarySubHeader.findViewById(R.id.refresh_open_loop_button).setVisibility(View.VISIBLE);

            // When offline, every balance and issue group of this layout is hidden in the else
            // part below.
            if(ConnectionStateMonitor.internetReachable) {
                // A configured "customPayments" status alert takes priority over the issue from
                // the open-loop settings, using the same language fallback as the main alert.
                if (customerConfiguration.getStatusAlerts() != null && customerConfiguration.getStatusAlerts().get("customPayments") != null) {
                    String userLanguage = Locale.getDefault().getLanguage();

                    // pickup alerts in user's language from this source, if available for it:
                    String alertText = customerConfiguration.getStatusAlerts().get("customPayments").get(userLanguage);
                    // Falls back to the English alert text when the user's language has none.
                    if (alertText == null)
                        alertText = customerConfiguration.getStatusAlerts().get("customPayments").get("en");

                    ((TextView)subHeader.findViewById(R.id.open_loop_issue_text)).setText(alertText);
                    ((TextView)stationarySubHeader.findViewById(R.id.open_loop_issue_text)).setText(alertText);

                    subHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.VISIBLE);
                    stationarySubHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.VISIBLE);
                }
                else if ((AccountInfo.getOpenLoopPaymentSettings().getValue() != null) && (AccountInfo.getOpenLoopPaymentSettings().getValue().getIssue() != null)) {
                    ((TextView)subHeader.findViewById(R.id.open_loop_issue_text)).setText(AccountInfo.getOpenLoopPaymentSettings().getValue().getIssue());
                    ((TextView)stationarySubHeader.findViewById(R.id.open_loop_issue_text)).setText(AccountInfo.getOpenLoopPaymentSettings().getValue().getIssue());

                    subHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.VISIBLE);
                    stationarySubHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.VISIBLE);
                }
                else {
                    subHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.GONE);
                    stationarySubHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.GONE);
                }

                // Stored credits appear under the credits label only when greater than zero; a
                // null or zero balance hides the row.
                if (accountData.getActiveCustomerData().getBalance() != null && accountData.getActiveCustomerData().getBalance() > 0) {
                    ((TextView)subHeader.findViewById(R.id.balance_label)).setText(getString(R.string.credits));
                    ((TextView)stationarySubHeader.findViewById(R.id.balance_label)).setText(getString(R.string.credits));

                    subHeader.findViewById(R.id.balanceItems).setVisibility(View.VISIBLE);
                    stationarySubHeader.findViewById(R.id.balanceItems).setVisibility(View.VISIBLE);
                }
                else {
                    subHeader.findViewById(R.id.balanceItems).setVisibility(View.GONE);
                    stationarySubHeader.findViewById(R.id.balanceItems).setVisibility(View.GONE);
                }

                // The label joins the option's text and the localized balance word, for example
                // "Campus Card Balance".
                String openLoopBalanceLabel = String.format("%s %s", activeCustomPaymentOption.getText(), getString(R.string.balance));

                ((TextView)subHeader.findViewById(R.id.open_loop_balance_label)).setText(openLoopBalanceLabel);
                ((TextView)stationarySubHeader.findViewById(R.id.open_loop_balance_label)).setText(openLoopBalanceLabel);

                subHeader.findViewById(R.id.openLoopbalanceItems).setVisibility(View.VISIBLE);
                stationarySubHeader.findViewById(R.id.openLoopbalanceItems).setVisibility(View.VISIBLE);
            }
            else {
                // Offline, the credit, issue and open-loop rows are all hidden.
                subHeader.findViewById(R.id.balanceItems).setVisibility(View.GONE);
                stationarySubHeader.findViewById(R.id.balanceItems).setVisibility(View.GONE);

                subHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.GONE);
                stationarySubHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.GONE);

                subHeader.findViewById(R.id.openLoopbalanceItems).setVisibility(View.GONE);
                stationarySubHeader.findViewById(R.id.openLoopbalanceItems).setVisibility(View.GONE);
            }
        }
        else
        {
            // Fallback layout when no payment profile or custom option is selected; the balance
            // row is hidden first and shown again below only while online.
            subHeader.findViewById(R.id.balanceItems).setVisibility(View.GONE);
            stationarySubHeader.findViewById(R.id.balanceItems).setVisibility(View.GONE);

            // Add-funds is offered when payment options or open accounts exist, even without a
            // selected method.
            if (paymentOptionsEnabled || openAccountsAvailable) {
                subHeader.findViewById(R.id.add_funds_button).setVisibility(View.VISIBLE);
                stationarySubHeader.findViewById(R.id.add_funds_button).setVisibility(View.VISIBLE);
            }
            else {
                subHeader.findViewById(R.id.add_funds_button).setVisibility(View.GONE);
                stationarySubHeader.findViewById(R.id.add_funds_button).setVisibility(View.GONE);
            }

            subHeader.findViewById(R.id.refresh_open_loop_button).setVisibility(View.GONE);
            stationarySubHeader.findViewById(R.id.refresh_open_loop_button).setVisibility(View.GONE);

            subHeader.findViewById(R.id.openLoopbalanceItems).setVisibility(View.GONE);
            stationarySubHeader.findViewById(R.id.openLoopbalanceItems).setVisibility(View.GONE);

            subHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.GONE);
            stationarySubHeader.findViewById(R.id.open_loop_account_issues).setVisibility(View.GONE);

            // Online, the balance and free-balance rows appear with the same primary-location test
            // as the payment-profile branch.
            if(ConnectionStateMonitor.internetReachable) {
                ((TextView)subHeader.findViewById(R.id.balance_label)).setText(getString(R.string.balance));
                ((TextView)stationarySubHeader.findViewById(R.id.balance_label)).setText(getString(R.string.balance));

                subHeader.findViewById(R.id.balanceItems).setVisibility(View.VISIBLE);
                stationarySubHeader.findViewById(R.id.balanceItems).setVisibility(View.VISIBLE);

                // Same free-balance test as in the payment-profile branch.
                boolean isFreeBalanceEnabled = false;
                LocationsUpdate locationsUpdate = availabilityViewModel.getLocationsUpdate().getValue();
                if ((locationsUpdate != null) && (locationsUpdate.locations != null)) {
                    for (Location item : locationsUpdate.locations) {
                        if ((item.getLocationId().equals(currentCustomerData.getPrimaryLocation())) && item.getFreeBalanceConfiguration()) {
                            isFreeBalanceEnabled = true;
                            break;
                        }
                    }
                }
                if (isFreeBalanceEnabled) {
                    subHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.VISIBLE);
                    stationarySubHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.VISIBLE);
                }
                else {
                    subHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.GONE);
                    stationarySubHeader.findViewById(R.id.freeBalanceItems).setVisibility(View.GONE);
                }

                // The no-method prompt appears only when open accounts cannot stand in for a
                // payment method.
                if (!openAccountsAvailable) {
                    subHeader.findViewById(R.id.no_payment_method_setup_label).setVisibility(View.VISIBLE);
                    stationarySubHeader.findViewById(R.id.no_payment_method_setup_label).setVisibility(View.VISIBLE);
                }
                else {
                    subHeader.findViewById(R.id.no_payment_method_setup_label).setVisibility(View.GONE);
                    stationarySubHeader.findViewById(R.id.no_payment_method_setup_label).setVisibility(View.GONE);
                }
            }
            else {
                // Offline, the balance and the no-method prompt are both hidden.
                subHeader.findViewById(R.id.balanceItems).setVisibility(View.GONE);
                stationarySubHeader.findViewById(R.id.balanceItems).setVisibility(View.GONE);

                subHeader.findViewById(R.id.no_payment_method_setup_label).setVisibility(View.GONE);
                stationarySubHeader.findViewById(R.id.no_payment_method_setup_label).setVisibility(View.GONE);
            }
        }

        // update menu to align with available add funds item:
        if (navigationView.getMenu().findItem(R.id.nav_add_funds) != null) {
            // The menu item is visible when payment options are enabled and no custom option is
            // active, or whenever open accounts exist; an active custom option with open accounts
            // disabled hides it.
            if (((activeCustomPaymentOption == null) && paymentOptionsEnabled) || openAccountsAvailable)
                navigationView.getMenu().findItem(R.id.nav_add_funds).setVisible(true);
            else
                navigationView.getMenu().findItem(R.id.nav_add_funds).setVisible(false);
        }
    }

    /**
     * Extended behavior override
     *
     * Activate network connection monitoring, refresh the displays, and reload the machine status
     * when needed.
     */
    @Override
    protected void onResume() {
        // Runs only after onCreate finished normally, because the monitor and the views are used
        // without null checks.
        super.onResume();

        // Paired with disable in onPause, so connectivity callbacks arrive only while the activity
        // is in the foreground.
        this.connectionStateMonitor.enable();

        // audit the custom open loop payment method:
        AccountInfo.auditCustomOpenLoopPaymentMethod(this);

        // Read before the review calls so that the reload decision uses the data present at resume
        // time.
        LocationsUpdate locations = availabilityViewModel.getLocationsUpdate().getValue();
        reviewBalanceDisplay();
        // Both helpers run so that configuration changes made in other activities show up on
        // return.
        reviewGeneralDisplay();

        /*
            Reload the data if none is loaded yet, or if the app is returning from the background.
         */
        if (((locations == null) ||  (locations.locations == null)) || HostApplication.wasInBackground)
        {
            // The flag is cleared before reloading so a second resume does not reload again.
            HostApplication.wasInBackground = false;
            NFCInfo.nfcMode = 1;

            // Shows the progress overlay and asks the view model for fresh machine status; the
            // locations observer receives the result.
            refreshAction();
        }
    }

    /**
     * Disable network connection monitoring while the activity is paused.
     */
    @Override
    protected void onPause() {

        // Disabled before the superclass call, mirroring enable after it in onResume.
        this.connectionStateMonitor.disable();
        super.onPause();
    }

    /**
     * Adds nothing beyond the superclass; no extra state is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * extended behavior override
     * Clear the reader data and NFC confirmation from the NFCInfo class.
     */
    @Override
    protected void onStop() {

        // Reader data and the confirmation are cleared when the activity is no longer visible, so
        // an old confirmation is not shown again on return.
        NFCInfo.readerData = null;
        NFCInfo.setNFCConfirmation(null);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The null check covers the early-return path in onCreate, where the monitor is never
        // created.
        if (this.connectionStateMonitor != null)
            this.connectionStateMonitor.unregisterReceivers();

        super.onDestroy();
    }

    /**
     * Each item starts its own activity or swaps the drawer menu; the item id decides whether the
     * drawer then closes.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here:
        int id = item.getItemId();

        // The request codes passed here are not handled in onActivityResult, which only logs codes
        // 1, 2 and 5.
        if (id == R.id.nav_add_funds) {
            Intent intent = new Intent(this, AddFundsActivity.class);
            startActivityForResult(intent, 3);
        }
        else if (id == R.id.nav_payment_methods) {
            Intent intent = new Intent(this, PaymentMethodsActivity.class);
            startActivityForResult(intent, 4);
        }
        else if (id == R.id.nav_support) {
            Intent intent = new Intent(this, SupportingActivity.class);
            startActivityForResult(intent, 7);
        }
        else if (id == R.id.nav_account_settings) {
            Intent intent = new Intent(this, UserSettingsActivity.class);
            startActivityForResult(intent, 8);
        }
        else if (id == R.id.nav_legal) {
            // Legal and back items keep the drawer open and only swap the menu contents.
            showLegalNavMenu();
        }
        else if (id == R.id.nav_licenses) {
            // The licenses screen title is set before the activity starts so that it uses the
            // localized string.
            OssLicensesMenuActivity.setActivityTitle(getString(R.string.open_source_licenses));
            Intent intent = new Intent(this, OssLicensesMenuActivity.class);
            startActivityForResult(intent, 6);
        }
        else if (id == R.id.nav_tos) {
            Intent intent = new Intent(this, TOSActivity.class);
            startActivityForResult(intent, 6);
        }
        else if (id == R.id.nav_privacy) {
            Intent intent = new Intent(this, PPActivity.class);
            startActivityForResult(intent, 6);
        }
        else if (id == R.id.nav_back_legal) {
            showDefaultNavMenu();
        }

        // Looks the drawer up again by id; it is the same view held in the drawer field.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        // Every item except the two legal menu switches closes the drawer and resets the menu, so
        // the next opening starts with the main menu.
        if (!Arrays.asList(R.id.nav_back_legal, R.id.nav_legal).contains(item.getItemId())) {

            drawer.closeDrawer(GravityCompat.START);
            showDefaultNavMenu();
        }

        // Returning true marks the item as handled and selected.
        return true;
    }

    /**
     * Only logs; all three handled codes require RESULT_OK and nothing is refreshed here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes 1 and 2 are not passed by any startActivityForResult call shown.
        if (requestCode == 1 && resultCode == RESULT_OK) {

            Log.d(LOG_TAG, "User Settings updated");
        }
        else if (requestCode == 2 && resultCode == RESULT_OK) {
            Log.d(LOG_TAG, "Purchase action completed");
        }
        else if (requestCode == 5 && resultCode == RESULT_OK) {
            Log.d(LOG_TAG, "Device settings action completed");
        }
    }

    /**
     * Recolours the tabs before the back stack pops, because the target tab is known from the
     * current one.
     */
    @Override
    public void onBackPressed()
    {
        // Read before the pop, while it is still the outgoing fragment.
        ActivityFragment currentTabFragment = ((ActivityFragment) getSupportFragmentManager().findFragmentById(R.id.activity_container));
        if (currentTabFragment != null) {
            // Entries alternate tabs because setActiveFragment never adds the same class twice in
            // a row, so leaving availability means the cycles tab is next and the other way
            // around.
            availabilityTabSelected(!currentTabFragment.getClass().getSimpleName().equals("AvailabilityFragment"));
        }

        // With an empty back stack this finishes the activity, and the earlier recolour then has
        // no visible effect.
        super.onBackPressed();
    }

    /**
     * Trigger the re-load of the machine status from the portal.
     */
    public void refreshAction() {

        // The overlay stays up until the locations observer hides it, and that happens on success
        // and on failure alike.
        progressDisplay.setVisibility(View.VISIBLE);

        // fetch the latest machine status from the portal;
        // the progress display is removed when the locations update observer (set up above) fires
        availabilityViewModel.machineStatus();
    }

    /**
     * Log an analytics event using the Firebase event logger
     * @param event -- Contains the event parameters
     */
    public void sendAnalytics(Bundle event) {

        // Every event goes out under the select-content event name; only the bundle's parameters
        // tell events apart.
        this.firebaseAnalytics.logEvent (FirebaseAnalytics.Event.SELECT_CONTENT, event);
    }

    /**
     * Shows a message with an OK button that just closes it; the text is parsed as HTML so that
     * tags in the message are rendered.
     */
    public void alertDialog(String alertMessage) {
        // Html.fromHtml turns tags such as bold or line breaks into styled text.
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(Html.fromHtml(alertMessage))
                .setPositiveButton(R.string.ok, null)
                .create();
        // A 0.25 dim keeps the screen behind lightly visible; the window exists once create() has
        // run, which is why this comes before show().
        dialog.getWindow().setDimAmount(0.25f);
        dialog.show();
    }
}
