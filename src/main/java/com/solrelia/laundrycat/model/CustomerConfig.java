/*
 * Plain mutable bean for one config document's settings. CustomerData keeps one as a location
 * config, one as the global config and one per location in a map, but no shown code here reads,
 * merges or validates the values. The no-argument constructor leaves object fields null and
 * primitive fields false or 0.0, and a property the source lacks keeps that default. Every getter
 * returns the stored object itself, not a copy, so a caller that edits a returned map or list
 * changes this config.
 */
package com.solrelia.laundrycat.model;

import java.util.List;
import java.util.Map;

/**
 * A customers/<customerId>/configs/<global|locationId> document.
 */
public class CustomerConfig {
    private String logo;
    /**
     * The values are boxed Booleans, so looking up a key the map lacks returns null, and unboxing
     * that straight into a boolean throws NullPointerException. The map itself is null when never
     * set.
     */
    private Map<String, Boolean> activitiesEnabled;
    /**
     * This is null, not empty, when the source has no list, so check it before iterating.
     */
    private List<CustomPaymentOption> customPaymentOptions;
    /**
     * A two-level string map, stored and returned as given, with no check on its keys or shape.
     */
    private Map<String, Map<String, String>> statusAlerts;
    /**
     * These flags are primitives, so each reads false when the source omits it. An omitted flag
     * cannot be told apart from one set to false.
     */
    private boolean paymentOptionsEnabled;
    private boolean vacPaymentOptionsEnabled;
    private boolean offlineLocation;
    private boolean showMachineGroups;
    private boolean appEnabled;
    private String merchantName;
    /**
     * The elements are boxed Doubles, so the list may hold a null entry. Unboxing one in
     * arithmetic would throw NullPointerException.
     */
    private List<Double> amountOptions;
    /**
     * This is a primitive and is 0.0 when unset, so an unset maximum and a maximum of zero look
     * the same to a caller.
     */
    private double maxBalance;
    /**
     * The inner values are untyped Objects. A reader must cast each one, and a wrong cast fails
     * only where the value is used, not when the config is filled.
     */
    private Map<String, Map<String, Object>> bonusSettings;
    /**
     * Untyped values as well: a number here may be any Number subtype, so read it through Number
     * rather than casting to one boxed type.
     */
    private Map<String, Object> surchargeSettings;
    private boolean paymentOptionsAddressVerification;
    private String clusterId;
    private String merchantId;

    public CustomerConfig() {
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public Map<String, Boolean> getActivitiesEnabled() {
        return activitiesEnabled;
    }

    public void setActivitiesEnabled(Map<String, Boolean> activitiesEnabled) {
        this.activitiesEnabled = activitiesEnabled;
    }

    public List<CustomPaymentOption> getCustomPaymentOptions() {
        return customPaymentOptions;
    }

    public void setCustomPaymentOptions(List<CustomPaymentOption> customPaymentOptions) {
        this.customPaymentOptions = customPaymentOptions;
    }

    public Map<String, Map<String, String>> getStatusAlerts() {
        return statusAlerts;
    }

    public void setStatusAlerts(Map<String, Map<String, String>> statusAlerts) {
        this.statusAlerts = statusAlerts;
    }

    public boolean getPaymentOptionsEnabled() {
        return paymentOptionsEnabled;
    }

    public void setPaymentOptionsEnabled(boolean paymentOptionsEnabled) {
        this.paymentOptionsEnabled = paymentOptionsEnabled;
    }

    public boolean getVacPaymentOptionsEnabled() {
        return vacPaymentOptionsEnabled;
    }

    public void setVacPaymentOptionsEnabled(boolean vacPaymentOptionsEnabled) {
        this.vacPaymentOptionsEnabled = vacPaymentOptionsEnabled;
    }

    public boolean getOfflineLocation() {
        return offlineLocation;
    }

    public void setOfflineLocation(boolean offlineLocation) {
        this.offlineLocation = offlineLocation;
    }

    public boolean getShowMachineGroups() {
        return showMachineGroups;
    }

    public void setShowMachineGroups(boolean showMachineGroups) {
        this.showMachineGroups = showMachineGroups;
    }

    public boolean getAppEnabled() {
        return appEnabled;
    }

    public void setAppEnabled(boolean appEnabled) {
        this.appEnabled = appEnabled;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public List<Double> getAmountOptions() {
        return amountOptions;
    }

    public void setAmountOptions(List<Double> amountOptions) {
        this.amountOptions = amountOptions;
    }

    public double getMaxBalance() {
        return maxBalance;
    }

    public void setMaxBalance(double maxBalance) {
        this.maxBalance = maxBalance;
    }

    public Map<String, Map<String, Object>> getBonusSettings() {
        return bonusSettings;
    }

    public void setBonusSettings(Map<String, Map<String, Object>> bonusSettings) {
        this.bonusSettings = bonusSettings;
    }

    public Map<String, Object> getSurchargeSettings() {
        return surchargeSettings;
    }

    public void setSurchargeSettings(Map<String, Object> surchargeSettings) {
        this.surchargeSettings = surchargeSettings;
    }

    public boolean getPaymentOptionsAddressVerification() {
        return paymentOptionsAddressVerification;
    }

    public void setPaymentOptionsAddressVerification(boolean paymentOptionsAddressVerification) {
        this.paymentOptionsAddressVerification = paymentOptionsAddressVerification;
    }

    public String getClusterId() {
        return clusterId;
    }

    public void setClusterId(String clusterId) {
        this.clusterId = clusterId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }
}
