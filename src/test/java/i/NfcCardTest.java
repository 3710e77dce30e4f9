package i;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.data.DataProcessing;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.Test;

/**
 * Reads stubs/tag.hex through pcscd and the virtual reader: needs pcscd and vsmartcard-vpcd running.
 */
class NfcCardTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private volatile NfcCard ndefCard;

    private final CardListener listener = new CardListener() {
        public void onCardDetected(NfcCard card) {
            events.add("detected");
            card.readContent(this);
        }
        public void onCardRemoved(NfcCard card) { events.add("removed"); }
        public void onNdefRead(NfcCard card) {
            ndefCard = card;
            events.add("ndef");
        }
        public void onCardReadError(NfcCard card) { events.add("readError"); }
        public void onCardUnsupported(NfcCard card) { events.add("unsupported"); }
        public void onCardWriteSuccess(NfcCard card) { }
        public void onCardWriteError(NfcCard card) { }
        public void onCardEraseSuccess(NfcCard card) { }
        public void onCardEraseError(NfcCard card) { }
        public void onCardLockSuccess(NfcCard card) { }
        public void onCardLockError(NfcCard card) { }
    };

    @Test
    void readsVirtualTagAndSeesItLeave() throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the JavaFX toolkit runs already
        }
        String java = System.getProperty("java.home") + "/bin/java";
        Process tag = new ProcessBuilder(java, "stubs/VirtualTag.java", "stubs/tag.hex").inheritIO().start();
        ReaderManager readers = ReaderManager.getInstance();
        CardPoller poller = new CardPoller(readers, listener);
        try {
            assertEquals(ReaderManager.ReaderStatus.OK, readers.getStatus());
            assertTrue(readers.connect(0));
            assertEquals("Virtual PCD 00 00", readers.getReaderName());
            poller.start();
            assertEquals("detected", events.poll(30, TimeUnit.SECONDS));
            assertEquals("ndef", events.poll(10, TimeUnit.SECONDS));
            assertEquals("04A1B2C3D4E5F6", DataProcessing.encodeHex(ndefCard.getUid()));
            assertEquals(16, ndefCard.getMemory().size());
            byte[] user = DataProcessing.joinBytes(ndefCard.getUserMemory());
            assertEquals(48, user.length);
            // a Lock Control TLV (5 bytes) comes first, then 03 1C and the NDEF message
            assertEquals(7, ndefCard.getNdefOffset());
            assertEquals(0x03, user[5]);
            assertEquals(0x1C, user[6]);
            assertEquals((byte) 0x91, user[7]);
            tag.destroy();
            tag.waitFor(10, TimeUnit.SECONDS);
            assertEquals("removed", events.poll(10, TimeUnit.SECONDS));
        } finally {
            poller.interrupt();
            tag.destroyForcibly();
        }
    }

}
