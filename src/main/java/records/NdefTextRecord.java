/*
 * Parses a text record payload into its language and text, and builds an English UTF-8 payload
 * from a string.
 */
package records;

import app.data.DataProcessing;

import java.nio.charset.StandardCharsets;
import java.util.List;

import ndef.NdefRecord;

/**
 * The NFC Forum text record: a status byte, the language code, then the text
 */
public class NdefTextRecord {

    /** The well-known type "T" */
    public static final byte[] TYPE = {'T'};

    private final String language;

    private final String text;

    /**
     * Reads the status byte: bit 7 set means UTF-16 text, the low 6 bits give the language length.
     */
    public NdefTextRecord(byte[] payload) {
        // Bit 6 is ignored. Payload 02 65 6E 48 69 gives language "en" and text "Hi".
        int languageLength = payload[0] & 0x3F;
        boolean utf16 = (payload[0] & 0x80) != 0;

        language = new String(payload, 1, languageLength, StandardCharsets.US_ASCII);
        // For UTF-16, Java's decoder follows a byte-order mark if one is present and otherwise
        // reads big-endian.
        text = new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                utf16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
    }

    public String getLanguage() {
        return language;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns a UTF-8 text record in language "en".
     */
    public static NdefRecord createRecord(String text) {
        byte[] language = "en".getBytes(StandardCharsets.US_ASCII);
        // The status byte is just the language length, 2, with bit 7 clear for UTF-8, so "Hi"
        // becomes 02 65 6E 48 69.
        byte[] payload = DataProcessing.joinBytes(List.of(new byte[] {(byte) language.length}, language,
                text.getBytes(StandardCharsets.UTF_8)));

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, TYPE, new byte[0], payload);
    }

}
