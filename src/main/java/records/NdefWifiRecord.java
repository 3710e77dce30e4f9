/*
 * Reads and writes the Wi-Fi credential payload, which is a run of id, length and value
 * attributes. The constructor walks the attributes in one flat loop. It steps over only the
 * credential header, so the credential's nested attributes are read by the same loop. It keeps the
 * SSID, the key and the raw two-byte auth and encryption codes. The label getters map those raw
 * codes to translated names through parallel code and key tables. createRecord writes the four
 * attributes back inside one credential attribute.
 */
package records;

import app.data.DataProcessing;

import java.util.Arrays;
import java.util.List;

import ndef.Charsets;
import ndef.NdefRecord;

import resources.ResourceStrings;

/**
 * The Wi-Fi Simple Configuration record: a credential attribute holding the SSID, the
 * authentication and encryption types and the network key, each as a 2-byte id, a 2-byte length
 * and the value, big-endian
 */
public class NdefWifiRecord {

    /** The MIME type "application/vnd.wfa.wsc" */
    public static final byte[] TYPE = "application/vnd.wfa.wsc".getBytes(Charsets.DEFAULT);

    /** Authentication types */
    public static final byte[] AUTH_OPEN = {0x00, 0x01};
    /**
     * Each code is two bytes, high byte first, as stored in the attribute value.
     */
    public static final byte[] AUTH_WPA_PERSONAL = {0x00, 0x02};
    public static final byte[] AUTH_SHARED = {0x00, 0x04};
    public static final byte[] AUTH_WPA_ENTERPRISE = {0x00, 0x08};
    public static final byte[] AUTH_WPA2_ENTERPRISE = {0x00, 0x10};
    public static final byte[] AUTH_WPA2_PERSONAL = {0x00, 0x20};
    public static final byte[] AUTH_WPA_WPA2_PERSONAL = {0x00, 0x22};

    /** Encryption types */
    public static final byte[] ENC_NONE = {0x00, 0x01};
    /**
     * Encryption codes share the two-byte form of the auth codes.
     */
    public static final byte[] ENC_WEP = {0x00, 0x02};
    public static final byte[] ENC_TKIP = {0x00, 0x04};
    public static final byte[] ENC_AES = {0x00, 0x08};
    public static final byte[] ENC_AES_TKIP = {0x00, 0x0C};

    /** Translation keys of the authentication types, in the order of AUTH_CODES */
    public static final String[] AUTH_TYPE_NAMES = {
        "wifi_auth_open", "wifi_auth_wpa_personal", "wifi_auth_shared", "wifi_auth_wpa_enterprise",
        "wifi_auth_wpa2_enterprise", "wifi_auth_wpa2_personal", "wifi_auth_wpa_wpa2_personal"
    };

    /** Translation keys of the encryption types, in the order of ENC_CODES */
    public static final String[] ENCRYPTION_TYPE_NAMES = {
        "wifi_enc_none", "wifi_enc_wep", "wifi_enc_tkip", "wifi_enc_aes", "wifi_enc_aes_tkip"
    };

    /**
     * AUTH_CODES[i] pairs with AUTH_TYPE_NAMES[i], so both tables must keep the same order and
     * length. Entry 0 is the fallback label.
     */
    private static final byte[][] AUTH_CODES = {
        AUTH_OPEN, AUTH_WPA_PERSONAL, AUTH_SHARED, AUTH_WPA_ENTERPRISE, AUTH_WPA2_ENTERPRISE,
        AUTH_WPA2_PERSONAL, AUTH_WPA_WPA2_PERSONAL
    };

    /**
     * ENC_CODES[i] pairs with ENCRYPTION_TYPE_NAMES[i], and ENC_NONE at index 0 is the fallback.
     */
    private static final byte[][] ENC_CODES = {ENC_NONE, ENC_WEP, ENC_TKIP, ENC_AES, ENC_AES_TKIP};

    /**
     * Attribute ids, written high byte first in the 2-byte id field.
     */
    private static final int ATTR_CREDENTIAL = 0x100E;
    private static final int ATTR_SSID = 0x1045;
    private static final int ATTR_AUTH_TYPE = 0x1003;
    private static final int ATTR_ENCRYPTION_TYPE = 0x100F;
    private static final int ATTR_NETWORK_KEY = 0x1027;

    private String ssid = "";

    private String password = "";

