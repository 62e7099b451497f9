/*
 * Drives the add-funds screen end to end under Robolectric. Each test signs in through
 * SigninActivity, opens Add funds from the main screen's header, then works the presets, the
 * custom amount entry, the Load button and the payment dialog, checking labels, the balance stored
 * in Firestore and the paymentMethod preference. The helpers share the fields main and addFunds,
 * so signIn must run before openAddFunds, and openAddFunds before click, text, shown, fragment or
 * chooseMethod. setUp and tearDown bracket every test with AppDriver.freshProcess and
 * AppDriver.endProcess. Payment and account answers come from FunctionsServer and CloudData, whose
 * static flags and records the tests change directly.
 */
package com.solrelia.laundrycat.funds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.solrelia.laundrycat.AppDriver;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.activity.AddFundsActivity;
import com.solrelia.laundrycat.activity.BaseActivity;
import com.solrelia.laundrycat.activity.PaymentMethodsActivity;
import com.solrelia.laundrycat.activity.SigninActivity;
import com.solrelia.laundrycat.fragment.CreditFundsFragment;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomPaymentOption;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.nfc.NFCInfo;
import com.solrelia.laundrycat.utility.ConnectionStateMonitor;

import info.androidhive.fontawesome.FontDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import standin.CloudData;
import standin.FunctionsServer;

