/*
 * Holds the charset that record classes use for their strings, and turns raw NDEF bytes into an
 * NdefMessage by decoding one record header after another.
 */
package ndef;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The charset used for record strings, and the reader of NDEF message bytes
 */
public class Charsets {

    /** The charset of type, MIME data and package name strings */
    public static final Charset DEFAULT = StandardCharsets.UTF_8;

    /**
     * Reads records until the one with the ME flag. Returns null when the bytes end early or hold
     * no record.
     */
    public static NdefMessage parseMessage(InputStream inputStream) {
        DataInputStream in = new DataInputStream(inputStream);
        List<NdefRecord> records = new ArrayList<>();

        try {
            boolean messageEnd = false;

            while (!messageEnd) {
                int header = in.readUnsignedByte();
                // In the header, ME ends the message, CF marks a chunk, SR selects a one-byte
                // payload length, and IL says an ID length byte follows.
                messageEnd = (header & 0x40) != 0;
                boolean chunked = (header & 0x20) != 0;
                boolean shortRecord = (header & 0x10) != 0;
                boolean idPresent = (header & 0x08) != 0;

                // The three lengths arrive in wire order (type, payload, ID) before any of the
                // fields themselves.
                byte[] type = new byte[in.readUnsignedByte()];
                byte[] payload = new byte[shortRecord ? in.readUnsignedByte() : in.readInt()];
                byte[] id = new byte[idPresent ? in.readUnsignedByte() : 0];

                in.readFully(type);
                in.readFully(id);
                // readFully throws EOFException when the stream runs short, and the catch below
                // turns that into null.
                in.readFully(payload);

                // The low three header bits are the TNF.
                records.add(new NdefRecord((byte) (header & 0x07), chunked, type, id, payload));
            }
        } catch (IOException e) {
            return null;
        }

        return new NdefMessage(records);
    }

}
