/*
 * Reads the device address out of a Bluetooth pairing payload and builds such a payload from a
 * colon-separated address, reversing the byte order in both directions.
 */
package records;

import app.data.DataProcessing;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import ndef.Charsets;
import ndef.NdefRecord;

/**
 * The Bluetooth pairing record: a 2-byte little-endian total length, then the device address,
 * least significant byte first
 */
public class NdefBluetoothRecord {

    /** The MIME type "application/vnd.bluetooth.ep.oob" */
    public static final byte[] TYPE = "application/vnd.bluetooth.ep.oob".getBytes(Charsets.DEFAULT);

    private static final HexFormat MAC_FORMAT = HexFormat.ofDelimiter(":").withUpperCase();

    private final byte[] address;

    public NdefBluetoothRecord(byte[] payload) {
        // Bytes 2 to 7 hold the address, so payload 08 00 CC BB AA 22 11 00 gives
        // 00:11:22:AA:BB:CC. copyOfRange pads a shorter payload with zeros.
        address = DataProcessing.reverseBytes(Arrays.copyOfRange(payload, 2, 8));
    }

    /**
     * Returns the address as "00:11:22:AA:BB:CC".
     */
    public String getMacAddress() {
        return MAC_FORMAT.formatHex(address);
    }

    /**
     * Returns a record for the address macAddress, written as "00:11:22:AA:BB:CC".
     */
    public static NdefRecord createRecord(String macAddress) {
        byte[] address = DataProcessing.reverseBytes(MAC_FORMAT.parseHex(macAddress));
        // The low length byte is 2 plus the address length (8 for six bytes), and the high byte is
        // 0.
        byte[] payload = DataProcessing.joinBytes(List.of(new byte[] {(byte) (2 + address.length), 0}, address));

        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, TYPE, new byte[0], payload);
    }

}
