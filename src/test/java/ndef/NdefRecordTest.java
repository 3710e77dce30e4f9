/*
 * Unit tests of record parsing, classification and editor mapping, built from hand-written hex and
 * UTF-8 payloads. A fixed list bundle is set before all tests, so Wi-Fi labels resolve to known
 * English strings without a file. Helpers build well-known, URI, MIME and external records, and
 * describe checks every derived property at once. rebuilt checks the editor map and returns the
 * record made from it, so round trips can be compared byte for byte or by value.
 */
package ndef;

import static ndef.NdefRecord.PayloadType.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.ListResourceBundle;

import app.data.DataProcessing;
import resources.ResourceStrings;
import ndef.NdefRecord.PayloadType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import records.NdefWifiRecord;
import selection.RecordSelection.SelectionKind;

class NdefRecordTest {

    /** Version 1.0, then a credential: network index, SSID "Home", WPA2-Personal, AES, key "secret", MAC */
    private static final byte[] WIFI_PAYLOAD = hex("104A 0001 10 100E 002D 1026 0001 01 1045 0004 486F6D65"
            + " 1003 0002 0020 100F 0002 0008 1027 0006 736563726574 1020 0006 FFFFFFFFFFFF");

    /**
     * Bluetooth OOB: a 2-byte total length, 0x0008 low byte first, then a 6-byte address stored
     * low byte first, which reads back as 00:11:22:AA:BB:CC.
     */
    private static final byte[] BLUETOOTH_PAYLOAD = hex("0800 CCBBAA221100");

    @BeforeAll
    static void setBundle() {
        // Only these four keys exist, so every Wi-Fi case below must resolve to one of them, or
        // getString throws.
        ResourceStrings.getInstance().setBundle(new ListResourceBundle() {
            @Override
            protected Object[][] getContents() {
                return new Object[][] {{"wifi_auth_open", "Open"}, {"wifi_auth_wpa2_personal", "WPA2-Personal"},
                    {"wifi_enc_none", "None"}, {"wifi_enc_aes", "AES"}};
            }
        });
    }

    @Test
    void describesEachKind() {
        // Four lines joined by \n, with no trailing newline.
        String wifiValue = "Network Name: Home\nAuthentication Type: WPA2-Personal\nEncryption Type: AES\n"
                + "Password: secret";

        describe(wellKnown("T", bytes("02656E", "Hello")), TEXT, "Text (en)", "Hello", "Hello", false, false);
        // Status byte 0x82: the high bit marks UTF-16 and the low six bits give the language
        // length, 2. FE FF is a big-endian byte order mark before "Hi".
        describe(wellKnown("T", hex("82 6672 FEFF 0048 0069")), TEXT, "Text (fr)", "Hi", "Hi", false, false);
        describe(uri("04", "example.com/a"), URI, "https:", "example.com/a", "https://example.com/a", true, true);
        // Code 00 leaves "example.com" without a scheme, yet it still counts as a link and a
        // simple URL.
        describe(uri("00", "example.com"), URI, "URI", "example.com", "example.com", true, true);
        // A host that only ends with a known domain's letters, with no dot before them, is not
        // treated as that domain.
        describe(uri("04", "notfacebook.com"), URI, "https:", "notfacebook.com", "https://notfacebook.com", true, true);
        describe(uri("02", "facebook.com/x"), FACEBOOK, "Facebook", "facebook.com/x", "https://www.facebook.com/x",
                true, true);
        describe(uri("05", "+123"), TEL, "Tel", "+123", "tel:+123", true, false);
        // Scheme matching ignores case, so "SMS:" still gives the SMS kind.
        describe(uri("00", "SMS:+123?body=Hi"), SMS, "Sms", "SMS:+123?body=Hi", "SMS:+123?body=Hi", true, false);
        describe(uri("06", "a@b.c"), MAIL, "Mail", "a@b.c", "mailto:a@b.c", true, false);
        describe(uri("1D", "/tmp/x"), FILE, "File", "/tmp/x", "file:///tmp/x", true, false);
        describe(uri("00", "geo:1,2"), GEO, "Geo", "geo:1,2", "geo:1,2", false, false);
        describe(uri("00", "skype:bob?call"), SKYPE, "Skype", "skype:bob?call", "skype:bob?call", true, false);
        describe(uri("00", "bitcoin:1abc"), BITCOIN, "Bitcoin", "bitcoin:1abc", "bitcoin:1abc", false, false);
        describe(mime("text/plain", bytes("", "hi")), DATA, "Data (text/plain)", "hi", "hi", false, false);
        describe(mime("text/vcard", bytes("", "BEGIN:VCARD")), VCARD, "Contact", "BEGIN:VCARD", "BEGIN:VCARD",
                false, false);
        describe(mime("application/vnd.wfa.wsc", WIFI_PAYLOAD), WIFI, "WiFi", wifiValue, wifiValue, false, false);
        describe(mime("application/vnd.bluetooth.ep.oob", BLUETOOTH_PAYLOAD), BLUETOOTH, "Bluetooth",
                "00:11:22:AA:BB:CC", "00:11:22:AA:BB:CC", false, false);
        describe(external("android.com:pkg", "com.example"), ANDROID_PKG, "Android App", "com.example", "com.example",
                false, false);
        // An unrecognised external type falls to EXTERNAL with the name "Unknown".
        describe(external("example.com:t", "x"), EXTERNAL, "Unknown", "x", "x", false, false);
    }

