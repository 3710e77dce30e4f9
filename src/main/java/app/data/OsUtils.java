/*
 * Classifies the running operating system and derives a per-machine id string from the OS name and
 * the host name.
 */
package app.data;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Facts about the operating system and the machine
 */
public class OsUtils {

    public enum OsType {
        WINDOWS, MAC, LINUX, OTHER
    }

    /**
     * Returns the kind of operating system the application runs on.
     */
    public static OsType getOsType() {
        String name = System.getProperty("os.name").toLowerCase();
        // The checks run in this order, and the first substring found in the lower-cased name
        // wins.
        if (name.contains("win")) {
            return OsType.WINDOWS;
        } else if (name.contains("mac")) {
            return OsType.MAC;
        } else if (name.contains("linux")) {
            return OsType.LINUX;
        }
        return OsType.OTHER;
    }

    /**
     * Returns a stable id of this machine: a hash of its operating system and host name.
     */
    public static String getMachineId() {
        try {
            String machine = System.getProperty("os.name") + InetAddress.getLocalHost().getHostName();
            // The two strings are joined with no separator before hashing. The 32-byte digest
            // becomes a 64-character upper-case hex id, which changes whenever the host name does.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(machine.getBytes(StandardCharsets.UTF_8));
            return DataProcessing.encodeHex(hash);
        } catch (Exception e) {
            AppLogger.log(e);
            return "";
        }
    }

}
