/*
 * Helpers for both UI toolkits: opening links through the AWT Desktop, loading images and
 * stylesheets from one classpath folder, and showing modal JavaFX alerts. Every resource name is
 * resolved under RES_PATH, so callers pass only a name relative to that folder.
 */
package app.data;

import java.awt.Desktop;
import java.awt.Image;
import java.net.URI;
import java.net.URL;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.image.ImageView;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Links, images, stylesheets and dialogs of the user interface
 */
public class UiUtils {

    /**
     * An absolute classpath folder; names are appended to it directly, so they must not start with
     * a slash.
     */
    private static final String RES_PATH = "/com/zendeno/nfctools/res/";

    /**
     * Opens the address with the desktop's default handler.
     */
    public static void openUrl(String url) {
        // handleLink's answer is dropped here, so an unsupported desktop or a malformed address
        // goes unreported to the caller.
        handleLink(url);
    }

    /**
     * Opens the link with the desktop's default handler and answers whether it did. On Linux the
     * handler waits for the GTK lock, which the JavaFX thread holds while it handles an event, and
     * holds the AWT lock, which that thread's paste and keys need: it is called on the AWT thread
     * once the event is handled.
     */
    public static boolean handleLink(String link) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                // The link is parsed on the calling thread, so a malformed one throws
                // URISyntaxException into the outer catch and the method returns false.
                URI uri = new URI(link);
                Platform.runLater(() -> SwingUtilities.invokeLater(() -> {
                    try {
                        Desktop.getDesktop().browse(uri);
                    } catch (Exception e) {
                        AppLogger.log(e);
                    }
                }));
                // True means the browse was scheduled, not that it succeeded; a later failure is
                // only logged.
                return true;
            }
        } catch (Exception e) {
            AppLogger.log(e);
        }
        return false;
    }

    /**
     * Returns the image resource scaled to width and height, for AWT; null when it cannot be read.
     */
    public static Image loadImage(String name, int width, int height) {
        try {
            // A missing resource gives ImageIO.read a null URL, and an unreadable image makes it
            // return null; either case ends in an exception caught below, so the caller gets null.
            return ImageIO.read(getResource(name)).getScaledInstance(width, height, Image.SCALE_SMOOTH);
        } catch (Exception e) {
            AppLogger.log(e);
            return null;
        }
    }

    /**
     * Returns the image resource for JavaFX.
     */
    public static javafx.scene.image.Image loadIcon(String name) {
        // Reuses getStylesheetUrl, because JavaFX images take the same external URL string form.
        return new javafx.scene.image.Image(getStylesheetUrl(name));
    }

    /**
     * Returns the image resource as a node, for Dialog.setGraphic.
     */
    public static Node loadGraphic(String name) {
        return new ImageView(loadIcon(name));
    }

    /**
     * Returns the address of the resource, as JavaFX stylesheets and images take it.
     */
    public static String getStylesheetUrl(String name) {
        // The resource must exist, since getResource returns null for a missing one.
        return getResource(name).toExternalForm();
    }

    /**
     * Shows an information dialog and waits for it to close.
     */
    public static void showInfoDialog(String title, String header, String message) {
        showDialog(Alert.AlertType.INFORMATION, title, header, message);
    }

    /**
     * Shows an error dialog and waits for it to close.
     */
    public static void showErrorDialog(String title, String header, String message) {
        showDialog(Alert.AlertType.ERROR, title, header, message);
    }

    private static void showDialog(Alert.AlertType type, String title, String header, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        // Must run on the JavaFX application thread, which showAndWait requires.
        alert.showAndWait();
    }

    private static URL getResource(String name) {
        return UiUtils.class.getResource(RES_PATH + name);
    }

}
