/*
 * Builds the active customer's list of payment methods at creation as one tappable row each. When
 * payment options are enabled, the list holds the saved card (with a brand icon if known) and then
 * Google Pay when both GooglePayUtil checks pass. After these come custom options that have a
 * profile. Any missing link in AccountInfo → active customer → config leaves the list empty.
 */
package com.solrelia.laundrycat.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomPaymentOption;
import com.solrelia.laundrycat.model.CustomerConfig;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.utility.GooglePayUtil;
import com.solrelia.laundrycat.utility.UnitConversion;

import info.androidhive.fontawesome.FontDrawable;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the active customer's payment methods: its card profile, Google Pay when it can be used,
 * and each enabled custom option with a profile. Choosing one stores it as "paymentMethod"
 * ("payment_profile", "google_pay" or the option id) and returns RESULT_OK.
 */
public class PaymentMethodsActivity extends AppCompatActivity {
    private static final String LOG_TAG = PaymentMethodsActivity.class.getSimpleName();

    /**
     * Maps a card profile's "brand" value to an icon glyph string resource. A brand not listed
     * here, or a missing one, gives a row without an icon.
     */
    private static final Map<String, Integer> cardImages = new HashMap<String, Integer>() {{
        put("amex", R.string.fa_cc_amex);
        put("diners", R.string.fa_cc_diners_club);
        put("discover", R.string.fa_cc_discover);
        put("visa", R.string.fa_cc_visa);
        put("mastercard", R.string.fa_cc_mastercard);
    }};

    private SharedPreferences preferences;
    private LinearLayout paymentMethodsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_methods);
        preferences = getSharedPreferences("com.solrelia.laundrycat.userprefs", Context.MODE_PRIVATE);
        paymentMethodsList = findViewById(R.id.payment_methods_list);

        // Each step tolerates null, so a missing account, active customer or config simply adds no
        // rows.
        AccountInfo accountInfo = AccountInfo.getAccountInfo().getValue();
        CustomerData customerData = accountInfo == null ? null : accountInfo.getActiveCustomerData();
        CustomerConfig customerConfig = customerData == null ? null : customerData.getCustomerConfig();

        if (customerConfig != null) {
            // The flag gates only the card and Google Pay rows; custom options below are checked
            // regardless.
            if (customerConfig.getPaymentOptionsEnabled()) {
                Map<String, String> paymentProfile = customerData.getPaymentProfile();
                if (paymentProfile != null) {
                    Integer brandIcon = cardImages.get(paymentProfile.get("brand"));
                    FontDrawable logo = brandIcon == null ? null : new FontDrawable(this, brandIcon, false, true);
                    // For example, a last4 of "4242" shows as "••••4242".
                    addRow(logo, String.format("••••%s", paymentProfile.get("last4")), "payment_profile");
                }
                // Both calls must return true for the Google Pay row to appear.
                if (GooglePayUtil.googlePayCapable() && GooglePayUtil.canMakeApplePaymentsWithNetworks()) {
                    addRow(null, getString(R.string.google_pay), "google_pay");
                }
            }

            if (customerConfig.getCustomPaymentOptions() != null) {
                for (CustomPaymentOption paymentOption : customerConfig.getCustomPaymentOptions()) {
                    // A row is added only when customPaymentOption returns non-null for this
                    // option id. The label then uses the "accountId" of the matching entry in
                    // getCustomPaymentProfiles.
                    if (AccountInfo.customPaymentOption(customerData, paymentOption.getId(), null) != null) {
                        String accountId = (String) customerData.getCustomPaymentProfiles().get(paymentOption.getId()).get("accountId");
                        // Shows the last four characters of the id. For example, text "Campus
                        // Card" with accountId "123456" gives "Campus Card ••••3456". Math.max
                        // keeps ids shorter than four characters whole instead of giving a
                        // negative index.
                        addRow(null, String.format("%s ••••%s", paymentOption.getText(), accountId.substring(Math.max(0, accountId.length() - 4))), paymentOption.getId());
                    }
                }
            }
        }
    }

    /**
     * Rows are appended in call order, so the list reads card, Google Pay, then custom options. A
     * tap stores the row's key, returns RESULT_OK and closes the screen.
     */
    private void addRow(FontDrawable logo, String text, String paymentMethod) {
        TextView row = new TextView(this);
        // 16dp converted to pixels for this display, used for every side of the row and for the
        // gap after the icon.
        int padding = UnitConversion.dpToPx(16, this);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(18);
        row.setText(text);
        row.setTextColor(ContextCompat.getColor(this, R.color.black));
        if (logo != null) {
            logo.setTextColor(ContextCompat.getColor(this, R.color.black));
            logo.setTextSize(18);
            row.setCompoundDrawablesWithIntrinsicBounds(logo, null, null, null);
            row.setCompoundDrawablePadding(padding);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.edit().putString("paymentMethod", paymentMethod).apply();
                setResult(RESULT_OK);
                finish();
            }
        });
        paymentMethodsList.addView(row);
    }
}
