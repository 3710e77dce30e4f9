/*
 * Runs a JavaFX window that waits for NFC cards on a smart-card reader and turns what it reads
 * into clipboard content or simulated keystrokes. Startup runs start, then loadTranslations, then
 * loadMainView, whose FXML load triggers initialize; that loads preferences, binds buttons, and
 * either asks the licence server or, when licenceChecked is set, connects the reader at once.
 * Server answers return through the RequestCallback methods, which connect the reader only once
 * the licence passes. Card events return through the CardListener methods, which output the UID or
 * the NDEF records. The licenceValidated, readerConnected and option flags are shared by these
 * paths, and hiding the window can move the app to the system tray instead of exiting.
 */
package com.zendeno.nfctools;

import com.zendeno.libs.api.models.UpdateObject;

import app.data.AppLogger;
import app.data.DataProcessing;
import app.data.DesktopControl;
import app.data.OsUtils;
import app.data.UiUtils;

import network.LicenceChecker;
import network.RequestCallback;
import network.VersionChecker;

import resources.AppSettings;
import resources.ResourceStrings;

import nfc.CardListener;
import nfc.CardPoller;
import nfc.NfcCard;
import nfc.ReaderManager;

import ndef.Charsets;
import ndef.NdefMessage;
import ndef.NdefRecord;

import dialogs.DialogFactory;

import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.smartcardio.CardTerminal;
import javax.swing.SwingUtilities;

/**
 * Main application class
 */
public class NFCToolsKBC extends Application implements RequestCallback, CardListener {

    /**
     * Set in start and used by the tray and close handlers to show or hide the same window.
     */
    private Stage primaryStage;
    private Parent mainView;
    /**
     * Singleton reader manager; connectTerminal fetches it again before use, and chooseReader goes
     * through getInstance directly.
     */
    private ReaderManager terminalManager = ReaderManager.getInstance();

    /**
     * At most one poller runs: startCardReader creates it only while this is null, and stop
     * interrupts and clears it.
     */
    private CardPoller cardPoller = null;
    /**
     * Starts true so startCardReader can run after the first successful connect. connectTerminal
     * and chooseReader set it false when no reader could be opened, which also switches the
     * waiting label to the connection error.
     */
    private boolean readerConnected = true;

    /**
     * Last card reported by the poller, cleared again in onCardRemoved.
     */
    private NfcCard currentCard;

    private LicenceChecker licenceChecker;
    private VersionChecker versionChecker;

    /**
     * Static, so it belongs to the class rather than one instance; when true, initialize skips the
     * server check and connects the reader straight away.
     */
    private static boolean licenceChecked = false;

    /**
     * launch starts the JavaFX runtime, which creates the Application instance and calls start on
     * the FX thread.
     */
    public static void main(String[] args) {
        launch(args);
    }

    /**
     * Used as the window title and as the title of the reader error dialogs.
     */
    private static final String APP_NAME = "NFC Tools KBC";

    /**
     * Endpoint handed to VersionChecker in checkVersion.
     */
    private static final String VERSION_URL = "http://apps.vendor.example/ntkbc/api/version-v2/";
    /**
     * Preference keys; each boolean is stored as the string "true" or "false" and read back with
     * Boolean.parseBoolean.
     */
    private static final String PREF_SIM_ENTER = "kPrefSimEnter";
    private static final String PREF_ONLY_CLIPBOARD = "kPrefOnlyClipBoard";
    private static final String PREF_ONLY_READ_UID = "kPrefOnlyReadUID";
    /**
     * Saved as true when the server accepts the licence and as false when it rejects it;
     * loadPreferences turns it into licenceValidated so cards work before the next server answer
     * arrives.
     */
    private static final String PREF_LICENCE_ALREADY_CHECK = "kPrefLicenceAlreadyCheck";
    private static final String PREF_LICENCE_USER = "kPrefLicenceUser";
    private static final String PREF_LICENCE_CODE = "kPrefLicenceCode";
    private static final String PREF_START_MINIMIZED = "kPrefStartMinimized";

    /**
     * Output formats for the UID in onCardDetected; uidFormat selects one of these four values.
     */
    private static final int UID_HEX = 0;
    private static final int UID_REVERSED_HEX = 1;
    private static final int UID_DECIMAL = 2;
    private static final int UID_REVERSED_DECIMAL = 3;

    /**
     * Main status line, reused for waiting, reading, pasted content and error messages.
     */
    @FXML
    private Label labelWaiting;

    /**
     * Filled by loadTranslations before the FXML load; FXMLLoader also injects its bundle into a
     * controller field with this name.
     */
    @FXML
    private ResourceBundle resources;

    /**
     * Option checkboxes; refreshSettingsUi copies the loaded flags into them and saves every later
     * change to preferences.
     */
    @FXML
    private CheckBox checkboxSimEnter;

    @FXML
    private CheckBox checkboxOnlyClipboard;

    @FXML
    private CheckBox checkboxOnlyReadUID;

    @FXML
    private CheckBox checkboxStartMinimized;

