package records;

import ndef.Charsets;

/**
 * The contact record, a vCard as MIME data
 */
public class NdefVCardRecord {

    /** The MIME type "text/vcard" */
    public static final byte[] TYPE = "text/vcard".getBytes(Charsets.DEFAULT);

}
