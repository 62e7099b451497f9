package com.solrelia.laundrycat.nfc;

import com.solrelia.laundrycat.model.CustomerData;
import com.solrelia.laundrycat.model.OpenLoopPaymentSettings;

import java.util.Map;

/**
 * A payment waiting to be written: the customer update (with *_delta entries) and its purchase
 * log. openLoopPaymentSettings is null for closed-loop payments.
 */
class NetworkAccountUpdate {
    Map<String, Object> updateData;
    Map<String, Object> machinePurchaseLog;
    ReaderData readerData;
    CustomerData activeCustomerData;
    OpenLoopPaymentSettings openLoopPaymentSettings;

    NetworkAccountUpdate(Map<String, Object> updateData, Map<String, Object> machinePurchaseLog, MachineData readerData,
                         CustomerData activeCustomerData, OpenLoopPaymentSettings openLoopPaymentSettings) {
        this.updateData = updateData;
        this.machinePurchaseLog = machinePurchaseLog;
        this.readerData = readerData;
        this.activeCustomerData = activeCustomerData;
        this.openLoopPaymentSettings = openLoopPaymentSettings;
    }
}
