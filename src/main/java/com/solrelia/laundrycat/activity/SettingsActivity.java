/*
 * Shows the account number and keeps a snapshot listener on users/<uid>/customers, rebuilding one
 * button per customer on each change. Tapping a button runs a transaction that marks that customer
 * active and every other listed customer inactive. It then rereads the collection from the server,
 * replaces AccountInfo and finishes. The list stays disabled meanwhile and is re-enabled with an
 * error message if either step fails. The listener is removed in onDestroy.
 */
package com.solrelia.laundrycat.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.Transaction;
import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.model.AccountInfo;
import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.nfc.NFCInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Laundry account settings: lists users/<uid>/customers (kept live, so a customer linked by a
 * reader's "read info" tap shows up) and makes the chosen one the active customer. On success
 * AccountInfo holds it as active and the result is RESULT_OK. NFC mode 2 while open.
 */
public class SettingsActivity extends AppCompatActivity
{
    private static final String LOG_TAG = SettingsActivity.class.getSimpleName();

    /**
     * Built from the signed-in user's uid in onCreate. The listener, the transaction and the
     * reread all go through it.
     */
    private CollectionReference  customersRef;
    private ListenerRegistration customersListener;
    /**
     * The snapshot most recently drawn. activate copies it so the transaction writes exactly the
     * customers the user saw.
     */
    private QuerySnapshot        customers;
    private LinearLayout         customerList;
    private TextView             messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_settings);

        customerList = findViewById(R.id.settingsCustomerList);
        messageView  = findViewById(R.id.settingsMessage);

        TextView accountView = findViewById(R.id.settingsAccountNumber);
        // Expects AccountInfo to already hold a value when this screen opens; its account is shown
        // here.
        accountView.setText(getString(R.string.laundry_accounts_your_account_number_is_, AccountInfo.getAccountInfo().getValue().getAccount()));

        customersRef = FirebaseFirestore.getInstance().collection("users")
            .document(FirebaseAuth.getInstance().getCurrentUser().getUid())
            .collection("customers");

        // EXCLUDE means changes only to metadata fire no event. Content changes do fire, including
        // the activeCustomer writes made by activate.
        customersListener = customersRef.addSnapshotListener(MetadataChanges.EXCLUDE, new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e)
            {
                // On a listener error only the message changes; any buttons already drawn stay as
                // they were.
                if (e != null)
                {
                    messageView.setText(R.string.an_error_occurred_please_try_again_later);
                    return;
                }

                showCustomers(snapshot);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Read Info: a reader tapped now gets this account's number.
        NFCInfo.nfcMode = 2;
    }

    @Override
    protected void onDestroy()
    {
        // Stops Firestore from calling showCustomers on views of a destroyed activity.
        customersListener.remove();

        super.onDestroy();
    }

    private void showCustomers(QuerySnapshot snapshot)
    {
        customers = snapshot;
        // Every snapshot rebuilds the list from scratch, so clearing first keeps buttons from
        // piling up.
        customerList.removeAllViews();

        messageView.setText(snapshot.size() == 0 ? R.string.laundry_accounts_no_laundry_accounts_yet : R.string.laundry_accounts_choose_the_laundry_account_to_use);

        for (QueryDocumentSnapshot customerSnapshot : snapshot)
        {
            final String customerId = customerSnapshot.getId();
            // Read as a Boolean object because the field may be missing; missing or false both
            // count as not active.
            Boolean      active     = customerSnapshot.getBoolean("activeCustomer");

            Button button = new Button(this);
            button.setAllCaps(false);
            // Format arguments are customer id, "account" and "primaryLocation", in that order; a
            // missing field is passed as null.
            button.setText(getString(
                (active != null && active) ? R.string.laundry_accounts_customer__account__location___active : R.string.laundry_accounts_customer__account__location__,
                customerId, customerSnapshot.getString("account"), customerSnapshot.getString("primaryLocation")));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    activate(customerId);
                }
            });

            customerList.addView(button);
        }
    }

    /**
     * Marks customerId active and every other customer inactive in one transaction, then reads
     * the customers back and publishes them in AccountInfo with customerId active.
     */
    private void activate(final String customerId)
    {
        // Captured before any async work, so a snapshot arriving mid-transaction can't change
        // which documents get written.
        final QuerySnapshot listed = customers;

        setListEnabled(false);

        FirebaseFirestore.getInstance().runTransaction(new Transaction.Function<Void>() {
            @Override
            public Void apply(@NonNull Transaction transaction) throws FirebaseFirestoreException
            {
                for (QueryDocumentSnapshot customerSnapshot : listed)
                {
                    // Every listed customer is written, not only the tapped one. For example, with
                    // A, B and C listed and B tapped, A and C get false and B gets true.
                    transaction.update(customersRef.document(customerSnapshot.getId()), "activeCustomer", customerSnapshot.getId().equals(customerId));
                }

                return null;
            }
        }).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                if (!task.isSuccessful())
                {
                    failed(task.getException());
                    return;
                }

                // Source.SERVER skips the local cache, so AccountInfo is built from data the
                // backend holds after the commit. Without a connection this fails and goes to
                // failed().
                customersRef.get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task)
                    {
                        if (!task.isSuccessful())
                        {
                            failed(task.getException());
                            return;
                        }

                        // Published before finish, so the caller receiving RESULT_OK already sees
                        // the new AccountInfo.
                        publish(task.getResult());

                        Log.d(LOG_TAG, "active customer: " + customerId);

                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        });
    }

    /**
     * The exception is not shown or logged; the user gets the generic message and the list is
     * enabled again.
     */
    private void failed(Exception e)
    {
        messageView.setText(R.string.an_error_occurred_please_try_again_later);
        setListEnabled(true);
    }

    // Builds the AccountInfo the way SigninActivity.processSnapshotData does.
    private void publish(QuerySnapshot snapshot)
    {
        AccountInfo               current   = AccountInfo.getAccountInfo().getValue();
        String                    account   = current.getAccount();
        String                    activeKey = null;
        Map<String, CustomerData> dataMap   = new HashMap<>();

        for (QueryDocumentSnapshot customerSnapshot : snapshot)
        {
            CustomerData.checkIntegrity(customerSnapshot.getData());

            dataMap.put(customerSnapshot.getId(), customerSnapshot.toObject(CustomerData.class));

            Boolean active = customerSnapshot.getBoolean("activeCustomer");

            if (active != null && active)
            {
                account   = customerSnapshot.getString("account");
                activeKey = customerSnapshot.getId();
            }
        }

        // Configs of an earlier active customer are loaded afresh by AccountSettings.getCustomerConfigs.
        current.removeCustomerConfigListeners();

        // Keeps ToS agreement, monitor, e-mail, name and phone from the current AccountInfo. Only
        // account, the customer map and the active key come from the new snapshot.
        AccountInfo.setAccountInfo(new AccountInfo(account, current.getTosAgreement(), current.getMonitor(),
            current.getEmail(), current.getName(), current.getPhone(), dataMap, activeKey));
    }

    private void setListEnabled(boolean enabled)
    {
        // Touches only the buttons present now; buttons a later snapshot draws are created
        // enabled.
        for (int i = 0; i < customerList.getChildCount(); i++)
        {
            customerList.getChildAt(i).setEnabled(enabled);
        }
    }
}
