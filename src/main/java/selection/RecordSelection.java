/*
 * Lists the editor kinds a record maps to, one constant per editor.
 */
package selection;

/**
 * The editor kinds a record can be opened in
 */
public class RecordSelection {

    /** The editor kind, as put in "kRecordSelection" by NdefRecord.toMap */
    public static enum SelectionKind {
        CUSTOM_URI, TEXT, ANDROID_APP, SMS, TEL, MAIL, DATA, WIFI, BLUETOOTH
    }

}
