/*
 * Wraps one NDEF record (type name format, chunk flag, type, ID and payload bytes) and interprets
 * it for display, persistence and editing. getPayloadType is the hub: it classifies the record
 * from its tnf and type bytes, and for well-known URI records also from the URI prefix and domain.
 * isValid, isLinkType, isSimpleUrl, getTypeName, getValue, getDisplayValue and toMap all switch on
 * that result. Payload contents are read through the record helper classes, which are rebuilt from
 * the payload on each call, so no parsed state is cached. toJson and fromJson round-trip the raw
 * fields, while toMap rebuilds a fresh record through the helpers' factory methods and packs it
 * with editor fields.
 */
package ndef;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.data.DataProcessing;
import app.data.MailUriParser;

import java.util.Arrays;
import java.util.HashMap;

import resources.ResourceStrings;
import records.NdefAndroidAppRecord;
import records.NdefBluetoothRecord;
import records.NdefMimeRecord;
import records.NdefTextRecord;
import records.NdefUriRecord;
import records.NdefVCardRecord;
import records.NdefWifiRecord;
import selection.RecordSelection;

public class NdefRecord {

    /** The chunked flag */
    private boolean chunked;

    /**
     * Chunked plays no part in classification or display. In this class it is only set by the
     * constructors and carried through toJson and fromJson.
     */
    public boolean isChunked() {
        return chunked;
    }

    /** The type name format */
    private byte tnf;

    public byte getTnf() {
        return tnf;
    }

    /** tnf: Payload is empty (zero length). Value: 0x00 */
    public static final byte TNF_EMPTY = 0x00;

    /** tnf: NFC Forum well-known type. Value: 0x01 */
    public static final byte TNF_WELL_KNOWN = 0x01;

    /** tnf: Media-type as defined in RFC 2046. Value: 0x02 */
    public static final byte TNF_MIME_MEDIA = 0x02;

    /** tnf: Absolute URI as defined in RFC 3986. Value: 0x03 */
    public static final byte TNF_ABSOLUTE_URI = 0x03;

    /** tnf: NFC Forum external type. Value: 0x04 */
    public static final byte TNF_EXTERNAL = 0x04;

    /** tnf: 0x05 */
    public static final byte TNF_UNKNOWN = 0x05;

    /** tnf: Unchanged. Value: 0x06 */
    public static final byte TNF_UNCHANGED = 0x06;

    /** tnf: 0x07 */
    public static final byte TNF_RESERVED = 0x07;

    /** The record type */
    private byte[] type;

    /**
     * getPayloadType compares these bytes with Arrays.equals. The stored array itself is returned,
     * so a caller that changes it can change the record's classification.
     */
    public byte[] getType() {
        return type;
    }

    /** The optional ID */
    private byte[] id;

    public byte[] getId() {
        return id;
    }

    /** The payload */
    private byte[] payload;

    /**
     * Returns the stored array, not a copy, so writing to it changes what each interpreting method
     * sees on its next call.
     */
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Renders all payload bytes as hex through DataProcessing.encodeHex, whatever the payload
     * type.
     */
    public String getPayloadString() {
        return DataProcessing.encodeHex(payload);
    }

    /**
     * Reads payload.length directly, so the record must have a non-null payload. toMap calls this
     * on each record it rebuilds to fill kRecordSize.
     */
    public int getPayloadLength() {
        return payload.length;
    }

    /**
     * Property names used by toJson and fromJson. If one is renamed, JSON written earlier no
     * longer restores that field, and fromJson falls back to the default for it.
     */
    public static final String KEY_CHUNKED = "kChunked";
    public static final String KEY_TNF = "kTnf";
    public static final String KEY_TYPE = "kType";
    public static final String KEY_ID = "kId";
    public static final String KEY_PAYLOAD = "kPayload";

    /**
     * Stores the three arrays by reference without checking them. A null type makes getPayloadType
     * return UNKNOWN, and id may be null. getValue and getDisplayValue decode payload in each
     * branch without a null check.
     */
    public NdefRecord(byte tnf, boolean chunked, byte[] type, byte[] id, byte[] payload) {
        this.tnf = tnf;
        this.chunked = chunked;
        this.type = type;
        this.id = id;
        this.payload = payload;
    }

    /**
     * Convenience form for unchunked records; equivalent to passing false for chunked.
     */
    public NdefRecord(byte tnf, byte[] type, byte[] id, byte[] payload) {
        this(tnf, false, type, id, payload);
    }

    /**
     * The checks are ordered so that getPayloadType, which may build an NdefUriRecord from the
     * payload, runs only once the payload is known to be non-null and non-empty. A record with an
     * empty payload is invalid whatever its type. So is one whose tnf and type give UNKNOWN, for
     * example a well-known record whose type matches neither the text nor the URI type.
     */
    public boolean isValid() {
        return payload != null && payload.length > 0 && getPayloadType() != PayloadType.UNKNOWN;
    }

