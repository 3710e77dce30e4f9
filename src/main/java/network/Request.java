/*
 * Each call starts its own daemon thread, so requests run concurrently and never keep the JVM
 * alive. The parser runs on that thread, not on the JavaFX thread.
 */
package network;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import javafx.application.Platform;

/**
 * An HTTP GET request made on a background thread, whose answer reaches a RequestCallback on the
 * JavaFX thread
 */
class Request {

    static void get(String requestID, String url, RequestCallback callback, Function<String, Object> parser) {
        Thread thread = new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Connecting and reading each give up after 10 seconds, and the timeout exception
                // takes the failure path.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                String body;
                try (InputStream in = connection.getInputStream()) {
                    // An HTTP error status makes getInputStream throw, so it also takes the
                    // failure path. The body is always decoded as UTF-8.
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Object result = parser.apply(body);
                Platform.runLater(() -> {
                    // Complete always follows success within the same JavaFX task. On failure,
                    // complete receives the exception instead.
                    callback.onRequestSuccess(requestID, result);
                    callback.onRequestComplete(requestID, result);
                });
            } catch (Exception e) {
                Platform.runLater(() -> {
                    callback.onRequestFailed(requestID, e);
                    callback.onRequestComplete(requestID, e);
                });
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

}
