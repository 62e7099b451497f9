/*
 * Emulates a contactless card for laundry readers. Each command APDU is routed by its instruction
 * byte, and encrypted 0xD0 frames are routed again by their first decrypted value; native methods
 * build every response. Handlers share session state through static fields of NFCInfo (frame name,
 * reader data, follow-up option, UI confirmation) and through this class's static
 * networkAccountUpdate. A MACHINE_MY_INFO frame prepares that purchase; the payment-OK frame or
 * onDeactivated hands it to accountNetworkUpdate. That method sets a pending flag, may charge an
 * open-loop method, then calls completeUpdateAction, which writes balance deltas in a Firestore
 * transaction, retries on failure and clears the flag on success.
 */
package com.solrelia.laundrycat.nfc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.Transaction;
import com.solrelia.laundrycat.BuildConfig;
import com.solrelia.laundrycat.HostApplication;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.activity.AddFundsActivity;
import com.solrelia.laundrycat.activity.BaseActivity;
import com.solrelia.laundrycat.activity.SettingsActivity;
import com.solrelia.laundrycat.activity.SigninActivity;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomPaymentOption;
import com.solrelia.laundrycat.model.CustomerConfig;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.model.FollowUpOption;
import com.solrelia.laundrycat.model.OpenLoopPaymentSettings;
import com.solrelia.laundrycat.repositories.firebase.FirebaseClient;
import com.solrelia.laundrycat.repositories.firebase.response.PaymentResponse;
import com.solrelia.laundrycat.utility.ConnectionStateMonitor;
import com.solrelia.laundrycat.utility.GooglePayUtil;
import com.solrelia.laundrycat.utility.Numbers;

import io.sentry.Scope;
import io.sentry.ScopeCallback;
import io.sentry.Sentry;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The only instance field is sharedPreferences; all session state is static, so every instance of
 * this service sees and changes the same pending purchase and failure count.
 */
public class HostAPDUService extends HostApduService {
    private static final String LOG_TAG = "HostAPDUService";
    /**
     * Counts plain communication-error reports. Once it exceeds 10, the error helper shows the
     * reboot suggestion instead. onDeactivated resets it only when the session ends on the SELECT
     * frame.
     */
    private static int nfcHardwareFailCount = 0;
    /**
     * The purchase prepared by MACHINE_MY_INFO, waiting to be written to the account; null means
     * none is in flight. Both propagate helpers, the payment frame and onDeactivated set it back
     * to null.
     */
    private static NetworkAccountUpdate networkAccountUpdate;
    /**
     * Assigned at the start of every processCommandApdu call. accountNetworkUpdate and
     * completeUpdateAction read it, so they depend on at least one command having been processed
     * by this instance.
     */
    private SharedPreferences sharedPreferences;

    // Native Host Header APDU Decryption Library
    static {
        // Runs once when the class is initialised, before any native method below can be called;
        // if the library fails to load, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("laundroworks-nfc-lib");
    }

    /**
     * Checked on each decrypted data frame before any field is read from it; a false result aborts
     * that frame with status 0x68.
     */
    public native boolean auditChecksum(int[] data);
    /**
     * Takes the whole APDU as unsigned ints. Element 0 of the result is the frame code that the
     * 0xD0 branch switches on.
     */
    public native int[] decryptData(int intarray[]);
    /**
     * Used only when a purchase is written without a sequence number reported by the machine, to
     * supply the value it should now have.
     */
    public native int estimateVSN(int validationSequenceNumber);
    /**
     * Builds the response bytes for every path that does not answer SELECT with account data; data
     * is null on error and abort paths and the decrypted frame otherwise.
     */
    public native byte[] getAPDUResponse(int statusCode, int[] data);
    /**
     * Answers SELECT in nfcMode 2 with the signed-in account number.
     */
    public native byte[] getGetInfoResponse(long account);
    /**
     * Answers SELECT in machine and value-added modes. It receives the customer after its
     * open-loop flag and balance have been set for this session.
     */
    public native byte[] getMyInfoResponse(CustomerData customerData);

    /* NFC Transaction Status */
    void generalNFCStatusPropagate(String message) {
        // Status messages are machine conditions rather than failures. They go to the abort log,
        // under STATUS, only when remote config enables it or the account is monitored.
        AccountInfo liveInfoAccount = AccountInfo.getAccountInfo().getValue();
        if(HostApplication.firebaseRemoteConfig.getBoolean("nfc_abort_logging") || (liveInfoAccount != null && liveInfoAccount.getMonitor())) {
            writeNFCAbortLog("STATUS", message);
        }

        // The log is written before this reset, so writeNFCAbortLog still sees the current frame
        // name and the pending purchase. Clearing networkAccountUpdate discards an unapplied
        // purchase. Setting the frame to SELECT makes the next onDeactivated reset the failure
        // count.
        networkAccountUpdate = null;
        NFCInfo.readerData = null;
        // Cleared first, so a null message leaves no confirmation at all rather than a stale one.
        NFCInfo.setNFCConfirmation(null);
        NFCInfo.followUpOption = null;
        NFCInfo.nfcFrame = "SELECT";

        if(null != message) {
            // Double-brace initialisation makes an anonymous HashMap subclass that captures the
            // effectively final message parameter.
            NFCInfo.setNFCConfirmation(new NFCConfirmation(NFCConfirmation.ContentType.STATUS_CONTENTS, null, new HashMap<String, Object>() {{
                put("message", message);
            }}));
        }
    }

