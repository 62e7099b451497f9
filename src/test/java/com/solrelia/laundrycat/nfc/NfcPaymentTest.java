/*
 * Tests paying at laundry machines by NFC. Each test signs the sample user in, binds
 * HostAPDUService under Robolectric and feeds it command frames, either through Reader.tap or as
 * single frames ending in a link loss. After each exchange the main looper is drained so posted
 * work finishes. The test then checks the reader's answer bytes, the customer and purchases
 * documents read from the Firestore cache, the shared preferences and the visible text of
 * ReaderGeneralDialog. The sample customer starts with a balance of 10.0 and a free balance of
 * 1.0, so a 250-cent washer leaves 7.5.
 */
package com.solrelia.laundrycat.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.cardemulation.HostApduService;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.Source;
import com.solrelia.laundrycat.AppDriver;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.activity.BaseActivity;
import com.solrelia.laundrycat.activity.SettingsActivity;
import com.solrelia.laundrycat.fragment.ReaderGeneralDialog;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.utility.ConnectionStateMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import standin.PortalServer;
import standin.Reader;

/** Paying at a machine by NFC: HostAPDUService driven by the reader stand-in, ReaderGeneralDialog. */
@RunWith(RobolectricTestRunner.class)
public class NfcPaymentTest {
    /**
     * Main screen returned by sign-in; the washer test reads its usage list to see the started
     * cycle.
     */
    private BaseActivity main;
    /**
     * Set only inside signIn, so a test must call signIn before tap or frames.
     */
    private HostAPDUService service;
    /**
     * Uses the same file name and mode as the app's user preferences, so tests read and set the
     * app's own flags such as nfc_account_update_pending and device_reader_starts.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppDriver.freshProcess();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.solrelia.laundrycat.userprefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        AppDriver.endProcess();
    }

    private void signIn() {
        // Every payment scenario assumes this starting state: NFC mode 1 and a reachable internet
        // right after signing in with the sample account.
        main = (BaseActivity) AppDriver.signIn("sam@example.com", "laundry123");
        assertEquals(1, NFCInfo.nfcMode);
        assertTrue(ConnectionStateMonitor.internetReachable);
        // Bound after sign-in, so the service exists only in tests that have signed in.
        service = Robolectric.setupService(HostAPDUService.class);
    }

    private static void idle() {
        // Runs every task queued on the main looper, so database callbacks and dialog updates
        // posted during the exchange are done before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<int[]> tap(Reader reader) {
        // Returns the service's answers in command order; tests compare the first byte of an
        // answer, e.g. index 0 for the select answer.
        List<int[]> answers = reader.tap(service);
        idle();
        return answers;
    }

    /** Sends single frames as a reader would, then the link drops. */
    private void frames(byte[]... frames) {
        for (byte[] frame : frames) {
            // Extras are null because no Intent carries these frames.
            service.processCommandApdu(frame, null);
        }
        // Ends the session as a reader moving away would; tests with a deliberately broken frame
        // use this instead of Reader.tap so the frame is sent exactly as altered.
        service.onDeactivated(HostApduService.DEACTIVATION_LINK_LOSS);
        idle();
    }

    private static DocumentReference customerRef() {
        // Sample user's customer 101 document; purchases hang below it as a subcollection.
        return FirebaseFirestore.getInstance().collection("users").document("uid-sample").collection("customers").document("101");
    }

    private static Map<String, Object> customer() {
        // Reads from the local cache, so it sees what the app wrote even while the database is
        // marked unavailable.
        return customerRef().get(Source.CACHE).getResult().getData();
    }

    private static List<Map<String, Object>> purchases() {
        List<Map<String, Object>> list = new ArrayList<>();
        // One map per purchase document; tests read only lists of one or two entries.
        for (QueryDocumentSnapshot d : customerRef().collection("purchases").get(Source.CACHE).getResult()) {
            list.add(d.getData());
        }
        return list;
    }

    private static double number(Map<String, Object> map, String key) {
        // Going through Number lets one helper compare stored integers and doubles alike, e.g.
        // validationSeqNum 6 against 6.0.
        return ((Number) map.get(key)).doubleValue();
    }

    private static Dialog dialog() {
        Dialog dialog = ReaderGeneralDialog.getMachineGeneralDialog(false).getDialog();
        // Null when the dialog is not created or not showing, so assertNull(dialog()) means the
        // dialog closed and dialogText() returns "" instead of throwing.
        return (dialog != null && dialog.isShowing()) ? dialog : null;
    }