    /**
     * Starts from TNF_NAME_UNKNOWN, so values without a case, such as TNF_RESERVED or any byte
     * outside 0x00 to 0x06, also come back as "Unknown". By name alone they are indistinguishable
     * from TNF_UNKNOWN.
     */
    public String getTnfName() {
        String tnfString = TNF_NAME_UNKNOWN;

        switch (tnf) {
            case TNF_EMPTY: {
                tnfString = TNF_NAME_EMPTY;
                break;
            } case TNF_WELL_KNOWN: {
                tnfString = TNF_NAME_WELL_KNOWN;
                break;
            } case TNF_MIME_MEDIA: {
                tnfString = TNF_NAME_MEDIA;
                break;
            } case TNF_ABSOLUTE_URI: {
                tnfString = TNF_NAME_ABSOLUTE_URI;
                break;
            } case TNF_EXTERNAL: {
                tnfString = TNF_NAME_EXTERNAL;
                break;
            } case TNF_UNKNOWN: {
                tnfString = TNF_NAME_UNKNOWN;
                break;
            } case TNF_UNCHANGED: {
                tnfString = TNF_NAME_UNCHANGED;
                break;
            } default: {
                break;
            }
        }

        return tnfString;
    }

    /**
     * Picks the suffix by comparing the name from getTnfName against the TNF_NAME_ constants. The
     * result is the name, a space and the hex value in parentheses. Four of the names also get a
     * newline and a line citing the defining RFCs. Example: tnf 0x00 yields "Empty (0x00)" with no
     * second line.
     */
    public String getTnfDescription() {
        String tnfString = getTnfName();

        if (TNF_NAME_EMPTY.equals(tnfString)) {
            tnfString = tnfString + " (0x00)";
        } else if (TNF_NAME_WELL_KNOWN.equals(tnfString)) {
            tnfString = tnfString + " (0x01)\nDefined by RFC 2141, RFC 3986";
        } else if (TNF_NAME_MEDIA.equals(tnfString)) {
            tnfString = tnfString + " (0x02)\nDefined by RFC 2046";
        } else if (TNF_NAME_ABSOLUTE_URI.equals(tnfString)) {
            tnfString = tnfString + " (0x03)\nDefined by RFC 3986";
        } else if (TNF_NAME_EXTERNAL.equals(tnfString)) {
            tnfString = tnfString + " (0x04)\nDefined by RFC 2141, RFC 3986";
        } else if (TNF_NAME_UNKNOWN.equals(tnfString)) {
            tnfString = tnfString + " (0x05)";
        } else if (TNF_NAME_UNCHANGED.equals(tnfString)) {
            tnfString = tnfString + " (0x06)";
        }

        return tnfString;
    }

    /**
     * Display names returned by getTnfName and matched with equals in getTnfDescription. Both
     * methods go through these constants, so editing a string here keeps the two in step.
     */
    public static final String TNF_NAME_EMPTY = "Empty";
    public static final String TNF_NAME_WELL_KNOWN = "NFC Well Known";
    public static final String TNF_NAME_MEDIA = "Media";
    public static final String TNF_NAME_ABSOLUTE_URI = "Absolute URI";
    public static final String TNF_NAME_EXTERNAL = "NFC External";
    public static final String TNF_NAME_UNKNOWN = "Unknown";
    public static final String TNF_NAME_UNCHANGED = "Unchanged";

    /**
     * Classification produced by getPayloadType. TEXT, URI and the scheme- or domain-derived
     * values come from well-known records. WIFI, BLUETOOTH, VCARD and DATA come from media-type
     * records, ANDROID_PKG and EXTERNAL from external records, and UNKNOWN from anything else.
     */
    public static enum PayloadType {
        UNKNOWN, URI, TEXT, ANDROID_PKG, EXTERNAL, SMS, TEL, MAIL, FILE, GEO, VCARD, WIFI, BLUETOOTH, DATA,
        FACEBOOK, TWITTER, GOOGLEPLUS, LINKEDIN, PINTEREST, INSTAGRAM, DRIBBBLE, FLICKR, TUMBLR, GITHUB, SLACK, SKYPE,
        SNAPCHAT, REDDIT, SOUNDCLOUD, STEAM, TWITCH, BITCOIN
    }