    /**
     * Shows licence progress or the stored licence code, and is hidden when licenceChecked skips
     * validation.
     */
    @FXML
    private Label labelLicenseInfo;

    /**
     * Filled with the update status once the version check answers.
     */
    @FXML
    private Label labelVersionInfo;

    @FXML
    private Button buttonLicense;

    @FXML
    private Button buttonMoreInfo;

    /**
     * Its text is rebuilt in both bindButtons and changeLanguage from the option title and the
     * translated language name.
     */
    @FXML
    private Button buttonOptionLang;

    @FXML
    private Button buttonOptionReader;

    /**
     * Both are created on the AWT thread by createTrayIcon and stay null when the tray is
     * unsupported or the icon image fails to load.
     */
    private SystemTray systemTray;
    private TrayIcon trayIcon;

    /**
     * Read from preferences in loadMainView and loadPreferences; onCloseRequest resets it to false
     * after the first automatic minimise, so later closes show the choice dialog.
     */
    private boolean startMinimized = false;

    /**
     * simEnter adds an Enter key after output; onlyClipboard makes copyText receive false as its
     * second argument and suppresses Enter; onlyReadUid skips NDEF reading and outputs the UID
     * instead.
     */
    private boolean simEnter = false;
    private boolean onlyClipboard = false;
    private boolean onlyReadUid = false;

    /**
     * Gate for all card handling: onCardDetected does nothing while it is false. demoLicence is
     * set for user names starting with "DEMO#" and blocks the offline fallback in onRequestFailed.
     */
    private boolean licenceValidated = false;
    private boolean demoLicence = false;

    /**
     * keyDelay is passed unchanged as the delay argument of every DesktopControl call.
     */
    private int uidFormat = UID_HEX;
    private int keyDelay = 20;

