/*
 * Reads an NFC Forum Type 2 tag through PC/SC pseudo-APDUs. The constructor fetches the UID, and
 * readContent loads the pages, checks the capability container, slices out the data area and finds
 * the NDEF TLV. memory is rebuilt on every read; userMemory and ndefOffset are replaced only when
 * the read completes.
 */
package nfc;

import app.data.AppLogger;
import app.data.DataProcessing;

import java.util.ArrayList;
import java.util.Arrays;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * An NFC Forum Type 2 tag on a PC/SC reader.
 */
public class NfcCard {

    private final CardChannel channel;
    private final byte[] uid;
    private ArrayList<byte[]> memory = new ArrayList<>();
    private ArrayList<byte[]> userMemory = new ArrayList<>();
    private int ndefOffset = 0;

    /** Wraps the connected card and reads its UID (PC/SC GET DATA). */
    public NfcCard(Card card) throws CardException {
        channel = card.getBasicChannel();
        // Le 256 accepts a UID of any length, and getData drops the status word.
        uid = channel.transmit(new CommandAPDU(0xFF, 0xCA, 0x00, 0x00, 256)).getData();
    }

    /** Returns the UID, empty if the reader did not give it. */
    public byte[] getUid() {
        return uid;
    }

    /** Returns the pages read, 4 bytes each, from page 0. */
    public ArrayList<byte[]> getMemory() {
        return memory;
    }

    /** Returns the pages of the data area, from page 4, as the capability container sizes it. */
    public ArrayList<byte[]> getUserMemory() {
        return userMemory;
    }

    /** Returns the index in user memory just after the NDEF TLV's tag and first length byte, or 0 if none. */
    public int getNdefOffset() {
        return ndefOffset;
    }

    /** Reads the tag memory, finds the NDEF TLV and calls listener.onNdefRead (or the error callbacks). */
    public void readContent(CardListener listener) {
        memory = new ArrayList<>();
        try {
            readPages(0);
            // Page 3 is the capability container, and a first byte of 0xE1 marks NDEF support.
            byte[] cc = memory.get(3);
            if (cc[0] != (byte) 0xE1) {
                listener.onCardUnsupported(this);
                return;
            }
            // CC byte 2 gives the data area in 8-byte units: 0x12 means 144 bytes, or 36 pages.
            // The loop then reads pages 4, 8 … 36, four pages per read.
            int dataPages = DataProcessing.toUnsignedInt(cc[2]) * 8 / 4;
            for (int page = 4; page < 4 + dataPages; page += 4) {
                readPages(page);
            }
            // This is a copy of the slice, so it is unaffected when memory is rebuilt; for 36
            // pages it holds pages 4 to 39.
            userMemory = new ArrayList<>(memory.subList(4, 4 + dataPages));
            ndefOffset = findNdef(DataProcessing.joinBytes(userMemory));
        } catch (CardException e) {
            AppLogger.log(e);
            listener.onCardReadError(this);
            return;
        }
        listener.onNdefRead(this);
    }

    private void readPages(int page) throws CardException {
        ResponseAPDU response = channel.transmit(new CommandAPDU(0xFF, 0xB0, 0x00, page, 16));
        if (response.getSW() != 0x9000) {
            throw new CardException("READ BINARY page " + page + " failed: " + Integer.toHexString(response.getSW()));
        }
        byte[] data = response.getData();
        for (int i = 0; i < 16; i += 4) {
            memory.add(Arrays.copyOfRange(data, i, i + 4));
        }
    }

    private static int findNdef(byte[] data) {
        int i = 0;
        // Requiring i + 1 < length keeps both the tag and its first length byte readable.
        while (i + 1 < data.length) {
            int tag = DataProcessing.toUnsignedInt(data[i]);
            // 0x03 is the NDEF TLV, 0xFE the terminator, and 0x00 a one-byte NULL TLV; any other
            // TLV is skipped using its length.
            if (tag == 0x03) {
                return i + 2;
            }
            if (tag == 0xFE) {
                break;
            }
            if (tag == 0x00) {
                i++;
                continue;
            }
            int length = DataProcessing.toUnsignedInt(data[i + 1]);
            if (length == 0xFF) {
                // A 0xFF length byte means the next two bytes hold the length, so two extra bytes
                // are skipped.
                length = DataProcessing.readShort(data, i + 2) + 2;
            }
            i += 2 + length;
        }
        // 0 can safely mean "not found", because a found offset is at least 2. For example, bytes
        // 01 03 A0 0C 34 03 skip the TLV at 0 and return 7.
        return 0;
    }

}
