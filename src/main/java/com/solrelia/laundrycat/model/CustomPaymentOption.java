/*
 * Plain mutable bean for one custom payment option. The public no-argument constructor and one
 * getter and setter per field let a bean mapper build it from property names. It holds no logic.
 */
package com.solrelia.laundrycat.model;

/**
 * One entry of a config's customPaymentOptions: type "open" (open-loop account) or "closed".
 */
public class CustomPaymentOption {
    private String id;
    private String text;
    private String type;
    private String logo;
    /**
     * This is a primitive, so an option whose source data lacks the value reads as false rather
     * than null.
     */
    private boolean enabled;

    public CustomPaymentOption() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
