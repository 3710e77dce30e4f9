/*
 * Builds modal choice dialogs in which a drop-down shows display names and the dialog result maps
 * the picked position back to a value. Each public builder fills its name list in a fixed order
 * and passes createChoiceDialog a function from index to result, so that order and the mapping
 * must agree.
 */
package dialogs;

import resources.AppSettings;
import resources.ResourceStrings;
import nfc.ReaderManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Dialog;

import javax.smartcardio.CardTerminal;

/**
 * Builds the option dialogs
 */
public class DialogFactory {

    /**
     * Returns a dialog offering the languages by name; its result is the chosen language code.
     */
    public static Dialog<String> createLanguageDialog() {
        List<String> names = new ArrayList<>();
        for (String language : AppSettings.LANGUAGES) {
            // Names are added in LANGUAGES order, so position i in the box is
            // AppSettings.LANGUAGES[i].
            names.add(ResourceStrings.getString("lang_" + language));
        }
        return createChoiceDialog("dialog_title_lang", "dialog_header_lang", names, index -> AppSettings.LANGUAGES[index]);
    }

    /**
     * Returns a dialog listing the readers by name; its result is the index picked, -1 when none.
     */
    public static Dialog<Integer> createReaderDialog() {
        List<String> names = new ArrayList<>();
        // Uses the readers from the last scan without rescanning, so the returned index matches
        // ReaderManager.connect only while no scan runs in between.
        for (CardTerminal terminal : ReaderManager.getInstance().listTerminals()) {
            names.add(terminal.getName());
        }
        return createChoiceDialog("dialog_title_reader", "dialog_header_reader", names, index -> index);
    }

    private static <T> Dialog<T> createChoiceDialog(String titleKey, String headerKey, List<String> names, IntFunction<T> result) {
        Dialog<T> dialog = new Dialog<>();
        dialog.setTitle(ResourceStrings.getString(titleKey));
        dialog.setHeaderText(ResourceStrings.getString(headerKey));
        ChoiceBox<String> choiceBox = new ChoiceBox<>(FXCollections.observableArrayList(names));
        // Because the first entry is preselected, OK yields index 0 rather than -1; only an empty
        // list leaves nothing selected.
        choiceBox.getSelectionModel().selectFirst();
        dialog.getDialogPane().setContent(choiceBox);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Any button other than OK, including Cancel, gives a null result.
        dialog.setResultConverter(button -> (button == ButtonType.OK) ? result.apply(choiceBox.getSelectionModel().getSelectedIndex()) : null);
        return dialog;
    }

}
