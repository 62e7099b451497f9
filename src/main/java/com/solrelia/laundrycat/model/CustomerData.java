/*
 * Mutable bean for one customer record of a user, with runtime-only state beside it: three kinds
 * of CustomerConfig and the registrations of the listeners that feed them. The static
 * checkIntegrity cleans the raw field map before mapping. The getters of the runtime members carry
 * @Exclude, which keeps those members out of what Firestore writes for this object. The two
 * profile getters return their stored maps under an unchecked generic cast, so the caller picks
 * the value type and a wrong pick fails at the caller's read.
 */
package com.solrelia.laundrycat.model;

import android.util.Log;

import com.google.firebase.firestore.Exclude;
import com.google.firebase.firestore.ListenerRegistration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A users/<uid>/customers/<customerId> document plus runtime-only configs and listeners.
 * The native library reads the fields account, customerId, primaryLocation, balance,
 * freeBalance, validationSeqNum, openLoopPayment and openLoopBalance by name: keep them.
 */
public class CustomerData {
    private static final String LOG_TAG = CustomerData.class.getSimpleName();

    private String account;
    private String customerId;
    private String primaryLocation;
    /**
     * The 0.0 initializers only hold while nothing sets the field. A setter called with null
     * replaces them, and so does a null from the source map if checkIntegrity was skipped.
     */
    private Double balance = 0.0;
    private Double freeBalance = 0.0;
    private Double validationSeqNum = 0.0;
    /**
     * This is a primitive, so it is false until set.
     */
    private boolean openLoopPayment;
    /**
     * Unlike the Doubles above, this has no default and stays null until setOpenLoopBalance is
     * called. checkIntegrity does not cover it.
     */
    private Double openLoopBalance;

    private boolean maintenance;
    /**
     * The accessors are getIsBanned and setIsBanned, so the mapped property name is isBanned, the
     * same key that checkIntegrity fills.
     */
    private boolean isBanned;
    private Double discountPercent = 0.0;
    private Double discountType = 0.0;
    private Double accountType = 0.0;
    /**
     * This is null when the source has none, and checkIntegrity does not fill it.
     */
    private List<Map<String, Object>> owedBalances;
    private Map<String, Object> paymentProfile;
    private Map<String, Map<String, Object>> customPaymentProfiles;

    private CustomerConfig customerConfig;
    private CustomerConfig globalConfig;
    /**
     * It starts as an empty HashMap, but the setter can replace it with null or another map. The
     * getter returns the live map, so callers change entries in place.
     */
    private Map<String, CustomerConfig> clusterLocationConfigs = new HashMap<>();
    /**
     * Replacing a handle through its setter does not detach the old listener. Calling remove() on
     * the old ListenerRegistration is what stops its updates.
     */
    private ListenerRegistration globalConfigListener;
    private ListenerRegistration clusterLocationsConfigsListener;

    public CustomerData() {
    }