    private static String dialogText() {
        Dialog dialog = dialog();
        return (dialog == null) ? "" : texts(dialog.getWindow().getDecorView());
    }

    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Only shown TextViews count, so hidden blocks never match; each text ends with a newline,
        // which is why checks spell out rows such as "10 min\n$0.25\n20 min".
        if (view.isShown() && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Depth-first over the children keeps texts in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static void click(int block, int id) {
        // The block id selects which part of the dialog holds the button, since the dismiss id is
        // looked up under both machine info and machine messaging blocks; throws if no dialog is
        // showing.
        dialog().findViewById(block).findViewById(id).performClick();
        idle();
    }

    private static void report(String json) throws IOException {
        // Posts a status report to the portal server as a machine would; closing the response
        // releases the connection.
        new OkHttpClient().newCall(new Request.Builder().url("http://127.0.0.1:18080/api/machine-report")
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close();
    }

    @Test
    public void washerPaymentDebitsBalanceLogsPurchaseAndListsTheCycle() throws IOException {
        signIn();
        // Waits up to 5000 ms until the app subscribes to location 2001, so the report sent later
        // reaches it.
        AppDriver.until(() -> PortalServer.subscriberCount("2001") > 0, 5000);
        // Price 250 cents: balance 10.0 minus 2.50 gives 7.5, the free balance of 1.0 is
        // untouched, and one purchase is logged for machine 11.
        List<int[]> answers = tap(new Reader(101, 2001, 0, 11, 0, 250));

        assertEquals(0x04, answers.get(2)[0]);
        Map<String, Object> data = customer();
        assertEquals(7.5, number(data, "balance"), 1e-9);
        assertEquals(1.0, number(data, "freeBalance"), 1e-9);
        assertEquals(6.0, number(data, "validationSeqNum"), 1e-9);
        List<Map<String, Object>> log = purchases();
        assertEquals(1, log.size());
        assertEquals(2.5, number(log.get(0), "amount"), 1e-9);
        assertEquals(7.5, number(log.get(0), "new_balance"), 1e-9);
        assertEquals("11", log.get(0).get("machine"));
        String text = dialogText();
        assertTrue(text, text.contains("Payment made") && text.contains("Cost: $2.50"));
        // A cleared pending flag means the balance transaction finished and the next tap is not
        // held back.
        assertFalse(prefs.getBoolean("nfc_account_update_pending", false));

        // The machine starts and reports its status (it does not know who paid): the tap record names the cycle.
        click(R.id.machine_info_contents, R.id.dismiss_machine_info);
        report("{\"locationId\":\"2001\",\"machineId\":\"11\",\"status\":1,\"remainingMinutes\":30}");
        // The report names no customer; the row reads "Yours" because the tap record matches
        // machine 11 at location 2001.
        assertTrue(AppDriver.until(() -> texts(main.findViewById(R.id.recyclerViewUsages)).contains("Washer 11\nRunning: 30 min left\nYours"), 5000));
    }

    @Test
    public void machineInfoTapThenFollowUpOptionPaysTwiceTheFollowUpCost() {
        signIn();
        Reader dryer = new Reader(101, 2001, 1, 21, 0, 200);
        // An info-only tap opens the machine info block and sets NFC mode 3 with no purchase;
        // dismissing returns to mode 1.
        dryer.infoOnly = true;
        tap(dryer);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.machine_info_contents).getVisibility());
        assertEquals(3, NFCInfo.nfcMode);
        assertTrue(purchases().isEmpty());
        click(R.id.machine_info_contents, R.id.dismiss_machine_info);
        assertEquals(1, NFCInfo.nfcMode);

        dryer.infoOnly = false;
        // Options step by followUpTime minutes at followUpCost cents each: 10 min for $0.25, 20
        // for $0.50, 30 for $0.75.
        dryer.followUpType = 1;
        dryer.followUpCost = 25;
        dryer.followUpTime = 10;
        tap(dryer);
        String text = dialogText();
        assertTrue(text, text.contains("Need more dry time?") && text.contains("10 min\n$0.25\n20 min\n$0.50\n30 min\n$0.75"));
        // The second option sets NFCInfo.followUpOption for the next tap while NFC mode stays 1.
        click(R.id.machine_info_contents, R.id.followup_option_2);
        assertTrue(dialogText().contains("Tap the reader again to get 20 minutes for $0.50."));
        assertEquals(1, NFCInfo.nfcMode);

        // The tap before charged the 200-cent price, leaving 8.0; this 50-cent follow-up gives 7.5
        // over two purchases.
        dryer.charge = 50;
        tap(dryer);
        assertEquals(7.5, number(customer(), "balance"), 1e-9);
        assertEquals(2, purchases().size());
        assertTrue(dialogText().contains("20 minutes added\nCost: $0.50"));
        click(R.id.machine_info_contents, R.id.dismiss_machine_info);
        // Dismissing clears the chosen option and closes the dialog.
        assertNull(NFCInfo.followUpOption);
        assertNull(dialog());
    }