    @Test
    void namesTheWebDomains() {
        Object[][] domains = {
            {"twitter.com", TWITTER, "Twitter"}, {"plus.google.com", GOOGLEPLUS, "Google +"},
            {"linkedin.com", LINKEDIN, "Linkedin"}, {"pinterest.com", PINTEREST, "Pinterest"},
            {"instagram.com", INSTAGRAM, "Instagram"}, {"dribbble.com", DRIBBBLE, "Dribbble"},
            {"flickr.com", FLICKR, "Flickr"}, {"tumblr.com", TUMBLR, "Tumblr"}, {"github.com", GITHUB, "GitHub"},
            {"slack.com", SLACK, "Slack"}, {"snapchat.com", SNAPCHAT, "Snapchat"}, {"reddit.com", REDDIT, "Reddit"},
            {"soundcloud.com", SOUNDCLOUD, "Soundcloud"}, {"steamcommunity.com", STEAM, "Steam"},
            {"twitch.tv", TWITCH, "Twitch"}
        };

        for (Object[] domain : domains) {
            NdefRecord record = uri("03", domain[0] + "/x");
            assertEquals(domain[1], record.getPayloadType(), (String) domain[0]);
            assertEquals(domain[2], record.getTypeName());
        }
    }

    @Test
    void describesEachTnf() {
        String[] descriptions = {"Empty (0x00)", "NFC Well Known (0x01)\nDefined by RFC 2141, RFC 3986",
            "Media (0x02)\nDefined by RFC 2046", "Absolute URI (0x03)\nDefined by RFC 3986",
            "NFC External (0x04)\nDefined by RFC 2141, RFC 3986", "Unknown (0x05)", "Unchanged (0x06)",
            "Unknown (0x05)"};

        // TNF 7 is past the named values and gives the same text as 5.
        for (byte tnf = 0; tnf < descriptions.length; tnf++) {
            // Null type, id and payload are accepted when only the TNF description is read.
            assertEquals(descriptions[tnf], new NdefRecord(tnf, null, null, null).getTnfDescription());
        }
    }

    @Test
    void jsonGivesBackTheSameRecord() {
        // Covers a chunked MIME record with an id and a payload, and an empty record whose arrays
        // are null. assertArrayEquals passes on two nulls.
        for (NdefRecord record : List.of(new NdefRecord((byte) 2, true, bytes("", "a/b"), hex("01"), hex("D100")),
                new NdefRecord((byte) 0, null, null, null))) {
            NdefRecord back = NdefRecord.fromJson(JsonParser.parseString(record.toJson().toString()).getAsJsonObject());

            assertEquals(record.getTnf(), back.getTnf());
            assertEquals(record.isChunked(), back.isChunked());
            assertArrayEquals(record.getType(), back.getType());
            assertArrayEquals(record.getId(), back.getId());
            assertArrayEquals(record.getPayload(), back.getPayload());
        }
    }

