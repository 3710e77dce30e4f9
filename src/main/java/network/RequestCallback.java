package network;

/**
 * Receives the answers of the vendor's web server, on the JavaFX thread
 */
public interface RequestCallback {

    /**
     * The request succeeded; object is its answer.
     */
    void onRequestSuccess(String requestID, Object object);

    /**
     * The request ended, after its success or failure.
     */
    void onRequestComplete(String requestID, Object object);

    /**
     * The request failed; object is the error.
     */
    void onRequestFailed(String requestID, Object object);

}
