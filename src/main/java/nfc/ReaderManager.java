/*
 * A lazily created singleton that holds the reader list from the last PC/SC scan, that scan's
 * status, and the selected reader. The selection is volatile because CardPoller reads it from its
 * own thread. Each scan replaces the list, so indices taken from an earlier list may no longer
 * match.
 */
package nfc;

import app.data.AppLogger;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Lists the PC/SC readers and keeps the one selected.
 */
public class ReaderManager {

    /** Whether the PC/SC service could list its readers. */
    public enum ReaderStatus {
        OK,
        ERROR
    }

    private static ReaderManager instance;

    private List<CardTerminal> terminals = new ArrayList<>();
    private ReaderStatus status = ReaderStatus.ERROR;
    private volatile CardTerminal terminal;

    /** Returns the shared instance. */
    public static synchronized ReaderManager getInstance() {
        if (instance == null) {
            instance = new ReaderManager();
        }
        return instance;
    }

    /** Lists the readers again; OK when the PC/SC service could list them. */
    public ReaderStatus getStatus() {
        // Every status query rescans and replaces the reader list.
        scanReaders();
        return status;
    }

    /** Asks the PC/SC service for its readers. */
    public void scanReaders() {
        try {
            // Throws NoSuchAlgorithmException when no PC/SC provider exists and CardException when
            // the service cannot list readers; either way the list is emptied.
            terminals = TerminalFactory.getInstance("PC/SC", null).terminals().list();
            status = ReaderStatus.OK;
        } catch (CardException | NoSuchAlgorithmException e) {
            AppLogger.log(e);
            terminals = new ArrayList<>();
            status = ReaderStatus.ERROR;
        }
    }

    /** Returns the readers found by the last scan. */
    public List<CardTerminal> listTerminals() {
        return terminals;
    }

    /** Selects the reader at index; answers whether that reader responds. */
    public boolean connect(int index) {
        if (index < 0 || index >= terminals.size()) {
            return false;
        }
        try {
            CardTerminal selected = terminals.get(index);
            // A probe: it throws if the reader cannot be reached, which leaves the previous
            // selection unchanged.
            selected.isCardPresent();
            terminal = selected;
            return true;
        } catch (CardException e) {
            AppLogger.log(e);
            return false;
        }
    }

    /** Returns the selected reader, or null. */
    public CardTerminal getTerminal() {
        return terminal;
    }

    /** Returns the name of the selected reader, or an empty string. */
    public String getReaderName() {
        // Reads the volatile field once, so the null check and getName see the same reader.
        CardTerminal selected = terminal;
        return selected == null ? "" : selected.getName();
    }

}
