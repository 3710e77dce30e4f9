package nfc;

/**
 * Receives what happens to the NFC tags on the selected reader.
 */
public interface CardListener {

    /** A tag was put on the reader. */
    void onCardDetected(NfcCard card);

    /** The tag left the reader. */
    void onCardRemoved(NfcCard card);

    /** The tag memory was read; its NDEF TLV, if any, is at card.getNdefOffset(). */
    void onNdefRead(NfcCard card);

    /** Reading the tag failed. */
    void onCardReadError(NfcCard card);

    /** The tag has no NDEF capability container. */
    void onCardUnsupported(NfcCard card);

    /** Writing the tag succeeded. */
    void onCardWriteSuccess(NfcCard card);

    /** Writing the tag failed. */
    void onCardWriteError(NfcCard card);

    /** Erasing the tag succeeded. */
    void onCardEraseSuccess(NfcCard card);

    /** Erasing the tag failed. */
    void onCardEraseError(NfcCard card);

    /** Locking the tag succeeded. */
    void onCardLockSuccess(NfcCard card);

    /** Locking the tag failed. */
    void onCardLockError(NfcCard card);

}
