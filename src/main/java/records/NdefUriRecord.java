/*
 * Decodes the payload of a URI record into an expanded prefix plus the remaining text, and builds
 * such payloads back from a full URI. The constructor turns the first byte into an index into
 * PREFIXES and decodes the rest as UTF-8. The query methods all work on the two joined together.
 * createRecord maps the other way by picking the longest table entry that starts the URI.
 */
package records;

import app.data.DataProcessing;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ndef.NdefRecord;

/**
 * The NFC Forum URI record: an identifier code standing for a prefix, then the rest of the URI
 */
public class NdefUriRecord {

    /** The well-known type "U" */
    public static final byte[] TYPE = {'U'};

    /** The prefixes of the URI identifier codes 0x00 to 0x23, by code */
    private static final String[] PREFIXES = {
        "", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
        "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://",
        "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:",
        "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:",
        "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:"
    };

    /**
     * Anchored with ^, so find() can only match at index 0: a letter, then letters, digits, '+',
     * '.' or '-', up to the first colon. "example.com" has no colon and so no scheme.
     */
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");

    /**
     * Expansion of the identifier code; "" for code 0 and for any code past the end of the table.
     */
    private final String prefix;

    private final String uriValue;

    public NdefUriRecord(byte[] payload) {
        // Codes above 0x23 are reserved for future use and stand for no prefix.
        int code = payload[0] & 0xFF;
        // The & 0xFF turns the signed byte into 0 to 255, so a byte of 0xFF gives 255 and takes
        // the empty-prefix branch instead of a negative index.
        prefix = (code < PREFIXES.length) ? PREFIXES[code] : "";
        // Every byte after the code is the URI field, so a one-byte payload gives an empty
        // uriValue.
        uriValue = new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8);
    }

    /**
     * Returns the prefix of the identifier code followed by the URI field.
     */
    public String getFullUri() {
        return prefix + uriValue;
    }

    /**
     * Returns the URI field alone, without the prefix of the identifier code.
     */
    public String getUriValue() {
        return uriValue;
    }

    /**
     * Returns the scheme of the full URI in lower case with its colon, for example "tel:", or ""
     * when it has none.
     */
    public String getUriPrefix() {
        Matcher matcher = SCHEME.matcher(getFullUri());
        // "SMS:+123" gives "sms:", and "tel:+123" gives "tel:".
        return matcher.find() ? matcher.group().toLowerCase(Locale.ROOT) : "";
    }

    /**
     * True when the host of the full URI is domain or one of its subdomains.
     */
    public boolean containsDomain(String domain) {
        try {
            // URI only finds a host when the URI has an authority, so "tel:" and "mailto:" URIs
            // give a null host and false. The host is lower-cased but domain is not, so domain
            // must be given in lower case. "notexample.com" does not match "example.com", because
            // the subdomain test needs the leading dot.
            String host = new URI(getFullUri()).getHost();
            if (host == null) {
                return false;
            }
            host = host.toLowerCase(Locale.ROOT);
            return host.equals(domain) || host.endsWith("." + domain);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Returns a URI record that abbreviates the longest matching prefix.
     */
    public static NdefRecord createRecord(String fullUri) {
        int code = 0;

        for (int i = 1; i < PREFIXES.length; i++) {
            if (fullUri.startsWith(PREFIXES[i]) && PREFIXES[i].length() > PREFIXES[code].length()) {
                code = i;
            }
        }

        // The payload is the code byte, then the UTF-8 of whatever follows the chosen prefix.
        byte[] payload = DataProcessing.joinBytes(List.of(new byte[] {(byte) code},
                fullUri.substring(PREFIXES[code].length()).getBytes(StandardCharsets.UTF_8)));

        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, TYPE, new byte[0], payload);
    }

}