    /**
     * Classifies by tnf first and type bytes second. For well-known URI records it then refines
     * the result by URI prefix and domain, and the first matching test wins. The result is
     * recomputed on each call, including a fresh NdefUriRecord for URI records, so each caller
     * that switches on it pays that cost each time.
     */
    public PayloadType getPayloadType() {
        PayloadType payloadType = PayloadType.UNKNOWN;

        // Without type bytes no branch applies and the record stays UNKNOWN. The same happens for
        // TNF_EMPTY, TNF_ABSOLUTE_URI, TNF_UNKNOWN, TNF_UNCHANGED and TNF_RESERVED, which have no
        // branch below.
        if (type != null) {
            // Arrays.equals compares contents, so a type array equal byte for byte to
            // NdefTextRecord.TYPE matches even though it is a different array object.
            if (tnf == TNF_WELL_KNOWN && Arrays.equals(type, NdefTextRecord.TYPE)) {
                payloadType = PayloadType.TEXT;
            } else if (tnf == TNF_WELL_KNOWN && Arrays.equals(type, NdefUriRecord.TYPE)) {
                payloadType = PayloadType.URI;

                NdefUriRecord ndefURI = new NdefUriRecord(payload);
                String uriHeader = ndefURI.getUriPrefix();

                // Checking payload type here
                if ("sms:".equals(uriHeader)) {
                    payloadType = PayloadType.SMS;
                } else if ("tel:".equals(uriHeader)) {
                    payloadType = PayloadType.TEL;
                } else if ("mailto:".equals(uriHeader)) {
                    payloadType = PayloadType.MAIL;
                } else if ("file:".equals(uriHeader)) {
                    payloadType = PayloadType.FILE;
                } else if ("geo:".equals(uriHeader)) {
                    payloadType = PayloadType.GEO;
                } else if ("skype:".equals(uriHeader)) {
                    payloadType = PayloadType.SKYPE;
                } else if ("bitcoin:".equals(uriHeader)) {
                    payloadType = PayloadType.BITCOIN;
                } else if (ndefURI.containsDomain("facebook.com")) {
                    payloadType = PayloadType.FACEBOOK;
                } else if (ndefURI.containsDomain("twitter.com")) {
                    payloadType = PayloadType.TWITTER;
                } else if (ndefURI.containsDomain("plus.google.com")) {
                    payloadType = PayloadType.GOOGLEPLUS;
                } else if (ndefURI.containsDomain("linkedin.com")) {
                    payloadType = PayloadType.LINKEDIN;
                } else if (ndefURI.containsDomain("pinterest.com")) {
                    payloadType = PayloadType.PINTEREST;
                } else if (ndefURI.containsDomain("instagram.com")) {
                    payloadType = PayloadType.INSTAGRAM;
                } else if (ndefURI.containsDomain("dribbble.com")) {
                    payloadType = PayloadType.DRIBBBLE;
                } else if (ndefURI.containsDomain("flickr.com")) {
                    payloadType = PayloadType.FLICKR;
                } else if (ndefURI.containsDomain("tumblr.com")) {
                    payloadType = PayloadType.TUMBLR;
                } else if (ndefURI.containsDomain("github.com")) {
                    payloadType = PayloadType.GITHUB;
                } else if (ndefURI.containsDomain("slack.com")) {
                    payloadType = PayloadType.SLACK;
                } else if (ndefURI.containsDomain("snapchat.com")) {
                    payloadType = PayloadType.SNAPCHAT;
                } else if (ndefURI.containsDomain("reddit.com")) {
                    payloadType = PayloadType.REDDIT;
                } else if (ndefURI.containsDomain("soundcloud.com")) {
                    payloadType = PayloadType.SOUNDCLOUD;
                } else if (ndefURI.containsDomain("steamcommunity.com")) {
                    payloadType = PayloadType.STEAM;
                } else if (ndefURI.containsDomain("twitch.tv")) {
                    payloadType = PayloadType.TWITCH;
                }
            } else if (tnf == TNF_MIME_MEDIA) {
                // Media-type records are matched on their whole type bytes. Any type equal to none
                // of the three known ones becomes DATA rather than UNKNOWN, so a media-type record
                // with type bytes is never UNKNOWN.
                if (Arrays.equals(type, NdefWifiRecord.TYPE)) {
                    payloadType = PayloadType.WIFI;
                } else if (Arrays.equals(type, NdefBluetoothRecord.TYPE)) {
                    payloadType = PayloadType.BLUETOOTH;
                } else if (Arrays.equals(type, NdefVCardRecord.TYPE)) {
                    payloadType = PayloadType.VCARD;
                } else {
                    payloadType = PayloadType.DATA;
                }
            } else if (tnf == TNF_EXTERNAL) {
                // External records become ANDROID_PKG only for the exact NdefAndroidAppRecord.TYPE
                // bytes, and EXTERNAL otherwise.
                if (Arrays.equals(type, NdefAndroidAppRecord.TYPE)) {
                    payloadType = PayloadType.ANDROID_PKG;
                } else {
                    payloadType = PayloadType.EXTERNAL;
                }
            }
        }

        return payloadType;
    }

    /**
     * True for plain URIs, for the scheme types TEL, SMS, MAIL, FILE and SKYPE, and for the
     * social-domain types in the list. GEO and BITCOIN are not listed and return false, as do all
     * non-URI types.
     */
    public boolean isLinkType() {
        boolean contain = false;

        PayloadType type = getPayloadType();

        switch (type) {
            case URI:
            case TEL:
            case SMS:
            case MAIL:
            case FILE:
            case FACEBOOK:
            case TWITTER:
            case GOOGLEPLUS:
            case LINKEDIN:
            case PINTEREST:
            case INSTAGRAM:
            case DRIBBBLE:
            case FLICKR:
            case TUMBLR:
            case GITHUB:
            case SLACK:
            case SKYPE:
            case SNAPCHAT:
            case REDDIT:
            case SOUNDCLOUD:
            case STEAM:
            case TWITCH:
                contain = true;
                break;
            default:
                break;
        }

        return contain;
    }

    /**
     * Narrower than isLinkType: only plain URIs and domain-matched types count. The scheme-derived
     * types TEL, SMS, MAIL, FILE, SKYPE, GEO and BITCOIN all return false.
     */
    public boolean isSimpleUrl() {
        boolean isSimpleURL = false;

        PayloadType type = getPayloadType();

        switch (type) {
            case URI:
            case FACEBOOK:
            case TWITTER:
            case GOOGLEPLUS:
            case LINKEDIN:
            case PINTEREST:
            case INSTAGRAM:
            case DRIBBBLE:
            case FLICKR:
            case TUMBLR:
            case GITHUB:
            case SLACK:
            case SNAPCHAT:
            case REDDIT:
            case SOUNDCLOUD:
            case STEAM:
            case TWITCH:
                isSimpleURL = true;
                break;
            default:
                break;
        }

        return isSimpleURL;
    }

