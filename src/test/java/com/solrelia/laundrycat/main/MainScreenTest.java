/*
 * Drives the main screen after sign-in under Robolectric: the header's balances, location and
 * alert, the location picker, notification intents, the navigation drawer and its menu, start-up
 * dialogs, and how the header follows the stored payment method. Each test signs in through
 * SigninActivity with AppDriver and keeps the screen in main. It then changes Firestore documents,
 * the user preference file or the locale and checks that the screen updates. Header checks require
 * subHeader and stationarySubHeader, which carry the same ids, to agree. tearDown signs out while
 * an account is loaded and clears the store version property, so neither carries into the next
 * test.
 */
package com.solrelia.laundrycat.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.solrelia.laundrycat.AppDriver;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.activity.AddFundsActivity;
import com.solrelia.laundrycat.activity.BaseActivity;
import com.solrelia.laundrycat.activity.FirebaseLogin;
import com.solrelia.laundrycat.activity.PPActivity;
import com.solrelia.laundrycat.activity.PaymentMethodsActivity;
import com.solrelia.laundrycat.activity.SigninActivity;
import com.solrelia.laundrycat.activity.SupportingActivity;
import com.solrelia.laundrycat.activity.TOSActivity;
import com.solrelia.laundrycat.activity.UserSettingsActivity;
import com.solrelia.laundrycat.fragment.AvailabilityFragment;
import com.solrelia.laundrycat.fragment.UsageFragment;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.utility.AccountSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The same preference file AddFundsTest uses; these tests read its payment method and
     * notification keys.
     */
    private static final String PREFS = "com.solrelia.laundrycat.userprefs";
    /**
     * Set by signIn. tearDown checks it before signing out, since a test may fail before sign-in
     * completes.
     */
    private BaseActivity main;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
    }

    @After
    public void tearDown() {
        // Sign-out needs a screen and a loaded account, so a test that stopped earlier skips it.
        if (main != null && AccountInfo.getAccountInfo().getValue() != null) {
            AccountSettings.signout(main);
        }
        // A JVM system property outlives the test, so the one set in startupMessageOrUpdateOffer
        // is cleared here.
        System.clearProperty("standin.store.versionCode");
        AppDriver.endProcess();
    }

    private BaseActivity signIn(Bundle notification) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SigninActivity.class.getName())
                .putExtra("runningActivity", 0); // a fresh process: no step recorded by an earlier test
        // The optional notification bundle rides on the launcher intent under the notification
        // extra, as a tapped notification would deliver it.
        if (notification != null) {
            launcher.putExtra("notification", notification);
        }
        Activity screen = AppDriver.follow(AppDriver.launch(launcher), "sam@example.com", "laundry123");
        // The message names the screen reached, so a sign-in that ends elsewhere is identified in
        // the failure.
        assertTrue("reached " + screen, screen instanceof BaseActivity);
        main = (BaseActivity) screen;
        // The result of until is not asserted. The address just gets up to 5000 to load before
        // tests read it.
        AppDriver.until(() -> text(R.id.locationAddress).length() > 0, 5000);
        return main;
    }

    /**
     * Collects the text of every visible TextView in depth-first order. A view that is not VISIBLE
     * stops the walk for its whole subtree, so hidden tabs add nothing, and views that are not
     * ViewGroups end the loop at once.
     */
    private static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private List<String> tabTexts() {
        List<String> out = new ArrayList<>();
        texts(main.findViewById(R.id.activity_container), out);
        return out;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private View sub(int id) {
        return main.findViewById(R.id.subHeader).findViewById(id);
    }

    /**
     * shown and hidden both require the two headers to agree. A view visible in one and gone in
     * the other is neither, and INVISIBLE also counts as neither.
     */
    private boolean shown(int id) {
        return sub(id).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.stationarySubHeader).findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean hidden(int id) {
        return sub(id).getVisibility() == View.GONE
                && main.findViewById(R.id.stationarySubHeader).findViewById(id).getVisibility() == View.GONE;
    }

    /**
     * Writes one field of customer 101 of user uid-sample, then settles for 800 so the change
     * reaches the screen before the caller checks it.
     */
    private void updateCustomer(String field, Object value) {
        FirebaseFirestore.getInstance().collection("users").document("uid-sample").collection("customers").document("101").update(field, value);
        AppDriver.settle(800);
    }

    private Fragment tab(BaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_container);
    }

    // Robolectric runs no slide animation: the drawer is opened without one (the menu button animates).
    private DrawerLayout openDrawer() {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        AppDriver.settle(200);
        return drawer;
    }

    private int color(int res) {
        return ContextCompat.getColor(main, res);
    }

    // The header shows the active customer's balances, the location, the logo and the
    // status alert in the device language; database changes show without a restart.
    @Test
    public void headerShowsBalancesLocationAlertAndLiveChanges() {
        signIn(null);
        // Customer 101 starts with balance $10.00 and dry balance $1.00, both rows shown in both
        // headers.
        assertEquals("$10.00", ((TextView) sub(R.id.balance_value)).getText().toString());
        assertEquals("$1.00", ((TextView) sub(R.id.dry_balance_value)).getText().toString());
        assertTrue(shown(R.id.balanceItems) && shown(R.id.freeBalanceItems));
        assertEquals("120 Harbour Street, Toronto", text(R.id.locationAddress));
        ImageView logo = main.findViewById(R.id.customerLogo);
        // The logo arrives later than the text, so it is polled for up to 5000.
        assertTrue("logo", AppDriver.until(() -> logo.getDrawable() != null, 5000));
        assertEquals("Dryer 23 is out of order until Friday.", text(R.id.mainAlert));
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainAlert).getVisibility());

        // The device locale is saved and restored in finally, so a failed assertion cannot leave
        // French or German for later tests. bumpConfigurationUpdate makes the header pick the
        // alert again: French shows its own text and German shows the English one.
        Locale device = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRENCH);
            AccountInfo.bumpConfigurationUpdate();
            AppDriver.settle(200);
            assertEquals("La sécheuse 23 est hors service jusqu'à vendredi.", text(R.id.mainAlert));
            Locale.setDefault(Locale.GERMAN);
            AccountInfo.bumpConfigurationUpdate();
            AppDriver.settle(200);
            assertEquals("Dryer 23 is out of order until Friday.", text(R.id.mainAlert));
        } finally {
            Locale.setDefault(device);
        }

        // The new balance must reach both headers: subHeader within 3000, then
        // stationarySubHeader.
        updateCustomer("balance", 12.5);
        assertTrue(AppDriver.until(() -> "$12.50".equals(((TextView) sub(R.id.balance_value)).getText().toString()), 3000));
        assertEquals("$12.50", ((TextView) main.findViewById(R.id.stationarySubHeader).findViewById(R.id.balance_value)).getText().toString());

        // Banning shows the notice in the drawer and tints the drawer header red.
        updateCustomer("isBanned", true);
        openDrawer();
        assertEquals(View.VISIBLE, main.findViewById(R.id.banned_notice).getVisibility());
        assertEquals(color(R.color.red), main.findViewById(R.id.nav_header_main).getBackgroundTintList().getDefaultColor());
    }

    // With two locations the control shows; choosing the other makes it primary and the
    // header and tab follow. A customer with one location has no control.
    @Test
    public void changingLocationChangesTheAddressShown() {
        signIn(null);
        // The change control is visible because customer 101 has two locations. The tab first
        // lists Washer 12.
        assertEquals(View.VISIBLE, main.findViewById(R.id.locationChange).getVisibility());
        assertTrue(AppDriver.until(() -> tabTexts().contains("Washer 12"), 3000));
        main.findViewById(R.id.locationChange).performClick();
        AppDriver.settle(200);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ChangeLocationDialogFragment");
        ListView list = ((AlertDialog) dialog.getDialog()).getListView();
        assertEquals(2, list.getAdapter().getCount());
        // The test does not rely on the adapter's order: it finds the index of the Queen Street
        // entry first, then asserts it.
        int other = "45 Queen Street West, Toronto".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals("45 Queen Street West, Toronto", list.getAdapter().getItem(other));
        // performItemClick with the row view from getView stands for a tap on that row.
        list.performItemClick(list.getAdapter().getView(other, null, list), other, other);

        assertTrue(AppDriver.until(() -> text(R.id.locationAddress).startsWith("45 Queen"), 5000));
        // The choice sets primary location 2002. The tab lists Washer 31 instead of Washer 12, and
        // free balance hides for this location.
        assertEquals("2002", AccountInfo.getAccountInfo().getValue().getActiveCustomerData().getPrimaryLocation());
        assertTrue(AppDriver.until(() -> tabTexts().contains("Washer 31"), 3000));
        assertFalse(tabTexts().contains("Washer 12"));
        assertTrue(hidden(R.id.freeBalanceItems));

        // Making customer 102 active switches the header to its only location, which also hides
        // the change control.
        FirebaseFirestore.getInstance().collection("users").document("uid-sample").collection("customers").document("102").update("activeCustomer", true);
        assertTrue(AppDriver.until(() -> text(R.id.locationAddress).equals("8 King Street East, Hamilton"), 5000));
        assertEquals(View.GONE, main.findViewById(R.id.locationChange).getVisibility());
    }

    // A notification's action picks what the main screen shows; the permission answer
    // writes the default preferences only when the user has none.
    @Test
    public void notificationActionsAndDefaultPreferences() {
        Bundle usage = new Bundle();
        usage.putString("action", "usage");
        signIn(usage);
        // The usage action opens My cycles and colours its tab label navBlue.
        assertTrue(tab(main) instanceof UsageFragment);
        assertEquals(color(R.color.navBlue), ((TextView) main.findViewById(R.id.my_cycles_label)).getCurrentTextColor());

        // Sign-in ends with a POST_NOTIFICATIONS request. Granting it writes all four notification
        // preferences as true.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        SharedPreferences prefs = main.getSharedPreferences(PREFS, 0);
        for (String key : new String[] {"notificationsMachineStatus", "notificationsMessaging", "notificationsAccountStatus", "notificationsPromotions"}) {
            assertTrue(key, prefs.getBoolean(key, false));
        }

        Bundle promotion = new Bundle();
        promotion.putString("action", "promotion");
        promotion.putString("title", "Half-price Tuesday");
        promotion.putString("body", "Washers cost half on Tuesdays.");
        // Clearing the file but keeping notificationsPromotions false gives the user an existing
        // preference, so a later denial must not write the defaults.
        prefs.edit().clear().putBoolean("notificationsPromotions", false).commit();
        // A second BaseActivity built with a promotion notification shows its body in
        // PromotionDialogFragment, above My cycles.
        ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class,
                new Intent(main, BaseActivity.class).putExtra("notification", promotion)).setup();
        AppDriver.settle(300);
        DialogFragment promo = (DialogFragment) second.get().getSupportFragmentManager().findFragmentByTag("PromotionDialogFragment");
        AlertDialog shown = (AlertDialog) promo.getDialog();
        assertTrue(shown.isShowing());
        assertEquals("Washers cost half on Tuesdays.", ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        // Under the dialog the screen still shows My cycles.
        assertTrue(second.get().getSupportFragmentManager().findFragmentById(R.id.activity_container) instanceof UsageFragment);

        request = shadowOf(second.get()).getLastRequestedPermission();
        second.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(prefs.contains("notificationsMessaging"));
        assertFalse(prefs.getBoolean("notificationsPromotions", true));

        // A notification opened while the screen shows availability brings My cycles forward.
        second.get().findViewById(R.id.availabiltyTabOption).performClick();
        AppDriver.settle(200);
        assertTrue(tab(second.get()) instanceof AvailabilityFragment);
        // newIntent delivers a usage notification to the running screen, which must switch back
        // from availability.
        second.newIntent(new Intent(main, BaseActivity.class).putExtra("notification", usage));
        AppDriver.settle(200);
        assertTrue(tab(second.get()) instanceof UsageFragment);
    }

    // The drawer greets the user, each menu item opens its screen, sign out returns to login.
    @Test
    public void menuOpensItsScreensAndSignsOut() {
        signIn(null);
        DrawerLayout drawer = openDrawer();
        // The greeting uses the first name, and the account line ends with M1000. An account in
        // good standing has no banned notice.
        assertEquals("Hello, Sam", text(R.id.nav_header_user_name));
        assertTrue(text(R.id.nav_header_user_account).endsWith("M1000"));
        assertEquals(View.GONE, main.findViewById(R.id.banned_notice).getVisibility());

        NavigationView nav = main.findViewById(R.id.nav_view);
        // Each pair is a menu item id and the activity class it must start.
        Object[][] items = {
                {R.id.nav_add_funds, AddFundsActivity.class}, {R.id.nav_payment_methods, PaymentMethodsActivity.class},
                {R.id.nav_support, SupportingActivity.class}, {R.id.nav_account_settings, UserSettingsActivity.class},
                {R.id.nav_tos, TOSActivity.class}, {R.id.nav_privacy, PPActivity.class}, {R.id.nav_licenses, OssLicensesMenuActivity.class}};
        for (Object[] item : items) {
            int id = (Integer) item[0];
            // An item missing from the main menu sits under Legal. Opening nav_legal swaps the
            // menu, so nav_support disappears, while the drawer stays open.
            if (nav.getMenu().findItem(id) == null) {
                nav.getMenu().performIdentifierAction(R.id.nav_legal, 0);
                assertNull(nav.getMenu().findItem(R.id.nav_support));
                assertTrue(drawer.isDrawerOpen(GravityCompat.START));
            }
            nav.getMenu().performIdentifierAction(id, 0);
            // The started intent must name that class, and the launched screen must not finish on
            // its own. TOS opened from the menu hides tosButtons, and each screen is finished
            // before the next item.
            ShadowActivity.IntentForResult next = AppDriver.nextStart(main);
            assertEquals(((Class<?>) item[1]).getName(), next.intent.getComponent().getClassName());
            Activity screen = AppDriver.launch(next.intent, main);
            AppDriver.settle(200);
            assertFalse(((Class<?>) item[1]).getSimpleName(), screen.isFinishing());
            if (screen instanceof TOSActivity) {
                assertEquals(View.GONE, screen.findViewById(R.id.tosButtons).getVisibility());
            }
            screen.finish();
        }
        // nav_back_legal restores the main menu, where nav_support is found again.
        nav.getMenu().performIdentifierAction(R.id.nav_legal, 0);
        nav.getMenu().performIdentifierAction(R.id.nav_back_legal, 0);
        assertNotNull(nav.getMenu().findItem(R.id.nav_support));

        // Sign-out must land on FirebaseLogin when followed with empty credentials, and must leave
        // no Firebase user.
        main.findViewById(R.id.signOutControl).performClick();
        assertTrue(AppDriver.follow(main, "", "") instanceof FirebaseLogin);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    // A start-up message is shown; without one the app store is asked for a newer version.
    @Test
    public void startupMessageOrUpdateOffer() {
        signIn(null);
        // No dialog is open right after sign-in.
        assertNull(ShadowDialog.getLatestDialog());

        // The message extra is HTML, and the dialog shows it with the tags removed.
        AppDriver.launch(new Intent(main, BaseActivity.class).putExtra("message", "<b>Welcome</b> back"));
        AppDriver.settle(200);
        Dialog message = ShadowDialog.getLatestDialog();
        assertEquals("Welcome back", ((TextView) message.findViewById(android.R.id.message)).getText().toString());

        // With a store version code of 99, a new screen offers an update. Its positive button
        // starts an ACTION_VIEW intent whose data ends with id= and the package name.
        System.setProperty("standin.store.versionCode", "99");
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class, new Intent(main, BaseActivity.class)).setup();
        BaseActivity again = controller.get();
        AppDriver.settle(300);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(offer == message);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.settle(100);
        Intent store = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=" + main.getPackageName()));

        // Recreated (e.g. rotated), the screen keeps My cycles without stacking a second one.
        controller.recreate();
        AppDriver.settle(200);
        assertTrue(tab(controller.get()) instanceof UsageFragment);
        // Zero back stack entries means the recreated screen restored its tab instead of adding
        // one.
        assertEquals(0, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }

    // reviewBalanceDisplay: the add-funds button, the no-payment-method label and the open-loop
    // balance follow the stored payment method and the location's payment options.
    @Test
    public void balanceDisplayFollowsPaymentMethod() {
        signIn(null);
        SharedPreferences prefs = main.getSharedPreferences(PREFS, 0);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // No payment method, but the value-added card reader is available.
        assertTrue(shown(R.id.add_funds_button) && shown(R.id.balanceItems));
        // Without a method, the open-loop row and refresh button are gone and the credits row is
        // labelled Balance.
        assertTrue(hidden(R.id.no_payment_method_setup_label) && hidden(R.id.openLoopbalanceItems) && hidden(R.id.refresh_open_loop_button));
        assertEquals("Balance", ((TextView) sub(R.id.balance_label)).getText().toString());

        // The preference is written first and bumpConfigurationUpdate follows, so the header
        // re-checks with the new value. The card profile keeps the add-funds button and shows free
        // balance.
        prefs.edit().putString("paymentMethod", "payment_profile").commit();
        AccountInfo.bumpConfigurationUpdate();
        AppDriver.settle(200);
        assertTrue(shown(R.id.add_funds_button) && shown(R.id.freeBalanceItems));
        assertTrue(hidden(R.id.no_payment_method_setup_label) && hidden(R.id.openLoopbalanceItems));

        // campus_card replaces the add-funds button and free balance with the open-loop row and
        // its refresh button. It names the row Campus Card Balance and relabels the credits row
        // Credits.
        prefs.edit().putString("paymentMethod", "campus_card").commit();
        AccountInfo.bumpConfigurationUpdate();
        AppDriver.settle(200);
        assertTrue(hidden(R.id.add_funds_button) && hidden(R.id.freeBalanceItems) && shown(R.id.refresh_open_loop_button));
        assertTrue(shown(R.id.openLoopbalanceItems));
        assertEquals("Campus Card Balance", ((TextView) sub(R.id.open_loop_balance_label)).getText().toString());
        assertEquals("Credits", ((TextView) sub(R.id.balance_label)).getText().toString());
        sub(R.id.refresh_open_loop_button).performClick();
        assertTrue(AppDriver.until(() -> "$25.50".equals(((TextView) sub(R.id.open_loop_balance_value)).getText().toString()), 5000));
        assertTrue(hidden(R.id.open_loop_account_issues));
        // updateCustomer writes the nested accountId, and the next refresh must show the on-hold
        // issue.
        updateCustomer("customPaymentProfiles.campus_card.accountId", "CC-20009876");
        sub(R.id.refresh_open_loop_button).performClick();
        assertTrue(AppDriver.until(() -> shown(R.id.open_loop_account_issues), 5000));
        assertEquals("Account on hold. Please contact Campus Card.", ((TextView) sub(R.id.open_loop_issue_text)).getText().toString());

        // With no method and vacPaymentOptionsEnabled off, the no-method label shows but adding
        // funds stays reachable. Turning paymentOptionsEnabled off as well hides the header button
        // and the drawer's Add funds item.
        prefs.edit().remove("paymentMethod").commit();
        FirebaseFirestore.getInstance().collection("customers").document("101").collection("configs").document("2001").update("vacPaymentOptionsEnabled", false);
        assertTrue(AppDriver.until(() -> shown(R.id.no_payment_method_setup_label), 3000));
        assertTrue(shown(R.id.add_funds_button));
        assertTrue(nav.getMenu().findItem(R.id.nav_add_funds).isVisible());
        FirebaseFirestore.getInstance().collection("customers").document("101").collection("configs").document("2001").update("paymentOptionsEnabled", false);
        assertTrue(AppDriver.until(() -> hidden(R.id.add_funds_button), 3000));
        assertTrue(shown(R.id.no_payment_method_setup_label));
        assertFalse(nav.getMenu().findItem(R.id.nav_add_funds).isVisible());
    }
}
