/*
 * Screen for loading funds onto the active customer's account with a stored payment method.
 * onCreateView binds the views and button handlers, then waits for the configuration-update
 * observable; when it fires with a customer config present, refreshAction fills the four preset
 * amount buttons, installs the custom-amount validator and observes account info so that
 * updatePaymentMethodDisplay redraws the chosen method and builds the surcharge function. Choosing
 * a preset or confirming a custom amount sets purchaseAmount, which the purchase button combines
 * with that surcharge to open a PaymentDialogFragment. The "paymentMethod" preference is state
 * shared by the display, the purchase check and onActivityResult, and processingPayment blocks a
 * second purchase until the dialog reports completion.
 */
package com.solrelia.laundrycat.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.activity.PaymentMethodsActivity;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomPaymentOption;
import com.solrelia.laundrycat.model.CustomerConfig;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.repositories.firebase.FirebaseClient;
import com.solrelia.laundrycat.utility.ConnectionStateMonitor;
import com.solrelia.laundrycat.utility.Numbers;
import com.solrelia.laundrycat.utility.UnitConversion;

import info.androidhive.fontawesome.FontDrawable;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the selection state (purchaseAmount, minPayment, paymentProfileId, surcharge) as fields,
 * so every handler created in onCreateView and refreshAction reads and writes the same values.
 */
public class CreditFundsFragment extends ActivityFragment {
    private final static String LOG_TAG = "CreditFundsFragment";

    /**
     * Shared instance handed out by getFragment; it persists across calls until a caller asks for
     * a reset.
     */
    private static CreditFundsFragment INSTANCE;

    /**
     * Request code that onActivityResult matches to recognise a return from
     * PaymentMethodsActivity, launched by any of the three add/change buttons.
     */
    private static final int RC_CHANGE_PAYMENT_METHOD = 234;

    /**
     * Assigned in onAttach, so it is null before the fragment is attached; the code reads the
     * "paymentMethod" and "nfc_account_update_pending" keys from it.
     */
    private SharedPreferences preferences;

    private View rootView;

    View currentPaymentMethod, addPaymentMethod, googlePaymentMethodGroup, cardPaymentMethodGroup, presetPaymentControlsGroup, customPaymentControlsGroup, bonusSettings, surchargeSettings;
    ImageView cardPaymentLogo;
    TextView cardPaymentText, cardPaymentNumber, changePaymentMethod1, changePaymentMethod2, addPaymentMethodText, payee_name, paymentAmount_label, rowCustomAmountError, surcharge_notice, select_amount_message, avsWarningNotice, cardPaymentsAlert;
    Button pay_amount_custom, rowCustomOk, makePurchase;
    View payee_info, makeGooglePayPurchase;
    public EditText rowCustomAmountEntry;

    /**
     * Host captured at attach; later code casts it to AppCompatActivity for the dialog's fragment
     * manager and to Activity for finishing, so the host must be both.
     */
    private Context context;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The same named private preferences file must be the one that holds the stored payment
        // method, or this screen always takes the no-method branch.
        this.preferences = context.getSharedPreferences("com.solrelia.laundrycat.userprefs", Context.MODE_PRIVATE);