    /**
     * Returns a short label for the payload type. The types without a case, EXTERNAL and UNKNOWN,
     * keep the initial "Unknown".
     */
    public String getTypeName() {
        String type = "Unknown";

        PayloadType payloadType = getPayloadType();

        switch (payloadType) {
            case TEXT: {
                type = "Text";

                NdefTextRecord ndefText = new NdefTextRecord(payload);
                String lang = ndefText.getLanguage();

                // The language from the text record is appended in parentheses when present, so a
                // language of "en" gives "Text (en)".
                if (lang != null && !lang.isEmpty()) {
                    type = type + " (" + lang + ")";
                }

                break;
            } case URI: {
                type = "URI";

                NdefUriRecord ndefURI = new NdefUriRecord(payload);
                String uri = ndefURI.getUriPrefix();

                // For a plain URI the label becomes the prefix string itself. It falls back to
                // "URI" only when the prefix is null or empty.
                if (uri != null && !uri.isEmpty()) {
                    type = uri;
                }

                break;
            } case ANDROID_PKG: {
                type = "Android App";
                break;
            } case MAIL: {
                type = "Mail";
                break;
            } case SMS: {
                type = "Sms";
                break;
            } case TEL: {
                type = "Tel";
                break;
            } case FILE: {
                type = "File";
                break;
            } case GEO: {
                type = "Geo";
                break;
            } case VCARD: {
                type = "Contact";
                break;
            } case WIFI: {
                type = "WiFi";
                break;
            } case BLUETOOTH: {
                type = "Bluetooth";
                break;
            } case SKYPE: {
                type = "Skype";
                break;
            } case FACEBOOK: {
                type = "Facebook";
                break;
            } case TWITTER: {
                type = "Twitter";
                break;
            } case GOOGLEPLUS: {
                type = "Google +";
                break;
            } case INSTAGRAM: {
                type = "Instagram";
                break;
            } case LINKEDIN: {
                type = "Linkedin";
                break;
            } case PINTEREST: {
                type = "Pinterest";
                break;
            } case DRIBBBLE: {
                type = "Dribbble";
                break;
            } case FLICKR: {
                type = "Flickr";
                break;
            } case TUMBLR: {
                type = "Tumblr";
                break;
            } case GITHUB: {
                type = "GitHub";
                break;
            } case SLACK: {
                type = "Slack";
                break;
            } case SNAPCHAT: {
                type = "Snapchat";
                break;
            } case REDDIT: {
                type = "Reddit";
                break;
            } case SOUNDCLOUD: {
                type = "Soundcloud";
                break;
            } case STEAM: {
                type = "Steam";
                break;
            } case TWITCH: {
                type = "Twitch";
                break;
            } case BITCOIN: {
                type = "Bitcoin";
                break;
            } case DATA: {
                type = "Data";

                byte[] contentType = getType();

                // The type bytes are decoded with Charsets.DEFAULT and appended, so a type of
                // text/plain yields "Data (text/plain)". A null or empty type leaves just "Data".
                if (contentType != null && contentType.length > 0) {
                    type = type + " (" + new String(contentType, Charsets.DEFAULT) + ")";
                }

                break;
            } default: {
                break;
            }
        }

        return type;
    }

    /**
     * Returns the payload content in raw form. The URI family is taken from
     * NdefUriRecord.getUriValue, where getDisplayValue uses getFullUri. EXTERNAL and DATA decode
     * the payload whole as text, exactly like the default branch.
     */
    public String getValue() {
        String value = "";

        PayloadType payloadType = getPayloadType();

        switch (payloadType) {
            case TEXT: {
                // NdefTextRecord parses the payload and returns only the text, without the
                // language shown by getTypeName.
                NdefTextRecord ndefText = new NdefTextRecord(payload);
                value = ndefText.getText();

                break;
            } case URI: // Fall through
            case MAIL: // Fall through
            case TEL: // Fall through
            case SMS: // Fall through
            case GEO: // Fall through
            case FILE: // Fall through
            case BITCOIN: // Fall through
            case FACEBOOK: // Fall through
            case TWITTER: // Fall through
            case GOOGLEPLUS: // Fall through
            case LINKEDIN: // Fall through
            case PINTEREST: // Fall through
            case INSTAGRAM: // Fall through
            case FLICKR: // Fall through
            case TUMBLR: // Fall through
            case GITHUB: // Fall through
            case SLACK: // Fall through
            case SKYPE: // Fall through
            case SNAPCHAT: // Fall through
            case REDDIT: // Fall through
            case SOUNDCLOUD: // Fall through
            case STEAM: // Fall through
            case TWITCH: // Fall through
            case DRIBBBLE: {
                NdefUriRecord ndefURI = new NdefUriRecord(payload);
                value = ndefURI.getUriValue();
                break;
            } case ANDROID_PKG: // Fall through
            case VCARD: {
                // Android package and vCard payloads are decoded whole with Charsets.DEFAULT, with
                // no further parsing.
                value = new String(payload, Charsets.DEFAULT);
                break;
            } case EXTERNAL: {
                value = new String(payload, Charsets.DEFAULT);
                break;
            } case WIFI: {
                // NdefWifiRecord parses the payload and supplies the four strings used below.
                NdefWifiRecord ndefWiFi = new NdefWifiRecord(payload);

                String ssid = ndefWiFi.getSsid();
                String authenticationType = ndefWiFi.getAuthenticationType();
                String encryptionType = ndefWiFi.getEncryptionType();
                String password = ndefWiFi.getPassword();

                // Each Wi-Fi field becomes one "Label: value" line only when it is non-null and
                // non-empty. The lines always come in the order name, authentication, encryption,
                // password.
                if (ssid != null && !ssid.isEmpty()) {
                    value = value + "Network Name: " + ssid + "\n";
                }
                if (authenticationType != null && !authenticationType.isEmpty()) {
                    value = value + "Authentication Type: " + authenticationType + "\n";
                }
                if (encryptionType != null && !encryptionType.isEmpty()) {
                    value = value + "Encryption Type: " + encryptionType + "\n";
                }
                if (password != null && !password.isEmpty()) {
                    value = value + "Password: " + password + "\n";
                }

                // trim removes the newline left after the last line, so a record with only an SSID
                // of Home yields exactly "Network Name: Home". With none of the four fields set,
                // the value is empty.
                value = value.trim();

                break;
            } case BLUETOOTH: {
                NdefBluetoothRecord ndefBluetooth = new NdefBluetoothRecord(payload);
                // Bluetooth records show only the MAC address the helper extracts from the
                // payload.
                value = ndefBluetooth.getMacAddress();
                break;
            } case DATA: {
                value = new String(payload, Charsets.DEFAULT);

                break;
            } default: {
                // UNKNOWN records land here, and their payload is decoded whole as text.
                value = new String(payload, Charsets.DEFAULT);
                break;
            }
        }

        return value;
    }