    @Test
    public void vacReaderInAddFundsShowsCardAndReloadNotes() {
        signIn();
        // The add-funds button requests another screen; the test launches that intent itself,
        // which sets NFC mode 10.
        main.findViewById(R.id.add_funds_button).performClick();
        AppDriver.launch(AppDriver.nextStart(main).intent);
        assertEquals(10, NFCInfo.nfcMode);

        Reader vac = new Reader(101, 2001, 2, 7, 0, 0);
        // With reload options 3 and no internet the cash reload note shows and the card note is
        // hidden; the tap also stores lastUpdateTrigger 6 on the customer.
        vac.status = Reader.VAC_STATUS;
        vac.reloadOptions = 3;
        vac.internetAvailable = false;
        tap(vac);
        Dialog dialog = dialog();
        assertEquals("7", ((TextView) dialog.findViewById(R.id.vac_number)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cash_reload_message).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.payment_card_reload_message).getVisibility());
        assertEquals(6L, customer().get("lastUpdateTrigger"));
        click(R.id.vac_info_contents, R.id.dismiss_vac_info);
        // Mode stays 10 after dismissing, so the next tap is still handled as adding funds.
        assertEquals(10, NFCInfo.nfcMode);

        List<int[]> answers = tap(new Reader(101, 2001, 0, 11, 0, 250));
        // In add-funds mode a washer reader is refused: its second answer starts with 0xBB, the
        // dialog names it a laundry machine reader, and nothing is bought.
        assertEquals(0xBB, answers.get(1)[0]);
        assertTrue(dialogText().contains("This is a laundry machine reader."));
        assertTrue(purchases().isEmpty());
    }

    @Test
    public void reviewFlowRunsOnceAfterTwentyReaderStarts() {
        signIn();
        // At 25 cents a tap, twenty payments fit easily in the 10.0 balance.
        Reader washer = new Reader(101, 2001, 0, 11, 0, 25);
        // The counter rises by one per tap; after the twentieth dialog is dismissed the review
        // flow has run, resetting it to 0 and recording version 1.4.1.
        for (int i = 1; i <= 20; i++) {
            tap(washer);
            assertEquals(i, prefs.getInt("device_reader_starts", 0));
            click(R.id.machine_info_contents, R.id.dismiss_machine_info);
        }
        assertEquals(0, prefs.getInt("device_reader_starts", -1));
        assertEquals("1.4.1", prefs.getString("last_review_version", null));

        // With the review already recorded for this version, reaching 20 again does not reset the
        // counter: the next tap makes it 21.
        prefs.edit().putInt("device_reader_starts", 20).commit();
        tap(washer);
        click(R.id.machine_info_contents, R.id.dismiss_machine_info);
        assertEquals(21, prefs.getInt("device_reader_starts", 0));
    }

    @Test
    public void dryerOnUnitOneTakesFreeBalanceFirst() {
        signIn();
        // On this dryer the 2.50 price takes the 1.0 free balance first, then 1.50 from the
        // balance: 10.0 becomes 8.5 and the free balance 0.0, in both the customer and the
        // purchase log.
        tap(new Reader(101, 2001, 1, 21, 1, 250));
        Map<String, Object> data = customer();
        assertEquals(8.5, number(data, "balance"), 1e-9);
        assertEquals(0.0, number(data, "freeBalance"), 1e-9);
        Map<String, Object> log = purchases().get(0);
        assertEquals(8.5, number(log, "new_balance"), 1e-9);
        assertEquals(0.0, number(log, "new_free_balance"), 1e-9);
    }

    @Test
    public void discountedPaymentWithBadChecksumAppliesTheEstimate() {
        // A 20% discount turns the 250-cent price into 2.00, matching the reader's 200-cent
        // charge.
        customerRef().update("discountPercent", 20.0, "discountType", 1.0);
        signIn();
        Reader washer = new Reader(101, 2001, 0, 11, 0, 250);
        washer.charge = 200;
        washer.balance = 1000; // what the phone's MY_INFO answer told it
        byte[] payment = washer.paymentOk();
        // Flipping the last bit breaks the payment frame's checksum, so the app applies its own
        // estimate: 10.0 minus 2.00 gives 8.0, with one 2.0 purchase and a communication error
        // shown.
        payment[payment.length - 1] ^= 0x01;
        frames(Reader.select(), washer.machineMyInfo(), payment);

        String text = dialogText();
        assertTrue(text, text.contains("Communication error. Please try again later.\nCost: $2.00"));
        Map<String, Object> data = customer();
        assertEquals(8.0, number(data, "balance"), 1e-9);
        assertEquals(6.0, number(data, "validationSeqNum"), 1e-9);
        Map<String, Object> log = purchases().get(0);
        assertEquals(2.0, number(log, "amount"), 1e-9);
        assertEquals(8.0, number(log, "new_balance"), 1e-9);
    }

    @Test
    public void errorFramesShowTheirMessagesWithoutDebit() {
        signIn();
        // A 2000-cent price exceeds the 10.0 balance; with no payment method the message asks for
        // a card, and with paymentMethod set the plain insufficient-funds text shows.
        Reader expensive = new Reader(101, 2001, 0, 11, 0, 2000);
        tap(expensive);
        assertTrue(dialogText().contains("Insufficient funds. Add a credit/debit card as payment method."));
        prefs.edit().putString("paymentMethod", "payment_profile").commit();
        tap(expensive);
        assertTrue(dialogText().contains("Insufficient funds.\n"));

        // The account may not be used at location 2002.
        tap(new Reader(101, 2002, 0, 31, 0, 250));
        assertTrue(dialogText().contains("Your account may not be used at this location."));

        byte[] info = new Reader(101, 2001, 0, 11, 0, 250).machineMyInfo();
        // A MY_INFO answer with a broken checksum gives a communication error.
        info[info.length - 1] ^= 0x01;
        frames(Reader.select(), info);
        assertTrue(dialogText().contains("Communication error. Please try again later."));

        // A payment frame with a bad checksum and no payment under way; then a machine that costs
        // more than the balance: the estimate would go below zero, so nothing is written and the
        // next tap is not held back.
        click(R.id.machine_messaging_contents, R.id.dismiss_machine_info);
        Reader dear = new Reader(101, 2001, 0, 11, 0, 1200);
        dear.charge = 200;
        dear.balance = 1000;
        byte[] payment = dear.paymentOk();
        payment[payment.length - 1] ^= 0x01;
        frames(Reader.select(), payment);
        assertTrue(dialogText().contains("Communication error. Please try again later."));
        // Here 12.00 against 10.0 would leave -2.00, so neither the balance nor the purchase log
        // changes.
        frames(Reader.select(), dear.machineMyInfo(), payment);
        assertFalse(prefs.getBoolean("nfc_account_update_pending", false));
        assertEquals(10.0, number(customer(), "balance"), 1e-9);
        assertTrue(purchases().isEmpty());
    }

    @Test
    public void selectRefusesBannedNegativeOrPendingAndAnswersAccountInSettings() {
        signIn();
        // Edits the live customer object held by AccountInfo directly, with no database write.
        CustomerData live = AccountInfo.getAccountInfo().getValue().getActiveCustomerData();
        Reader washer = new Reader(101, 2001, 0, 11, 0, 250);
        live.setIsBanned(true);
        // Each refusal shows in the first byte of the select answer: 0xBB when banned, 0x70 for a
        // negative balance, 0xBB again while an account update is pending.
        assertEquals(0xBB, tap(washer).get(0)[0]);
        assertTrue(dialogText().contains("Your account has been banned."));
        live.setIsBanned(false);
        live.setBalance(-1.0);
        assertEquals(0x70, tap(washer).get(0)[0]);
        assertTrue(dialogText().contains("Account issues detected. Unable to proceed."));
        live.setBalance(10.0);
        prefs.edit().putBoolean("nfc_account_update_pending", true).commit();
        assertEquals(0xBB, tap(washer).get(0)[0]);
        assertTrue(dialogText().contains("Processing transaction. Please wait"));
        // Removing the flag lets later taps go on; none of the refusals made a purchase.
        prefs.edit().remove("nfc_account_update_pending").commit();
        assertTrue(purchases().isEmpty());

        // Opening Settings sets NFC mode 2, where the select answer starts with 0x02 and hands the
        // reader account number 1000.
        AppDriver.launch(new Intent(main, SettingsActivity.class));
        assertEquals(2, NFCInfo.nfcMode);
        assertEquals(0x02, tap(washer).get(0)[0]);
        assertEquals(1000, washer.account);
    }

    @Test
    public void failedBalanceTransactionIsRetriedUntilWritten() {
        signIn();
        // With the database unavailable the payment is not written: after 2100 ms the balance is
        // still 10.0 and the pending flag stays set.
        FirebaseFirestore.setUnavailable(true);
        tap(new Reader(101, 2001, 0, 11, 0, 250));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(10.0, number(customer(), "balance"), 1e-9);
        assertTrue(prefs.getBoolean("nfc_account_update_pending", false));

        // The retry's transaction meets contention once and is run again by the database.
        FirebaseFirestore.setContention(1);
        FirebaseFirestore.setUnavailable(false);
        // Another 2100 ms lets the retry run; despite the contention rerun the write lands once:
        // balance 7.5, sequence 6, one purchase, flag cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(7.5, number(customer(), "balance"), 1e-9);
        assertEquals(6.0, number(customer(), "validationSeqNum"), 1e-9);
        assertEquals(1, purchases().size());
        assertFalse(prefs.getBoolean("nfc_account_update_pending", false));
    }
}
