/*
 * Creates an external-type record with an empty ID whose payload is the package name in UTF-8; the
 * caller supplies the type rather than it being fixed to TYPE.
 */
package records;

import ndef.Charsets;
import ndef.NdefRecord;

/**
 * The Android application record, whose payload is a package name
 */
public class NdefAndroidAppRecord {

    /** The external type "android.com:pkg" */
    public static final byte[] TYPE = "android.com:pkg".getBytes(Charsets.DEFAULT);

    /**
     * Returns a TNF_EXTERNAL record of type holding packageName.
     */
    public static NdefRecord createRecord(byte[] type, String packageName) {
        return new NdefRecord(NdefRecord.TNF_EXTERNAL, type, new byte[0], packageName.getBytes(Charsets.DEFAULT));
    }

}
