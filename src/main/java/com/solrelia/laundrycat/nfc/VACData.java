package com.solrelia.laundrycat.nfc;

/**
 * A value-added card reader. reloadOptions bit 0: cash can be loaded; bit 1: a payment card can be
 * loaded, which needs the reader's internet connection.
 */
public class VACData extends ReaderData {
    boolean internetAvailable;
    int reloadOptions;

    public VACData(int customerId, int locationId, int status, int mode, int unit, int readerType, int numberId) {
        super(customerId, locationId, status, mode, unit, readerType, numberId);
    }

    public boolean canReloadCash() {
        return (reloadOptions & 0x01) != 0;
    }

    public boolean canReloadPaymentCard() {
        return (reloadOptions & 0x02) != 0 && internetAvailable;
    }
}
