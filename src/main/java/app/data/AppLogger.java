/*
 * Sends every log line, whether a plain message or an exception's stack trace, to standard error,
 * so all log output shares one stream.
 */
package app.data;

/**
 * Writes the application's log lines to the standard error stream
 */
public class AppLogger {

    /**
     * Logs a message.
     */
    public static void log(String message) {
        System.err.println(message);
    }

    /**
     * Logs an exception with its stack trace.
     */
    public static void log(Exception e) {
        e.printStackTrace();
    }

}