    /* NFC Transaction Errors */
    void generalNFCErrorPropagate(String message, String log) {
        AccountInfo liveInfoAccount = AccountInfo.getAccountInfo().getValue();
        String displayedErrorMessage = message;
        String logErrorMessage = log;

        // Only the exact generic communication-error string counts toward the failure count. The
        // payment-frame paths append a newline and cost, so their message is not equal and is not
        // counted. Trace: the count is checked before it is incremented. Counts 0 to 10 only
        // increment, so the twelfth counted error since the last reset, arriving with count 11, is
        // the first to show the reboot message and to log "NFC-fail-count: 11".
        if(null != message && message.equals(getString(R.string.communication_error_please_try_again_later))) {
            if(nfcHardwareFailCount > 10) {
                displayedErrorMessage = getString(R.string.we_re_having_trouble_with_nfc_on_your_device_consider_rebooting_your_device);
                logErrorMessage = String.format("%s, NFC-fail-count: %d", logErrorMessage, nfcHardwareFailCount);
            }

            nfcHardwareFailCount++;
        }

        // Uses the same logging condition as the status helper but labels the entry ERROR. The log
        // text may carry the appended count while the UI text does not.
        if(HostApplication.firebaseRemoteConfig.getBoolean("nfc_abort_logging") || (liveInfoAccount != null && liveInfoAccount.getMonitor())) {
            writeNFCAbortLog("ERROR", logErrorMessage);
        }

        // Resets the same session state as the status helper, after logging, so the abort entry
        // can still include the pending purchase log.
        networkAccountUpdate = null;
        NFCInfo.readerData = null;
        NFCInfo.setNFCConfirmation(null);
        NFCInfo.followUpOption = null;
        NFCInfo.nfcFrame = "SELECT";

        if(null != displayedErrorMessage) {
            // The displayed message may be reassigned above, so it is copied into a final local
            // for the anonymous map to capture.
            String finalDisplayedErrorMessage = displayedErrorMessage;
            NFCInfo.setNFCConfirmation(new NFCConfirmation(NFCConfirmation.ContentType.ERROR_CONTENTS, null, new HashMap<String, Object>() {{
                put("message", finalDisplayedErrorMessage);
            }}));
        }
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // Debug
        int[] cData = new int[commandApdu.length];
        StringBuilder hexDataOutput = new StringBuilder(commandApdu.length);
        for (int i = 0; i < commandApdu.length; ++i) {
            hexDataOutput.append(String.format("%02x ", commandApdu[i]));
            cData[i] = commandApdu[i] & 0xFF;
        }

        // Taken once per command; liveCustomerData stays null when there is no account or no
        // active customer.
        AccountInfo liveInfoAccount = AccountInfo.getAccountInfo().getValue();
        CustomerData liveCustomerData = null;
        if(liveInfoAccount != null && liveInfoAccount.getActiveCustomer() != null) {
            liveCustomerData = liveInfoAccount.getActiveCustomerData();
        }

        OpenLoopPaymentSettings openLoopPaymentSettings =  AccountInfo.getOpenLoopPaymentSettings().getValue();
        // Preferences are reloaded on every command, so the stored payment method and pending flag
        // are always read fresh.
        sharedPreferences = getSharedPreferences("com.solrelia.laundrycat.userprefs", MODE_PRIVATE);
        String preferredPaymentMethod = sharedPreferences.getString("paymentMethod", null);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Commands are handled only for a signed-in Firebase user; otherwise the final fallback
        // clears the confirmation and answers with the abort status.
        if(mAuth.getCurrentUser() != null) {
            // Bring to Front
            Intent bringFromBackgroundIntent = new Intent();
            Class activityClass;
            // nfcMode picks the screen to bring forward. Mode 3 answers with the abort status
            // before any activity starts or any check runs. Unknown modes open the sign-in screen,
            // and processing still continues below.
            switch(NFCInfo.nfcMode) {
                case 1:
                    activityClass = BaseActivity.class; // Machine reader
                    break;

                case 2:
                    activityClass = SettingsActivity.class; // Read Info
                    break;

                case 10:
                    activityClass = AddFundsActivity.class; // Value-added card reader
                    break;

                case 3:
                    NFCInfo.setNFCConfirmation(null);
                    return getAPDUResponse(0xBB, null);

                default:
                    activityClass = SigninActivity.class;
            }
            bringFromBackgroundIntent.setClass(this, activityClass);
            // Starting an activity from a Service context requires FLAG_ACTIVITY_NEW_TASK.
            // REORDER_TO_FRONT brings an existing instance of that activity forward instead of
            // stacking a new one.
            bringFromBackgroundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            bringFromBackgroundIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // This runs for every frame of a session, not just SELECT, before the connectivity and
            // queue checks.
            startActivity(bringFromBackgroundIntent);

            boolean airplaneMode = ConnectionStateMonitor.airplaneMode(this);
            boolean wifiNetworkEnabled = ConnectionStateMonitor.wifiNetworkEnabled(this);
            boolean mobileNetworkEnabled = ConnectionStateMonitor.mobileNetworkEnabled(this);
            // Abort when internet is flagged unreachable, airplane mode is on, or both Wi-Fi and
            // mobile data are off. The check repeats on every frame, so losing connectivity
            // mid-session ends the session.
            if((!ConnectionStateMonitor.internetReachable || airplaneMode) || (!wifiNetworkEnabled && !mobileNetworkEnabled)) {
                generalNFCErrorPropagate(getString(R.string.no_internet_connection_check_your_settings), getString(R.string.no_internet_connection_check_your_settings));
                return getAPDUResponse(0xBB, null);
            }
            else if(sharedPreferences.getBoolean("nfc_account_update_pending", false)) { // Queue Guard
                generalNFCErrorPropagate(getString(R.string.processing_transaction_please_wait_a_short_period_before_trying_again), getString(R.string.processing_transaction_please_wait_a_short_period_before_trying_again));
                return getAPDUResponse(0xBB, null);
            }

            // BEGIN APDU PROCESSING
            switch(cData[1]) {
                case 0xA4:
                    // SELECT starts a new exchange, so reader data and the confirmation are reset.
                    // NFCInfo.followUpOption and networkAccountUpdate are kept, so a follow-up
                    // chosen earlier can still apply to the next machine frame.
                    NFCInfo.readerData = null;
                    NFCInfo.setNFCConfirmation(null);
                    NFCInfo.nfcFrame = "SELECT";
                    // Accepts only select-by-name (P1 0x04) with exactly 15 bytes. Any other
                    // SELECT is a counted communication error answered with status 0x64.
                    if (cData[2] == 0x04 && commandApdu.length == 15) {
                        if(liveCustomerData != null && (NFCInfo.nfcMode == 1 || NFCInfo.nfcMode == 10)) {
                            // Open-loop state is reset on every SELECT and set again only if every
                            // open-loop check below passes, so getMyInfoResponse never sees an
                            // earlier session's choice.
                            liveCustomerData.setOpenLoopPayment(false);
                            liveCustomerData.setOpenLoopBalance(null);

                            if(liveCustomerData.getIsBanned()) {
                                generalNFCErrorPropagate(getString(R.string.your_account_has_been_banned), getString(R.string.your_account_has_been_banned));
                                return getAPDUResponse(0xBB, null);
                            }

                            // A negative main or free balance blocks use and is answered with 0x70
                            // rather than the abort status.
                            if(liveCustomerData.getBalance() < 0 || liveCustomerData.getFreeBalance() < 0) {
                                generalNFCErrorPropagate(getString(R.string.account_issues_detected_unable_to_proceed), "NFC Error: ERROR_NEGATIVE_BALANCE");
                                return getAPDUResponse(0x70, null);
                            }

                            // Check to see if payment option is available for location...
                            CustomPaymentOption activeCustomPaymentOption = null;
                            // Finds an enabled option of type "open" whose id equals the stored
                            // payment method. If several match, the last one in the list wins.
                            if(liveCustomerData.getCustomerConfig() != null && null != liveCustomerData.getCustomerConfig().getCustomPaymentOptions()) {
                                for (CustomPaymentOption contender : liveCustomerData.getCustomerConfig().getCustomPaymentOptions()) {
                                    if (contender.getEnabled() && contender.getType().equals("open") && contender.getId().equals(preferredPaymentMethod)) {
                                        activeCustomPaymentOption = contender;
                                    }
                                }
                            }

                            // Open Loop Payment Check
                            if(null != preferredPaymentMethod && null != activeCustomPaymentOption && (null != liveCustomerData.getCustomerConfig() && null != liveCustomerData.getCustomerConfig().getCustomPaymentOptions()) && null != liveCustomerData.getCustomPaymentProfiles() && null != liveCustomerData.getCustomPaymentProfiles().get(preferredPaymentMethod)) {
                                // Open-loop use requires settings marked reputable. If settings
                                // were retrieved but are not reputable, the message names the
                                // option's text; if they are missing or not retrieved, it asks the
                                // user to refresh.
                                if(null == openLoopPaymentSettings || !openLoopPaymentSettings.getReputable()) {
                                    String merchantReputationPrompt = getString(R.string.could_not_retrieve_account_details_try_refreshing);
                                    if(null != openLoopPaymentSettings && openLoopPaymentSettings.getRetrieved()) {
                                        merchantReputationPrompt = String.format(getString(R.string.account_issue_please_contact__), activeCustomPaymentOption.getText());
                                    }

                                    generalNFCErrorPropagate(merchantReputationPrompt, merchantReputationPrompt);
                                    return getAPDUResponse(0xBB, null);
                                }

                                // Any outstanding owed balance, created when an earlier open-loop
                                // charge failed, blocks further open-loop purchases.
                                if(liveCustomerData.getOwedBalances() != null && liveCustomerData.getOwedBalances().size() > 0) {
                                    generalNFCErrorPropagate(getString(R.string.there_are_payments_still_owed_ensure_your_account_has_sufficient_funds_before_trying_again), getString(R.string.there_are_payments_still_owed_ensure_your_account_has_sufficient_funds_before_trying_again));
                                    return getAPDUResponse(0xBB, null);
                                }

                                liveCustomerData.setOpenLoopPayment(true);
                                // The open-loop balance is copied onto the customer so the native
                                // my-info response can include it.
                                liveCustomerData.setOpenLoopBalance(openLoopPaymentSettings.getBalance());
                            }

                            // GET MY INFO
                            return getMyInfoResponse(liveCustomerData);
                        }
                        else if(NFCInfo.nfcMode == 2 && liveInfoAccount != null) { // GET INFO
                            return getGetInfoResponse(Long.parseLong(liveInfoAccount.getAccount()));
                        }

                        // With no account at all, the answer is status 0x05 and no message or log
                        // is produced.
                        if(liveInfoAccount == null){
                            return getAPDUResponse(0x05, null);
                        }

                        // Reached when an account exists but modes 1 or 10 have no active customer
                        // data, or when nfcMode is anything other than 1, 2 or 10.
                        generalNFCErrorPropagate(getString(R.string.account_issues_detected_unable_to_proceed), "NFC Error: Have account with no live customer: " + liveInfoAccount.getAccount());
                        return getAPDUResponse(0xBB, null);
                    }
                    else {
                        generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: Got bad data from Reader on initialization");
                        return getAPDUResponse(0x64, null);
                    }

                case 0xD0:
                    // Seven bytes is the shortest frame handed to decryptData; shorter frames are
                    // a counted communication error with status 0x65.
                    if(commandApdu.length < 7) {
                        generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: SELECT, ERROR_HEADER_MISSING");
                        return getAPDUResponse(0x65, null);
                    }

                    // Codes 0x84 to 0x99 are reader-reported errors and codes 0x9B to 0xB1 are
                    // reader statuses; all of these are answered with 0x04 and no data. Codes
                    // 0x30, 0x21, 0x23, 0x41 and 0x44 carry data, and any other code falls through
                    // to the bad-command error after the switch.
                    int[] iData = decryptData(cData);
                    switch(iData[0]) {
                        // Unlike the other reader errors, the checksum and size errors here reuse
                        // the generic communication message, so they also add to the failure
                        // count.
                        case 0x84:
                            generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: ERROR_UNEXPECTED_RESPONSE_SIZE");
                            return getAPDUResponse(0x04, null);

                        case 0x85:
                            generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: ERROR_CHECKSUM_INCORRECT");
                            return getAPDUResponse(0x04, null);

                        case 0x88:
                            generalNFCErrorPropagate(getString(R.string.your_account_may_not_be_used_with_this_laundry_service_provider), "NFC Error: ERROR_CUSTOMER_ID_MISMATCH");
                            return getAPDUResponse(0x04, null);

                        case 0x89:
                            generalNFCErrorPropagate(getString(R.string.your_account_may_not_be_used_at_this_location), "NFC Error: ERROR_LOCATION_ID_MISMATCH");
                            return getAPDUResponse(0x04, null);

                        case 0x8A:
                            generalNFCErrorPropagate(getString(R.string.account_issues_detected_unable_to_proceed), "NFC Error: ERROR_ACCOUNT_INVALID");
                            return getAPDUResponse(0x04, null);

                        case 0x8B:
                            generalNFCErrorPropagate(getString(R.string.could_not_authorize_machine_start), "NFC Error: ERROR_SEQUENCE_NUMBER_MISMATCH");
                            return getAPDUResponse(0x04, null);

                        case 0x8C:
                            generalNFCErrorPropagate(getString(R.string.reader_type_not_recognized_unable_to_proceed), "NFC Error: ERROR_DEVICE_TYPE_MISMATCH");
                            return getAPDUResponse(0x04, null);

                        case 0x8D:
                            generalNFCErrorPropagate(getString(R.string.reader_could_not_be_identified_unable_to_proceed), "NFC Error: ERROR_DEVICE_NUMBER_MISMATCH");
                            return getAPDUResponse(0x04, null);

                        case 0x8E:
                            generalNFCErrorPropagate(getString(R.string.account_balance_exceeds_reader_limit), "NFC Error: ERROR_MAIN_BALANCE_EXCEEDS_LIMIT");
                            return getAPDUResponse(0x04, null);

                        case 0x8F:
                            generalNFCErrorPropagate(getString(R.string.account_free_balance_exceeds_reader_limit), "NFC Error: ERROR_FREE_BALANCE_EXCEEDS_LIMIT");
                            return getAPDUResponse(0x04, null);

                        case 0x90:
                            // The payment method is re-audited before the message is chosen. The
                            // plain insufficient-funds text is shown only when a preferred method
                            // is stored and either Google Pay is usable or a payment profile
                            // exists; otherwise the user is told to add a card.
                            AccountInfo.auditPaymentMethod(this);
                            boolean googlePayAvailable = GooglePayUtil.googlePayCapable() && GooglePayUtil.canMakeApplePaymentsWithNetworks();
                            Map<String, Object> paymentProfile = liveCustomerData.getPaymentProfile();
                            if(preferredPaymentMethod != null && (googlePayAvailable || paymentProfile != null)) {
                                generalNFCErrorPropagate(getString(R.string.insufficient_funds), "NFC Error: ERROR_INSUFFICIENT_FUNDS");
                            } else {
                                generalNFCErrorPropagate(getString(R.string.insufficient_funds_add_a_credit_debit_card_as_payment_method), "NFC Error: ERROR_INSUFFICIENT_FUNDS");
                            }
                            return getAPDUResponse(0x04, null);

                        case 0x96:
                            generalNFCErrorPropagate(getString(R.string.invalid_payment_terms_requested), "NFC Error: ERROR_INVALID_CHARGE_TO_MACHINE");
                            return getAPDUResponse(0x04, null);

                        case 0x97:
                            generalNFCErrorPropagate(getString(R.string.could_not_authorize_machine_start), "NFC Error: ERROR_INVALID_VALIDATION_SEQ_NUM");
                            return getAPDUResponse(0x04, null);

                        case 0x98:
                            generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: ERROR_UNEXPECTED_COM_TYPE");
                            return getAPDUResponse(0x04, null);

                        case 0x99:
                            generalNFCErrorPropagate(getString(R.string.nfc_command_unauthorized), "NFC Error: ERROR_UNAUTHORIZED_COM_TYPE");
                            return getAPDUResponse(0x04, null);

                        case 0x9B:
                            // Status codes report machine conditions such as no cycle selected, so
                            // they go through the status helper: they are not counted as failures
                            // and are logged under STATUS.
                            generalNFCStatusPropagate(getString(R.string.machine_is_unavailable_for_payment));
                            return getAPDUResponse(0x04, null);

                        case 0x9C:
                            generalNFCStatusPropagate(getString(R.string.select_a_cycle_on_the_machine_before_making_payment));
                            return getAPDUResponse(0x04, null);

                        case 0x9D:
                            generalNFCStatusPropagate(getString(R.string.select_a_temperature_on_the_dryer_before_making_payment));
                            return getAPDUResponse(0x04, null);

                        case 0x9E:
                            generalNFCStatusPropagate(getString(R.string.payment_for_cycle_already_made_see_machine));
                            return getAPDUResponse(0x04, null);

                        case 0x9F:
                            generalNFCStatusPropagate(getString(R.string.machine_is_unavailable_for_payment_a_cycle_is_in_progress));
                            return getAPDUResponse(0x04, null);

                        case 0xA0:
                            generalNFCStatusPropagate(getString(R.string.select_a_product_and_then_hold_the_phone_to_the_reader_again));
                            return getAPDUResponse(0x04, null);

                        case 0xA1:
                            generalNFCStatusPropagate(getString(R.string.no_sale_transaction_initiated_by_the_point_of_sale));
                            return getAPDUResponse(0x04, null);

                        case 0xB0:
                            generalNFCStatusPropagate(getString(R.string.nfc_command_hardware_support_issue));
                            return getAPDUResponse(0x04, null);

                        case 0xB1:
                            generalNFCStatusPropagate(getString(R.string.nfc_command_hardware_status_issue));
                            return getAPDUResponse(0x04, null);

                        case 0x30:
                            // The frame name is set before validation so any error logged below
                            // records the frame it happened in.
                            NFCInfo.nfcFrame = "BASIC_INFO";
                            // Size is checked against the raw APDU length and the checksum against
                            // the decrypted data; both must pass before any field is read.
                            if(commandApdu.length < 16) {
                                generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: GOT_INFO, ERROR_UNEXPECTED_SIZE");
                                return getAPDUResponse(0x67, null);
                            }

                            if(!auditChecksum(iData)) {
                                generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: GOT_INFO, ERROR_CHECKSUM");
                                return getAPDUResponse(0x68, null);
                            }

                            int infoReaderType = iData[2];
                            int infoNumberId = iData[3];
                            // Multi-byte fields are big-endian 24-bit values. For example, bytes
                            // 0x01, 0x02, 0x03 give 1*65536 + 2*256 + 3 = 66051.
                            int infoCustomerId = (iData[4] * 65536 + iData[5] * 256 + iData[6]);
                            int infoLocationId = (iData[7] * 65536 + iData[8] * 256 + iData[9]);
                            // Machine status and mode exist only in frames longer than 16 bytes;
                            // shorter frames default to status 0x00 and mode 0x01.
                            int infoMachineStatus = (commandApdu.length > 16) ? iData[10] : 0x00;
                            int infoMachineMode = (commandApdu.length > 16) ? iData[11] : 0x01;

                            // A status of 0x64 marks the reader as value-added and yields VACData;
                            // any other status yields MachineData with zero cost and no follow-up.
                            // The list holds one value, so this is an equality test.
                            ReaderData readerData = (Arrays.asList(new Integer[] { 0x64 }).contains(infoMachineStatus)) ?
                                    new VACData(infoCustomerId, infoLocationId, infoMachineStatus, infoMachineMode, 0, infoReaderType, infoNumberId) :
                                    new MachineData(infoCustomerId, infoLocationId, infoMachineStatus, infoMachineMode, 0, infoReaderType, infoNumberId, 0.00, 0, -1, null);

                            // The confirmation carries only reader data, for the UI to display.
                            // The vibration pattern waits 0 ms, vibrates 200 ms, pauses 200 ms and
                            // vibrates 200 ms; -1 means it does not repeat.
                            NFCInfo.setNFCConfirmation(new NFCConfirmation(NFCConfirmation.ContentType.INFO_CONTENTS, readerData, null));
                            MediaPlayer.create(getApplicationContext(), R.raw.nfc_ding).start();
                            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[]{0, 200, 200, 200}, -1);

                            return getAPDUResponse(0x04, iData);

                        case 0x21:
                            // This frame prices the machine and prepares the pending purchase;
                            // nothing is written to the account yet.
                            NFCInfo.nfcFrame = "MACHINE_MY_INFO";
                            // Only valid from the machine-reader screen; in any other mode it is a
                            // status abort, so no purchase is prepared.
                            if(NFCInfo.nfcMode != 1) {
                                generalNFCStatusPropagate(getString(R.string.incorrect_nfc_application_reader));
                                return getAPDUResponse(0xBB, null); // Abort
                            }

                            if(commandApdu.length < 23) {
                                generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: MACHINE_MY_INFO, ERROR_UNEXPECTED_SIZE");
                                return getAPDUResponse(0x67, null);
                            }

                            if(!auditChecksum(iData)) {
                                generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: MACHINE_MY_INFO, ERROR_CHECKSUM");
                                return getAPDUResponse(0x68, null);
                            }

                            int myInfoReaderType = iData[2];
                            int myInfoNumberId = iData[3];
                            int myInfoLocationId = (iData[7] * 65536 + iData[8] * 256 + iData[9]);
                            int myInfoMachineStatus = iData[10];
                            int myInfoMachineUnit = iData[11];
                            int myInfoMachineMode = iData[12];
                            // The customer id comes from the live account, not from the frame, and
                            // is parsed from its string form.
                            MachineData machineData = new MachineData(Integer.valueOf(liveCustomerData.getCustomerId()), myInfoLocationId, myInfoMachineStatus, myInfoMachineMode, myInfoMachineUnit, myInfoReaderType, myInfoNumberId, 0.00, 0, -1, null);
                            // Stored so the payment-OK frame can attach follow-up details to the
                            // same MachineData object.
                            NFCInfo.readerData = machineData;

                            CustomerConfig globalConfig = liveCustomerData.getGlobalConfig();
                            CustomerConfig clusterConfig = liveCustomerData.getClusterLocationConfigs().get(machineData.formattedLocationId());
                            CustomerConfig selectedLocationConfig = liveCustomerData.getCustomerConfig();
                            // Aborts when the global config is missing or disabled. It also aborts
                            // when the machine is at the primary location and the selected config
                            // is missing or disabled. A selected config in a real cluster (id not
                            // "00") whose cluster has no entry for this location aborts, as does a
                            // cluster entry that exists but is disabled.
                            if(null == globalConfig || !globalConfig.getAppEnabled() || (liveCustomerData.getPrimaryLocation().equals(machineData.formattedLocationId()) && (null == selectedLocationConfig || !selectedLocationConfig.getAppEnabled())) || (null != selectedLocationConfig && !"00".equals(selectedLocationConfig.getClusterId()) && null == clusterConfig) || (null != clusterConfig && !clusterConfig.getAppEnabled())) {
                                generalNFCErrorPropagate(getString(R.string.this_location_cannot_presently_be_used_with_the_app), "NFC Error: attempted to use app with disabled location: " + liveInfoAccount.getAccount());
                                return getAPDUResponse(0xBB, null);
                            }

                            // A cluster location must belong to the same merchant as the selected
                            // location config.
                            if(null != clusterConfig && !clusterConfig.getMerchantId().equals(selectedLocationConfig.getMerchantId())) {
                                generalNFCErrorPropagate(getString(R.string.your_account_may_not_be_used_with_this_laundry_service_provider), "NFC Error: MerchantId Conflict: " + liveInfoAccount.getAccount());
                                return getAPDUResponse(0xBB, null);
                            }

                            double discountPercent = liveCustomerData.getDiscountPercent();
                            // The Double is truncated to an int for the switch; a value such as
                            // 2.0 selects case 2.
                            int discountType = (int) liveCustomerData.getDiscountType().doubleValue();
                            // Price in cents from a 24-bit field. For example, bytes 0x00, 0x01,
                            // 0x2C give 300, which is 3.00.
                            double machineCost = (iData[14] * 65536 + iData[15] * 256 + iData[16]) / 100.00;
                            // A pending follow-up replaces the reader's price, but only at the
                            // primary location and for the same machine number and reader type.
                            // For example, multiplier 2 and followUpCost 75 give 2 * 75 / 100 =
                            // 1.50.
                            if(NFCInfo.followUpOption != null) {
                                // A pending follow-up option may only be applied to the machine it belongs to
                                if(!liveCustomerData.getPrimaryLocation().equals(machineData.formattedLocationId()) || NFCInfo.followUpOption.numberId != machineData.numberId || NFCInfo.followUpOption.readerType != machineData.readerType) {
                                    String followUpMismatchMessage = String.format(getString(R.string.follow_up_option_for_cannot_be_applied_to_), NFCInfo.followUpOption.formattedNumberId(), machineData.formattedNumberId());
                                    generalNFCErrorPropagate(followUpMismatchMessage, followUpMismatchMessage);
                                    return getAPDUResponse(0xBB, null);
                                }

                                machineCost = NFCInfo.followUpOption.multiplier * NFCInfo.followUpOption.followUpCost / 100.00;
                            }

                            // The discount is applied after any follow-up price, so follow-ups are
                            // discounted too. Type 1 applies to every reader, type 2 to reader
                            // types 0 and 1, type 3 to type 0 only and type 4 to type 1 only; any
                            // other type gets none. For example, 20 percent on 3.00 gives a
                            // multiplier of 0.80 and a cost of 2.40.
                            if(discountPercent > 0) {
                                double discountMultiplier = (100.00 - discountPercent) / 100.00;
                                boolean discountApplies;
                                switch(discountType) {
                                    case 1:
                                        discountApplies = true;
                                        break;

                                    case 2:
                                        discountApplies = machineData.readerType == 0 || machineData.readerType == 1;
                                        break;

                                    case 3:
                                        discountApplies = machineData.readerType == 0;
                                        break;

                                    case 4:
                                        discountApplies = machineData.readerType == 1;
                                        break;

                                    default:
                                        discountApplies = false;
                                }

                                if(discountApplies) {
                                    machineCost *= discountMultiplier;
                                }
                            }
                            machineData.userMachineCost = machineCost;

                            // Whether the free balance may be spent on this machine
                            boolean freeBalanceEligible;
                            // The unit byte decides whether free balance may be spent. Unit 1
                            // allows reader types 0 and 1, unit 2 allows type 1 only, and other
                            // units allow none. This only matters for closed-loop payment.
                            if(myInfoMachineUnit == 1) {
                                freeBalanceEligible = machineData.readerType == 0 || machineData.readerType == 1;
                            } else if(myInfoMachineUnit == 2) {
                                freeBalanceEligible = machineData.readerType == 1;
                            } else {
                                freeBalanceEligible = false;
                            }

                            // Open-loop pricing applies whenever settings exist and the customer
                            // has a profile for the stored method; the SELECT-time flag is not
                            // consulted.
                            if(null != openLoopPaymentSettings && null != liveCustomerData.getCustomPaymentProfiles() && null != liveCustomerData.getCustomPaymentProfiles().get(preferredPaymentMethod)) { // Open-Loop Payment
                                Map<String, Object> customPaymentProfile = liveCustomerData.getCustomPaymentProfiles().get(preferredPaymentMethod);
                                double openLoopBalance = openLoopPaymentSettings.getBalance();
                                double balanceDebit;
                                double remainingBalance;
                                double remainingOpenLoopBalance;
                                // The closed balance is used first and open-loop covers the rest;
                                // free balance is never touched here. For example, balance 1.00,
                                // open-loop 10.00 and cost 2.40 give balance debit 1.00, remaining
                                // balance 0.00 and open-loop 8.60.
                                if(liveCustomerData.getBalance() >= machineCost) {
                                    remainingBalance = liveCustomerData.getBalance() - machineCost;
                                    balanceDebit = machineCost;
                                    remainingOpenLoopBalance = openLoopBalance;
                                } else {
                                    remainingOpenLoopBalance = liveCustomerData.getBalance() + openLoopBalance - machineCost;
                                    balanceDebit = liveCustomerData.getBalance();
                                    remainingBalance = 0.00;
                                }

                                Map<String, Object> updateData = new HashMap<String, Object>() {{
                                    put("freeBalance_delta", 0.00);
                                    put("lastPurchaseTime", FieldValue.serverTimestamp());
                                    put("lastUpdateTime", FieldValue.serverTimestamp());
                                    put("lastUpdateTrigger", 1);
                                    put("primaryLocation", machineData.formattedLocationId());
                                }};
                                // Deltas are amounts to subtract: completeUpdateAction later takes
                                // each stored value minus its delta inside the transaction.
                                updateData.put("balance_delta", balanceDebit);

                                // Copied into an effectively final local so the anonymous map
                                // initialiser can read it.
                                CustomerData activeCustomerData = liveCustomerData;
                                // These are pre-payment estimates; the payment-OK frame overwrites
                                // amount, balances and notes with the machine's figures.
                                Map<String, Object> machinePurchaseLog = new HashMap<String, Object>() {{
                                    put("timestamp", FieldValue.serverTimestamp());
                                    put("locationId", machineData.formattedLocationId());
                                    put("machine", machineData.formattedNumberId());
                                    put("prev_balance", Numbers.decimal(activeCustomerData.getBalance()));
                                    put("prev_free_balance", Numbers.decimal(activeCustomerData.getFreeBalance()));
                                    put("new_free_balance", Numbers.decimal(activeCustomerData.getFreeBalance()));
                                    put("device", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
                                    put("osVersion", Build.VERSION.RELEASE);
                                    put("notes", getString(R.string.pre_payment_record));
                                    put("prev_validationSeqNum", activeCustomerData.getValidationSeqNum());
                                    put("prev_open_loop_balance", openLoopBalance);
                                    put("open_loop_account", customPaymentProfile.get("accountId"));
                                    put("open_loop_payment_method", preferredPaymentMethod);
                                }};
                                machinePurchaseLog.put("amount", Numbers.decimal(machineCost));
                                machinePurchaseLog.put("new_balance", Numbers.decimal(remainingBalance));
                                machinePurchaseLog.put("new_open_loop_balance", remainingOpenLoopBalance);
                                // At an offline cluster location, the log is marked offline and
                                // carries the account.
                                if(null != clusterConfig && clusterConfig.getOfflineLocation()) {
                                    machinePurchaseLog.put("offline", true);
                                    machinePurchaseLog.put("account", liveCustomerData.getAccount());
                                }

                                // Kept pending until the payment-OK frame, or onDeactivated,
                                // decides whether to apply it.
                                networkAccountUpdate = new NetworkAccountUpdate(updateData, machinePurchaseLog, machineData, liveCustomerData, openLoopPaymentSettings);
                            } else { // Closed-Loop Payment
                                // Eligible free balance is spent first and the main balance covers
                                // the rest. For example, free balance 1.00 and cost 2.40 give a
                                // free debit of 1.00, a balance debit of 1.40 and a remaining free
                                // balance of 0.00.
                                double balanceDebit = 0.00;
                                double freeBalanceDebit;
                                double remainingFreeBalance = liveCustomerData.getFreeBalance();
                                if(freeBalanceEligible) {
                                    if(liveCustomerData.getFreeBalance() >= machineCost) {
                                        remainingFreeBalance = liveCustomerData.getFreeBalance() - machineCost;
                                        freeBalanceDebit = machineCost;
                                    } else {
                                        balanceDebit = machineCost - liveCustomerData.getFreeBalance();
                                        freeBalanceDebit = liveCustomerData.getFreeBalance();
                                        remainingFreeBalance = 0.00;
                                    }
                                } else {
                                    freeBalanceDebit = 0.00;
                                    balanceDebit = machineCost;
                                }

                                Map<String, Object> updateData = new HashMap<String, Object>() {{
                                    put("lastPurchaseTime", FieldValue.serverTimestamp());
                                    put("lastUpdateTime", FieldValue.serverTimestamp());
                                    put("lastUpdateTrigger", 1);
                                    put("primaryLocation", machineData.formattedLocationId());
                                }};
                                updateData.put("balance_delta", balanceDebit);
                                updateData.put("freeBalance_delta", freeBalanceDebit);

                                CustomerData activeCustomerData = liveCustomerData;
                                Map<String, Object> machinePurchaseLog = new HashMap<String, Object>() {{
                                    put("timestamp", FieldValue.serverTimestamp());
                                    put("locationId", machineData.formattedLocationId());
                                    put("machine", machineData.formattedNumberId());
                                    put("prev_balance", Numbers.decimal(activeCustomerData.getBalance()));
                                    put("prev_free_balance", Numbers.decimal(activeCustomerData.getFreeBalance()));
                                    put("device", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
                                    put("osVersion", Build.VERSION.RELEASE);
                                    put("notes", getString(R.string.pre_payment_record));
                                    put("prev_validationSeqNum", activeCustomerData.getValidationSeqNum());
                                }};
                                machinePurchaseLog.put("amount", Numbers.decimal(machineCost));
                                // New balance may be negative here; accountNetworkUpdate checks it
                                // and refuses to write a negative result.
                                machinePurchaseLog.put("new_balance", Numbers.decimal(liveCustomerData.getBalance() - balanceDebit));
                                machinePurchaseLog.put("new_free_balance", Numbers.decimal(remainingFreeBalance));
                                if(null != clusterConfig && clusterConfig.getOfflineLocation()) {
                                    machinePurchaseLog.put("offline", true);
                                    machinePurchaseLog.put("account", liveCustomerData.getAccount());
                                }

                                networkAccountUpdate = new NetworkAccountUpdate(updateData, machinePurchaseLog, machineData, liveCustomerData, null);
                            }

                            // Answers with 0x03 and the frame; the purchase stays pending in the
                            // static field.
                            return getAPDUResponse(0x03, iData);

                        case 0x23:
                            // This frame reports that the machine took payment, so its figures
                            // replace the estimates prepared by MACHINE_MY_INFO.
                            NFCInfo.nfcFrame = "MACHINE_PAYMENT_FOR_CYCLE_OK";
                            // A short frame still applies the pending purchase, with estimated
                            // figures, and flags it in Sentry. The update is applied and cleared
                            // before the error helper runs, so the abort log gets a fresh map
                            // instead of changing the purchase log. The appended cost keeps this
                            // message from adding to the failure count.
                            if(commandApdu.length < 29) {
                                String account = (AccountInfo.getAccountInfo().getValue() == null) ? "NO ACCOUNT AVAILABLE" : AccountInfo.getAccountInfo().getValue().getAccount();
                                String costMessage = "";
                                if(networkAccountUpdate != null) {
                                    networkAccountUpdate.machinePurchaseLog.put("notes", "Network Update Applied despite ERROR_UNEXPECTED_SIZE");
                                    Sentry.captureMessage(String.format("Network Update Applied despite ERROR_UNEXPECTED_SIZE; Account: %s Purchase: %s", account, "NO PURCHASE LOG DATA"));

                                    // At this point amount is the MACHINE_MY_INFO estimate, shown
                                    // to the user as the cost.
                                    costMessage = String.format(getString(R.string.cost_), Numbers.currency((Double)networkAccountUpdate.machinePurchaseLog.get("amount")));
                                    accountNetworkUpdate(networkAccountUpdate);
                                    networkAccountUpdate = null;
                                }

                                generalNFCErrorPropagate(String.format("%s\n%s", getString(R.string.communication_error_please_try_again_later), costMessage), "NFC Error: PAYMENT_OK, ERROR_UNEXPECTED_SIZE");
                                return getAPDUResponse(0x67, null);
                            }

                            // A checksum failure is handled like the short frame: the purchase is
                            // applied anyway with estimated figures.
                            if(!auditChecksum(iData)) {
                                String account = (AccountInfo.getAccountInfo().getValue() == null) ? "NO ACCOUNT AVAILABLE" : AccountInfo.getAccountInfo().getValue().getAccount();
                                String costMessage = "";
                                if(networkAccountUpdate != null) {
                                    networkAccountUpdate.machinePurchaseLog.put("notes", "Network Update Applied despite ERROR_CHECKSUM");
                                    Sentry.captureMessage(String.format("Network Update Applied despite ERROR_CHECKSUM; Account: %s Purchase: %s", account, "NO PURCHASE LOG DATA"));

                                    costMessage = String.format(getString(R.string.cost_), Numbers.currency((Double)networkAccountUpdate.machinePurchaseLog.get("amount")));
                                    accountNetworkUpdate(networkAccountUpdate);
                                    networkAccountUpdate = null;
                                }

                                generalNFCErrorPropagate(String.format("%s\n%s", getString(R.string.communication_error_please_try_again_later), costMessage), "NFC Error: PAYMENT_OK, ERROR_CHECKSUM");
                                return getAPDUResponse(0x68, null);
                            }

                            // Amount, balances and follow-up cost are 24-bit big-endian cents, and
                            // the sequence number is 16-bit. For example, sequence bytes 0x01,
                            // 0x02 give 258.
                            int machinePaymentAmount = (iData[5] * 65536 + iData[6] * 256 + iData[7]);
                            int machineBalance = (iData[8] * 65536 + iData[9] * 256 + iData[10]);
                            int machineFreeBalance = (iData[11] * 65536 + iData[12] * 256 + iData[13]);
                            int machineValidationSequenceNumber = (iData[14] * 256 + iData[15]);
                            int machineActivationType = iData[17];
                            int followUpOptionType = iData[18];
                            int followUpCost = iData[19] * 65536 + iData[20] * 256 + iData[21];
                            int followUpTime = iData[22];

                            // Cents become currency units, for example 240 becomes 2.40. These
                            // reported values replace the local estimates below.
                            double amount = Numbers.decimal((machinePaymentAmount / 100.00));
                            double newBalance = Numbers.decimal((machineBalance / 100.00));
                            double newFreeBalance = Numbers.decimal((machineFreeBalance / 100.00));

                            // The machine's follow-up offer is attached with multiplier 1. The
                            // displayed time comes from a follow-up already pending, if any,
                            // otherwise from the new offer. This is the same MachineData object
                            // the purchase holds, so the assignment below only covers a purchase
                            // built from another object.
                            if(NFCInfo.readerData != null && NFCInfo.readerData instanceof MachineData) {
                                MachineData paidMachineData = (MachineData) NFCInfo.readerData;
                                FollowUpOption machineFollowUpOption = new FollowUpOption(new HashMap<String, Integer>() {{
                                    put("numberId", paidMachineData.numberId);
                                    put("readerType", paidMachineData.readerType);
                                    put("multiplier", 1);
                                    put("followUpOptionType", followUpOptionType);
                                    put("followUpCost", followUpCost);
                                    put("followUpTime", followUpTime);
                                }});

                                paidMachineData.followUpOption = machineFollowUpOption;
                                paidMachineData.machineActivationType = machineActivationType;
                                paidMachineData.userMachineCost = amount;
                                paidMachineData.userMachineTime = (NFCInfo.followUpOption != null) ? NFCInfo.followUpOption.followUpTimeResult() : machineFollowUpOption.followUpTimeResult();
                                if(networkAccountUpdate != null) {
                                    networkAccountUpdate.readerData = paidMachineData;
                                }
                            } else {
                                Sentry.captureMessage("Stored Machine-Data NULL on MACHINE_PAYMENT_FOR_CYCLE_OK. No Instant-Usage record will be made.");
                            }
                            // The pending follow-up has now been paid for, so it is cleared
                            // whether or not reader data was found.
                            NFCInfo.followUpOption = null;

                            // Previous values are read before the live data is overwritten,
                            // because every delta below is previous minus reported.
                            double prevBalance = liveCustomerData.getBalance();
                            double prevFreeBalance = liveCustomerData.getFreeBalance();
                            double prevValidationSeqNum =  liveCustomerData.getValidationSeqNum();
                            double prevOpenLoopBalance =  0.00;
                            liveCustomerData.setBalance(newBalance);
                            liveCustomerData.setValidationSeqNum((double) machineValidationSequenceNumber);
                            // For open-loop, the part of the amount not taken from the main
                            // balance comes off the open-loop balance. For example, 10.00 + (1.00
                            // - 0.00) - 2.40 = 8.60. Free balance is not changed locally in this
                            // case.
                            if(networkAccountUpdate != null && null != networkAccountUpdate.openLoopPaymentSettings) {
                                prevOpenLoopBalance = openLoopPaymentSettings.getBalance();
                                openLoopPaymentSettings.setBalance(Numbers.decimal(openLoopPaymentSettings.getBalance() + (prevBalance - newBalance) - amount));
                            }
                            else {
                                liveCustomerData.setFreeBalance(newFreeBalance);
                            }

                            if(networkAccountUpdate != null) {
                                Map<String, Object> updateData = networkAccountUpdate.updateData;
                                Map<String, Object> machinePurchaseLog = networkAccountUpdate.machinePurchaseLog;

                                if(null != networkAccountUpdate.openLoopPaymentSettings) {
                                    machinePurchaseLog.put("new_open_loop_balance", Numbers.decimal(prevOpenLoopBalance + (prevBalance - newBalance) - amount));
                                } else {
                                    // Closed-loop free-balance delta and log now use the machine's
                                    // figure instead of the estimate.
                                    updateData.put("freeBalance_delta", prevFreeBalance - newFreeBalance);
                                    machinePurchaseLog.put("new_free_balance", newFreeBalance);
                                }

                                updateData.put("balance_delta", prevBalance - newBalance);
                                // Previous minus new, so the transaction's stored-minus-delta
                                // moves the stored number by the same step. For example, previous
                                // 257 and new 258 give delta -1, and stored 257 becomes 258. Its
                                // presence also stops accountNetworkUpdate from estimating a
                                // value.
                                updateData.put("validationSeqNum_delta", prevValidationSeqNum - machineValidationSequenceNumber);
                                machinePurchaseLog.put("amount", amount);
                                machinePurchaseLog.put("new_validationSeqNum", machineValidationSequenceNumber);
                                machinePurchaseLog.put("new_balance", newBalance);
                                // Notes record how the machine activated: 0x00, 0x01 and 0x02 have
                                // fixed text, and any other value is written as unknown.
                                switch(machineActivationType) {
                                    case 0x00:
                                        machinePurchaseLog.put("notes", "General Payment");
                                        break;

                                    case 0x01:
                                        machinePurchaseLog.put("notes", "Time Added");
                                        break;

                                    case 0x02:
                                        machinePurchaseLog.put("notes", "Machine Selection Pending");
                                        break;

                                    default:
                                        machinePurchaseLog.put("notes", String.format("Unknown Activation-Type: %s", machineActivationType));
                                }

                                // Applied here and cleared at once, so onDeactivated cannot apply
                                // the same purchase a second time.
                                accountNetworkUpdate(networkAccountUpdate);
                                networkAccountUpdate = null;

                                MediaPlayer.create(getApplicationContext(), R.raw.nfc_ding).start();
                                ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[]{0, 200, 200, 200}, -1);

                                return getAPDUResponse(0x04, iData); // Payment Frame
                            }

                            // A payment-OK frame with nothing pending means MACHINE_MY_INFO never
                            // completed, so it is aborted.
                            generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: no networkAccountUpdate data on PAYMENT_OK frame");
                            return getAPDUResponse(0xBB, null); // Abort

                        case 0x41:
                            // Value-added frames run only from the value-added screen; they
                            // prepare no purchase.
                            NFCInfo.nfcFrame = "VAC_MY_INFO";
                            if(NFCInfo.nfcMode != 10) {
                                generalNFCStatusPropagate(getString(R.string.incorrect_nfc_application_vac));
                                return getAPDUResponse(0xBB, null); // Abort
                            }

                            // The shortest accepted frame for this step is 19 bytes.
                            if(commandApdu.length < 19) {
                                generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: VAC_MY_INFO, ERROR_UNEXPECTED_SIZE");
                                return getAPDUResponse(0x67, null);
                            }

                            if(!auditChecksum(iData)) {
                                generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: VAC_MY_INFO, ERROR_CHECKSUM");
                                return getAPDUResponse(0x68, null);
                            }

                            int vacReaderType = iData[2];
                            int vacNumberId = iData[3];
                            int vacLocationId = iData[7] * 65536 + iData[8] * 256 + iData[9];
                            int vacStatus = iData[10];
                            int vacUnit = iData[11];
                            int vacMode = iData[12];
                            // The fields come from the same offsets as MACHINE_MY_INFO, and the
                            // customer id again comes from the live account.
                            VACData vacReaderData = new VACData(Integer.valueOf(liveCustomerData.getCustomerId()), vacLocationId, vacStatus, vacMode, vacUnit, vacReaderType, vacNumberId);
                            NFCInfo.readerData = vacReaderData;

                            CustomerConfig vacGlobalConfig = liveCustomerData.getGlobalConfig();
                            CustomerConfig vacClusterConfig = liveCustomerData.getClusterLocationConfigs().get(vacReaderData.formattedLocationId());
                            CustomerConfig vacSelectedLocationConfig = liveCustomerData.getCustomerConfig();
                            // The same location gate as MACHINE_MY_INFO, applied to the
                            // value-added reader's location.
                            if(null == vacGlobalConfig || !vacGlobalConfig.getAppEnabled() || (liveCustomerData.getPrimaryLocation().equals(vacReaderData.formattedLocationId()) && (null == vacSelectedLocationConfig || !vacSelectedLocationConfig.getAppEnabled())) || (null != vacSelectedLocationConfig && !"00".equals(vacSelectedLocationConfig.getClusterId()) && null == vacClusterConfig) || (null != vacClusterConfig && !vacClusterConfig.getAppEnabled())) {
                                generalNFCErrorPropagate(getString(R.string.this_location_cannot_presently_be_used_with_the_app), "NFC Error: attempted to use app with disabled location: " + liveInfoAccount.getAccount());
                                return getAPDUResponse(0xBB, null);
                            }

                            // The cluster location must share the selected config's merchant.
                            if(null != vacClusterConfig && !vacClusterConfig.getMerchantId().equals(vacSelectedLocationConfig.getMerchantId())) {
                                generalNFCErrorPropagate(getString(R.string.your_account_may_not_be_used_with_this_laundry_service_provider), "NFC Error: MerchantId Conflict: " + liveInfoAccount.getAccount());
                                return getAPDUResponse(0xBB, null);
                            }

                            // Answers with status 0x44 and the decrypted frame.
                            return getAPDUResponse(0x44, iData);

                        case 0x44:
                            NFCInfo.nfcFrame = "VAC_RELOAD_REQUEST_OK";
                            if(commandApdu.length < 13) {
                                generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: VAC_RELOAD_REQUEST_OK, ERROR_UNEXPECTED_SIZE");
                                return getAPDUResponse(0x67, null);
                            }

                            if(!auditChecksum(iData)) {
                                generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC Error: VAC_RELOAD_REQUEST_OK, ERROR_CHECKSUM");
                                return getAPDUResponse(0x68, null);
                            }

                            // Byte 5 is an internet flag (any non-zero value counts as true) and
                            // byte 6 holds reload options; they are stored only when the earlier
                            // info frame left VACData.
                            int internetAvailable = iData[5];
                            int reloadOptions = iData[6];
                            if (NFCInfo.readerData != null && NFCInfo.readerData instanceof VACData) {
                                VACData vacData = (VACData) NFCInfo.readerData;
                                vacData.internetAvailable = (internetAvailable > 0);
                                vacData.reloadOptions = reloadOptions;

                                FirebaseFirestore db = FirebaseFirestore.getInstance();
                                FirebaseUser currentUser = mAuth.getCurrentUser();
                                DocumentReference userDocument = db.collection("users").document(currentUser.getUid());
                                DocumentReference customerDocument = userDocument.collection("customers").document(vacData.formattedCustomerId());
                                // The document update is asynchronous and has no listeners, so its
                                // outcome is neither awaited nor reported.
                                customerDocument.update("lastUpdateTime", FieldValue.serverTimestamp(), "lastUpdateTrigger", 6, "primaryLocation", vacData.formattedLocationId());
                            }

                            // The confirmation is shown even when no VACData was stored, using
                            // whatever reader data is current.
                            NFCInfo.setNFCConfirmation(new NFCConfirmation(NFCConfirmation.ContentType.INFO_CONTENTS, NFCInfo.readerData, null));
                            MediaPlayer.create(getApplicationContext(), R.raw.nfc_ding).start();
                            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[]{0, 200, 200, 200}, -1);

                            return getAPDUResponse(0x04, iData);
                    }

                    // Any decrypted code not handled above is logged together with the account and
                    // code, and answered with 0x66.
                    String account = (AccountInfo.getAccountInfo().getValue() == null) ? "NO ACCOUNT AVAILABLE" : AccountInfo.getAccountInfo().getValue().getAccount();
                    NFCInfo.setNFCConfirmation(null);

                    generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "Have account that got bad command from Reader on follow-up: " + account + " got command of " + iData[0]);
                    return getAPDUResponse(0x66, null);
            }

