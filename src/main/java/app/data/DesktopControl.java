/*
 * Drives the desktop: it writes to the clipboard, sends key strokes through a new AWT Robot on
 * each call, and starts external programs without waiting for them. Failures are logged and never
 * thrown.
 */
package app.data;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.io.IOException;

/**
 * Puts text on the clipboard, types keys and starts commands on the desktop.
 */
public class DesktopControl {

    /** Puts text on the system clipboard and, if paste is true, presses the paste shortcut. */
    public static void copyText(String text, boolean paste, int delay) {
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        if (paste) {
            // The paste modifier is Command on macOS and Control on every other system.
            int modifier = OsUtils.getOsType() == OsUtils.OsType.MAC ? KeyEvent.VK_META : KeyEvent.VK_CONTROL;
            pressKeys(delay, modifier, KeyEvent.VK_V);
        }
    }

    /** Presses Tab. */
    public static void pressTab(int delay) {
        pressKeys(delay, KeyEvent.VK_TAB);
    }

    /** Presses Enter. */
    public static void pressEnterWithDelay(int delay) {
        pressKeys(delay, KeyEvent.VK_ENTER);
    }

    /** Runs the command's first word as a program with the other words as its arguments, with no shell and no wait. */
    public static void executeCommand(String command) {
        try {
            // Splitting on runs of whitespace ignores quoting, so an argument cannot contain a
            // space; "open  -a  Notes" runs open with "-a" and "Notes".
            new ProcessBuilder(command.trim().split("\\s+")).start();
        } catch (IOException e) {
            AppLogger.log(e);
        }
    }

    private static void pressKeys(int delay, int... keys) {
        try {
            Robot robot = new Robot();
            // The robot waits delay milliseconds after each press and after each release.
            robot.setAutoDelay(delay);
            for (int key : keys) {
                robot.keyPress(key);
            }
            // Keys are released in reverse order, so the modifier stays held until V is released
            // and the pair acts as one shortcut.
            for (int i = keys.length - 1; i >= 0; i--) {
                robot.keyRelease(keys[i]);
            }
        } catch (AWTException e) {
            AppLogger.log(e);
        }
    }

}
