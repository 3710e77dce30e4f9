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

    /** Starts the command through the system shell, without waiting for it. */
    public static void executeCommand(String command) {
        String[] shell = OsUtils.getOsType() == OsUtils.OsType.WINDOWS
                ? new String[] {"cmd", "/c", command}
                : new String[] {"sh", "-c", command};
        try {
            new ProcessBuilder(shell).start();
        } catch (IOException e) {
            AppLogger.log(e);
        }
    }

    private static void pressKeys(int delay, int... keys) {
        try {
            Robot robot = new Robot();
            robot.setAutoDelay(delay);
            for (int key : keys) {
                robot.keyPress(key);
            }
            for (int i = keys.length - 1; i >= 0; i--) {
                robot.keyRelease(keys[i]);
            }
        } catch (AWTException e) {
            AppLogger.log(e);
        }
    }

}
