package com.solrelia.laundrycat.nfc;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.solrelia.laundrycat.model.FollowUpOption;

/**
 * Reader state shared by HostAPDUService and the screens. nfcMode: 1 machine reader,
 * 2 read info, 3 paused, 10 value-added card reader.
 */
public class NFCInfo {
    private static final MutableLiveData<NFCConfirmation> nfcConfirmation = new MutableLiveData<>();

    public static int nfcMode = 0;
    public static String nfcFrame = "SELECT";
    public static ReaderData readerData;
    public static FollowUpOption followUpOption;

    public static LiveData<NFCConfirmation> getNFCConfirmation() {
        return nfcConfirmation;
    }

    // Posted, so it can be called from any thread; of several set in one step, the last is shown
    public static void setNFCConfirmation(NFCConfirmation confirmation) {
        nfcConfirmation.postValue(confirmation);
    }
}
