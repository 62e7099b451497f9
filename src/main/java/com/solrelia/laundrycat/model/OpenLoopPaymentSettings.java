/*
 * Mutable holder for an open-loop account's balance, a text issue and two flags. The flags are
 * primitives that default to false.
 */
package com.solrelia.laundrycat.model;

/**
 * The open-loop (custom) payment account's state, as found by AccountInfo's audit.
 */
public class OpenLoopPaymentSettings {
    /**
     * This is boxed, so it is null until setBalance runs, and unboxing it before then throws
     * NullPointerException.
     */
    private Double balance;
    private String issue;
    private boolean reputable;
    private boolean retrieved;

    public OpenLoopPaymentSettings() {
    }

    public Double getBalance() {
        return balance;
    }

    public void setBalance(Double balance) {
        this.balance = balance;
    }

    public String getIssue() {
        return issue;
    }

    public void setIssue(String issue) {
        this.issue = issue;
    }

    public boolean getReputable() {
        return reputable;
    }

    public boolean getRetrieved() {
        return retrieved;
    }

    public void setRetrieved(boolean retrieved) {
        this.retrieved = retrieved;
    }
}