    /**
     * Runs on the raw customer field map before toObject: missing or mistyped numbers become 0.0
     * and flags false, so the getters the app unboxes never return null. The same numbers
     * default to 0.0 in the bean, since getData() may hand out a copy of the fields.
     */
    public static void checkIntegrity(Map<String, Object> data) {
        // A null map is a no-op, not an error.
        if (data == null) return;

        // instanceof Number is false for a missing key (null) and for a string such as "5", so
        // both become 0.0. An integer value such as 5 passes unchanged, since Long is a Number.
        for (String key : new String[] {"balance", "freeBalance", "validationSeqNum", "discountPercent", "discountType", "accountType"}) {
            if (!(data.get(key) instanceof Number)) {
                Log.d(LOG_TAG, "checkIntegrity: " + key + " set to 0");
                // This writes into the caller's map, so the repair is seen by anything that reads
                // the map afterwards, not only by the bean.
                data.put(key, 0.0);
            }
        }
        // Only real Booleans survive: a string "true" or a number 1 is reset to false.
        for (String key : new String[] {"isBanned", "maintenance"}) {
            if (!(data.get(key) instanceof Boolean)) {
                data.put(key, false);
            }
        }
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getPrimaryLocation() {
        return primaryLocation;
    }

    public void setPrimaryLocation(String primaryLocation) {
        this.primaryLocation = primaryLocation;
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public Double getFreeBalance() {
        return freeBalance;
    }

    public void setFreeBalance(Double freeBalance) {
        this.freeBalance = freeBalance;
    }

    public Double getValidationSeqNum() {
        return validationSeqNum;
    }

    public void setValidationSeqNum(Double validationSeqNum) {
        this.validationSeqNum = validationSeqNum;
    }

    public void setOpenLoopPayment(boolean openLoopPayment) {
        this.openLoopPayment = openLoopPayment;
    }

    public void setOpenLoopBalance(Double openLoopBalance) {
        this.openLoopBalance = openLoopBalance;
    }

    public boolean getMaintenance() {
        return maintenance;
    }

    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    public boolean getIsBanned() {
        return isBanned;
    }

    public void setIsBanned(boolean isBanned) {
        this.isBanned = isBanned;
    }

    public Double getDiscountPercent() {
        return discountPercent;
    }

    public void setDiscountPercent(Double discountPercent) {
        this.discountPercent = discountPercent;
    }

    public Double getDiscountType() {
        return discountType;
    }

    public void setDiscountType(Double discountType) {
        this.discountType = discountType;
    }

    public Double getAccountType() {
        return accountType;
    }

    public void setAccountType(Double accountType) {
        this.accountType = accountType;
    }

    public List<Map<String, Object>> getOwedBalances() {
        return owedBalances;
    }

    public void setOwedBalances(List<Map<String, Object>> owedBalances) {
        this.owedBalances = owedBalances;
    }

    // Generic so callers may read the values as String or Object (classes.md 1.1).
    @SuppressWarnings("unchecked")
    public <V> Map<String, V> getPaymentProfile() {
        // Neither a copy nor a check is made, since V is erased at runtime. Reading a value as
        // String when it holds a Number throws ClassCastException at the caller's assignment, not
        // here.
        return (Map<String, V>) (Map<String, ?>) paymentProfile;
    }

    public void setPaymentProfile(Map<String, Object> paymentProfile) {
        this.paymentProfile = paymentProfile;
    }

    // Keyed by custom payment option id (classes.md 1.2).
    @SuppressWarnings("unchecked")
    public <V> Map<String, Map<String, V>> getCustomPaymentProfiles() {
        // The same unchecked cast one level deeper: each inner map is also returned as stored,
        // with no copy.
        return (Map<String, Map<String, V>>) (Map<String, ?>) customPaymentProfiles;
    }

    public void setCustomPaymentProfiles(Map<String, Map<String, Object>> customPaymentProfiles) {
        this.customPaymentProfiles = customPaymentProfiles;
    }

    @Exclude
    public CustomerConfig getCustomerConfig() {
        return customerConfig;
    }

    public void setCustomerConfig(CustomerConfig customerConfig) {
        this.customerConfig = customerConfig;
    }

    @Exclude
    public CustomerConfig getGlobalConfig() {
        return globalConfig;
    }

    public void setGlobalConfig(CustomerConfig globalConfig) {
        this.globalConfig = globalConfig;
    }

    // Keyed by location id.
    @Exclude
    public Map<String, CustomerConfig> getClusterLocationConfigs() {
        return clusterLocationConfigs;
    }

    public void setClusterLocationConfigs(Map<String, CustomerConfig> clusterLocationConfigs) {
        this.clusterLocationConfigs = clusterLocationConfigs;
    }

    @Exclude
    public ListenerRegistration getGlobalConfigListener() {
        return globalConfigListener;
    }

    public void setGlobalConfigListener(ListenerRegistration globalConfigListener) {
        this.globalConfigListener = globalConfigListener;
    }

    @Exclude
    public ListenerRegistration getClusterLocationsConfigsListener() {
        return clusterLocationsConfigsListener;
    }

    public void setClusterLocationsConfigsListener(ListenerRegistration clusterLocationsConfigsListener) {
        this.clusterLocationsConfigsListener = clusterLocationsConfigsListener;
    }
}