    /**
     * Has the same branches as getValue with two differences. URI-family records show
     * NdefUriRecord.getFullUri. EXTERNAL and DATA reach the default text decoding instead of their
     * own identical cases.
     */
    public String getDisplayValue() {
        String value = "";

        PayloadType payloadType = getPayloadType();

        switch (payloadType) {
            case TEXT: {
                NdefTextRecord ndefText = new NdefTextRecord(payload);
                value = ndefText.getText();

                break;
            } case URI: // Fall through
            case MAIL: // Fall through
            case TEL: // Fall through
            case SMS: // Fall through
            case GEO: // Fall through
            case FILE: // Fall through
            case BITCOIN: // Fall through
            case FACEBOOK: // Fall through
            case TWITTER: // Fall through
            case GOOGLEPLUS: // Fall through
            case LINKEDIN: // Fall through
            case PINTEREST: // Fall through
            case INSTAGRAM: // Fall through
            case FLICKR: // Fall through
            case TUMBLR: // Fall through
            case GITHUB: // Fall through
            case SLACK: // Fall through
            case SKYPE: // Fall through
            case SNAPCHAT: // Fall through
            case REDDIT: // Fall through
            case SOUNDCLOUD: // Fall through
            case STEAM: // Fall through
            case TWITCH: // Fall through
            case DRIBBBLE: {
                NdefUriRecord ndefURI = new NdefUriRecord(payload);
                value = ndefURI.getFullUri();

                break;
            } case ANDROID_PKG: // Fall through
            case VCARD: {
                value = new String(payload, Charsets.DEFAULT);
                break;
            } case WIFI: {
                NdefWifiRecord ndefWiFi = new NdefWifiRecord(payload);

                String ssid = ndefWiFi.getSsid();
                String authenticationType = ndefWiFi.getAuthenticationType();
                String encryptionType = ndefWiFi.getEncryptionType();
                String password = ndefWiFi.getPassword();

                if (ssid != null && !ssid.isEmpty()) {
                    value = value + "Network Name: " + ssid + "\n";
                }
                if (authenticationType != null && !authenticationType.isEmpty()) {
                    value = value + "Authentication Type: " + authenticationType + "\n";
                }
                if (encryptionType != null && !encryptionType.isEmpty()) {
                    value = value + "Encryption Type: " + encryptionType + "\n";
                }
                if (password != null && !password.isEmpty()) {
                    value = value + "Password: " + password + "\n";
                }

                value = value.trim();

                break;
            } case BLUETOOTH: {
                NdefBluetoothRecord ndefBluetooth = new NdefBluetoothRecord(payload);
                value = ndefBluetooth.getMacAddress();
                break;
            } default: {
                value = new String(payload, Charsets.DEFAULT);
                break;
            }
        }

        return value;
    }

    /* Json Methods */

    public JsonObject toJson() {
        // Each byte becomes one JSON array element holding a signed number from -128 to 127. A
        // null array is left out entirely. An empty array is written as [], which fromJson turns
        // back into a zero-length array rather than null.
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(KEY_TNF, tnf);
        jsonObject.addProperty(KEY_CHUNKED, chunked);

        if (type != null) {
            JsonArray jsonArrayType = new JsonArray();

            for (byte typeB : type) {
                jsonArrayType.add(typeB);
            }

            jsonObject.add(KEY_TYPE, jsonArrayType);
        }

        if (id != null) {
            JsonArray jsonArrayId = new JsonArray();

            for (byte idB : id) {
                jsonArrayId.add(idB);
            }

            jsonObject.add(KEY_ID, jsonArrayId);
        }

        if (payload != null) {
            JsonArray jsonArrayPayload = new JsonArray();

            for (byte payloadB : payload) {
                jsonArrayPayload.add(payloadB);
            }

            jsonObject.add(KEY_PAYLOAD, jsonArrayPayload);
        }

        return jsonObject;
    }