    @Test
    void mapsEachKindToEditorFields() {
        NdefRecord text = wellKnown("T", bytes("02656E", "Hi"));
        // The rebuilt text payload keeps status 02 and "en", so the bytes match.
        assertArrayEquals(text.getPayload(), rebuilt(text, SelectionKind.TEXT, "Hi", "Hi").getPayload());

        // Code 0x1E "urn:epc:id:" is the longest of the prefixes "urn:", "urn:epc:" and "urn:epc:id:"
        NdefRecord urn = uri("1E", "sgtin:1");
        String full = "urn:epc:id:sgtin:1";
        // CUSTOM_URI gives the full URI as both the description and field 1, and rebuilding picks
        // code 1E again.
        assertArrayEquals(urn.getPayload(), rebuilt(urn, SelectionKind.CUSTOM_URI, full, full).getPayload());

        NdefRecord tel = uri("00", "TEL:555");
        // Upper-case "TEL:" under code 00 comes back as code 05 with only the number, so the
        // payload changes.
        assertArrayEquals(hex("05 353535"), rebuilt(tel, SelectionKind.TEL, "555", "555").getPayload());
        // Number and body are split from the query, and the description joins them with \n.
        rebuilt(uri("00", "sms:+123?body=Hi"), SelectionKind.SMS, "+123\nHi", "+123", "Hi");
        // Percent escapes are decoded, %40 to @ and %20 to space, while '+' is kept. Field 3 is
        // expected to be absent.
        rebuilt(uri("00", "mailto:a+b%40x.org?subject=Hi%20there"), SelectionKind.MAIL, "a+b@x.org\nHi there",
                "a+b@x.org", "Hi there", null);
        // A mail URI with no address before the query gives no editor map.
        assertNull(uri("06", "?subject=Hi").toMap());

        NdefRecord data = mime("text/plain", bytes("", "hi"));
        NdefRecord dataRebuilt = rebuilt(data, SelectionKind.DATA, "text/plain\nhi", "text/plain", "hi");
        assertArrayEquals(data.getType(), dataRebuilt.getType());
        assertArrayEquals(data.getPayload(), dataRebuilt.getPayload());

        NdefRecord bluetooth = mime("application/vnd.bluetooth.ep.oob", BLUETOOTH_PAYLOAD);
        assertArrayEquals(BLUETOOTH_PAYLOAD, rebuilt(bluetooth, SelectionKind.BLUETOOTH, "00:11:22:AA:BB:CC",
                "00:11:22:AA:BB:CC").getPayload());

        NdefRecord app = external("android.com:pkg", "com.example");
        assertArrayEquals(app.getPayload(), rebuilt(app, SelectionKind.ANDROID_APP, "com.example", "com.example")
                .getPayload());

        NdefRecord wifi = mime("application/vnd.wfa.wsc", WIFI_PAYLOAD);
        // Compared by value, not by bytes: the original holds version, index and MAC attributes
        // that the rebuilt record lacks.
        assertEquals(wifi.getValue(), rebuilt(wifi, SelectionKind.WIFI, "Home / secret\nWPA2-Personal\nAES",
                "WPA2-Personal", "AES", "Home", "secret").getValue());

        // An unmatched auth code and a missing key: labels at index 0, the raw code kept in the new record
        NdefRecord odd = mime("application/vnd.wfa.wsc", hex("100E 0011 1045 0001 41 1003 0002 0040 100F 0002 0000"));
        // Length 0x0011 = 17 covers the three inner attributes, 5 + 6 + 6 bytes. Enc 0000 matches
        // no code and falls to None, auth 0040 falls to Open, and the missing key gives "".
        NdefRecord oddRebuilt = rebuilt(odd, SelectionKind.WIFI, "A\nOpen\nNone", "Open", "None", "A", "");
        // The raw auth code 0040 survives the rebuild, because the editor keeps the original
        // bytes.
        assertArrayEquals(hex("0040"), new NdefWifiRecord(oddRebuilt.getPayload()).getAuthenticationTypeBytes());
        // When the key is empty, the value has no Password line.
        assertEquals("Network Name: A\nAuthentication Type: Open\nEncryption Type: None", odd.getValue());

        assertNull(external("example.com:t", "x").toMap());
        // Unknown external and empty records have no editor.
        assertNull(new NdefRecord(NdefRecord.TNF_EMPTY, new byte[0], new byte[0], new byte[0]).toMap());
    }

