/*
 * Tests the way from SigninActivity to the main screen, driven through AppDriver. start launches
 * sign-in as the launcher would, follow returns the screen sign-in opens next, and resume passes a
 * finished child screen's result back before following on. Database documents are set up and read
 * by slash-separated paths, and the FirebaseFirestore and FirebaseAuth test controls (unavailable,
 * offline, read failure, verified e-mail) steer each scenario. Checks cover the stored user and
 * config documents, AccountInfo's current value, the text on the screen reached and whether a user
 * remains signed in.
 */
package com.solrelia.laundrycat.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Source;
import com.solrelia.laundrycat.AppDriver;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.activity.BaseActivity;
import com.solrelia.laundrycat.activity.FirebaseLogin;
import com.solrelia.laundrycat.activity.SettingsActivity;
import com.solrelia.laundrycat.activity.SigninActivity;
import com.solrelia.laundrycat.activity.TOSActivity;
import com.solrelia.laundrycat.activity.VerifyEmailActivity;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.nfc.NFCInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Sign-in, new account, terms, choosing the laundry account, live account updates. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {
    /**
     * Sample account the database holds with account 1000 and active customer 101.
     */
    private static final String EMAIL = "sam@example.com";
    private static final String PASSWORD = "laundry123";

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
    }

    @After
    public void tearDown() {
        AppDriver.endProcess();
    }

    private static SigninActivity start() {
        // ACTION_MAIN with CATEGORY_LAUNCHER, as when the app is opened from its icon.
        return AppDriver.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SigninActivity.class.getName()));
    }

    /** Hands the finished child's result to sign-in and follows the screens it opens next. */
    private static Activity resume(Activity child, SigninActivity signin) {
        // Runs 200 ms of queued work first; the empty credentials mean nothing is typed if a login
        // screen comes up.
        AppDriver.settle(200);
        AppDriver.returnResult(child, signin);
        return AppDriver.follow(signin, "", "");
    }

    private static DocumentReference ref(String path) {
        // Segments alternate collection and document: "users/uid-sample/customers/101" gives
        // users, uid-sample, then customers, 101. A trailing odd segment is skipped by the loop
        // bound, and fewer than two segments throws.
        String[] s = path.split("/");
        DocumentReference ref = FirebaseFirestore.getInstance().collection(s[0]).document(s[1]);
        for (int i = 2; i + 1 < s.length; i += 2) {
            ref = ref.collection(s[i]).document(s[i + 1]);
        }
        return ref;
    }

    private static Map<String, Object> doc(String path) {
        // Reads from the server rather than the cache, so it shows what was stored; getData is
        // null for a missing document, which missingAccountCounterSignsOutWithMessage relies on.
        return ref(path).get(Source.SERVER).getResult().getData();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void choose(Activity settings, String customerId) {
        LinearLayout list = settings.findViewById(R.id.settingsCustomerList);
        for (int i = 0; i < list.getChildCount(); i++) {
            // The trailing space keeps "102" from matching a longer id such as "1020"; every
            // matching row is clicked.
            if (((TextView) list.getChildAt(i)).getText().toString().startsWith("Provider " + customerId + " ")) {
                list.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void sampleUserReachesMainScreen() {
        // Sign-in lands on the main screen with account 1000 and customer 101, and records the
        // password provider, app version 1.4.1 and the device's messaging token on the user
        // document.
        Activity screen = AppDriver.signIn(EMAIL, PASSWORD);

        assertTrue(screen instanceof BaseActivity);
        AccountInfo info = AccountInfo.getAccountInfo().getValue();
        assertEquals("1000", info.getAccount());
        assertEquals("101", info.getActiveCustomer());
        assertTrue(info.getActiveCustomerData().getCustomerConfig() != null);
        Map<String, Object> user = doc("users/uid-sample");
        assertEquals("password", user.get("authProvider"));
        assertEquals("1.4.1", user.get("appVersion"));
        assertTrue(((Map<?, ?>) user.get("fcm_tokens")).containsKey(AccountInfo.getFcmRegistrationToken()));
    }

    @Test
    public void newAccountGetsNextNumberAfterEmailCheckAndOpensSettings() {
        SigninActivity s = start();
        // Empty credentials stop on the login screen, where the new address is typed.
        Activity login = AppDriver.follow(s, "", "");
        assertTrue(login instanceof FirebaseLogin);
        ((EditText) login.findViewById(R.id.loginEmail)).setText("new@example.com");
        ((EditText) login.findViewById(R.id.loginPassword)).setText("secret12");
        click(login, R.id.loginCreateAccount);

        // A new address is unverified: the e-mail check opens, and again while still unverified.
        Activity verify = resume(login, s);
        assertTrue(verify instanceof VerifyEmailActivity);
        // The address is still unverified, so the e-mail check opens again.
        click(verify, R.id.verifyEmailDone);
        verify = resume(verify, s);
        assertTrue(verify instanceof VerifyEmailActivity);
        FirebaseAuth.setEmailVerified("new@example.com", true);
        click(verify, R.id.verifyEmailDone);
        Activity settings = resume(verify, s);

        assertTrue(settings instanceof SettingsActivity);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The counter held 1001: the new user takes it, nextAccount moves to 1002 and lastUID
        // names the user; settings show the number with an M prefix.
        assertEquals("1001", doc("users/" + uid).get("account"));
        assertEquals("new@example.com", doc("users/" + uid).get("email"));
        assertEquals(true, doc("users/" + uid).get("tosAgreement"));
        assertEquals("1002", doc("configs/users").get("nextAccount"));
        assertEquals(uid, doc("configs/users").get("lastUID"));
        assertEquals("Your account number is M1001", text(settings, R.id.settingsAccountNumber));
        assertEquals(string(R.string.laundry_accounts_no_laundry_accounts_yet), text(settings, R.id.settingsMessage));
    }

    @Test
    public void missingAccountCounterSignsOutWithMessage() {
        // With configs/users emptied there is no counter to draw a number from, so the new user is
        // signed out with a message and no user document is created.
        ref("configs/users").set(new HashMap<String, Object>());
        FirebaseAuth.addAccount("uid-new", "new@example.com", "secret12", "New User", null, true);

        Activity screen = AppDriver.signIn("new@example.com", "secret12");

        assertTrue(screen instanceof FirebaseLogin);
        assertEquals(string(R.string.could_not_create_account_please_try_again_later), text(screen, R.id.loginMessage));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(doc("users/uid-new"));
    }

    @Test
    public void acceptedTermsAreStoredAndSignInGoesOn() {
        // A false tosAgreement makes sign-in open the terms screen with its buttons shown.
        ref("users/uid-sample").update("tosAgreement", false);
        SigninActivity s = start();
        Activity tos = AppDriver.follow(s, EMAIL, PASSWORD);
        assertTrue(tos instanceof TOSActivity);
        assertEquals(View.VISIBLE, tos.findViewById(R.id.tosButtons).getVisibility());

        click(tos, R.id.tosAccept);

        // Accepting stores true in the database and in AccountInfo, and sign-in reaches the main
        // screen.
        assertTrue(resume(tos, s) instanceof BaseActivity);
        assertEquals(true, doc("users/uid-sample").get("tosAgreement"));
        assertTrue(AccountInfo.getAccountInfo().getValue().getTosAgreement());
    }

    @Test
    public void declinedTermsEndTheApp() {
        ref("users/uid-sample").update("tosAgreement", false);
        SigninActivity s = start();
        Activity tos = AppDriver.follow(s, EMAIL, PASSWORD);
        assertTrue(tos instanceof TOSActivity);

        // Declining ends the app; the stored agreement stays false.
        assertTrue(AppDriver.exits(() -> {
            click(tos, R.id.tosDecline);
            resume(tos, s);
        }));
        assertEquals(false, doc("users/uid-sample").get("tosAgreement"));
    }

    @Test
    public void noActiveCustomerOpensSettingsAndChoosingOneProceeds() {
        // With customer 101 inactive, sign-in opens settings in NFC mode 2 listing both customers.
        ref("users/uid-sample/customers/101").update("activeCustomer", false);
        SigninActivity s = start();
        Activity settings = AppDriver.follow(s, EMAIL, PASSWORD);
        assertTrue(settings instanceof SettingsActivity);
        assertEquals(2, NFCInfo.nfcMode);
        assertEquals(2, ((LinearLayout) settings.findViewById(R.id.settingsCustomerList)).getChildCount());

        // Choosing 102 makes it active in the database and turns 101 off; its primary location
        // 3001 and config load.
        choose(settings, "102");
        Activity screen = resume(settings, s);

        assertTrue(screen instanceof BaseActivity);
        AccountInfo info = AccountInfo.getAccountInfo().getValue();
        assertEquals("102", info.getActiveCustomer());
        assertEquals("3001", info.getActiveCustomerData().getPrimaryLocation());
        assertTrue(info.getActiveCustomerData().getCustomerConfig() != null);
        assertEquals(true, doc("users/uid-sample/customers/102").get("activeCustomer"));
        assertEquals(false, doc("users/uid-sample/customers/101").get("activeCustomer"));

        // Live: losing the active customer closes the main screen and reopens settings.
        ref("users/uid-sample/customers/102").update("activeCustomer", false);
        settings = AppDriver.follow(s, "", "");
        assertTrue(settings instanceof SettingsActivity);
        assertTrue(screen.isFinishing());
        // The user's messaging tokens are removed as well.
        assertNull(doc("users/uid-sample").get("fcm_tokens"));
        choose(settings, "101");
        assertTrue(resume(settings, s) instanceof BaseActivity);
        assertEquals("101", AccountInfo.getAccountInfo().getValue().getActiveCustomer());
    }

    @Test
    public void userWithoutCustomersGetsSettingsAndALinkedCustomerCanBeChosen() {
        // A user document with account 1005 and no customers.
        FirebaseAuth.addAccount("uid-none", "none@example.com", "secret12", "No One", null, true);
        Map<String, Object> user = new HashMap<>();
        user.put("account", "1005");
        user.put("tosAgreement", true);
        user.put("monitor", false);
        user.put("email", "none@example.com");
        ref("users/uid-none").set(user);
        SigninActivity s = start();

        Activity settings = AppDriver.follow(s, "none@example.com", "secret12");

        assertTrue(settings instanceof SettingsActivity);
        assertEquals("Your account number is M1005", text(settings, R.id.settingsAccountNumber));
        assertEquals(string(R.string.laundry_accounts_no_laundry_accounts_yet), text(settings, R.id.settingsMessage));
        // A reader's "read info" tap links the account to a laundry provider; the list shows it.
        Map<String, Object> customer = new HashMap<>();
        customer.put("activeCustomer", false);
        customer.put("account", "1005");
        customer.put("customerId", "102");
        customer.put("primaryLocation", "3001");
        customer.put("balance", 0.0);
        // A customer written while settings is open appears as a row after 200 ms, so the list
        // follows the database live.
        ref("users/uid-none/customers/102").set(customer);
        AppDriver.settle(200);
        assertEquals(1, ((LinearLayout) settings.findViewById(R.id.settingsCustomerList)).getChildCount());
        choose(settings, "102");
        assertTrue(resume(settings, s) instanceof BaseActivity);
        assertEquals("102", AccountInfo.getAccountInfo().getValue().getActiveCustomer());
        assertEquals("1005", AccountInfo.getAccountInfo().getValue().getAccount());
    }

    @Test
    public void liveUpdatesRerouteAndMaintenanceSignsOut() {
        Activity screen = AppDriver.signIn(EMAIL, PASSWORD);
        assertTrue(screen instanceof BaseActivity);
        DocumentReference c101 = ref("users/uid-sample/customers/101");
        DocumentReference c102 = ref("users/uid-sample/customers/102");

        // 300 ms is enough for the new balance to reach AccountInfo.
        c101.update("balance", 25.0);
        AppDriver.settle(300);
        assertEquals(25.0, AccountInfo.getAccountInfo().getValue().getActiveCustomerData().getBalance(), 1e-9);

        // One transaction swaps the active customer, so no state with none active is seen; the app
        // switches to 102 without closing the main screen.
        FirebaseFirestore.getInstance().runTransaction(t -> {
            t.update(c101, "activeCustomer", false);
            t.update(c102, "activeCustomer", true);
            return null;
        });
        AppDriver.settle(500);
        AccountInfo info = AccountInfo.getAccountInfo().getValue();
        assertEquals("102", info.getActiveCustomer());
        assertEquals("3001", info.getActiveCustomerData().getPrimaryLocation());
        assertTrue(info.getActiveCustomerData().getCustomerConfig() != null);
        assertTrue(!screen.isFinishing());

        // The maintenance flag on the active customer signs the user out, clears AccountInfo and
        // shows the maintenance message.
        c102.update("maintenance", true);
        Activity login = AppDriver.follow(screen, "", "");

        assertTrue(login instanceof FirebaseLogin);
        assertEquals(string(R.string.app_under_maintenance_please_try_again_later), text(login, R.id.loginMessage));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AccountInfo.getAccountInfo().getValue());
    }

    @Test
    public void emptyPasswordIsRefusedOnLoginScreen() {
        // An empty password is refused on the login screen and no user is signed in.
        Activity login = AppDriver.signIn(EMAIL, "");

        assertTrue(login instanceof FirebaseLogin);
        assertEquals(string(R.string.login_please_enter_your_password), text(login, R.id.loginMessage));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signinMadeAgainOpensItsRecordedStepOnce() {
        assertTrue(AppDriver.follow(start(), "", "") instanceof FirebaseLogin);

        // Made again from a launch with no link, while the login screen is its recorded step.
        SigninActivity again = start();
        AppDriver.settle(1000);
        int loginStarts = 0;
        // Drains every start request the new sign-in made and counts those for FirebaseLogin;
        // exactly one proves the recorded step is not opened twice.
        for (ShadowActivity.IntentForResult next; (next = AppDriver.nextStart(again)) != null; ) {
            loginStarts += FirebaseLogin.class.getName().equals(next.intent.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, loginStarts);
    }

    @Test
    public void unavailableDatabaseIsRetried() {
        FirebaseFirestore.setUnavailable(true);
        SigninActivity s = start();
        // While unavailable, follow returns sign-in itself because no screen opened, and no
        // account is loaded.
        assertSame(s, AppDriver.follow(s, EMAIL, PASSWORD));
        assertNull(AccountInfo.getAccountInfo().getValue());

        FirebaseFirestore.setUnavailable(false);
        // Within 11 s of idle time a retry runs against the now available database and sign-in
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertTrue(AppDriver.follow(s, "", "") instanceof BaseActivity);
        assertEquals("101", AccountInfo.getAccountInfo().getValue().getActiveCustomer());
    }

    @Test
    public void otherDatabaseErrorsSignOutWithMessage() {
        // A permission-denied read is not retried like unavailability; it signs out with the
        // generic error message.
        FirebaseFirestore.setReadFailure(FirebaseFirestoreException.Code.PERMISSION_DENIED);

        Activity screen = AppDriver.signIn(EMAIL, PASSWORD);

        assertTrue(screen instanceof FirebaseLogin);
        assertEquals(string(R.string.an_error_occurred_please_try_again_later), text(screen, R.id.loginMessage));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void offlineEmailCheckIsRetried() {
        FirebaseAuth.setEmailVerified(EMAIL, false);
        SigninActivity s = start();
        Activity verify = AppDriver.follow(s, EMAIL, PASSWORD);
        assertTrue(verify instanceof VerifyEmailActivity);
        FirebaseAuth.setEmailVerified(EMAIL, true);
        // Verified but offline: the check fails, so sign-in stays on itself; once back online, 11
        // s of idle time lets the retry reach the main screen.
        FirebaseAuth.setOffline(true);

        click(verify, R.id.verifyEmailDone);
        assertSame(s, resume(verify, s));

        FirebaseAuth.setOffline(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(AppDriver.follow(s, "", "") instanceof BaseActivity);
    }
}