    /**
     * Inverse of toJson: restores each field that is present and uses defaults for missing keys,
     * namely TNF_EMPTY, not chunked, and null for the three arrays. A null argument yields null
     * instead of a record. Each array element is read with getAsByte, so JSON produced by toJson
     * restores the same bytes.
     */
    public static NdefRecord fromJson(JsonObject jsonObject) {
        NdefRecord record = null;

        if (jsonObject != null) {
            byte tnf = TNF_EMPTY;
            byte[] type = null;
            byte[] id = null;
            byte[] payload = null;
            boolean chunked = false;

            if (jsonObject.has(KEY_TNF)) {
                tnf = jsonObject.get(KEY_TNF).getAsByte();
            }

            if (jsonObject.has(KEY_CHUNKED)) {
                chunked = jsonObject.get(KEY_CHUNKED).getAsBoolean();
            }

            // Each of these values must be a JSON array. Gson's getAsJsonArray throws
            // IllegalStateException for any other element type, and nothing here catches it.
            if (jsonObject.has(KEY_TYPE)) {
                JsonArray jsonArrayType = jsonObject.get(KEY_TYPE).getAsJsonArray();

                type = new byte[jsonArrayType.size()];

                for (int i = 0; i < jsonArrayType.size(); i++) {
                    type[i] = jsonArrayType.get(i).getAsByte();
                }
            }

            if (jsonObject.has(KEY_ID)) {
                JsonArray jsonArrayId = jsonObject.get(KEY_ID).getAsJsonArray();

                id = new byte[jsonArrayId.size()];

                for (int i = 0; i < jsonArrayId.size(); i++) {
                    id[i] = jsonArrayId.get(i).getAsByte();
                }
            }

            if (jsonObject.has(KEY_PAYLOAD)) {
                JsonArray jsonArrayPayload = jsonObject.get(KEY_PAYLOAD).getAsJsonArray();

                payload = new byte[jsonArrayPayload.size()];

                for (int i = 0; i < jsonArrayPayload.size(); i++) {
                    payload[i] = jsonArrayPayload.get(i).getAsByte();
                }
            }

            // The full constructor is used so that the chunked flag survives the round trip.
            record = new NdefRecord(tnf, chunked, type, id, payload);
        }

        return record;
    }