    @Test
    void parsesAMessageOfShortAndLongRecords() {
        // Text (MB, SR); MIME (CF, IL, 4-byte length) with ID "1"; unchanged chunk (ME, SR); then a byte past ME
        String message = "91 01 05 54 02656E4869"
                + " 2A 0A 00000002 01 746578742F706C61696E 31 6869"
                + " 56 00 01 21";

        // The byte after the ME record is never read, so three records come back, not four.
        List<NdefRecord> records = parse(hex(message + "00")).getRecords();

        assertEquals(3, records.size());
        assertEquals("Hi", records.get(0).getValue());
        assertEquals(NdefRecord.TNF_MIME_MEDIA, records.get(1).getTnf());
        assertTrue(records.get(1).isChunked());
        assertArrayEquals(bytes("", "text/plain"), records.get(1).getType());
        assertArrayEquals(bytes("", "1"), records.get(1).getId());
        assertArrayEquals(bytes("", "hi"), records.get(1).getPayload());
        assertEquals(NdefRecord.TNF_UNCHANGED, records.get(2).getTnf());
        assertArrayEquals(bytes("", "!"), records.get(2).getPayload());

        byte[] whole = hex(message);
        // Dropping the last byte cuts the final payload short, and the whole parse gives null
        // rather than a partial list. Empty input gives null too.
        assertNull(parse(Arrays.copyOf(whole, whole.length - 1)));
        assertNull(parse(new byte[0]));
    }

    private static void describe(NdefRecord record, PayloadType type, String typeName, String value, String display,
            boolean link, boolean simpleUrl) {
        assertEquals(type, record.getPayloadType(), display);
        assertEquals(typeName, record.getTypeName(), display);
        assertEquals(value, record.getValue(), display);
        assertEquals(display, record.getDisplayValue());
        assertEquals(link, record.isLinkType(), display);
        assertEquals(simpleUrl, record.isSimpleUrl(), display);
    }

    /** Checks the editor fields of record.toMap() and returns its rebuilt record */
    private static NdefRecord rebuilt(NdefRecord record, SelectionKind kind, String description, Object... fields) {
        // kRecordObject holds the record built from the editor fields.
        HashMap<String, Object> map = record.toMap();
        NdefRecord rebuilt = (NdefRecord) map.get("kRecordObject");

        assertEquals(kind, map.get("kRecordSelection"));
        assertEquals(description, map.get("kRecordDescription"));
        for (int i = 0; i < fields.length; i++) {
            // Field keys start at kRecordField1. A null expectation also passes when the key is
            // absent, because HashMap.get returns null.
            assertEquals(fields[i], map.get("kRecordField" + (i + 1)), "kRecordField" + (i + 1));
        }
        // kRecordSize must equal the rebuilt record's payload length.
        assertEquals(rebuilt.getPayloadLength(), map.get("kRecordSize"));
        assertEquals(record.getPayloadType(), rebuilt.getPayloadType());
        return rebuilt;
    }

    private static NdefMessage parse(byte[] bytes) {
        return Charsets.parseMessage(new ByteArrayInputStream(bytes));
    }

    private static NdefRecord wellKnown(String type, byte[] payload) {
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, bytes("", type), new byte[0], payload);
    }

    private static NdefRecord uri(String code, String rest) {
        return wellKnown("U", bytes(code, rest));
    }

    private static NdefRecord mime(String type, byte[] payload) {
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, bytes("", type), new byte[0], payload);
    }

    private static NdefRecord external(String type, String payload) {
        return new NdefRecord(NdefRecord.TNF_EXTERNAL, bytes("", type), new byte[0], bytes("", payload));
    }

    /** The bytes of hexHead followed by text in UTF-8 */
    private static byte[] bytes(String hexHead, String text) {
        // For example, bytes("02656E", "Hi") gives 02 65 6E 48 69.
        return DataProcessing.joinBytes(List.of(hex(hexHead), text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] hex(String hex) {
        // Spaces are removed, so payloads can be written in readable groups. HexFormat rejects an
        // odd number of digits.
        return HexFormat.of().parseHex(hex.replace(" ", ""));
    }

}
