/*
 * A polling thread that tracks at most one connected tag on the selected reader. Every 200 ms it
 * first reports and disconnects a tag that has left or whose reader was deselected, then connects
 * to a newly present tag. Listener calls are posted to the JavaFX thread, while card I/O stays on
 * this thread.
 */
package nfc;

import app.data.AppLogger;

import javafx.application.Platform;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Watches the reader selected in ReaderManager and reports tags arriving and leaving on the JavaFX thread.
 */
public class CardPoller extends Thread {

    private static final long POLL_INTERVAL = 200;

    private final ReaderManager readerManager;
    private final CardListener listener;

    /** Creates a poller for the reader that readerManager has selected. */
    public CardPoller(ReaderManager readerManager, CardListener listener) {
        super("CardPoller");
        this.readerManager = readerManager;
        this.listener = listener;
    }

    /** Polls the selected reader until interrupted. */
    @Override
    public void run() {
        CardTerminal terminal = null;
        Card card = null;
        NfcCard nfcCard = null;
        while (!isInterrupted()) {
            try {
                // A change of selected reader also counts as removal, so the old tag is released
                // before the new reader is polled.
                if (nfcCard != null && (terminal != readerManager.getTerminal() || !terminal.isCardPresent())) {
                    NfcCard removed = nfcCard;
                    nfcCard = null;
                    Platform.runLater(() -> listener.onCardRemoved(removed));
                    card.disconnect(false);
                }
                terminal = readerManager.getTerminal();
                if (nfcCard == null && terminal != null && terminal.isCardPresent()) {
                    // Connects with any protocol. If connecting fails, the error is logged and
                    // nfcCard stays null, so the next pass retries.
                    card = terminal.connect("*");
                    NfcCard detected = new NfcCard(card);
                    nfcCard = detected;
                    Platform.runLater(() -> listener.onCardDetected(detected));
                }
            } catch (CardException e) {
                AppLogger.log(e);
            }
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                // Catching the interrupt clears the flag, so this return is what ends the thread.
                return;
            }
        }
    }

}