    /**
     * Rebuilds an equivalent record through the helper classes' createRecord factories and returns
     * it with editor data under string keys: kRecordSelection, kRecordDescription, kRecordObject,
     * kRecordSize, and one to four kRecordField entries depending on type. Returns null for
     * EXTERNAL and UNKNOWN records, and for mail URIs that cannot be parsed or have no recipient.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> myMap = new HashMap<>();

        PayloadType payloadType = getPayloadType();

        switch (payloadType) {
            // All URI-family types except SMS, TEL and MAIL are saved back as CUSTOM_URI. The full
            // URI serves as both the description and the single field.
            case URI: // Fall through
            case GEO: // Fall through
            case FILE: // Fall through
            case BITCOIN: // Fall through
            case FACEBOOK: // Fall through
            case TWITTER: // Fall through
            case GOOGLEPLUS: // Fall through
            case LINKEDIN: // Fall through
            case PINTEREST: // Fall through
            case INSTAGRAM: // Fall through
            case FLICKR: // Fall through
            case TUMBLR: // Fall through
            case GITHUB: // Fall through
            case SLACK: // Fall through
            case SKYPE: // Fall through
            case SNAPCHAT: // Fall through
            case REDDIT: // Fall through
            case SOUNDCLOUD: // Fall through
            case STEAM: // Fall through
            case TWITCH: // Fall through
            case DRIBBBLE: {
                NdefUriRecord ndefURI = new NdefUriRecord(payload);
                String value = ndefURI.getFullUri();
                // A fresh record is built from the full URI rather than reusing this one, and
                // kRecordSize reports that new record's payload length.
                NdefRecord uriRecord = NdefUriRecord.createRecord(value);

                myMap.put("kRecordSelection", RecordSelection.SelectionKind.CUSTOM_URI);
                myMap.put("kRecordDescription", value);
                myMap.put("kRecordObject", uriRecord);
                myMap.put("kRecordSize", uriRecord.getPayloadLength());
                myMap.put("kRecordField1", value);

                break;
            } case TEXT: {
                NdefTextRecord ndefText = new NdefTextRecord(payload);
                String value = ndefText.getText();
                NdefRecord textRecord = NdefTextRecord.createRecord(value);

                myMap.put("kRecordSelection", RecordSelection.SelectionKind.TEXT);
                myMap.put("kRecordDescription", value);
                myMap.put("kRecordObject", textRecord);
                myMap.put("kRecordSize", textRecord.getPayloadLength());
                myMap.put("kRecordField1", value);

                break;
            } case ANDROID_PKG: {
                String value = new String(payload, Charsets.DEFAULT);
                NdefRecord pkgRecord = NdefAndroidAppRecord.createRecord(NdefAndroidAppRecord.TYPE, value);

                myMap.put("kRecordSelection", RecordSelection.SelectionKind.ANDROID_APP);
                myMap.put("kRecordDescription", value);
                myMap.put("kRecordObject", pkgRecord);
                myMap.put("kRecordSize", pkgRecord.getPayloadLength());
                myMap.put("kRecordField1", value);

                break;
            } case SMS: {
                NdefUriRecord ndefSms = new NdefUriRecord(payload);
                String value = ndefSms.getFullUri();
                NdefRecord smsRecord = NdefUriRecord.createRecord(value);

                // substring(4) drops the four-character "sms:" prefix and requires the full URI to
                // start with it. For example, "sms:5550100?body=Hi" leaves "5550100?body=Hi".
                String mTextTo = value.substring(4);
                String mTextMessage = "";
                // Everything after the first "?body=" is the message, and the +6 skips those six
                // characters. In the example, the recipient becomes "5550100", the message "Hi",
                // and the description "5550100\nHi". Without "?body=" the whole remainder is the
                // recipient and the message stays empty.
                int posBody = mTextTo.indexOf("?body=");

                if (posBody >= 0) {
                    mTextMessage = mTextTo.substring(posBody + 6);
                    mTextTo = mTextTo.substring(0, posBody);
                }

                String mTextDescription = mTextTo;

                if (!mTextMessage.isEmpty()) {
                    mTextDescription += "\n" + mTextMessage;
                }

                myMap.put("kRecordSelection", RecordSelection.SelectionKind.SMS);
                myMap.put("kRecordDescription", mTextDescription);
                myMap.put("kRecordObject", smsRecord);
                myMap.put("kRecordSize", smsRecord.getPayloadLength());
                myMap.put("kRecordField1", mTextTo);
                myMap.put("kRecordField2", mTextMessage);

                break;
            } case TEL: {
                NdefUriRecord ndefTel = new NdefUriRecord(payload);
                // The URI is lowercased before each "tel:" occurrence is removed, so uppercase
                // "TEL:" is stripped too and any letters in the number come out lowercase. For
                // example, "tel:+15550100" gives "+15550100". That stripped value is stored in the
                // map, while the rebuilt record gets the "tel:" prefix back.
                String value = ndefTel.getFullUri().toLowerCase();
                value = value.replace("tel:", "");
                NdefRecord telRecord = NdefUriRecord.createRecord("tel:" + value);

                myMap.put("kRecordSelection", RecordSelection.SelectionKind.TEL);
                myMap.put("kRecordDescription", value);
                myMap.put("kRecordObject", telRecord);
                myMap.put("kRecordSize", telRecord.getPayloadLength());
                myMap.put("kRecordField1", value);

                break;
            } case MAIL: {
                NdefUriRecord ndefMail = new NdefUriRecord(payload);
                String mailUri = ndefMail.getFullUri();

                // MailUriParser.parse splits the mailto URI. The record is kept only when parsing
                // succeeds and yields a recipient; otherwise the whole map becomes null.
                MailUriParser urlParser = MailUriParser.parse(mailUri);

                if (urlParser != null) {
                    String mTo = urlParser.getTo();

                    if (mTo != null) {
                        String mObject = urlParser.getParameter("subject");
                        String mMessage = urlParser.getParameter("body");
                        // Subject and body are appended on their own lines only when non-empty.
                        // They still go into kRecordField2 and kRecordField3 as returned, which
                        // may be null; HashMap accepts null values.
                        String mDescription = mTo;

                        if (mObject != null && !mObject.isEmpty()) {
                            mDescription += "\n" + mObject;
                        }
                        if (mMessage != null && !mMessage.isEmpty()) {
                            mDescription += "\n" + mMessage;
                        }

                        // Unlike the SMS and TEL branches, the rebuilt mail record uses the full
                        // URI unchanged.
                        NdefRecord mailRecord = NdefUriRecord.createRecord(mailUri);

                        myMap.put("kRecordSelection", RecordSelection.SelectionKind.MAIL);
                        myMap.put("kRecordDescription", mDescription);
                        myMap.put("kRecordObject", mailRecord);
                        myMap.put("kRecordSize", mailRecord.getPayloadLength());
                        myMap.put("kRecordField1", mTo);
                        myMap.put("kRecordField2", mObject);
                        myMap.put("kRecordField3", mMessage);

                    } else {
                        myMap = null;
                    }

                } else {
                    myMap = null;
                }

                break;
            } case VCARD: // Fall through
            case DATA: {
                // vCard and generic media records are both saved back as SelectionKind.DATA
                // through NdefMimeRecord. Field 1 is the type string, empty when the type bytes
                // are null or empty. Field 2 is the payload decoded as text, and the description
                // puts the two on separate lines.
                String mType = "";
                byte[] contentType = getType();

                if (contentType != null && contentType.length > 0) {
                    mType = new String(contentType, Charsets.DEFAULT);
                }

                String mData = new String(payload, Charsets.DEFAULT);
                NdefRecord dataRecord = NdefMimeRecord.createRecord(mType, mData);

                myMap.put("kRecordSelection", RecordSelection.SelectionKind.DATA);
                myMap.put("kRecordDescription", mType + "\n" + mData);
                myMap.put("kRecordObject", dataRecord);
                myMap.put("kRecordSize", dataRecord.getPayloadLength());
                myMap.put("kRecordField1", mType);
                myMap.put("kRecordField2", mData);

                break;
            } case WIFI: {
                NdefWifiRecord ndefWiFi = new NdefWifiRecord(payload);

                String ssid = ndefWiFi.getSsid();
                String password = ndefWiFi.getPassword();
                byte[] auth = ndefWiFi.getAuthenticationTypeBytes();
                byte[] enc = ndefWiFi.getEncryptionTypeBytes();

                String mAuthType;
                String mEncType;

                // The raw authentication bytes are matched against the NdefWifiRecord constants to
                // pick a localized name by index from AUTH_TYPE_NAMES. Bytes matching none of them
                // get the index 0 name, the same one AUTH_OPEN gets.
                if (Arrays.equals(auth, NdefWifiRecord.AUTH_OPEN)) {
                    mAuthType = ResourceStrings.getString(NdefWifiRecord.AUTH_TYPE_NAMES[0]);
                } else if (Arrays.equals(auth, NdefWifiRecord.AUTH_WPA_PERSONAL)) {
                    mAuthType = ResourceStrings.getString(NdefWifiRecord.AUTH_TYPE_NAMES[1]);
                } else if (Arrays.equals(auth, NdefWifiRecord.AUTH_SHARED)) {
                    mAuthType = ResourceStrings.getString(NdefWifiRecord.AUTH_TYPE_NAMES[2]);
                } else if (Arrays.equals(auth, NdefWifiRecord.AUTH_WPA_ENTERPRISE)) {
                    mAuthType = ResourceStrings.getString(NdefWifiRecord.AUTH_TYPE_NAMES[3]);
                } else if (Arrays.equals(auth, NdefWifiRecord.AUTH_WPA2_ENTERPRISE)) {
                    mAuthType = ResourceStrings.getString(NdefWifiRecord.AUTH_TYPE_NAMES[4]);
                } else if (Arrays.equals(auth, NdefWifiRecord.AUTH_WPA2_PERSONAL)) {
                    mAuthType = ResourceStrings.getString(NdefWifiRecord.AUTH_TYPE_NAMES[5]);
                } else if (Arrays.equals(auth, NdefWifiRecord.AUTH_WPA_WPA2_PERSONAL)) {
                    mAuthType = ResourceStrings.getString(NdefWifiRecord.AUTH_TYPE_NAMES[6]);
                } else {
                    mAuthType = ResourceStrings.getString(NdefWifiRecord.AUTH_TYPE_NAMES[0]);
                }

                // Encryption bytes are resolved the same way against ENCRYPTION_TYPE_NAMES.
                // Unmatched bytes get the index 0 name, the same one ENC_NONE gets.
                if (Arrays.equals(enc, NdefWifiRecord.ENC_NONE)) {
                    mEncType = ResourceStrings.getString(NdefWifiRecord.ENCRYPTION_TYPE_NAMES[0]);
                } else if (Arrays.equals(enc, NdefWifiRecord.ENC_WEP)) {
                    mEncType = ResourceStrings.getString(NdefWifiRecord.ENCRYPTION_TYPE_NAMES[1]);
                } else if (Arrays.equals(enc, NdefWifiRecord.ENC_TKIP)) {
                    mEncType = ResourceStrings.getString(NdefWifiRecord.ENCRYPTION_TYPE_NAMES[2]);
                } else if (Arrays.equals(enc, NdefWifiRecord.ENC_AES)) {
                    mEncType = ResourceStrings.getString(NdefWifiRecord.ENCRYPTION_TYPE_NAMES[3]);
                } else if (Arrays.equals(enc, NdefWifiRecord.ENC_AES_TKIP)) {
                    mEncType = ResourceStrings.getString(NdefWifiRecord.ENCRYPTION_TYPE_NAMES[4]);
                } else {
                    mEncType = ResourceStrings.getString(NdefWifiRecord.ENCRYPTION_TYPE_NAMES[0]);
                }

                // The rebuilt record receives the original auth and enc bytes, not the names
                // picked above. An unmatched value is therefore shown under the index 0 name but
                // kept unchanged in the record.
                NdefRecord wiFiRecord = NdefWifiRecord.createRecord(ssid, password, auth, enc);

                String mDescription = ssid;

                // password must be non-null here. A non-empty one is appended after " / ", giving
                // for example "Home / secret", followed by the authentication and encryption names
                // on their own lines.
                if (!password.isEmpty()) {
                    mDescription += " / " + password;
                }

                mDescription += "\n" + mAuthType + "\n" + mEncType;

                myMap.put("kRecordSelection", RecordSelection.SelectionKind.WIFI);
                myMap.put("kRecordDescription", mDescription);
                myMap.put("kRecordObject", wiFiRecord);
                myMap.put("kRecordSize", wiFiRecord.getPayloadLength());
                // The fields are ordered authentication, encryption, SSID, password, which is not
                // the order used in the description.
                myMap.put("kRecordField1", mAuthType);
                myMap.put("kRecordField2", mEncType);
                myMap.put("kRecordField3", ssid);
                myMap.put("kRecordField4", password);

                break;
            } case BLUETOOTH: {
                NdefBluetoothRecord ndefBluetooth = new NdefBluetoothRecord(payload);
                String macAddress = ndefBluetooth.getMacAddress();
                NdefRecord blueToothRecord = NdefBluetoothRecord.createRecord(macAddress);

                myMap.put("kRecordSelection", RecordSelection.SelectionKind.BLUETOOTH);
                myMap.put("kRecordDescription", macAddress);
                myMap.put("kRecordObject", blueToothRecord);
                myMap.put("kRecordSize", blueToothRecord.getPayloadLength());
                myMap.put("kRecordField1", macAddress);

                break;
            } default: {
                // EXTERNAL and UNKNOWN records reach this default, so callers must handle a null
                // map here as well as in the MAIL cases above.
                myMap = null;
                break;
            }
        }

        return myMap;
    }

}
