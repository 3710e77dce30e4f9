/*
 * Builds a MIME media record whose type is the MIME string, whose payload is the data in UTF-8,
 * and whose ID is empty.
 */
package records;

import ndef.Charsets;
import ndef.NdefRecord;

/**
 * A record of MIME-typed data
 */
public class NdefMimeRecord {

    /**
     * Returns a TNF_MIME_MEDIA record of mimeType holding data in UTF-8.
     */
    public static NdefRecord createRecord(String mimeType, String data) {
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeType.getBytes(Charsets.DEFAULT), new byte[0],
                data.getBytes(Charsets.DEFAULT));
    }

}