            // An unknown instruction byte always writes an abort log, whatever the remote config
            // or monitor flag, and leaves the session state untouched, unlike the propagate
            // helpers.
            writeNFCAbortLog("ERROR", "UNREGISTERED GENERAL APDU COMMAND: " + (cData[1] & 0xFF));
            NFCInfo.setNFCConfirmation(null);

            return getAPDUResponse(0xBB, null);
        }

        // Without a signed-in user, no activity is started and no state other than the
        // confirmation is reset.
        NFCInfo.setNFCConfirmation(null);
        return getAPDUResponse(0xBB, null);

    }

    @Override
    public void onDeactivated(int reason) {
        // Deactivation applies a pending purchase only in machine mode, and only if the last frame
        // was the payment-OK frame. That frame clears the purchase on every path it finishes, so
        // this covers processing of that frame stopping early. Any other frame with a purchase
        // still pending is skipped and reported to Sentry with its log.
        if(networkAccountUpdate != null && NFCInfo.nfcMode == 1) { // Apply the pending update once the payment frame was reached
            if("MACHINE_PAYMENT_FOR_CYCLE_OK".equals(NFCInfo.nfcFrame)) {
                accountNetworkUpdate(networkAccountUpdate);
            } else {
                Sentry.configureScope(new ScopeCallback() {
                    @Override
                    public void run(Scope scope) {
                        scope.setContexts("purchase_log", (networkAccountUpdate.machinePurchaseLog != null) ? networkAccountUpdate.machinePurchaseLog : "NO PURCHASE LOG DATA");
                        Sentry.captureMessage("Network Update Skipped");
                    }
                });
            }
        }
        // Always cleared, so a purchase can never carry over into the next reader session.
        networkAccountUpdate = null;
        // Both propagate helpers set the frame to SELECT, so a session that ended through either
        // helper, or never got past SELECT, resets the failure count here.
        if("SELECT".equals(NFCInfo.nfcFrame)) {
            nfcHardwareFailCount = 0;
        }

        // The next session always starts from SELECT.
        NFCInfo.nfcFrame = "SELECT";
    }

    public void writeNFCAbortLog(String context, String description) {
        // When a purchase is pending, the abort fields are written into that purchase's own log
        // map rather than a copy, so they also appear if that map is later saved as a purchase
        // record.
        Map<String, Object> abortLog =  (networkAccountUpdate != null) ? networkAccountUpdate.machinePurchaseLog : new HashMap<String, Object>();
        abortLog.put("timestamp", FieldValue.serverTimestamp());
        abortLog.put("nfc_frame", NFCInfo.nfcFrame);
        abortLog.put("context", context);
        abortLog.put("description", description);
        abortLog.put("device", String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
        abortLog.put("osVersion", Build.VERSION.RELEASE);
        abortLog.put("appVersion", String.format("V%s", BuildConfig.VERSION_NAME));

        FirebaseFirestore db = FirebaseFirestore.getInstance();

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Each abort becomes a new auto-id document under users/{uid}/nfc_aborts. The write is
        // asynchronous and not retried.
        DocumentReference userDocument = db.collection("users").document(currentUser.getUid());
        CollectionReference abortCollection = userDocument.collection("nfc_aborts");
        DocumentReference newAbortRecord = abortCollection.document();
        newAbortRecord.set(abortLog).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // A failed task triggers both this listener and the failure listener, so one
                // failure can produce two Sentry messages.
                if (!task.isSuccessful()) {
                    Sentry.captureMessage("Abort Log Failure (Completed): " + ((task.getException() != null) ? task.getException().getMessage() : "UNKNOWN"));
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Sentry.captureMessage("Abort Log Failure (Failed): " + e.getMessage());
            }
        });
    }

    /**
     * Turns a purchase's deltas into absolute values inside a Firestore transaction, then stores
     * the purchase log. On any failure it schedules itself again with the same arguments.
     */
    public void completeUpdateAction(CustomerData targetCustomerData, Map<String, Object> pendingUpdateData, Map<String, Object> machinePurchaseLog) {
        // The editor comes from the field set by processCommandApdu; it is used only to clear the
        // pending flag after success.
        SharedPreferences.Editor editor = sharedPreferences.edit();

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        DocumentReference userDocument = db.collection("users").document(currentUser.getUid());
        DocumentReference customerDataDocument = userDocument.collection("customers").document(targetCustomerData.getCustomerId());
        db.runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(Transaction transaction) throws FirebaseFirestoreException {
                // The deltas are removed from a copy, not from pendingUpdateData, because
                // Firestore may re-run this function on contention and every retry reuses the
                // caller's map.
                Map<String, Object> updateData = new HashMap<>(pendingUpdateData);
                DocumentSnapshot snapshot = transaction.get(customerDataDocument);
                CustomerData newCustomerData = snapshot.toObject(CustomerData.class);

                Double local_validationSeqNum = newCustomerData.getValidationSeqNum();
                Double local_currentBalance = newCustomerData.getBalance();
                Double local_freeBalance = newCustomerData.getFreeBalance();

                // All three deltas are required. Without them the transaction fails with ABORTED,
                // and the failure listener then retries with the same data, keeping the pending
                // flag set.
                if(!updateData.containsKey("validationSeqNum_delta") || !updateData.containsKey("balance_delta") || !updateData.containsKey("freeBalance_delta")) {
                    throw new FirebaseFirestoreException("Unable to retrieve user customer data from snapshot (customerDataDocument) with update-data (updateData)",
                            FirebaseFirestoreException.Code.ABORTED);
                }
                // The casts need Double values; every producer puts doubles, including the
                // sequence delta, which is computed from double operands.
                final Double remote_delta_validationSeqNum = (Double)updateData.remove("validationSeqNum_delta");
                final Double remote_delta_balance = (Double)updateData.remove("balance_delta");
                final Double remote_delta_freeBalance = (Double)updateData.remove("freeBalance_delta");

                // Each stored value minus its delta, read inside the transaction so concurrent
                // changes are included. For example, stored balance 5.00 minus delta 2.40 gives
                // 2.60. The sequence number is truncated to an int.
                updateData.put("validationSeqNum", (int)(local_validationSeqNum - remote_delta_validationSeqNum));
                updateData.put("balance", Numbers.decimal(local_currentBalance - remote_delta_balance));
                updateData.put("freeBalance", Numbers.decimal(local_freeBalance - remote_delta_freeBalance));

                // Only present after a failed open-loop charge. The owed amount is appended to
                // owedBalances with the sequence number read before this update; arrayUnion skips
                // an entry equal to one already in the array.
                if(updateData.containsKey("owedBalance_delta")) {
                    final Double remote_delta_owedBalance = (Double) updateData.remove("owedBalance_delta");
                    Map<String, Object> owedBalanceObject = new HashMap<String, Object>() {{
                        put("amount", Numbers.decimal(remote_delta_owedBalance));
                        put("validationSeqNum", newCustomerData.getValidationSeqNum());
                    }};

                    updateData.put("owedBalances", FieldValue.arrayUnion(owedBalanceObject));
                }

                transaction.update(customerDataDocument, updateData);
                return null;
            }
        }).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                // The pending flag is cleared once the balances are committed, before the purchase
                // log write. A log write that fails is only reported to Sentry and is never
                // retried.
                editor.remove("nfc_account_update_pending").apply();
                db.collection("users").document(currentUser.getUid()).collection("customers")
                        .document(targetCustomerData.getCustomerId()).collection("purchases")
                        .document().set(machinePurchaseLog)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (!task.isSuccessful()) {
                                    Sentry.captureMessage("Purchase Log Failure (Completed): " + ((task.getException() != null) ? task.getException().getMessage() : "UNKNOWN"));
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                Sentry.captureMessage("Purchase Log Failure (Failed): " + e.getMessage());
                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(final Exception e) {
                // Retry the update after a short delay
                new CountDownTimer(2000, 1000) {
                    public void onTick(long m) {};
                    public void onFinish() {
                        completeUpdateAction(targetCustomerData, pendingUpdateData, machinePurchaseLog);
                    }
                }.start();
            }
        });
    }

    /**
     * Starts writing a prepared purchase: it sets the pending flag, fills in a missing sequence
     * number, checks balances, and then either charges open-loop first or goes straight to the
     * transaction. It publishes the confirmation without waiting for that asynchronous work.
     */
    public void accountNetworkUpdate(NetworkAccountUpdate networkAccountUpdate) {
        CustomerData targetCustomerData = networkAccountUpdate.activeCustomerData;
        OpenLoopPaymentSettings targetOpenLoopPaymentSettings = networkAccountUpdate.openLoopPaymentSettings;
        Map<String, Object> updateData = networkAccountUpdate.updateData;
        Map<String, Object> machinePurchaseLog = networkAccountUpdate.machinePurchaseLog;
        // This is the MachineData built by MACHINE_MY_INFO, with follow-up details added if the
        // payment frame arrived.
        ReaderData readerData = networkAccountUpdate.readerData;

        Sentry.addBreadcrumb("Machine Purchase: " + machinePurchaseLog.toString());

        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The flag is set before any network work, so the queue guard refuses new reader sessions
        // until this purchase is committed or rejected.
        editor.putBoolean("nfc_account_update_pending", true);
        // Counts reader starts up to a cap: stored values 0 to 20 are incremented, so the count
        // stops at 21.
        int readerStarts = sharedPreferences.getInt("device_reader_starts", 0);
        if(readerStarts < 21) {
            editor.putInt("device_reader_starts", readerStarts + 1);
        }
        // apply() updates the in-memory preferences at once and saves them to disk in the
        // background, so the queue guard sees the flag immediately.
        editor.apply();

        // Absent when the machine never reported a sequence number (short or bad-checksum payment
        // frame, or a purchase applied from onDeactivated). The delta is the stored value minus
        // the estimate, so the stored number becomes the estimate. For example, stored 257 and
        // estimate 258 give delta -1.
        if(!updateData.containsKey("validationSeqNum_delta")) {
            int estimatedValidationSequenceNumber = estimateVSN(targetCustomerData.getValidationSeqNum().intValue());
            updateData.put("validationSeqNum_delta", targetCustomerData.getValidationSeqNum() - estimatedValidationSequenceNumber);
            machinePurchaseLog.put("new_validationSeqNum", estimatedValidationSequenceNumber);
        }

        if(null != targetOpenLoopPaymentSettings) { // Check if Using Open-Loop Payment
            // A negative projected open-loop balance stops the update: the flag is cleared and
            // nothing is charged or written.
            if(((Double)machinePurchaseLog.get("new_open_loop_balance")) < 0) {
                generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC: Insufficient Open Loop Balance on Latch. Abort Update.");
                editor.remove("nfc_account_update_pending").apply();
                return;
            }

            // Attempt Payment
            final String preferredPaymentMethod = sharedPreferences.getString("paymentMethod", null);
            final Map<String, Object> selectedPaymentProfile = targetCustomerData.getCustomPaymentProfiles().get(preferredPaymentMethod);
            // Charge amount is previous minus new open-loop balance in the log. For example, 10.00
            // - 8.60 = 1.40.
            final Double openLoopDebitAmount = Numbers.decimal((Double)machinePurchaseLog.get("prev_open_loop_balance") - (Double)machinePurchaseLog.get("new_open_loop_balance"));
            FirebaseClient.OnPaymentComplete paymentCallback = new FirebaseClient.OnPaymentComplete() {
                @Override
                public void callback(boolean success, PaymentResponse paymentResponse) {
                    // A failed charge is recorded as owed: the log's open-loop balance returns to
                    // its previous value and the transaction will append the owed amount. The
                    // main-balance debit is written either way, because completeUpdateAction
                    // always runs.
                    if(!success) {
                        updateData.put("owedBalance_delta", openLoopDebitAmount);
                        machinePurchaseLog.put("new_open_loop_balance", machinePurchaseLog.get("prev_open_loop_balance"));
                        machinePurchaseLog.put("owedBalance", Numbers.decimal(openLoopDebitAmount));
                        machinePurchaseLog.put("notes", "Owing Payment");
                    }

                    if(paymentResponse != null) {
                        machinePurchaseLog.put("order_number", paymentResponse.getOrderNumber());
                        machinePurchaseLog.put("result_internal_status_code", paymentResponse.getResult_internal_status_code());

                        // A balance returned by the payment service replaces the logged and
                        // locally posted open-loop balance.
                        if(null != paymentResponse.getNew_open_loop_balance()) {
                            machinePurchaseLog.put("new_open_loop_balance", paymentResponse.getNew_open_loop_balance());
                            targetOpenLoopPaymentSettings.setBalance(paymentResponse.getNew_open_loop_balance());
                            AccountInfo.postOpenLoopPaymentSettings(targetOpenLoopPaymentSettings);
                        }
                    }

                    completeUpdateAction(targetCustomerData, updateData, machinePurchaseLog);
                }
            };

            // Remote config decides whether the ID token is refreshed before paying. A failure to
            // get the token is handled exactly like a failed charge.
            boolean forceTokenRefresh = HostApplication.firebaseRemoteConfig.getBoolean("firebase_force_token_refresh");
            FirebaseAuth.getInstance().getCurrentUser().getIdToken(forceTokenRefresh)
                    .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(Task<GetTokenResult> task) {
                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();
                                FirebaseClient firebaseClient = FirebaseClient.getFirebaseClient(false);
                                // The charge uses the profile's accountId and the stored payment
                                // method; its result arrives through paymentCallback.
                                firebaseClient.payment(idToken, (String)selectedPaymentProfile.get("accountId"), preferredPaymentMethod, openLoopDebitAmount, null, true, paymentCallback);
                            }
                            else {
                                Sentry.captureException(task.getException());
                                paymentCallback.callback(false, null);
                            }
                        }
                    });
        } else { // Closed-Loop Payment
            // For closed-loop purchases, a negative projected balance or free balance stops the
            // update, with the flag cleared and nothing written.
            if(((Double)machinePurchaseLog.get("new_balance")) < 0) {
                generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC: Insufficient Balance on Latch. Abort Update.");
                editor.remove("nfc_account_update_pending").apply();
                return;
            }

            if(((Double)machinePurchaseLog.get("new_free_balance")) < 0) {
                generalNFCErrorPropagate(getString(R.string.communication_error_please_try_again_later), "NFC: Insufficient Free Balance on Latch. Abort Update");
                editor.remove("nfc_account_update_pending").apply();
                return;
            }

            completeUpdateAction(targetCustomerData, updateData, machinePurchaseLog);
        }

        // Set while any open-loop charge and the transaction are still in flight, so the balances
        // shown are the log's values at this moment. The usage record is made from the same reader
        // data.
        NFCInfo.setNFCConfirmation(new NFCConfirmation(NFCConfirmation.ContentType.INFO_CONTENTS, readerData, new HashMap<String, Object>() {{
            put("new_balance", machinePurchaseLog.get("new_balance"));
            put("new_free_balance", machinePurchaseLog.get("new_free_balance"));
        }}));
        BaseActivity.availabilityViewModel.instantUsageRecord(readerData);
    }
}
