// A stand-in for an NFC tag (a device): an NFC Forum Type 2 tag lying on the virtual reader
// "Virtual PCD 00 00" of Debian's vsmartcard-vpcd (pcscd must run). Taking it off = ending this program.
// Run: java stubs/VirtualTag.java TAG.hex   (TAG.hex: whitespace-separated hex, the tag memory from page 0)

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;

public class VirtualTag {

    private static final byte[] ATR = HexFormat.of().parseHex("3B8F8001804F0CA0000003060300030000000068");
    private static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_SUPPORTED = {0x6A, (byte) 0x81};

    /** Puts the tag from the hex dump file on the virtual reader until this program is killed. */
    public static void main(String[] args) throws Exception {
        byte[] memory = HexFormat.of().parseHex(Files.readString(Path.of(args[0])).replaceAll("\\s", ""));
        byte[] uid = {memory[0], memory[1], memory[2], memory[4], memory[5], memory[6], memory[7]};
        try (Socket socket = new Socket("127.0.0.1", 35963)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            System.out.println("Tag " + HexFormat.of().withUpperCase().formatHex(uid) + " on Virtual PCD 00 00");
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                if (message.length == 1) {
                    if (message[0] == 4) {
                        send(out, ATR);
                    }
                } else {
                    send(out, answer(message, memory, uid));
                }
            }
        }
    }

    private static byte[] answer(byte[] apdu, byte[] memory, byte[] uid) {
        // P1 is ignored here, so a GET DATA with P1 01 also returns the UID, where PC/SC gives the
        // historical bytes.
        if (apdu.length == 5 && apdu[0] == (byte) 0xFF && apdu[1] == (byte) 0xCA) {
            return concat(uid, OK);
        }
        int start = apdu.length == 5 ? (apdu[3] & 0xFF) * 4 : memory.length;
        if (apdu[0] == (byte) 0xFF && apdu[1] == (byte) 0xB0 && start < memory.length) {
            // Le in apdu[4] is ignored: 16 bytes always come back, zero-padded past memory's end,
            // whereas PC/SC Read Binary returns Le bytes.
            return concat(Arrays.copyOfRange(memory, start, start + 16), OK);
        }
        return NOT_SUPPORTED;
    }

    private static byte[] concat(byte[] data, byte[] status) {
        byte[] result = Arrays.copyOf(data, data.length + status.length);
        System.arraycopy(status, 0, result, data.length, status.length);
        return result;
    }

    private static void send(DataOutputStream out, byte[] message) throws Exception {
        out.writeShort(message.length);
        out.write(message);
        out.flush();
    }

}
