/*
 * Wraps a list of NDEF records. The list is stored as given, so getRecords returns that same list
 * and any later changes to it show through.
 */
package ndef;

import java.util.List;

/**
 * The records of one NDEF message, in order
 */
public class NdefMessage {

    private final List<NdefRecord> records;

    public NdefMessage(List<NdefRecord> records) {
        this.records = records;
    }

    public List<NdefRecord> getRecords() {
        return records;
    }

    /**
     * True when the message holds at least one record.
     */
    public boolean isValid() {
        return !records.isEmpty();
    }

}
