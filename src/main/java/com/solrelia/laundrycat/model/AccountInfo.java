package com.solrelia.laundrycat.model;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The signed-in user (users/<uid> document) plus the runtime state built from the customers
 * subcollection. The statics hold the app-wide LiveData.
 */
public class AccountInfo {
    private static final String LOG_TAG = AccountInfo.class.getSimpleName();

    private static final MutableLiveData<AccountInfo> accountInfo = new MutableLiveData<>();
    private static final MutableLiveData<Integer> configurationUpdate = new MutableLiveData<>();
    private static final AtomicInteger configurationCount = new AtomicInteger();
    private static final MutableLiveData<OpenLoopPaymentSettings> openLoopPaymentSettings = new MutableLiveData<>();
    private static volatile String fcmRegistrationToken;
    private static volatile ListenerRegistration accountListener;

    private String account;
    private boolean tosAgreement;
    private boolean monitor;
    private String email;
    private String name;
    private String phone;
    private String authProvider;
    private Map<String, CustomerData> customers = new HashMap<>();
    private String activeCustomer;

    public AccountInfo() {
    }

    public AccountInfo(String account, boolean tosAgreement, boolean monitor, String email, String name, String phone) {
        this.account = account;
        this.tosAgreement = tosAgreement;
        this.monitor = monitor;
        this.email = email;
        this.name = name;
        this.phone = phone;
    }

    public AccountInfo(String account, boolean tosAgreement, boolean monitor, String email, String name, String phone,
                       Map<String, CustomerData> customers, String activeCustomer) {
        this(account, tosAgreement, monitor, email, name, phone);
        this.customers = customers;
        this.activeCustomer = activeCustomer;
    }

    // Readable from any thread; set on the main thread.
    public static LiveData<AccountInfo> getAccountInfo() {
        return accountInfo;
    }

    public static void setAccountInfo(AccountInfo newAccountInfo) {
        accountInfo.setValue(newAccountInfo);
    }

    public static LiveData<Integer> getConfigurationUpdate() {
        return configurationUpdate;
    }

    // Called from any thread whenever a customer, global or cluster config changes.
    public static void bumpConfigurationUpdate() {
        configurationUpdate.postValue(configurationCount.incrementAndGet());
    }

    public static LiveData<OpenLoopPaymentSettings> getOpenLoopPaymentSettings() {
        return openLoopPaymentSettings;
    }

    public static void postOpenLoopPaymentSettings(OpenLoopPaymentSettings settings) {
        openLoopPaymentSettings.postValue(settings);
    }

    public static String getFcmRegistrationToken() {
        return fcmRegistrationToken;
    }

    public static void setFcmRegistrationToken(String token) {
        fcmRegistrationToken = token;
    }

    public static ListenerRegistration getAccountListener() {
        return accountListener;
    }

    public static void setAccountListener(ListenerRegistration listener) {
        accountListener = listener;
    }

    public static void auditPaymentMethod(Context context) {
        // filled by the payments work
    }

    public static void auditCustomOpenLoopPaymentMethod(Context context) {
        // filled by the payments work
    }

    /**
     * Runs on the raw users/<uid> field map before toObject: a numeric account becomes its
     * decimal string, and null or mistyped flags become false.
     */
    public static void checkIntegrity(Map<String, Object> data) {
        if (data == null) return;

        if (data.get("account") instanceof Number) {
            data.put("account", Long.toString(((Number) data.get("account")).longValue()));
        }

        for (String key : new String[] {"tosAgreement", "monitor"}) {
            if (data.containsKey(key) && !(data.get(key) instanceof Boolean)) {
                Log.d(LOG_TAG, "checkIntegrity: " + key + " set to false");
                data.put(key, false);
            }
        }
    }

    // Removes the config listeners held by each customer.
    public void removeCustomerConfigListeners() {
        if (customers == null) return;

        for (CustomerData customerData : customers.values()) {
            if (customerData.getGlobalConfigListener() != null) {
                customerData.getGlobalConfigListener().remove();
                customerData.setGlobalConfigListener(null);
            }
            if (customerData.getClusterLocationsConfigsListener() != null) {
                customerData.getClusterLocationsConfigsListener().remove();
                customerData.setClusterLocationsConfigsListener(null);
            }
        }
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public boolean getTosAgreement() {
        return tosAgreement;
    }

    public void setTosAgreement(boolean tosAgreement) {
        this.tosAgreement = tosAgreement;
    }

    public boolean getMonitor() {
        return monitor;
    }

    public void setMonitor(boolean monitor) {
        this.monitor = monitor;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAuthProvider() {
        return authProvider;
    }

    public void setAuthProvider(String authProvider) {
        this.authProvider = authProvider;
    }

    @Exclude
    public Map<String, CustomerData> getCustomers() {
        return customers;
    }

    @Exclude
    public String getActiveCustomer() {
        return activeCustomer;
    }

    @Exclude
    public CustomerData getActiveCustomerData() {
        if (customers == null || activeCustomer == null) return null;

        return customers.get(activeCustomer);
    }
}