/** Add funds, payment methods and the open-loop account audit. */
@RunWith(RobolectricTestRunner.class)
public class AddFundsTest {
    /**
     * JUnit runs these field initializers when it creates the test instance, before setUp, so
     * these handles are taken ahead of AppDriver.freshProcess.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preference file as MainScreenTest's PREFS. Tests write its paymentMethod key before
     * sign-in and read it back after choosing or auditing a method.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.solrelia.laundrycat.userprefs", Context.MODE_PRIVATE);
    /**
     * Customer 101 of user uid-sample. storedBalance reads it, and tests update its fields to make
     * the screens react. MainScreenTest.updateCustomer writes the same path.
     */
    private final DocumentReference customer = FirebaseFirestore.getInstance().collection("users").document("uid-sample").collection("customers").document("101");
    /**
     * Null until signIn sets it. openAddFunds clicks its header, and balance checks read its
     * subHeader.
     */
    private BaseActivity main;
    /**
     * Set by openAddFunds, or built directly in
     * addFundsMadeBeforeTheAccountIsLoadedShowsItOnceLoaded. Every view helper below reads through
     * it, so it must be set before they run.
     */
    private AddFundsActivity addFunds;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
    }

    @After
    public void tearDown() {
        AppDriver.endProcess();
    }

    // Signs in (with this payment method already chosen, or none) and reaches the main screen.
    private void signIn(String paymentMethod) {
        // A null argument leaves the preference untouched. paymentMethodsStoreTheChoice relies on
        // this to reach Add funds with no method stored.
        if (paymentMethod != null) {
            prefs.edit().putString("paymentMethod", paymentMethod).commit();
        }
        // A fresh process: no sign-in step recorded from an earlier test in this JVM.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SigninActivity.class).putExtra("runningActivity", 0);
        // AppDriver.follow gets the credentials, and its result is cast to BaseActivity, so a
        // sign-in that ends on another screen fails the cast here.
        main = (BaseActivity) AppDriver.follow(AppDriver.launch(launcher), "sam@example.com", "laundry123");
        // internetReachable is a static flag that loadAlertsInsteadOfPaying turns off and back on;
        // this check makes every test start online.
        assertTrue(ConnectionStateMonitor.internetReachable);
    }

    // The header's add funds button, as Android would start the screen it asks for.
    private void openAddFunds() {
        // The button is looked up inside subHeader because stationarySubHeader carries the same
        // ids, as MainScreenTest.shown shows.
        main.findViewById(R.id.subHeader).findViewById(R.id.add_funds_button).performClick();
        // nextStart yields the start request main recorded for the click, and its intent is
        // launched with main passed as the caller.
        addFunds = AppDriver.launch(AppDriver.nextStart(main).intent, main);
        AppDriver.settle(200);
        // Once the screen has opened, the static NFCInfo.nfcMode must read 10.
        assertEquals(10, NFCInfo.nfcMode);
    }

    // Clicks a link that opens payment methods from the Add funds screen, and chooses row.
    private PaymentMethodsActivity chooseMethod(int link, int row) {
        click(link);
        // The payment methods screen is built from the intent that Add funds started for the
        // clicked link.
        PaymentMethodsActivity methods = AppDriver.launch(AppDriver.nextStart(addFunds).intent, addFunds);
        ((LinearLayout) methods.findViewById(R.id.payment_methods_list)).getChildAt(row).performClick();
        // Choosing a row must finish the methods screen. returnResult then hands its result back
        // to addFunds, which decides whether Add funds stays open (card profile) or closes (custom
        // option).
        assertTrue(methods.isFinishing());
        AppDriver.returnResult(methods, addFunds);
        AppDriver.settle(100);
        return methods;
    }

    /**
     * The fragment in add_funds_container. Tests read its public processingPayment flag, which
     * must be false whenever a payment dialog has ended.
     */
    private CreditFundsFragment fragment() {
        return (CreditFundsFragment) addFunds.getSupportFragmentManager().findFragmentById(R.id.add_funds_container);
    }

    private void click(int id) {
        addFunds.findViewById(id).performClick();
        AppDriver.settle(50);
    }

    private String text(int id) {
        return ((TextView) addFunds.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return addFunds.findViewById(id).isShown();
    }

    /**
     * Returns the dialog only while it is showing. It gives null when no fragment is tagged
     * PaymentDialogFragment, when it has no dialog yet, or when its dialog was dismissed, so
     * assertNull(paymentDialog()) means no payment is open on screen.
     */
    private AlertDialog paymentDialog() {
        DialogFragment f = (DialogFragment) addFunds.getSupportFragmentManager().findFragmentByTag("PaymentDialogFragment");
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Reads with Source.SERVER and calls getResult at once, so the task must already be complete.
     * The cast needs balance stored as a Double, as in 10.0.
     */
    private double storedBalance() {
        return (Double) customer.get(Source.SERVER).getResult().getData().get("balance");
    }

    // Load: the alert the purchase button gives instead of the payment dialog.
    private String loadAlert() {
        // Every blocking condition must stop the payment dialog from opening and show a plain
        // alert instead. Dismissing the alert leaves the screen ready for the next loadAlert call.
        click(R.id.makePurchase);
        assertNull(paymentDialog());
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        String text = message(alert);
        alert.dismiss();
        return text;
    }

    // Pays in the open payment dialog and waits for its answer.
    private AlertDialog pay() {
        // Pressing the positive button starts the charge. The message reads processing_payment
        // until an answer arrives, so the wait of up to 5000 ends when that text changes.
        AlertDialog dialog = paymentDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppDriver.until(() -> !message(dialog).equals(app.getString(R.string.processing_payment)), 5000));
        return dialog;
    }

    @Test
    public void addFundsShowsPresetsAndADeclinedLoadLeavesBalance() {
        signIn("payment_profile");
        openAddFunds();

        // The four presets are formatted as dollars, and with no amount chosen the Load button
        // stays disabled.
        assertEquals("$5.00", text(R.id.pay_amount_0));
        assertEquals("$10.00", text(R.id.pay_amount_1));
        assertEquals("$20.00", text(R.id.pay_amount_2));
        assertEquals("$50.00", text(R.id.pay_amount_3));
        assertEquals("Sparkle Laundry", text(R.id.payee_name));
        assertEquals("Get a $2.00 bonus for every $20.00 load", text(R.id.bonusText));
        assertTrue(shown(R.id.bonusSettings));
        assertFalse(addFunds.findViewById(R.id.makePurchase).isEnabled());

        // Choosing the $20.00 preset names the amount on the button and enables it.
        click(R.id.pay_amount_2);
        assertEquals("Load $20.00", text(R.id.makePurchase));
        assertTrue(addFunds.findViewById(R.id.makePurchase).isEnabled());

        click(R.id.makePurchase);
        // The confirmation quotes $20.60: the 20.00 load plus 3.0% of it, 0.60, under the rule
        // checked in surchargeRules.
        assertTrue(message(paymentDialog()).contains("$20.60"));
        // approvePayments is not set in this test, so the charge comes back declined and the
        // dialog shows payment_did_not_go_through.
        AlertDialog dialog = pay();
        assertEquals(app.getString(R.string.payment_did_not_go_through), message(dialog));
        assertFalse(fragment().processingPayment);
        // The stored balance keeps its starting 10.0, and after the dialog is closed the header
        // still reads $10.00.
        assertEquals(10.0, storedBalance(), 0.001);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(50);
        assertNull(paymentDialog());
        assertEquals("$10.00", ((TextView) main.findViewById(R.id.subHeader).findViewById(R.id.balance_value)).getText().toString());

        // A second Load opens the dialog again; cancelling it clears the flag too.
        click(R.id.makePurchase);
        // BUTTON_NEGATIVE cancels without charging, and it must also clear processingPayment.
        paymentDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle(50);
        assertNull(paymentDialog());
        assertFalse(fragment().processingPayment);
    }

    @Test
    public void addFundsMadeBeforeTheAccountIsLoadedShowsItOnceLoaded() {
        // As Android makes the screen again in a new process, with a method stored.
        prefs.edit().putString("paymentMethod", "payment_profile").commit();
        // The activity is built before any sign-in, so it starts with no account loaded. The card
        // brand must still appear once signIn loads the account.
        addFunds = Robolectric.buildActivity(AddFundsActivity.class).setup().get();
        signIn("payment_profile");
        assertEquals("Visa", text(R.id.cardPaymentText));
    }

    @Test
    public void paidLoadCreditsTheBalance() {
        signIn("payment_profile");
        openAddFunds();
        // A static FunctionsServer flag; with it set, the charge is approved.
        FunctionsServer.approvePayments = true;

        // $20.60 charged, $20.00 of it credited: the surcharge is not.
        click(R.id.pay_amount_2);
        click(R.id.makePurchase);
        assertEquals(app.getString(R.string.payment_complete), message(pay()));
        assertFalse(fragment().processingPayment);
        // 10.0 + 20.00 = 30.0 in Firestore. The header is polled for up to 3000 because it reaches
        // $30.00 only after the stored change is delivered.
        assertEquals(30.0, storedBalance(), 0.001);
        assertTrue(AppDriver.until(() -> "$30.00".equals(((TextView) main.findViewById(R.id.subHeader).findViewById(R.id.balance_value)).getText().toString()), 3000));
    }

    @Test
    public void paymentMethodsStoreTheChoice() {
        // With no stored method, Add funds shows the add-payment-method prompt instead of the
        // preset amounts.
        signIn(null);
        openAddFunds();
        assertTrue(shown(R.id.addPaymentMethod));
        assertFalse(shown(R.id.pay_amount_0));

        // Row 0 is the card profile. Choosing it stores payment_profile with RESULT_OK and leaves
        // Add funds open, now showing the card group with brand and last four digits.
        PaymentMethodsActivity methods = chooseMethod(R.id.addPaymentMethodText, 0);
        LinearLayout rows = methods.findViewById(R.id.payment_methods_list);
        // Two rows: the card profile and the Campus Card custom option, whose label ends in its
        // last four digits.
        assertEquals(2, rows.getChildCount());
        assertEquals("Campus Card ••••4321", ((TextView) rows.getChildAt(1)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(methods).getResultCode());
        assertEquals("payment_profile", prefs.getString("paymentMethod", null));
        assertFalse(addFunds.isFinishing());
        assertTrue(shown(R.id.cardPaymentMethodGroup));
        assertEquals("Visa", text(R.id.cardPaymentText));
        assertEquals("••••4242", text(R.id.cardPaymentNumber));
        // A card brand without its own icon shows the plain card icon.
        customer.update("paymentProfile.brand", "jcb");
        AppDriver.settle(200);
        // A FontDrawable built with the same icon string and text size 40 has the intrinsic width
        // the logo's drawable must match, which identifies the icon shown.
        FontDrawable card = new FontDrawable(app, R.string.fa_credit_card, false, true);
        card.setTextSize(40);
        assertEquals(card.getIntrinsicWidth(), ((android.widget.ImageView) addFunds.findViewById(R.id.cardPaymentLogo)).getDrawable().getIntrinsicWidth());
        // An unknown brand also leaves the brand text empty.
        assertEquals("", text(R.id.cardPaymentText));
        customer.update("paymentProfile.brand", "visa");
        AppDriver.settle(200);
        FontDrawable visa = new FontDrawable(app, R.string.fa_cc_visa, false, true);
        visa.setTextSize(40);
        assertEquals("VISA", app.getString(R.string.fa_cc_visa));
        assertEquals(visa.getIntrinsicWidth(), ((android.widget.ImageView) addFunds.findViewById(R.id.cardPaymentLogo)).getDrawable().getIntrinsicWidth());
        // With a method chosen, the preset amounts replace the add prompt.
        assertTrue(shown(R.id.pay_amount_0));

        // The custom option: stored by its id, and Add funds closes with RESULT_OK.
        chooseMethod(R.id.changePaymentMethod1, 1);
        assertEquals("campus_card", prefs.getString("paymentMethod", null));
        // Unlike the card profile, choosing the custom option finishes Add funds and passes
        // RESULT_OK back to its caller.
        assertTrue(addFunds.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(addFunds).getResultCode());
    }

    @Test
    public void openLoopRefreshShowsBalanceAndIssue() {
        // campus_card is the open-loop custom option. Signing in with it fills the open-loop
        // balance from CloudData with no refresh click.
        signIn("campus_card");
        View header = main.findViewById(R.id.subHeader);
        TextView value = header.findViewById(R.id.open_loop_balance_value);
        assertTrue(AppDriver.until(() -> "$25.50".equals(value.getText().toString()), 3000));
        assertEquals("Campus Card Balance", ((TextView) header.findViewById(R.id.open_loop_balance_label)).getText().toString());
        assertTrue(header.findViewById(R.id.openLoopbalanceItems).isShown());
        assertFalse(header.findViewById(R.id.open_loop_account_issues).isShown());

        // A customer whose balance is not set: the open-loop balance still shows, and no credits.
        customer.update("balance", null);
        AppDriver.settle(200);
        // CloudData's record for account CC-10004321 is changed in place, and a refresh click must
        // fetch the new 7.25.
        CloudData.openLoopAccounts().get("CC-10004321").put("balance", 7.25);
        header.findViewById(R.id.refresh_open_loop_button).performClick();
        assertTrue(AppDriver.until(() -> "$7.25".equals(value.getText().toString()), 3000));
        // With balance null, the credits row balanceItems stays hidden while the open-loop balance
        // still shows.
        assertFalse(header.findViewById(R.id.balanceItems).isShown());

        // Pointing the profile at account CC-20009876 makes the next refresh report it as on hold.
        // It also leaves the open-loop settings marked not reputable.
        Map<String, Object> profile = new HashMap<>();
        profile.put("accountId", "CC-20009876");
        profile.put("accountHolder", "Sam Sample");
        customer.update("customPaymentProfiles.campus_card", profile);
        AppDriver.settle(200);
        header.findViewById(R.id.refresh_open_loop_button).performClick();
        assertTrue(AppDriver.until(() -> header.findViewById(R.id.open_loop_account_issues).isShown(), 3000));
        assertEquals("Account on hold. Please contact Campus Card.", ((TextView) header.findViewById(R.id.open_loop_issue_text)).getText().toString());
        assertFalse(AccountInfo.getOpenLoopPaymentSettings().getValue().getReputable());

        // Unreachable functions: the could-not-retrieve issue.
        FunctionsServer.stop();
        header.findViewById(R.id.refresh_open_loop_button).performClick();
        TextView issue = header.findViewById(R.id.open_loop_issue_text);
        // The wait is longer, up to 5000, because the refresh has to fail against the stopped
        // server before the could-not-retrieve text appears.
        assertTrue(AppDriver.until(() -> app.getString(R.string.could_not_retrieve_account_details_try_refreshing).equals(issue.getText().toString()), 5000));

        // Another method chosen: the open-loop settings are cleared.
        prefs.edit().putString("paymentMethod", "payment_profile").commit();
        // The audit is called directly after switching the preference to payment_profile, and the
        // open-loop settings value must become null within 2000.
        AccountInfo.auditCustomOpenLoopPaymentMethod(app);
        assertTrue(AppDriver.until(() -> AccountInfo.getOpenLoopPaymentSettings().getValue() == null, 2000));
    }

    @Test
    public void surchargeRules() {
        signIn("payment_profile");
        openAddFunds();
        // The default rule is 3.0% on loads of $20.00 or less. $20.00 gives 20.00 × 0.03 = 0.60,
        // total 20.60, while $50.00 is above the threshold, so the notice hides.
        assertEquals("A 3.0% surcharge applies to loads of $20.00 or less", text(R.id.surchargeText));
        click(R.id.pay_amount_2);
        assertEquals("Surcharge $0.60, total $20.60", text(R.id.surcharge_notice));
        click(R.id.pay_amount_3);
        assertFalse(shown(R.id.surcharge_notice));

        // Writing surchargeSettings to config 2001 of customer 101 in the top-level customers
        // collection switches to a flat $0.50 up to $10.00. Then $10.00 totals 10.50 and $20.00
        // gets no surcharge.
        Map<String, Object> flat = new HashMap<>();
        flat.put("type", "flatRate");
        flat.put("amount", 0.5);
        flat.put("threshold", 10.0);
        FirebaseFirestore.getInstance().collection("customers").document("101").collection("configs").document("2001").update("surchargeSettings", flat);
        assertTrue(AppDriver.until(() -> text(R.id.surchargeText).equals("A $0.50 surcharge applies to loads of $10.00 or less"), 3000));
        click(R.id.pay_amount_1);
        assertEquals("Surcharge $0.50, total $10.50", text(R.id.surcharge_notice));
        click(R.id.makePurchase);
        String confirm = message(paymentDialog());
        // The dialog text is the assertion message, so a failure prints it.
        assertTrue(confirm, confirm.contains("$10.50") && confirm.contains("$0.50"));
        paymentDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.settle(50);
        click(R.id.pay_amount_2);
        assertFalse(shown(R.id.surcharge_notice));
    }

    @Test
    public void customAmountChecks() {
        signIn("payment_profile");
        openAddFunds();
        // The custom entry replaces the preset row until OK is clicked.
        click(R.id.pay_amount_custom);
        assertTrue(shown(R.id.rowCustomAmountEntry));
        assertFalse(shown(R.id.pay_amount_0));
        EditText entry = addFunds.findViewById(R.id.rowCustomAmountEntry);
        View ok = addFunds.findViewById(R.id.rowCustomOk);

        // Each text change is validated as it is set. 3 is below the $5.00 minimum, empty asks for
        // an amount, and 191 is over the $190.00 maximum; every error disables OK.
        entry.setText("3");
        assertEquals("The minimum amount is $5.00", text(R.id.rowCustomAmountError));
        assertFalse(ok.isEnabled());
        entry.setText("");
        assertEquals("Please enter an amount", text(R.id.rowCustomAmountError));
        entry.setText("191");
        assertEquals("The maximum amount is $190.00", text(R.id.rowCustomAmountError));
        assertFalse(ok.isEnabled());
        // 12.5 is rewritten in the field to 12.0, dropping the fraction, and the error text
        // clears.
        entry.setText("12.5");
        assertEquals("12.0", entry.getText().toString());
        assertEquals("", text(R.id.rowCustomAmountError));
        assertTrue(ok.isEnabled());

        click(R.id.rowCustomOk);
        assertTrue(shown(R.id.pay_amount_0));
        assertEquals("Load $12.00", text(R.id.makePurchase));
        // At 3.0%, $12.00 gives 12.00 × 0.03 = 0.36, total 12.36, and Load now opens the payment
        // dialog.
        assertEquals("Surcharge $0.36, total $12.36", text(R.id.surcharge_notice));
        click(R.id.makePurchase);
        assertNotNull(paymentDialog());
    }

    @Test
    public void loadAlertsInsteadOfPaying() {
        signIn("payment_profile");
        openAddFunds();
        click(R.id.pay_amount_3);

        // A pending NFC account update blocks loading. The key is removed afterwards so the next
        // condition can be reached.
        prefs.edit().putBoolean("nfc_account_update_pending", true).commit();
        assertEquals(app.getString(R.string.processing_transaction_please_wait_a_short_period_before_trying_again), loadAlert());
        prefs.edit().remove("nfc_account_update_pending").commit();

        // Offline also blocks loading. The static flag is restored before the next check.
        ConnectionStateMonitor.internetReachable = false;
        assertEquals(app.getString(R.string.no_internet_connect_to_wi_fi_or_cellular_network), loadAlert());
        ConnectionStateMonitor.internetReachable = true;

        // A stored balance of 160.0 makes the chosen $50.00 too much to add. The wait makes sure
        // the app has the new balance before Load is pressed.
        customer.update("balance", 160.0);
        assertTrue(AppDriver.until(() -> AccountInfo.getAccountInfo().getValue().getActiveCustomerData().getBalance() == 160.0, 3000));
        assertEquals(app.getString(R.string.cannot_add_value_to_account_try_a_lower_amount), loadAlert());

        // Banned is set while the balance is still 160.0, and the banned alert is the one shown;
        // no payment starts, so processingPayment stays false.
        customer.update("isBanned", true);
        assertTrue(AppDriver.until(() -> AccountInfo.getAccountInfo().getValue().getActiveCustomerData().getIsBanned(), 3000));
        assertEquals(app.getString(R.string.your_account_has_been_banned), loadAlert());
        assertFalse(fragment().processingPayment);
    }

    @Test
    public void auditPaymentMethodCorrections() {
        // The stored google_pay has been removed by the time Add funds opens, leaving no method
        // and the add prompt.
        signIn("google_pay");
        openAddFunds();
        assertNull(prefs.getString("paymentMethod", null));
        assertTrue(shown(R.id.addPaymentMethod));

        // The audits below read these in-memory objects, so changing them with no database write
        // changes the result.
        CustomerData data = AccountInfo.getAccountInfo().getValue().getActiveCustomerData();
        CustomPaymentOption option = data.getCustomerConfig().getCustomPaymentOptions().get(0);
        // campus_card is kept only while its option is enabled and a profile for it exists.
        // payment_profile is kept only while payment options are enabled and a card profile is
        // set.
        assertEquals("campus_card", audited("campus_card"));
        option.setEnabled(false);
        assertNull(audited("campus_card"));
        option.setEnabled(true);
        data.getCustomPaymentProfiles().remove("campus_card");
        assertNull(audited("campus_card"));

        assertEquals("payment_profile", audited("payment_profile"));
        data.getCustomerConfig().setPaymentOptionsEnabled(false);
        assertNull(audited("payment_profile"));
        data.getCustomerConfig().setPaymentOptionsEnabled(true);
        data.setPaymentProfile(null);
        assertNull(audited("payment_profile"));
    }

    /**
     * Stores the method, runs the audit and returns what the preference holds afterwards: the same
     * id if kept, null if cleared. Reading straight after the call relies on the audit changing
     * the preference before it returns.
     */
    private String audited(String paymentMethod) {
        prefs.edit().putString("paymentMethod", paymentMethod).commit();
        AccountInfo.auditPaymentMethod(app);
        return prefs.getString("paymentMethod", null);
    }
}
