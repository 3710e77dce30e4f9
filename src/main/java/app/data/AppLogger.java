package app.data;

/**
 * Writes the application's log lines to the standard error stream
 */
public class AppLogger {

    public static void log(String message) {
        System.err.println(message);
    }

    public static void log(Exception e) {
        e.printStackTrace();
    }

}
