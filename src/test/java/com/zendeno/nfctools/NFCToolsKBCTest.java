/*
 * End-to-end tests that load the application's view on the JavaFX thread and route its HTTP
 * traffic through a local vendor server process. They drive buttons and dialogs and poll labels
 * for the expected translated text. Setup points user.home at a fresh temporary folder, so
 * AppSettings writes there, and starts the server on a free port before any view loads. Every UI
 * access is handed to the FX thread and awaited, and waitFor polls a condition for about twenty
 * seconds. All child processes are destroyed after the last test.
 */
package com.zendeno.nfctools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import resources.AppSettings;
import resources.ResourceStrings;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the program against stubs/VendorServer.java (which refuses every licence) and, behind the
 * licence through the program's own callback, against stubs/VirtualTag.java on pcscd's virtual reader.
 */
class NFCToolsKBCTest {

    /**
     * Runs the server and tag sources with the same JDK as the tests, through the single-file
     * source launcher.
     */
    private static final String JAVA = System.getProperty("java.home") + "/bin/java";
    /**
     * Expected English strings, taken from the same bundle the views are loaded with.
     */
    private static final ResourceBundle EN = bundle("en");

    @BeforeAll
    static void startVendorServerAndToolkit() throws Exception {
        // Must run before the first AppSettings.getInstance, because the settings path is fixed
        // from user.home when the instance is built.
        System.setProperty("user.home", Files.createTempDirectory("kbc").toString());
        int port;
        // Binding port 0 lets the system choose a free port. The socket is closed again so the
        // server process can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new ProcessBuilder(JAVA, "stubs/VendorServer.java", String.valueOf(port), "8").inheritIO().start();
        // Waits until a TCP connection succeeds, which means the server is listening.
        waitFor(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        // Sends plain HTTP requests through the local server as a proxy, so the answers come from
        // it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        try {
            // startup throws IllegalStateException when the toolkit is already running in this
            // JVM.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
        // Keeps the FX runtime alive after a test's last window closes, so later tests can still
        // post work to it.
        Platform.setImplicitExit(false);
    }

    @AfterAll
    static void stopVendorServerAndTags() {
        // Destroys the server and any tag processes still running.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
    }

    @Test
    void startsInSavedLanguageWithLicenceRefusedAndUpdateShown() throws Exception {
        // Saved before the application starts, so it opens in French.
        AppSettings.getInstance().setLanguage("fr");
        Stage stage = onFx(() -> {
            Stage window = new Stage();
            new NFCToolsKBC().start(window);
            return window;
        });
        Parent root = stage.getScene().getRoot();
        ResourceBundle fr = bundle("fr");
        // The licence refusal arrives asynchronously, so the test polls until the label shows it.
        waitFor(() -> text(root, "#labelWaiting").equals(fr.getString("licence_validation_error_bad_code")));
        assertEquals(fr.getString("app_license_not_valid"), text(root, "#labelLicenseInfo"));
        waitFor(() -> text(root, "#labelVersionInfo").endsWith(fr.getString("dialog_header_update")));
        assertEquals("Langue : Français", text(root, "#buttonOptionLang"));
        runFx(() -> {
            // The hidden handler is cleared first, so whatever the application set there does not
            // run when the window is hidden.
            stage.setOnHidden(null);
            stage.hide();
        });
    }

    @Test
    void licenceAnswersSetLabelsAndPreference() throws Exception {
        AppSettings.getInstance().setPreference("kPrefLicenceAlreadyCheck", "false");
        FXMLLoader loader = loadView();
        NFCToolsKBC kbc = loader.getController();
        Parent root = loader.getRoot();
        waitFor(() -> text(root, "#labelWaiting").equals(EN.getString("licence_validation_error_bad_code")));
        // Each row holds the server answer (null means the request failed), the expected
        // waiting-label key and the expected licence-label key.
        String[][] answers = {
            {"{\"code\":\"error-0\"}", "licence_validation_error_request", "app_license_unable_to_valid"},
            {"{\"code\":\"error-1\"}", "licence_validation_error_bad_hash", "app_license_already_used"},
            {null, "licence_validation_error_request", "app_license_unable_to_valid"},
        };
        for (String[] answer : answers) {
            // The callbacks run on the FX thread, and runFx waits for them, so the label asserts
            // see the result.
            runFx(() -> {
                if (answer[0] != null) {
                    kbc.onRequestSuccess("kCheckLicense", answer[0]);
                } else {
                    kbc.onRequestFailed("kCheckLicense", new IOException("unreachable"));
                }
            });
            assertEquals(EN.getString(answer[1]), text(root, "#labelWaiting"));
            assertEquals(EN.getString(answer[2]), text(root, "#labelLicenseInfo"));
        }
    }

    @Test
    void dialogsChangeLanguageLicenceAndReader() throws Exception {
        AppSettings.getInstance().setLanguage("en");
        // Pre-fills the licence user, which is checked below as the grid's second child.
        AppSettings.getInstance().setPreference("kPrefLicenceUser", "user@example.org");
        FXMLLoader loader = loadView();
        Parent root = loader.getRoot();

        DialogPane languages = openDialog(root, "#buttonOptionLang");
        // The assertions below expect "fr" after index 1 is chosen.
        runFx(() -> ((ChoiceBox<?>) languages.getContent()).getSelectionModel().select(1));
        press(languages, ButtonType.OK);
        // Confirming opens a second dialog. Passing the first one makes nextDialog skip it.
        DialogPane changed = nextDialog(languages);
        assertEquals(EN.getString("dialog_header_lang_changed"), changed.getHeaderText());
        press(changed, ButtonType.OK);
        assertEquals("fr", AppSettings.getInstance().getLanguage());
        assertEquals("Language: French", text(root, "#buttonOptionLang"));

        DialogPane licence = openDialog(root, "#buttonLicense");
        GridPane fields = (GridPane) licence.getContent();
        // Grid children are taken by position: index 1 is the user field and index 3 the code
        // field.
        assertEquals("user@example.org", ((TextField) fields.getChildren().get(1)).getText());
        runFx(() -> ((TextField) fields.getChildren().get(3)).setText("CODE-1"));
        // The first button type submits the form. The test then waits for the code to be saved and
        // for the refusal to show.
        press(licence, licence.getButtonTypes().get(0));
        waitFor(() -> "CODE-1".equals(AppSettings.getInstance().getPreference("kPrefLicenceCode")));
        waitFor(() -> text(root, "#labelWaiting").equals(EN.getString("licence_validation_error_bad_code")));

        DialogPane readers = openDialog(root, "#buttonOptionReader");
        runFx(() -> ((ChoiceBox<?>) readers.getContent()).getSelectionModel().select(1));
        press(readers, ButtonType.OK);
        DialogPane connected = nextDialog(readers);
        // Choosing index 1 connects to the reader whose name appears in the confirmation header.
        assertEquals("Virtual PCD 00 01", connected.getHeaderText());
        press(connected, ButtonType.OK);
    }

    @Test
    void typesTagsOnceLicenceIsValid() throws Exception {
        // Both preferences are saved before the view loads; the checkbox assertion below relies on
        // that.
        AppSettings.getInstance().setPreference("kPrefOnlyReadUID", "true");
        AppSettings.getInstance().setPreference("kPrefOnlyClipboard", "true");
        FXMLLoader loader = loadView();
        NFCToolsKBC kbc = loader.getController();
        Parent root = loader.getRoot();
        waitFor(() -> text(root, "#labelWaiting").equals(EN.getString("licence_validation_error_bad_code")));
        DialogPane readers = openDialog(root, "#buttonOptionReader");
        // Confirms the reader dialog with its preselected entry, then the confirmation dialog that
        // follows.
        press(readers, ButtonType.OK);
        press(nextDialog(readers), ButtonType.OK);
        // Feeds an "ok" licence answer to the callback, after which the view waits for a tag.
        runFx(() -> kbc.onRequestSuccess("kCheckLicense", "{\"code\":\"ok\"}"));
        assertEquals(EN.getString("waiting_for_a_tag"), text(root, "#labelWaiting"));
        CheckBox onlyReadUid = (CheckBox) root.lookup("#checkboxOnlyReadUID");
        assertTrue(onlyReadUid.isSelected());

        // Starts a virtual tag process. Destroying it removes the tag, and the view returns to
        // waiting.
        Process tag = putTag("stubs/tag.hex");
        String paste = EN.getString("paste_keyboard_content") + "\n";
        // With only-UID on, the label shows the paste prompt and then the UID, and the UID is also
        // put on the clipboard.
        waitFor(() -> text(root, "#labelWaiting").equals(paste + "04A1B2C3D4E5F6"));
        assertEquals("04A1B2C3D4E5F6", clipboard());

        runFx(() -> onlyReadUid.setSelected(false));
        // Unchecking the box saves "false" at once.
        assertEquals("false", AppSettings.getInstance().getPreference("kPrefOnlyReadUID"));
        tag.destroy();
        waitFor(() -> text(root, "#labelWaiting").equals(EN.getString("waiting_for_a_tag")));

        // Same tag memory, this time read in full; the label shows the record values joined.
        tag = putTag("stubs/tag.hex");
        waitFor(() -> text(root, "#labelWaiting").equals(paste + "Helloexample.org"));
        // Which value ends up on the clipboard depends on whether the desktop can browse links.
        boolean linkOpened = Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
        assertEquals(linkOpened ? "Hello" : "example.org", clipboard());
        tag.destroy();
        waitFor(() -> text(root, "#labelWaiting").equals(EN.getString("waiting_for_a_tag")));

        // Deleted first, so a file left by an earlier run cannot satisfy the wait below.
        Path created = Path.of("target/it's");
        Files.deleteIfExists(created);
        tag = putTag("src/test/resources/exec-tag.hex");
        waitFor(() -> Files.exists(created));
        tag.destroy();
    }

    private static FXMLLoader loadView() throws Exception {
        ResourceStrings.getInstance().setBundle(EN);
        // The same bundle goes to FXMLLoader and to ResourceStrings, so text from both sources is
        // English.
        FXMLLoader loader = new FXMLLoader(NFCToolsKBC.class.getResource("view/kbc.fxml"), EN);
        // Loaded on the FX thread; the controller and root are ready once onFx returns.
        onFx(loader::load);
        return loader;
    }

    private static Process putTag(String memory) throws IOException {
        return new ProcessBuilder(JAVA, "stubs/VirtualTag.java", memory).inheritIO().start();
    }

    /** Clicks the button, then returns the dialog it shows */
    private static DialogPane openDialog(Parent root, String button) throws Exception {
        Node node = root.lookup(button);
        // Calls the click handler directly with a null event, so the handler must not read the
        // event. nextDialog(null) then accepts any showing dialog.
        Platform.runLater(() -> node.getOnMouseClicked().handle(null));
        return nextDialog(null);
    }

    private static void press(DialogPane dialog, ButtonType type) {
        // Fires without waiting; callers then wait on the next dialog or label instead.
        Platform.runLater(() -> ((Button) dialog.lookupButton(type)).fire());
    }

    private static DialogPane nextDialog(DialogPane previous) throws Exception {
        DialogPane[] found = new DialogPane[1];
        // Scans every window on the FX thread at each poll. The last showing dialog other than
        // previous is kept.
        waitFor(() -> onFxUnchecked(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane
                        && window.getScene().getRoot() != previous) {
                    found[0] = (DialogPane) window.getScene().getRoot();
                }
            }
            return found[0] != null;
        }));
        return found[0];
    }

    private static String text(Parent root, String id) {
        // Looks the node up by CSS id, such as "#labelWaiting", and reads its text on the FX
        // thread.
        return onFxUnchecked(() -> ((Labeled) root.lookup(id)).getText());
    }

    private static String clipboard() throws Exception {
        // Read from the AWT system clipboard, on the test thread.
        return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    }

    private static ResourceBundle bundle(String language) {
        // Loads the translations bundle for the given language code.
        return ResourceBundle.getBundle("com.zendeno.nfctools.res.translations", new Locale(language));
    }

    private static <T> T onFx(Callable<T> task) throws Exception {
        // The caller blocks on get() until the FX thread has run the task; an exception thrown
        // there comes back wrapped in ExecutionException. Calling this on the FX thread itself
        // would never return.
        FutureTask<T> future = new FutureTask<>(task);
        Platform.runLater(future);
        return future.get();
    }

    private static void runFx(Runnable task) throws Exception {
        onFx(() -> {
            task.run();
            return null;
        });
    }

    private static <T> T onFxUnchecked(Callable<T> task) {
        try {
            return onFx(task);
        } catch (Exception e) {
            // Wraps checked exceptions so this can run inside a BooleanSupplier lambda.
            throw new IllegalStateException(e);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 checks 200 ms apart, about 20 seconds. The final assert evaluates the
        // condition once more, so a timeout fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(condition.getAsBoolean());
    }

}