        this.context = context;
    }

    /**
     * With reset false this returns the cached instance and creates one only on first use; with
     * reset true a fresh fragment with an empty argument bundle replaces it, so the next caller
     * gets none of the old purchaseAmount, surcharge or payment profile state.
     */
    public static CreditFundsFragment getFragment(boolean reset) {
        if (CreditFundsFragment.INSTANCE == null || reset) {
            CreditFundsFragment.INSTANCE = new CreditFundsFragment();
            Bundle args = new Bundle();
            CreditFundsFragment.INSTANCE.setArguments(args);
        }

        return CreditFundsFragment.INSTANCE;
    }

    // Mapping of card brands to Fontawesome icons
    private Map<String, Integer> cardImages = new HashMap<String, Integer>() {{
        put("amex", R.string.fa_cc_amex);
        put("diners", R.string.fa_cc_diners_club);
        put("discover", R.string.fa_cc_discover);
        put("visa", R.string.fa_cc_visa);
        put("mastercard", R.string.fa_cc_mastercard);
    }};

    /**
     * Display names keyed by the same brand strings as cardImages; a brand missing from both maps
     * gets the plain card icon and null brand text.
     */
    private Map<String, String> cardTexts = new HashMap<String, String>() {{
        put("amex", "Amex");
        put("diners", "Diners");
        put("discover", "Discover");
        put("visa", "Visa");
        put("mastercard", "Mastercard");
    }};

    /**
     * Set true when the payment dialog opens and false only in its completion callback, whatever
     * the status; while true the purchase button shows a wait message instead of opening another
     * dialog.
     */
    public boolean processingPayment = false;

    /**
     * Returns the extra fee for a base total, or null when no fee applies; null rather than zero
     * is what hides the surcharge notice and leaves the total unchanged.
     */
    interface Surcharge {
        Double calc(double total);
    }

    /**
     * Until updatePaymentMethodDisplay installs a configured rule, every amount is charged no
     * surcharge.
     */
    Surcharge surcharge = new Surcharge() {
        public Double calc (double total) {
            return null;
        }
    };

    public CreditFundsFragment() {
        super();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained fragment keeps this object, and so its selection fields, across configuration
        // changes, while onCreateView runs again and re-binds every view field.
        setRetainInstance(true);

        Bundle arguments = getArguments();
    }

    private FirebaseClient firebaseClient;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_add_funds_credit, container, false);

        // The client obtained here is the one handed to each PaymentDialogFragment opened by the
        // purchase button.
        firebaseClient = FirebaseClient.getFirebaseClient(true);

        addPaymentMethod = rootView.findViewById(R.id.addPaymentMethod);
        currentPaymentMethod = rootView.findViewById(R.id.currentPaymentMethod);
        googlePaymentMethodGroup = rootView.findViewById(R.id.googlePaymentMethodGroup);
        cardPaymentMethodGroup = rootView.findViewById(R.id.cardPaymentMethodGroup);
        presetPaymentControlsGroup = rootView.findViewById(R.id.presetPaymentControlsGroup);
        customPaymentControlsGroup = rootView.findViewById(R.id.customPaymentControlsGroup);
        bonusSettings = rootView.findViewById(R.id.bonusSettings);
        surchargeSettings = rootView.findViewById(R.id.surchargeSettings);

        avsWarningNotice = rootView.findViewById(R.id.avsWarningNotice);
        surcharge_notice = rootView.findViewById(R.id.surcharge_notice);
        cardPaymentsAlert = rootView.findViewById(R.id.cardPaymentsAlert);
        cardPaymentLogo = rootView.findViewById(R.id.cardPaymentLogo);
        cardPaymentText = rootView.findViewById(R.id.cardPaymentText);
        cardPaymentNumber = rootView.findViewById(R.id.cardPaymentNumber);
        changePaymentMethod1 = rootView.findViewById(R.id.changePaymentMethod1);
        changePaymentMethod2 = rootView.findViewById(R.id.changePaymentMethod2);

        select_amount_message = rootView.findViewById(R.id.select_amount_message);
        addPaymentMethodText = rootView.findViewById(R.id.addPaymentMethodText);
        payee_info = rootView.findViewById(R.id.payee_info);
        payee_name = rootView.findViewById(R.id.payee_name);
        paymentAmount_label = rootView.findViewById(R.id.paymentAmount_label);
        rowCustomAmountEntry = rootView.findViewById(R.id.rowCustomAmountEntry);
        rowCustomAmountError = rootView.findViewById(R.id.rowCustomAmountError);
        pay_amount_custom = rootView.findViewById(R.id.pay_amount_custom);
        rowCustomOk = rootView.findViewById(R.id.rowCustomOk);
        makePurchase = rootView.findViewById(R.id.makePurchase);
        makeGooglePayPurchase = rootView.findViewById(R.id.makeGooglePayPurchase);

        View root = rootView.findViewById(R.id.fragment_add_funds_credit);
        // Any touch on the background hides the soft keyboard and drops focus from the custom
        // amount box; the listener consumes every event by returning true, so it calls
        // performClick itself on finger up to keep click handling and accessibility working.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) CreditFundsFragment.this.context.getSystemService(Activity.INPUT_METHOD_SERVICE);

                if (imm != null && v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    CreditFundsFragment.this.rowCustomAmountEntry.clearFocus();
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        makePurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the active customer fresh at click time so the ban flag, balance and
                // maximum balance reflect the latest account data.
                CustomerData customerData = AccountInfo.getAccountInfo().getValue().getActiveCustomerData();
                CustomerConfig customerConfig = customerData.getCustomerConfig();

                String paymentMethod = preferences.getString("paymentMethod", null);

                // Checks run in a fixed order and only the first failing one shows its message:
                // pending payment or pending NFC update, ban, no connectivity, then the balance
                // ceiling; with purchaseAmount still null none of the last two branches apply and
                // the click does nothing.
                if (processingPayment || preferences.getBoolean("nfc_account_update_pending", false)) {
                    alertDialog(getString(R.string.processing_transaction_please_wait_a_short_period_before_trying_again));
                } else if (customerData.getIsBanned()) {
                    alertDialog(getString(R.string.your_account_has_been_banned));
                } else if (!ConnectionStateMonitor.internetReachable) {
                    alertDialog(getString(R.string.no_internet_connect_to_wi_fi_or_cellular_network));
                } else if (purchaseAmount != null && (customerData.getBalance() + purchaseAmount) > customerConfig.getMaxBalance()) {
                    alertDialog(getString(R.string.cannot_add_value_to_account_try_a_lower_amount));
                } else if (purchaseAmount != null) {
                    // Setting the flag before the dialog is built means a second tap during
                    // payment hits the wait message in the first branch.
                    processingPayment = true;
                    Double baseAmount = purchaseAmount;
                    // The fee is computed on the base amount and added only when non-null; with a
                    // 3% rule and 20 selected, the surcharge is 0.6 and the dialog receives 20.6
                    // as total with 0.6 as surcharge.
                    Double surchargeAmount = surcharge.calc(purchaseAmount);

                    Double totalAmount = baseAmount;
                    if (surchargeAmount != null) {
                        totalAmount += surchargeAmount;
                    }

                    // paymentProfileId comes from the last updatePaymentMethodDisplay; it stays
                    // empty if no card or closed custom profile was found for the stored method.
                    PaymentDialogFragment paymentDialog = new PaymentDialogFragment(
                            firebaseClient,
                            paymentProfileId,
                            paymentMethod,
                            totalAmount,
                            surchargeAmount,
                            new PaymentDialogFragment.OnComplete() {
                                @Override
                                public void callback(boolean status) {
                                    processingPayment = false;
                                }
                            });
                    // The dialog is shown through the host's support fragment manager, which is
                    // why the host context must be an AppCompatActivity.
                    paymentDialog.show(
                            ((AppCompatActivity) CreditFundsFragment.this.context).getSupportFragmentManager(),
                            "PaymentDialogFragment"
                    );
                }
            }
        });

        /*
        Add Card Payment Method
         */
        addPaymentMethodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three add/change buttons open the same activity with the same request code,
                // so onActivityResult handles them alike.
                Intent intent = new Intent(context, PaymentMethodsActivity.class);

                startActivityForResult(intent, CreditFundsFragment.RC_CHANGE_PAYMENT_METHOD);
            }
        });

        /*
        Change Card Payment Method
         */
        changePaymentMethod1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PaymentMethodsActivity.class);

                startActivityForResult(intent, CreditFundsFragment.RC_CHANGE_PAYMENT_METHOD);
            }
        });

        /*
        Change Card Payment Method
         */
        changePaymentMethod2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PaymentMethodsActivity.class);

                startActivityForResult(intent, CreditFundsFragment.RC_CHANGE_PAYMENT_METHOD);
            }
        });

        /*
        Payment option/custom amount selection
         */
        pay_amount_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching to custom entry hides the presets; payee_info is re-anchored under the
                // custom error text so it stays below the controls that are now visible.
                presetPaymentControlsGroup.setVisibility(View.GONE);
                customPaymentControlsGroup.setVisibility(View.VISIBLE);

                ConstraintLayout constraintLayout = rootView.findViewById(R.id.fragment_add_funds_credit);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                // The 20 dp gap is converted to pixels for the current screen density before it is
                // applied as the top margin.
                constraintSet.connect(R.id.payee_info, ConstraintSet.TOP, R.id.rowCustomAmountError, ConstraintSet.BOTTOM, UnitConversion.dpToPx(20, context));
                constraintSet.applyTo(constraintLayout);
            }
        });

        /*
        Placeholder on click for google pay
         */
        makeGooglePayPurchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Google Pay button only shows a short notice and starts no payment.
                Toast.makeText(context.getApplicationContext(),"NOT YET AVAILABLE", Toast.LENGTH_SHORT).show();
            }
        });

        /*
        Custom amount OK
         */
        rowCustomOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming a custom amount returns to the preset view, with the purchase button
                // now set to the typed value.
                presetPaymentControlsGroup.setVisibility(View.VISIBLE);
                customPaymentControlsGroup.setVisibility(View.GONE);

                // Hide soft keyboard
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (imm != null && v != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                String strCustom = CreditFundsFragment.this.rowCustomAmountEntry.getText().toString();
                // The OK button is enabled only by the text watcher's in-range branch, so by the
                // time this runs the entry text has passed the minimum and maximum checks.
                purchaseAmount = Double.valueOf(strCustom);

                CreditFundsFragment.this.makePurchase.setText(String.format(getString(R.string.load_), Numbers.currency(purchaseAmount)));
                CreditFundsFragment.this.makePurchase.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.medGreen));
                CreditFundsFragment.this.makePurchase.setEnabled(true);
                CreditFundsFragment.this.select_amount_message.setVisibility(View.GONE);

                // Clearing resets all preset and custom buttons to white, so only the custom
                // button ends up highlighted as the active choice.
                CreditFundsFragment.this.clearAmountSelection();
                pay_amount_custom.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.minorButtonColorFocused));

                // Same notice as for presets: with a flat 1.5 fee on 20, the notice shows fee 1.5
                // and total 21.5; a null fee hides it.
                Double surchargeAmount = surcharge.calc(purchaseAmount);
                if (surchargeAmount != null) {
                    surcharge_notice.setText(String.format(getString(R.string.surcharge_total), Numbers.currency(surchargeAmount), Numbers.currency(purchaseAmount + surchargeAmount)));
                    surcharge_notice.setVisibility(View.VISIBLE);
                } else {
                    surcharge_notice.setVisibility(View.GONE);
                }

                ConstraintLayout constraintLayout = rootView.findViewById(R.id.fragment_add_funds_credit);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                // The purchase button goes under the select-amount message and payee_info under
                // the surcharge notice, so the layout holds whether the notice is shown or gone.
                constraintSet.connect(R.id.makePurchase, ConstraintSet.TOP, R.id.select_amount_message, ConstraintSet.BOTTOM, UnitConversion.dpToPx(10, context));
                constraintSet.connect(R.id.payee_info, ConstraintSet.TOP, R.id.surcharge_notice, ConstraintSet.BOTTOM, UnitConversion.dpToPx(20, context));
                constraintSet.applyTo(constraintLayout);
            }
        });

        /*
        Refresh when the configuration updates
         */
        AccountInfo.getConfigurationUpdate().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer updateStamp) {
                // Each level of account data may be missing while it loads; refreshAction runs
                // only once account info, active customer data and its config all exist.
                AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();

                if (accountInfo == null) {
                    return;
                }

                CustomerData customerData = accountInfo.getActiveCustomerData();
                if (customerData == null) {
                    return;
                }

                CustomerConfig customerConfig = customerData.getCustomerConfig();
                if (customerConfig == null) {
                    return;
                }

                CreditFundsFragment.this.refreshAction(customerConfig);
            }
        });

        return rootView;
    }

    /*
    Callbacks for custom amount selection
     */
    public void disableCustomAmount(String message) {
        CreditFundsFragment.this.rowCustomAmountError.setText(message);
        CreditFundsFragment.this.rowCustomOk.setEnabled(false);
        CreditFundsFragment.this.rowCustomOk.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.disabled));
    }

    /**
     * The presets are found by the resource names pay_amount_0 to pay_amount_3, so the layout must
     * define all four ids or findViewById returns null for the missing ones.
     */
    public void clearAmountSelection() {
        for(int x = 0; x < 4; x++) {
            String identifier = "pay_amount_" + x;

            int resID = getResources().getIdentifier(identifier, "id", context.getPackageName());
            Button payindex = rootView.findViewById(resID);

            payindex.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.white));
        }
        pay_amount_custom.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.white));
    }
    /**
     * Rebuilds the amount controls from a customer config, resets the purchase and custom OK
     * buttons to disabled, attaches the custom-amount watcher and starts observing account info
     * for payment method redraws.
     */
    public void refreshAction(CustomerConfig customerConfig) {

        payee_name.setText(customerConfig.getMerchantName());

        // The cardPayments alert is a map from language code to message; the device language is
        // tried first, then "en", so a French device with no "fr" entry shows the English text.
        if (customerConfig.getStatusAlerts() != null && customerConfig.getStatusAlerts().get("cardPayments") != null) {
            String language = Locale.getDefault().getLanguage();
            String alertMessage = customerConfig.getStatusAlerts().get("cardPayments").get(language);

            if (alertMessage == null) {
                alertMessage = customerConfig.getStatusAlerts().get("cardPayments").get("en");
            }

            cardPaymentsAlert.setText(alertMessage);
            cardPaymentsAlert.setVisibility(View.VISIBLE);
        } else {
            cardPaymentsAlert.setVisibility(View.GONE);
        }

        // Exactly the first four options are used, one per preset button, so the list needs at
        // least four entries; any further entries are ignored.
        List<Double> amountOptions = customerConfig.getAmountOptions();
        minPayment = 1000.0;

        for(int x = 0; x < 4; x++) {
            String identifier = "pay_amount_" + x;

            int resID = getResources().getIdentifier(identifier, "id", context.getPackageName());
            Button payIndex = rootView.findViewById(resID);

            // The smallest of the four presets becomes the floor for custom amounts; with options
            // 10, 20, 50 and 100 it is 10.
            if (amountOptions.get(x) < minPayment) {
                minPayment = amountOptions.get(x);
            }

            // The tag carries the value in Numbers.decimal form so the click handler can parse it
            // back to a Double, while the label shows the currency form.
            payIndex.setTag(Numbers.decimal(amountOptions.get(x)));
            payIndex.setText(Numbers.currency(amountOptions.get(x)));
            payIndex.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A preset click clears every highlight, marks this button, stores its amount
                    // and enables the purchase button with that amount in its label.
                    CreditFundsFragment.this.clearAmountSelection();
                    v.setBackgroundTintList(ContextCompat.getColorStateList(CreditFundsFragment.this.context, R.color.minorButtonColorFocused));
                    String strSelected = v.getTag().toString();
                    purchaseAmount = Double.valueOf(strSelected);

                    CreditFundsFragment.this.makePurchase.setText(String.format(getString(R.string.load_), Numbers.currency(purchaseAmount)));
                    CreditFundsFragment.this.makePurchase.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.medGreen));
                    CreditFundsFragment.this.makePurchase.setEnabled(true);
                    CreditFundsFragment.this.select_amount_message.setVisibility(View.GONE);

                    // The surcharge is recomputed per selection because threshold rules depend on
                    // the amount; with a 20 threshold, choosing 20 shows the fee and choosing 50
                    // hides it.
                    Double surchargeAmount = surcharge.calc(purchaseAmount);
                    if (surchargeAmount != null) {
                        surcharge_notice.setText(String.format(getString(R.string.surcharge_total), Numbers.currency(surchargeAmount), Numbers.currency(purchaseAmount + surchargeAmount)));
                        surcharge_notice.setVisibility(View.VISIBLE);
                    } else {
                        surcharge_notice.setVisibility(View.GONE);
                    }

                    ConstraintLayout constraintLayout = rootView.findViewById(R.id.fragment_add_funds_credit);
                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone(constraintLayout);
                    // Same re-anchoring as the custom OK path, so both selection routes end with
                    // an identical layout.
                    constraintSet.connect(R.id.makePurchase, ConstraintSet.TOP, R.id.select_amount_message, ConstraintSet.BOTTOM, UnitConversion.dpToPx(10, context));
                    constraintSet.connect(R.id.payee_info, ConstraintSet.TOP, R.id.surcharge_notice, ConstraintSet.BOTTOM, UnitConversion.dpToPx(20, context));
                    constraintSet.applyTo(constraintLayout);
                }
            });
        }

        // After each refresh the purchase label carries no amount and the button stays disabled
        // until a preset or custom amount is chosen again.
        makePurchase.setText(String.format(getString(R.string.load_),  ""));
        makePurchase.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.disabled));
        makePurchase.setEnabled(false);

        // The custom OK button starts disabled with the enter-an-amount prompt until the watcher
        // sees a valid value.
        disableCustomAmount(getString(R.string.please_enter_an_amount));

        // Validates the custom box after every edit, enabling or disabling OK and setting the
        // error text according to the minimum preset and the balance ceiling.
        rowCustomAmountEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String amount = editable.toString();

                if (amount.isEmpty()) {
                    CreditFundsFragment.this.disableCustomAmount(getString(R.string.please_enter_an_amount));
                } else {
                    // Matches a decimal point followed by digits at the end of the text, such as
                    // "12.5", which triggers the rewrite below.
                    Pattern p = Pattern.compile("\\.\\d+$");
                    Matcher m = p.matcher(amount);

                    double dAmount = 0;
                    try {
                        // Text that does not parse leaves 0, which falls under minPayment and so
                        // shows the minimum-amount message.
                        dAmount = Double.parseDouble(amount);
                    } catch (NumberFormatException e) {}

                    CustomerData customerData = AccountInfo.getAccountInfo().getValue().getActiveCustomerData();
                    CustomerConfig customerConfig = customerData.getCustomerConfig();

                    if (m.find()) {
                        //Removing the TextWatcher first to avoid infinite loops
                        CreditFundsFragment.this.rowCustomAmountEntry.removeTextChangedListener(this);

                        // The typed fraction is dropped by flooring, so "12.5" becomes 12.0 before
                        // Numbers.decimal, and the box is rewritten with Double.toString of the
                        // result.
                        dAmount = Numbers.decimal(Math.floor(dAmount));
                        String parsedAmount = Double.toString(dAmount);
                        CreditFundsFragment.this.rowCustomAmountEntry.setText(parsedAmount);

                        // setText puts the cursor at the start, so it is moved to the end to let
                        // typing continue after the rewritten value.
                        CreditFundsFragment.this.rowCustomAmountEntry.setSelection(CreditFundsFragment.this.rowCustomAmountEntry.getText().length());
                        CreditFundsFragment.this.rowCustomAmountEntry.addTextChangedListener(this);
                    }

                    // Minimum is tested before maximum; with minPayment 10, balance 30 and max
                    // balance 100, 5 shows the minimum message, 80 shows maximum 70 because 110
                    // exceeds 100, and 50 enables OK.
                    if (dAmount < CreditFundsFragment.this.minPayment) {
                        String strMinPayment = Numbers.currency(minPayment);
                        CreditFundsFragment.this.disableCustomAmount(String.format(getString(R.string.the_minimum_amount_is_), strMinPayment));
                    } else if ((dAmount + customerData.getBalance()) > customerConfig.getMaxBalance()) {
                        String strMaxPayment = Numbers.currency(customerConfig.getMaxBalance() - customerData.getBalance());
                        CreditFundsFragment.this.disableCustomAmount(String.format(getString(R.string.the_maximum_amount_is_), strMaxPayment));
                    } else {
                        CreditFundsFragment.this.rowCustomAmountError.setText("");
                        CreditFundsFragment.this.rowCustomOk.setEnabled(true);
                        CreditFundsFragment.this.rowCustomOk.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.medGreen));
                    }

                }
            }
        });

        // Each new account info value first runs the payment method audit and then redraws, so the
        // display follows any change the audit made to the stored method.
        AccountInfo.getAccountInfo().observe(this.getViewLifecycleOwner(), accountInfo -> {
            if (accountInfo != null) {

                /*
                Audit payment method
                 */
                AccountInfo.auditPaymentMethod(context);

                updatePaymentMethodDisplay(accountInfo);
            }
        });
    }


    /**
     * Passed to the payment dialog; set from the card profile's "customerCode" or a matching
     * closed custom profile's "accountId", and empty until one of those is found.
     */
    String paymentProfileId = "";
    /**
     * Set again at each refreshAction: 1000.0, lowered to the smallest preset option below it.
     * With options 10, 20, 50 and 100 it becomes 10.
     */
    Double minPayment = 1000.0;
    /**
     * Null until a preset or confirmed custom amount is chosen; the purchase handler skips its
     * balance check and payment branch while it is null.
     */
    Double purchaseAmount = null;

    /**
     * With a stored method, shows the amount controls, builds the surcharge rule and bonus text
     * from the config and fills the method card; without one, hides all amount controls and shows
     * only the add-method prompt.
     */
    public void updatePaymentMethodDisplay(AccountInfo accountInfo) {
        String paymentMethod = preferences.getString("paymentMethod", null);
        if (paymentMethod != null) {
            addPaymentMethod.setVisibility(View.GONE);
            paymentAmount_label.setVisibility(View.VISIBLE);
            presetPaymentControlsGroup.setVisibility(View.VISIBLE);
            customPaymentControlsGroup.setVisibility(View.GONE);

            CustomerData customerData = accountInfo.getActiveCustomerData();
            CustomerConfig customerConfig = customerData.getCustomerConfig();
            Map<String, Map<String, Object>> bonusSettings = customerConfig.getBonusSettings();

            // Hidden on every redraw; a later amount selection decides whether it shows again.
            surcharge_notice.setVisibility(View.GONE);

            // A surcharge applies only when "type" is a string other than "disabled" and "amount"
            // is a Double; in every other case the else branch restores a no-fee rule and hides
            // the settings row.
            if (customerConfig.getSurchargeSettings() != null
                    && customerConfig.getSurchargeSettings().get("type") instanceof String
                    && !"disabled".equals(customerConfig.getSurchargeSettings().get("type"))
                    && customerConfig.getSurchargeSettings().get("amount") instanceof Double
            ) {
                String type = (String) customerConfig.getSurchargeSettings().get("type");
                Double amount = (Double) customerConfig.getSurchargeSettings().get("amount");

                String surchargeDescription;

                switch (type) {
                    // Flat rate: the fixed amount applies to every total, or with a threshold only
                    // to totals at or below it; amount 1.5 with threshold 20 charges 1.5 on 20 and
                    // nothing on 25.
                    case "flatRate":
                        if (customerConfig.getSurchargeSettings().get("threshold") instanceof Double) {
                            double threshold = (Double) customerConfig.getSurchargeSettings().get("threshold");

                            surchargeDescription = String.format(getString(R.string.surcharge_threshold), Numbers.currency(amount), Numbers.currency(threshold));

                            surcharge = new Surcharge() {
                                public Double calc (double total) {
                                    return (total <= threshold) ? amount : null;
                                }
                            };
                        } else {
                            surchargeDescription = String.format(getString(R.string.surcharge_all), Numbers.currency(amount));

                            surcharge = new Surcharge() {
                                public Double calc (double total) {
                                    return amount;
                                }
                            };
                        }
                        break;
                    // Percentage: the fee is amount/100 of the total; at 3%, a total of 50 gives
                    // 1.5, and with a threshold of 40 that same 50 gets no fee.
                    case "percentage":
                        if (customerConfig.getSurchargeSettings().get("threshold") instanceof Double) {
                            double threshold = (Double) customerConfig.getSurchargeSettings().get("threshold");

                            surchargeDescription = String.format(getString(R.string.surcharge_threshold), Numbers.decimal(amount) + "%", Numbers.currency(threshold));

                            surcharge = new Surcharge() {
                                public Double calc (double total) {
                                    return (total <= threshold) ? (amount/100) * total : null;
                                }
                            };
                        } else {
                            surchargeDescription = String.format(getString(R.string.surcharge_all), Numbers.decimal(amount) + "%");

                            surcharge = new Surcharge() {
                                public Double calc (double total) {
                                    return (amount/100) * total;
                                }
                            };
                        }
                        break;
                    default:
                        // An unrecognised type charges no fee, yet the settings row is still
                        // shown, with "?" as its text.
                        surcharge = new Surcharge() {
                            public Double calc (double total) {
                                return null;
                            }
                        };

                        surchargeDescription = "?";

                }

                TextView surchargeText = surchargeSettings.findViewById(R.id.surchargeText);
                surchargeText.setText(surchargeDescription);

                surchargeSettings.setVisibility(View.VISIBLE);
            } else {
                surcharge = new Surcharge() {
                    public Double calc (double total) {
                        return null;
                    }
                };

                surchargeSettings.setVisibility(View.GONE);
            }

            // The bonus row shows only for a "card" entry of type "session" whose type is a String
            // and whose payout and threshold are Doubles; anything else hides it.
            if (bonusSettings != null
                    && bonusSettings.get("card") != null
                    && bonusSettings.get("card").get("type") instanceof String
                    && bonusSettings.get("card").get("payout") instanceof Double
                    && bonusSettings.get("card").get("threshold") instanceof Double
            ) {
                switch ((String) bonusSettings.get("card").get("type")) {
                    case "session":
                        Double amount = (Double) bonusSettings.get("card").get("payout");
                        Double threshold = (Double) bonusSettings.get("card").get("threshold");

                        String bonusDescription = String.format(getString(R.string.get_a__bonus_for_every__load), Numbers.currency(amount), Numbers.currency(threshold));

                        TextView bonusText = rootView.findViewById(R.id.bonusText);
                        bonusText.setText(bonusDescription);

                        this.bonusSettings.setVisibility(View.VISIBLE);
                        break;
                    default:
                        this.bonusSettings.setVisibility(View.GONE);
                        break;
                }
            } else {
                this.bonusSettings.setVisibility(View.GONE);
            }

            // "google_pay" and "payment_profile" are fixed values; any other stored value is
            // treated as the id of a custom payment option.
            switch (paymentMethod) {
                case "google_pay":
                    currentPaymentMethod.setVisibility(View.VISIBLE);
                    googlePaymentMethodGroup.setVisibility(View.VISIBLE);
                    cardPaymentMethodGroup.setVisibility(View.GONE);
                    break;
                case "payment_profile":
                    if (customerData.getPaymentProfile() != null) {
                        Map<String, String> paymentProfile = customerData.getPaymentProfile();

                        // The card profile's customer code becomes the id passed to the payment
                        // dialog.
                        paymentProfileId = paymentProfile.get("customerCode");

                        // A brand that is not one of the keys in cardImages shows the plain card
                        // icon and no brand text.
                        FontDrawable paymentLogo = new FontDrawable(this.context, cardImages.getOrDefault(paymentProfile.get("brand"), R.string.fa_credit_card), false, true);

                        paymentLogo.setTextColor(this.context.getResources().getColor(R.color.black));
                        // The icon is drawn as a font glyph, so its size and colour are set like
                        // text before it goes into the logo view.
                        paymentLogo.setTextSize(40);
                        cardPaymentLogo.setImageDrawable(paymentLogo);
                        cardPaymentText.setText(cardTexts.get(paymentProfile.get("brand")));
                        // Only the last four digits are shown, after four mask dots.
                        cardPaymentNumber.setText(String.format("••••%s", paymentProfile.get("last4")));

                        // The address-verification notice shows when the config requires
                        // verification and the card profile has no "avs" entry.
                        avsWarningNotice.setVisibility(customerConfig.getPaymentOptionsAddressVerification() && paymentProfile.get("avs") == null ? View.VISIBLE : View.GONE);
                    }
                    // The card group is shown even when the customer has no card profile; its
                    // views then keep whatever they last held.
                    currentPaymentMethod.setVisibility(View.VISIBLE);
                    googlePaymentMethodGroup.setVisibility(View.GONE);
                    cardPaymentMethodGroup.setVisibility(View.VISIBLE);
                    break;
                default:
                    List<CustomPaymentOption> customPaymentOptions = customerConfig.getCustomPaymentOptions();
                    Map<String, Map<String, String>> customPaymentProfiles = customerData.getCustomPaymentProfiles();
                    CustomPaymentOption selectedPaymentOption = null;
                    Map<String, String> selectedPaymentProfile = null;

                    if (customPaymentOptions != null) {
                        for(CustomPaymentOption paymentOption : customPaymentOptions) {
                            // A matching option must be enabled, of type "closed" and have the
                            // stored method as its id; if several match, the last one in the list
                            // wins.
                            if (paymentOption.getEnabled()
                                    && paymentOption.getType().equals("closed")
                                    && paymentOption.getId().equals(paymentMethod)
                            ) {
                                selectedPaymentOption = paymentOption;

                                if (customPaymentProfiles != null) {
                                    selectedPaymentProfile = customPaymentProfiles.get(paymentOption.getId());
                                    paymentProfileId = selectedPaymentProfile.get("accountId");
                                }
                            }
                        }
                    }

                    // Both the option and its profile must exist before the logo and account text
                    // are drawn; the logo path is resolved inside the configured storage bucket.
                    if (selectedPaymentOption != null && selectedPaymentProfile != null) {
                        FirebaseStorage storage = FirebaseStorage.getInstance();

                        StorageReference storageReference = storage.getReferenceFromUrl(
                                String.format(
                                        "gs://%s/%s",
                                        this.context.getResources().getString(R.string.google_storage_bucket),
                                        selectedPaymentOption.getLogo()
                                )
                        );

                        Glide.with(this.context).load(storageReference).into(cardPaymentLogo);

                        cardPaymentText.setText(selectedPaymentOption.getId());
                        String accountId = selectedPaymentProfile.get("accountId");
                        String accountHolder = selectedPaymentProfile.get("accountHolder");
                        // Shows the last four characters of the account id, which must have at
                        // least four, and the holder name; a name longer than 20 characters is cut
                        // to its first 19 and prefixed with "...".
                        cardPaymentNumber.setText(String.format("••••%s\n%s", accountId.substring(accountId.length() - 4), accountHolder.length() > 20 ? String.format("...%s", accountHolder.substring(0, 19)) : accountHolder));
                    }

                    currentPaymentMethod.setVisibility(View.VISIBLE);
                    googlePaymentMethodGroup.setVisibility(View.GONE);
                    cardPaymentMethodGroup.setVisibility(View.VISIBLE);
                    break;
            }

            ConstraintLayout constraintLayout = rootView.findViewById(R.id.fragment_add_funds_credit);
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            // With a method stored, payee_info sits under the purchase button until an amount
            // selection re-anchors it.
            constraintSet.connect(R.id.payee_info, ConstraintSet.TOP, R.id.makePurchase, ConstraintSet.BOTTOM, UnitConversion.dpToPx(20, context));
            constraintSet.applyTo(constraintLayout);

        } else {
            // With no stored method every amount, bonus and surcharge control is hidden and
            // payee_info moves under the add-method prompt.
            select_amount_message.setVisibility(View.GONE);
            paymentAmount_label.setVisibility(View.GONE);
            addPaymentMethod.setVisibility(View.VISIBLE);
            currentPaymentMethod.setVisibility(View.GONE);
            presetPaymentControlsGroup.setVisibility(View.GONE);
            customPaymentControlsGroup.setVisibility(View.GONE);
            bonusSettings.setVisibility(View.GONE);
            surchargeSettings.setVisibility(View.GONE);

            ConstraintLayout constraintLayout = rootView.findViewById(R.id.fragment_add_funds_credit);

            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(constraintLayout);
            constraintSet.connect(R.id.payee_info, ConstraintSet.TOP, R.id.addPaymentMethod, ConstraintSet.BOTTOM, UnitConversion.dpToPx(20, context));
            constraintSet.applyTo(constraintLayout);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        /*
        Audit payment method
         */
        AccountInfo.auditPaymentMethod(context);

        // The audit runs before the redraw so the display reflects the corrected stored method.
        // Until account info holds a value, its observer does the first redraw.
        if (AccountInfo.getAccountInfo().getValue() != null) {
            this.updatePaymentMethodDisplay(AccountInfo.getAccountInfo().getValue());
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The message is parsed as HTML, so string resources may carry simple markup; the background
     * is dimmed to a quarter.
     */
    public void alertDialog(String message) {
        Dialog dialog = new AlertDialog.Builder(this.context)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(R.string.ok, null)
                .create();
        dialog.getWindow().setDimAmount(0.25f);
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK return from PaymentMethodsActivity triggers the audit and redraw.
        if (requestCode == CreditFundsFragment.RC_CHANGE_PAYMENT_METHOD && resultCode == Activity.RESULT_OK) {
            /*
            Audit payment method
             */
            AccountInfo.auditPaymentMethod(this.context);

            this.updatePaymentMethodDisplay(AccountInfo.getAccountInfo().getValue());

            Log.d(LOG_TAG, "Payment method changed");
        }

        // Runs for every result, whatever the request code: if the stored method is neither a card
        // profile nor Google Pay, such as a custom option id or nothing at all, the host activity
        // is finished with RESULT_OK.
        String paymentMethod = preferences.getString("paymentMethod", null);

        if (!"payment_profile".equals(paymentMethod) && !"google_pay".equals(paymentMethod)) {
            Activity activity = (Activity)this.context;

            Intent mIntent = new Intent();
            activity.setResult(Activity.RESULT_OK, mIntent);
            activity.finish();
        }
    }

}
