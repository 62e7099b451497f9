package com.solrelia.laundrycat.nfc;

/**
 * What a reader told about itself. Ids are formatted as the database and the portal write them:
 * plain decimal.
 */
public abstract class ReaderData {
    public int customerId;
    public int locationId;
    public int readerType;
    public int numberId;

    public ReaderData(int customerId, int locationId, int status, int mode, int unit, int readerType, int numberId) {
        this.customerId = customerId;
        this.locationId = locationId;
        this.readerType = readerType;
        this.numberId = numberId;
    }

    public String formattedCustomerId() {
        return Integer.toString(customerId);
    }

    public String formattedLocationId() {
        return Integer.toString(locationId);
    }

    public String formattedNumberId() {
        return Integer.toString(numberId);
    }
}