    /**
     * Raw value bytes as read, or null when the payload had no such attribute. They are not
     * checked against AUTH_CODES, so an unlisted code is kept as it is.
     */
    private byte[] authenticationType;

    private byte[] encryptionType;

    /**
     * Reads the attributes, stepping into the credential attribute.
     */
    public NdefWifiRecord(byte[] payload) {
        int offset = 0;

        // The loop stops when fewer than four bytes remain for a header; a shorter tail is
        // ignored.
        while (offset + 4 <= payload.length) {
            int id = DataProcessing.readShort(payload, offset);
            int length = DataProcessing.readShort(payload, offset + 2);
            offset += 4;

            // Only the credential's 4-byte header is consumed, not its length. The next pass
            // therefore reads the first attribute inside it. With "100E 002D 1026 ...", the offset
            // moves from 0 to 4, where 1026 is read as the next id.
            if (id == ATTR_CREDENTIAL) {
                continue;
            }

            // copyOfRange pads with zero bytes when length runs past the end of the payload. The
            // offset then passes the end, and the loop stops.
            byte[] value = Arrays.copyOfRange(payload, offset, offset + length);
            offset += length;

            // Ids not listed here, such as 104A, 1026 or 1020 in the tests' payload, are skipped.
            // A repeated id overwrites the earlier value.
            switch (id) {
                case ATTR_SSID: {
                    ssid = new String(value, Charsets.DEFAULT);
                    break;
                } case ATTR_AUTH_TYPE: {
                    authenticationType = value;
                    break;
                } case ATTR_ENCRYPTION_TYPE: {
                    encryptionType = value;
                    break;
                } case ATTR_NETWORK_KEY: {
                    password = new String(value, Charsets.DEFAULT);
                    break;
                } default: {
                    break;
                }
            }
        }
    }

    public String getSsid() {
        return ssid;
    }

    /**
     * Returns the network key, or "" when absent.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns the translated label of the authentication type, that of AUTH_OPEN when unmatched.
     */
    public String getAuthenticationType() {
        // A null or unlisted code matches nothing, so the label falls back to wifi_auth_open.
        return label(AUTH_CODES, AUTH_TYPE_NAMES, authenticationType);
    }

    /**
     * Returns the translated label of the encryption type, that of ENC_NONE when unmatched.
     */
    public String getEncryptionType() {
        return label(ENC_CODES, ENCRYPTION_TYPE_NAMES, encryptionType);
    }

    /**
     * Raw bytes, so an unlisted code can be written back unchanged; null when the attribute was
     * absent.
     */
    public byte[] getAuthenticationTypeBytes() {
        return authenticationType;
    }

    public byte[] getEncryptionTypeBytes() {
        return encryptionType;
    }

    /**
     * Returns a record whose credential holds the SSID, the auth and enc codes and the password.
     */
    public static NdefRecord createRecord(String ssid, String password, byte[] auth, byte[] enc) {
        // Only these four attributes are written. An empty password still gives a 1027 attribute
        // of length 0.
        byte[] credential = DataProcessing.joinBytes(List.of(
                attribute(ATTR_SSID, ssid.getBytes(Charsets.DEFAULT)),
                attribute(ATTR_AUTH_TYPE, auth),
                attribute(ATTR_ENCRYPTION_TYPE, enc),
                attribute(ATTR_NETWORK_KEY, password.getBytes(Charsets.DEFAULT))));

        // The credential's length field covers the whole joined body, so the four attributes
        // become its contents.
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, TYPE, new byte[0], attribute(ATTR_CREDENTIAL, credential));
    }

    private static byte[] attribute(int id, byte[] value) {
        // Id and length each take two bytes, high byte first; (byte) keeps the low eight bits. Id
        // 0x1045 with a 4-byte value gives 10 45 00 04. Values must stay under 65536 bytes to read
        // back correctly.
        byte[] header = {(byte) (id >> 8), (byte) id, (byte) (value.length >> 8), (byte) value.length};
        return DataProcessing.joinBytes(List.of(header, value));
    }

    /**
     * Linear search that compares contents with Arrays.equals. names[0] is returned when nothing
     * matches, so each table must start with its default.
     */
    private static String label(byte[][] codes, String[] names, byte[] code) {
        for (int i = 0; i < codes.length; i++) {
            if (Arrays.equals(codes[i], code)) {
                return ResourceStrings.getString(names[i]);
            }
        }

        return ResourceStrings.getString(names[0]);
    }

}
