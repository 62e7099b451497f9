/*
 * Message sent through NFCInfo's LiveData to tell screens what a reader exchange produced: a
 * content type, its reader data and a map of updates.
 */
package com.solrelia.laundrycat.nfc;

import java.util.HashMap;
import java.util.Map;

public class NFCConfirmation {
    public enum ContentType { STATUS_CONTENTS, ERROR_CONTENTS, INFO_CONTENTS }

    public ContentType contentType;
    public ReaderData readerData;
    public Map<String, Object> updates;

    public NFCConfirmation(ContentType contentType, ReaderData readerData, Map<String, Object> updates) {
        this.contentType = contentType;
        this.readerData = readerData;
        this.updates = updates;
    }

    public NFCConfirmation(NFCConfirmation other) {
        // A shallow copy: updates gets a new HashMap, so the two maps can change apart, but
        // readerData and the map's values stay shared.
        this(other.contentType, other.readerData, (other.updates == null) ? null : new HashMap<>(other.updates));
    }
}
