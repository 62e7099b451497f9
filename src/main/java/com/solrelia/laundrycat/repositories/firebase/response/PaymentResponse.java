/*
 * Holds the payment function's decoded JSON answer. Gson fills the fields by their exact names, so
 * the underscored names must match the server's keys, and absent keys leave false or null.
 */
package com.solrelia.laundrycat.repositories.firebase.response;

/**
 * The payment function's answer (Gson model of its JSON fields).
 */
public class PaymentResponse {
    private boolean success;
    private String orderNumber;
    private String result_internal_status_code;
    private Double new_open_loop_balance;

    public boolean getSuccess() {
        return success;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public String getResult_internal_status_code() {
        return result_internal_status_code;
    }

    public Double getNew_open_loop_balance() {
        return new_open_loop_balance;
    }
}