    /**
     * JavaFX entry point on the application thread; translations must be loaded first because
     * loadMainView hands the resource bundle to the FXML loader.
     */
    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        primaryStage.setTitle(APP_NAME);
        loadTranslations();
        loadMainView();
    }

    @FXML
    private void initialize() {
        if (AppSettings.getInstance().isReady()) {
            loadPreferences();
            bindButtons();
            if (!licenceChecked) {
                validateLicence();
                checkVersion();
            } else {
                licenceValidated = true;
                buttonLicense.setVisible(false);
                labelLicenseInfo.setVisible(false);
                connectTerminal();
                refreshSettingsUi();
            }
        }
    }

    /**
     * The answer is handled in onRequestSuccess by the kCheckVersion branch; the second argument
     * to check is passed as given.
     */
    private void checkVersion () {
        versionChecker = new VersionChecker(this);
        versionChecker.check(VERSION_URL, 7);
    }

    /**
     * Wires the four buttons; the language button label joins the option title with the translated
     * name found under "lang_" plus the stored code, so "fr" looks up lang_fr.
     */
    private void bindButtons () {

        buttonLicense.setOnMouseClicked(event -> {
            onLicenceButtonClicked();
        });

        buttonMoreInfo.setOnMouseClicked(event -> {
            UiUtils.openUrl("https://apps.vendor.example/ntkbc/");
        });

        String lang = AppSettings.getInstance().getLanguage();
        buttonOptionLang.setText(ResourceStrings.getString("option_language_title") + " " + ResourceStrings.getString("lang_" + lang));
        buttonOptionLang.setOnMouseClicked(event -> {
            changeLanguage();
        });

        buttonOptionReader.setOnMouseClicked(event -> {
            chooseReader();
        });

    }

    /**
     * Turning off implicit exit keeps the JavaFX runtime alive while no window is showing; the
     * icon is built on the AWT event thread because SystemTray and TrayIcon are AWT classes.
     */
    private void minimizeToTray () {
        Platform.setImplicitExit(false);
        SwingUtilities.invokeLater(this::createTrayIcon);
    }

    /**
     * Runs on the FX thread, since tray actions reach it through Platform.runLater, and removes
     * the tray icon on the AWT thread once the window is back.
     */
    private void showWindow () {
        if (primaryStage != null) {
            primaryStage.show();
            primaryStage.toFront();
            SwingUtilities.invokeLater(this::removeTrayIcon);
        }
    }

    /**
     * Platform.exit leads JavaFX to call stop, which ends the process with System.exit.
     */
    private void exitApp () {
        Platform.exit();
        removeTrayIcon();
    }

    /**
     * Any failure is logged and the method returns without adding an icon.
     */
    private void createTrayIcon () {
        try {
            // Makes sure the AWT toolkit is loaded before the tray is queried.
            Toolkit.getDefaultToolkit();
            if (!SystemTray.isSupported()) {
                AppLogger.log("Error: No system tray support.");
                return;
            }
            systemTray = SystemTray.getSystemTray();
            // The image is loaded at the size the platform reports for tray icons.
            int trayIconWidth = systemTray.getTrayIconSize().width;
            int trayIconHeight = systemTray.getTrayIconSize().height;
            Image image = UiUtils.loadImage("tray_kbc_icon.png", trayIconWidth, trayIconHeight);
            if (image == null) {
                AppLogger.log("Error: cannot load Tray icon.");
                return;
            }
            trayIcon = new TrayIcon(image);
            // Shared by a click on the icon and by the Open menu item; it hops to the FX thread
            // because showWindow touches the Stage.
            ActionListener actionListener = event -> Platform.runLater(this::showWindow);
            trayIcon.addActionListener(actionListener);
            MenuItem openItem = new MenuItem(ResourceStrings.getString("tray_menu_open"));
            openItem.addActionListener(actionListener);
            // Font.decode(null) gives the default font, so Open is shown in a bold version of it.
            Font defaultFont = Font.decode(null);
            Font boldFont = defaultFont.deriveFont(Font.BOLD);
            openItem.setFont(boldFont);
            MenuItem exitItem = new MenuItem(ResourceStrings.getString("tray_menu_exit"));
            exitItem.addActionListener(event -> exitApp());
            PopupMenu popup = new PopupMenu();
            popup.add(openItem);
            popup.addSeparator();
            popup.add(exitItem);
            trayIcon.setPopupMenu(popup);
            systemTray.add(trayIcon);
        } catch (Exception e) {
            AppLogger.log("Error: Unable to init system tray.");
            AppLogger.log(e);
        }
    }

    /**
     * Does nothing when no icon was created, so exitApp and showWindow can call it whether or not
     * the tray was ever set up.
     */
    private void removeTrayIcon() {
        try {
            Toolkit.getDefaultToolkit();
            if (!SystemTray.isSupported()) {
                AppLogger.log("Error: No system tray support.");
                return;
            }
            if (systemTray != null && trayIcon != null) {
                systemTray.remove(trayIcon);
            }
        } catch (Exception e) {
            AppLogger.log(e);
        }
    }

    /**
     * Runs whenever the window is hidden, and once from the timer in loadMainView. Without tray
     * support it always exits. With startMinimized set it goes to the tray without asking and
     * clears the flag; otherwise it asks the user to minimise or exit.
     */
    private void onCloseRequest() {
        if (SystemTray.isSupported()) {
            if (startMinimized) {
                minimizeToTray();
                startMinimized = false;
            } else {
                Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                alert.setTitle(ResourceStrings.getString("dialog_title_tray"));
                alert.setHeaderText(ResourceStrings.getString("dialog_header_tray"));
                Label label = new Label(ResourceStrings.getString("dialog_message_tray"));
                label.setWrapText(false);
                alert.getDialogPane().setContent(label);
                ButtonType minimize = new ButtonType(ResourceStrings.getString("dialog_button_minimize"));
                ButtonType exit = new ButtonType(ResourceStrings.getString("dialog_button_exit"));
                // Replaces the default buttons so only the two custom choices appear; the result
                // is compared with them by identity below.
                alert.getButtonTypes().clear();
                alert.getButtonTypes().addAll(minimize, exit);
                Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
                stage.getIcons().add(UiUtils.loadIcon("app_kbc_icon.png"));
                // On Linux the alert is made resizable; every dialog in this class repeats that
                // step.
                if (OsUtils.getOsType() == OsUtils.OsType.LINUX) {
                    alert.setResizable(true);
                }
                // Blocks until the alert closes; an empty result or any other button takes neither
                // branch.
                Optional<ButtonType> result = alert.showAndWait();
                if (result.isPresent() && result.get() == minimize) {
                    minimizeToTray();
                }
                if (result.isPresent() && result.get() == exit) {
                    exitApp();
                }
            }
        } else {
            exitApp();
        }
    }

    /**
     * createLanguageDialog may return null, and then nothing is shown. A result is applied only
     * when it is non-empty and differs from the stored language; here only the language button
     * text is rebuilt, followed by an info dialog.
     */
    private void changeLanguage () {
        final Dialog<String> dialog = DialogFactory.createLanguageDialog();
        if (dialog != null) {
            Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
            dialogStage.getIcons().add(UiUtils.loadIcon("app_kbc_icon.png"));
            if (OsUtils.getOsType() == OsUtils.OsType.LINUX) {
                dialog.setResizable(true);
            }
            Optional<String> result = dialog.showAndWait();
            result.ifPresent(resultString -> {
                if (!resultString.isEmpty() && !AppSettings.getInstance().getLanguage().equals(resultString)) {
                    AppLogger.log("Change app language to: " + resultString);
                    AppSettings.getInstance().setLanguage(resultString);
                    buttonOptionLang.setText(ResourceStrings.getString("option_language_title") + " " + ResourceStrings.getString("lang_" + resultString));
                    UiUtils.showInfoDialog(ResourceStrings.getString("dialog_title_lang_changed"),
                            ResourceStrings.getString("dialog_header_lang_changed"),
                            ResourceStrings.getString("dialog_message_lang_changed"));
                }
            });
        }
    }

    /**
     * Starts an asynchronous licence check with the stored user and code, trimmed, plus the
     * machine id; null preferences become empty strings. The answer returns through
     * onRequestSuccess or onRequestFailed.
     */
    private void validateLicence () {
        labelWaiting.setText(ResourceStrings.getString("waiting_for_licence_validation"));
        labelLicenseInfo.setText(ResourceStrings.getString("waiting_for_licence_validation"));
        String licenseUser = AppSettings.getInstance().getPreference(PREF_LICENCE_USER);
        String licenseCode = AppSettings.getInstance().getPreference(PREF_LICENCE_CODE);
        String user = (licenseUser != null) ? licenseUser : "";
        String code = (licenseCode != null) ? licenseCode : "";
        // The prefix test runs on the untrimmed user name, and once set demoLicence stays true for
        // the rest of the session.
        if (user.startsWith("DEMO#")) {
            demoLicence = true;
        }
        licenceChecker = new LicenceChecker(this);
        licenceChecker.check(user.trim(), code.trim(), OsUtils.getMachineId());
    }

    /**
     * For each key a missing value is stored as "false", while the local variable still holds
     * null; Boolean.parseBoolean(null) is false, so the flag stays off. Only a stored value
     * reading "true", ignoring case, turns a flag on; "yes" or "1" leave it off.
     */
    private void loadPreferences () {
        String checkSimEnter = AppSettings.getInstance().getPreference(PREF_SIM_ENTER);
        if (checkSimEnter == null) {
            AppSettings.getInstance().setPreference(PREF_SIM_ENTER, Boolean.toString(false));
        }
        if (Boolean.parseBoolean(checkSimEnter)) {
            simEnter = true;
        }
        String checkOnlyClipBoard = AppSettings.getInstance().getPreference(PREF_ONLY_CLIPBOARD);
        if (checkOnlyClipBoard == null) {
            AppSettings.getInstance().setPreference(PREF_ONLY_CLIPBOARD, Boolean.toString(false));
        }
        if (Boolean.parseBoolean(checkOnlyClipBoard)) {
            onlyClipboard = true;
        }
        String checkOnlyReadUID = AppSettings.getInstance().getPreference(PREF_ONLY_READ_UID);
        if (checkOnlyReadUID == null) {
            AppSettings.getInstance().setPreference(PREF_ONLY_READ_UID, Boolean.toString(false));
        }
        if (Boolean.parseBoolean(checkOnlyReadUID)) {
            onlyReadUid = true;
        }
        String licenceAlCheck = AppSettings.getInstance().getPreference(PREF_LICENCE_ALREADY_CHECK);
        if (licenceAlCheck == null) {
            AppSettings.getInstance().setPreference(PREF_LICENCE_ALREADY_CHECK, Boolean.toString(false));
        }
        // With this flag set, cards are processed before the server answers, and a failed request
        // or an error-0 answer keeps the app running.
        if (Boolean.parseBoolean(licenceAlCheck)) {
            licenceValidated = true;
        }
        String minimizedPref = AppSettings.getInstance().getPreference(PREF_START_MINIMIZED);
        if (minimizedPref == null) {
            AppSettings.getInstance().setPreference(PREF_START_MINIMIZED, Boolean.toString(false));
        }
        if (Boolean.parseBoolean(minimizedPref)) {
            startMinimized = true;
        }
    }

    /**
     * Called after the licence passes and after a reader change. The waiting label follows
     * readerConnected, and the licence label shows the stored code, which prints as "null" when
     * none is stored. Each checkbox is set before its listener is added, so applying the initial
     * state does not write a preference.
     */
    private void refreshSettingsUi () {
        if (!readerConnected) {
            labelWaiting.setText(ResourceStrings.getString("error_display_cannot_connect_terminal"));
        } else {
            labelWaiting.setText(ResourceStrings.getString("waiting_for_a_tag"));
        }
        labelLicenseInfo.setText(ResourceStrings.getString("app_license") + " " + AppSettings.getInstance().getPreference(PREF_LICENCE_CODE));
        checkboxSimEnter.setSelected(simEnter);
        // Each listener updates the field read by the card handlers and saves the new value at
        // once.
        checkboxSimEnter.selectedProperty().addListener((observable, oldValue, newValue) -> {
            simEnter = newValue;
            AppSettings.getInstance().setPreference(PREF_SIM_ENTER, String.valueOf(simEnter));
        });
        checkboxOnlyClipboard.setSelected(onlyClipboard);
        checkboxOnlyClipboard.selectedProperty().addListener((observable, oldValue, newValue) -> {
            onlyClipboard = newValue;
            AppSettings.getInstance().setPreference(PREF_ONLY_CLIPBOARD, String.valueOf(onlyClipboard));
        });
        checkboxOnlyReadUID.setSelected(onlyReadUid);
        checkboxOnlyReadUID.selectedProperty().addListener((observable, oldValue, newValue) -> {
            onlyReadUid = newValue;
            AppSettings.getInstance().setPreference(PREF_ONLY_READ_UID, String.valueOf(onlyReadUid));
        });
        checkboxStartMinimized.setSelected(startMinimized);
        checkboxStartMinimized.selectedProperty().addListener((observable, oldValue, newValue) -> {
            startMinimized = newValue;
            AppSettings.getInstance().setPreference(PREF_START_MINIMIZED, String.valueOf(startMinimized));
        });
    }

    private void onLicenceButtonClicked () {
        showLicenceDialog();
    }

    /**
     * Loads the translations bundle for the stored language code, so "de" selects the bundle for
     * Locale("de") with the usual ResourceBundle fallback. On failure the error is logged and the
     * previous bundle value is kept.
     */
    private void loadTranslations () {
        try {
            String lang = AppSettings.getInstance().getLanguage();
            resources = ResourceBundle.getBundle("com.zendeno.nfctools.res.translations", new Locale(lang));
            ResourceStrings.getInstance().setBundle(resources);
            primaryStage.setTitle(APP_NAME);
        } catch (Exception e) {
            AppLogger.log(e);
        }
    }

    /**
     * Builds the scene from kbc.fxml with the bundle, sizes the window to a 500 by 230 minimum,
     * and runs onCloseRequest whenever the window is hidden.
     */
    private void loadMainView() {
        try {
            mainView = FXMLLoader.load(getClass().getResource("view/kbc.fxml"), resources);
            Scene scene = new Scene(mainView);
            scene.getStylesheets().add(UiUtils.getStylesheetUrl("global.css"));
            primaryStage.getIcons().add(UiUtils.loadIcon("app_kbc_icon.png"));
            primaryStage.setScene(scene);
            primaryStage.setMinWidth(500.0);
            primaryStage.setMinHeight(230.0);
            primaryStage.setWidth(500.0);
            primaryStage.setHeight(230.0);
            primaryStage.setOnHidden(event -> {
                onCloseRequest();
            });
            // Read here as well as in loadPreferences because this runs before the window is
            // shown; a missing value is stored as "false".
            String minimizedPref = AppSettings.getInstance().getPreference(PREF_START_MINIMIZED);
            if (minimizedPref == null) {
                AppSettings.getInstance().setPreference(PREF_START_MINIMIZED, Boolean.toString(false));
            }
            if (Boolean.parseBoolean(minimizedPref)) {
                startMinimized = true;
            }
            // With start-minimized set, the window is never shown: after one second onCloseRequest
            // runs on the executor thread and, when the tray is supported, moves the app there.
            // shutdown still lets the already scheduled task run and then ends the thread.
            if (startMinimized) {
                ScheduledExecutorService minimizeExecutor = Executors.newSingleThreadScheduledExecutor();
                minimizeExecutor.schedule(this::onCloseRequest, 1, TimeUnit.SECONDS);
                minimizeExecutor.shutdown();
            } else {
                primaryStage.show();
            }
        } catch (Exception e) {
            AppLogger.log(e);
        }
    }

    /**
     * Called by JavaFX after Platform.exit. Interrupting the poller lets its thread end, and
     * System.exit then stops the process even if AWT tray threads are still alive.
     */
    public void stop() {
        if (cardPoller != null) {
            cardPoller.interrupt();
            cardPoller = null;
        }
        System.exit(0);
    }

    /**
     * Checks the reader subsystem status, then connects reader index 0. Either failure shows an
     * error, clears readerConnected and returns without a poller; success starts polling.
     */
    private void connectTerminal() {
        terminalManager = ReaderManager.getInstance();
        if (terminalManager.getStatus() != ReaderManager.ReaderStatus.OK) {
            UiUtils.showErrorDialog(APP_NAME,
                    ResourceStrings.getString("error_title_cannot_initialize_terminal"),
                    ResourceStrings.getString("error_message_cannot_initialize_terminal"));
            readerConnected = false;
            return;
        }
        if (!terminalManager.connect(0)) {
            UiUtils.showErrorDialog(APP_NAME,
                    ResourceStrings.getString("error_title_cannot_connect_terminal"),
                    ResourceStrings.getString("error_message_cannot_connect_terminal"));
            readerConnected = false;
            return;
        }
        startCardReader();
    }

    /**
     * The null check keeps one poller at a time, so a later call after chooseReader does not start
     * a second one.
     */
    private void startCardReader() {
        if (cardPoller == null && readerConnected) {
                cardPoller = new CardPoller(terminalManager, this);
                cardPoller.start();
        }
    }

    /**
     * Called by the poller for each new card. The card is stored even before the licence is
     * validated, but nothing else happens then. With onlyReadUid the UID is formatted and output
     * directly; otherwise readContent reads the memory and reports back through onNdefRead.
     */
    @Override
    public void onCardDetected(NfcCard card) {
        currentCard = card;
        if (licenceValidated) {
            labelWaiting.setText(ResourceStrings.getString("reading_content_tag"));
            if (onlyReadUid) {
                String chipUID = "";
                byte[] uidBytes = card.getUid();
                // Reversed formats flip the byte order first: a UID 04 A1 B2 becomes B2 A1 04
                // before hex or decimal encoding. Any other uidFormat value leaves chipUID empty.
                if (uidFormat == UID_HEX) {
                    chipUID = DataProcessing.encodeHex(uidBytes);
                } else if (uidFormat == UID_REVERSED_HEX) {
                    byte[] reversedBytes = DataProcessing.reverseBytes(uidBytes);
                    chipUID = DataProcessing.encodeHex(reversedBytes);
                } else if (uidFormat == UID_DECIMAL) {
                    chipUID = DataProcessing.toDecimalString(uidBytes);
                } else if (uidFormat == UID_REVERSED_DECIMAL) {
                    byte[] reversedBytes = DataProcessing.reverseBytes(uidBytes);
                    chipUID = DataProcessing.toDecimalString(reversedBytes);
                }
                labelWaiting.setText(ResourceStrings.getString("paste_keyboard_content") + "\n" + chipUID);
                // The second argument is false when onlyClipboard is set; keyDelay is passed
                // through unchanged.
                DesktopControl.copyText(chipUID, !onlyClipboard, keyDelay);
                // Enter follows only when simEnter is on and onlyClipboard is off.
                if (simEnter && !onlyClipboard) {
                    DesktopControl.pressEnterWithDelay(keyDelay);
                }
            } else {
                card.readContent(this);
            }
        }
    }

    /**
     * The write, erase, lock, read-error and unsupported callbacks have no action, so such events
     * leave the status label as it was.
     */
    @Override
    public void onCardWriteSuccess(NfcCard card) {

    }

    @Override
    public void onCardWriteError(NfcCard card) {

    }

    @Override
    public void onCardReadError(NfcCard card) {

    }

    @Override
    public void onCardEraseSuccess(NfcCard card) {

    }

    @Override
    public void onCardEraseError(NfcCard card) {

    }

    @Override
    public void onCardLockSuccess(NfcCard card) {

    }

    @Override
    public void onCardLockError(NfcCard card) {

    }

    @Override
    public void onCardUnsupported(NfcCard card) {

    }

    /**
     * The removed card's UID is logged in hex. The waiting text returns only when licensed, so a
     * licence error message stays on screen.
     */
    @Override
    public void onCardRemoved(NfcCard card) {
        AppLogger.log("Card removed: " + DataProcessing.encodeHex(card.getUid()));
        if (licenceValidated) {
            labelWaiting.setText(ResourceStrings.getString("waiting_for_a_tag"));
        }
        currentCard = null;
    }

    /**
     * Rebuilds the NDEF message from the card's user memory and outputs each valid record; nothing
     * happens when getMemory is null or empty.
     */
    @Override
    public void onNdefRead(NfcCard card) {
        ArrayList<byte[]> memory = card.getMemory();
        if (memory != null && memory.size() > 0) {
            ArrayList<byte[]> userMemory = card.getUserMemory();
            // Joins the user memory pages into one array, so the offsets below count from the
            // first user byte.
            byte[] myRawUserMemory = DataProcessing.joinBytes(userMemory);
            int ndefOffset = card.getNdefOffset();
            int ndefMessageLength = myRawUserMemory.length;
            // A positive offset means the byte just before it holds a one-byte TLV length: offset
            // 2 with byte 1 equal to 0x0F gives 15. A value of 0xFF, the NFC Forum marker for the
            // three-byte length form, or one larger than the memory, makes the next two bytes the
            // length and moves the start past them; if they read 300, parsing starts at 4 for 300
            // bytes. With offset 0 the whole user memory is parsed.
            if (ndefOffset > 0) {
                ndefMessageLength = DataProcessing.toUnsignedInt(myRawUserMemory[ndefOffset - 1]);
                if (ndefMessageLength > myRawUserMemory.length || ndefMessageLength == 0xFF) {
                    ndefMessageLength = DataProcessing.readShort(myRawUserMemory, ndefOffset);
                    ndefOffset += 2;
                }
            }
            // ByteArrayInputStream limits the readable length to the bytes left after the offset.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(myRawUserMemory, ndefOffset, ndefMessageLength);
            NdefMessage ndefMessage = Charsets.parseMessage(byteArrayInputStream);
            // Only valid records of a valid message are kept; the label shows their values joined
            // with no separator, so "ab" and "cd" display as "abcd".
            StringBuilder decodedContent = new StringBuilder();
            ArrayList<NdefRecord> validRecords = new ArrayList<>();
            if (ndefMessage != null) {
                if (ndefMessage.isValid()) {
                    for (NdefRecord record : ndefMessage.getRecords()) {
                        if (record.isValid()) {
                            decodedContent.append(record.getValue());
                            validRecords.add(record);
                        }
                    }
                }
            }
            if (validRecords.size() > 0) {
                labelWaiting.setText(ResourceStrings.getString("paste_keyboard_content") + "\n" + decodedContent.toString());
                // Counts pasted records of any type; a Tab is sent before every pasted record
                // after the first, so three pasted records give two Tabs.
                int countTextRecords = 0;
                for (NdefRecord validRecord : validRecords) {
                    boolean pasteContent = true;
                    String content = validRecord.getValue();
                    // Link records go to UiUtils.handleLink and are pasted only when it returns
                    // false.
                    if (validRecord.isLinkType()) {
                        if (UiUtils.handleLink(validRecord.getDisplayValue())) {
                            pasteContent = false;
                        }
                    } else if (validRecord.getPayloadType() == NdefRecord.PayloadType.TEXT) {
                        // A text record starting with "exec:" is handed to executeCommand without
                        // the prefix, so "exec:backup" runs "backup", and it is not pasted.
                        if (content.startsWith("exec:")) {
                            String command = content.substring(5);
                            DesktopControl.executeCommand(command);
                            pasteContent = false;
                        }
                    }
                    if (pasteContent) {
                        if (countTextRecords >= 1) {
                            DesktopControl.pressTab(keyDelay);
                        }
                        DesktopControl.copyText(content, !onlyClipboard, keyDelay);
                        countTextRecords++;
                    }
                }
                // Enter is sent once after all records, even when every record was a link or a
                // command and nothing was pasted.
                if (simEnter && !onlyClipboard) {
                    DesktopControl.pressEnterWithDelay(keyDelay);
                }
            } else {
                // Reached when the message failed to parse, was invalid, or held no valid record.
                labelWaiting.setText(ResourceStrings.getString("unable_to_find_compatible_records"));
            }
        }
    }

    /**
     * Asks for the licence user and code, prefilled from preferences. OK stores both fields as
     * typed, clears licenceValidated so cards are ignored until the new answer, and starts
     * validateLicence; Cancel or closing the dialog changes nothing.
     */
    private void showLicenceDialog () {
        // Create the custom dialog.
        Dialog<Pair<String, String>> dialog = new Dialog<>();
        dialog.setTitle(ResourceStrings.getString("dialog_title_configure_license"));
        dialog.setHeaderText(ResourceStrings.getString("dialog_header_configure_license"));
        dialog.setGraphic(UiUtils.loadGraphic("license_key.png"));
        ButtonType okButtonType = new ButtonType(ResourceStrings.getString("dialog_configure_license_ok_button"), ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(okButtonType, ButtonType.CANCEL);
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 20, 10, 10));
        String currentLicenseUser = AppSettings.getInstance().getPreference(NFCToolsKBC.PREF_LICENCE_USER);
        String currentLicenseCode = AppSettings.getInstance().getPreference(NFCToolsKBC.PREF_LICENCE_CODE);
        TextField licenseUser = new TextField();
        licenseUser.setPromptText(ResourceStrings.getString("dialog_field_hint_user_license"));
        licenseUser.setPrefWidth(300);
        if (currentLicenseUser != null && !currentLicenseUser.isEmpty()) {
            licenseUser.setText(currentLicenseUser);
        }

        TextField licenseCode = new TextField();
        licenseCode.setPromptText(ResourceStrings.getString("dialog_field_hint_code_license"));
        licenseCode.setPrefWidth(300);
        if (currentLicenseCode != null && !currentLicenseCode.isEmpty()) {
            licenseCode.setText(currentLicenseCode);
        }
        Hyperlink buyLink = new Hyperlink();
        buyLink.setText(ResourceStrings.getString("link_license_buy"));
        buyLink.setOnAction(event -> {
            UiUtils.openUrl("https://apps.vendor.example/ntkbc/buy/");
        });
        Hyperlink revokeLink = new Hyperlink();
        revokeLink.setText(ResourceStrings.getString("link_license_revoke"));
        revokeLink.setOnAction(event -> {
            UiUtils.openUrl("https://apps.vendor.example/ntkbc/revoke/");
        });
        grid.add(new Label(ResourceStrings.getString("dialog_field_title_user_license")), 0, 0);
        grid.add(licenseUser, 1, 0);
        grid.add(new Label(ResourceStrings.getString("dialog_field_title_code_license")), 0, 1);
        grid.add(licenseCode, 1, 1);
        grid.add(buyLink, 0, 2);
        grid.add(revokeLink, 0, 3);

        dialog.getDialogPane().setContent(grid);
        // Only the OK button yields a pair; the null returned for any other button becomes an
        // empty Optional from showAndWait.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == okButtonType) {
                return new Pair<>(licenseUser.getText(), licenseCode.getText());
            }
            return null;
        });
        Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
        dialogStage.getIcons().add(UiUtils.loadIcon("app_kbc_icon.png"));
        if (OsUtils.getOsType() == OsUtils.OsType.LINUX) {
            dialog.setResizable(true);
        }
        Optional<Pair<String, String>> result = dialog.showAndWait();
        result.ifPresent(credentials -> {
            AppSettings.getInstance().setPreference(NFCToolsKBC.PREF_LICENCE_USER, credentials.getKey());
            AppSettings.getInstance().setPreference(NFCToolsKBC.PREF_LICENCE_CODE, credentials.getValue());
            licenceValidated = false;
            validateLicence();
        });
    }

    /**
     * Rescans for readers before showing the picker; with no reader found it shows the connection
     * error instead.
     */
    private void chooseReader () {
        ReaderManager.getInstance().scanReaders();
        List<CardTerminal> cardTerminalList = ReaderManager.getInstance().listTerminals();
        if (cardTerminalList != null && !cardTerminalList.isEmpty()) {
            Dialog<Integer> dialog = DialogFactory.createReaderDialog();
            if (dialog != null) {
                Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
                dialogStage.getIcons().add(UiUtils.loadIcon("app_icon.png"));
                if (OsUtils.getOsType() == OsUtils.OsType.LINUX) {
                    dialog.setResizable(true);
                }
                Optional<Integer> result = dialog.showAndWait();
                result.ifPresent(resultInteger -> {
                    // A result of -1 is ignored; any other value is the reader position passed to
                    // connect.
                    if (resultInteger != -1) {
                        AppLogger.log("Connect reader to position: " + resultInteger);
                        // refreshSettingsUi runs before the result dialog so the waiting label
                        // already matches readerConnected; startCardReader starts a poller only if
                        // none exists yet and the connection succeeded.
                        readerConnected = ReaderManager.getInstance().connect(resultInteger);
                        refreshSettingsUi();
                        startCardReader();
                        if (readerConnected) {
                            UiUtils.showInfoDialog(ResourceStrings.getString("dialog_title_reader_changed"),
                                    ReaderManager.getInstance().getReaderName(),
                                    ResourceStrings.getString("dialog_message_reader_changed"));
                        } else {
                            UiUtils.showErrorDialog(ResourceStrings.getString("dialog_title_reader_connect_error"),
                                    ResourceStrings.getString("dialog_header_reader_connect_error"),
                                    ResourceStrings.getString("dialog_message_reader_connect_error"));
                        }
                    }
                });
            }
        } else {
            UiUtils.showErrorDialog(APP_NAME,
                    ResourceStrings.getString("error_title_cannot_connect_terminal"),
                    ResourceStrings.getString("error_message_cannot_connect_terminal"));
        }
    }

    /**
     * Handles answers from both checkers by request id. The licence reply is compared as exact
     * text after trimming, so {"code": "ok"} with a space falls to the default branch. The casts
     * expect a String for licence replies and an UpdateObject for version replies.
     */
    @Override
    public void onRequestSuccess(String requestID, Object object) {
        if (requestID.equals("kCheckLicense") && object != null) {
            String reqResult = (String) object;
            switch (reqResult.trim()) {
                // Accepted licence: the flag is saved so later starts process cards at once, then
                // the reader is connected and the option controls are filled.
                case "{\"code\":\"ok\"}":
                case "{\"code\":\"registered\"}":
                    licenceValidated = true;
                    AppSettings.getInstance().setPreference(PREF_LICENCE_ALREADY_CHECK, Boolean.toString(true));
                    connectTerminal();
                    refreshSettingsUi();
                    break;
                // error-0 keeps a session already validated from the saved flag running; otherwise
                // the app stays locked and shows the validation error.
                case "{\"code\":\"error-0\"}": {
                    if (licenceValidated) {
                        connectTerminal();
                        refreshSettingsUi();
                    } else {
                        labelWaiting.setText(ResourceStrings.getString("licence_validation_error_request"));
                        labelLicenseInfo.setText(ResourceStrings.getString("app_license_unable_to_valid"));
                    }
                    break;
                }
                // The saved flag is cleared so the next start waits for the server before
                // processing cards.
                case "{\"code\":\"error-1\"}": {
                    labelWaiting.setText(ResourceStrings.getString("licence_validation_error_bad_hash"));
                    labelLicenseInfo.setText(ResourceStrings.getString("app_license_already_used"));
                    AppSettings.getInstance().setPreference(PREF_LICENCE_ALREADY_CHECK, Boolean.toString(false));
                    break;
                }
                // Any other reply text, such as an unknown code, is treated as an invalid licence
                // code.
                default: {
                    labelWaiting.setText(ResourceStrings.getString("licence_validation_error_bad_code"));
                    labelLicenseInfo.setText(ResourceStrings.getString("app_license_not_valid"));
                    AppSettings.getInstance().setPreference(PREF_LICENCE_ALREADY_CHECK, Boolean.toString(false));
                    break;
                }
            }
        } else if ("kCheckVersion".equals(requestID) && object != null) {
            // haveUpdate picks which suffix follows the version label.
            UpdateObject updateObject = (UpdateObject) object;
            String versionLabel = ResourceStrings.getString("about_app_kbc_version");
            if (updateObject.haveUpdate) {
                versionLabel += " : " + ResourceStrings.getString("dialog_header_update");
            } else {
                versionLabel += " : " + ResourceStrings.getString("app_update_label_ok");
            }
            labelVersionInfo.setText(versionLabel);
        }
    }

    /**
     * No action is taken when a request completes.
     */
    @Override
    public void onRequestComplete(String requestID, Object object) {

    }

    /**
     * A failed licence request keeps a previously validated, non-demo session working offline by
     * connecting the reader; demo users and unvalidated sessions see the validation error instead.
     * Failed version checks are ignored.
     */
    @Override
    public void onRequestFailed(String requestID, Object object) {
        if (requestID.equals("kCheckLicense")) {
            if (licenceValidated && !demoLicence) {
                connectTerminal();
                refreshSettingsUi();
            } else {
                labelWaiting.setText(ResourceStrings.getString("licence_validation_error_request"));
                labelLicenseInfo.setText(ResourceStrings.getString("app_license_unable_to_valid"));
            }
        }
    }

}
