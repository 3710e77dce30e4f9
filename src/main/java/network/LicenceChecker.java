/*
 * Builds a licence-check query address and sends it through Request with an identity parser, so
 * the callback receives the server's body unchanged as a String.
 */
package network;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Checks a licence with the vendor's licence server
 */
public class LicenceChecker {

    private static final String LICENCE_URL = "http://apps.vendor.example/ntkbc/api/licence-v2/";

    private final RequestCallback callback;

    public LicenceChecker(RequestCallback callback) {
        this.callback = callback;
    }

    /**
     * Sends the user, code and machine id; the answer's body reaches onRequestSuccess("kCheckLicense", body).
     */
    public void check(String user, String code, String machineId) {
        // Each value is form-encoded so that spaces, '&' or '=' cannot break the query: "a b&c"
        // becomes "a+b%26c".
        String url = LICENCE_URL + "?user=" + encode(user) + "&code=" + encode(code) + "&machine=" + encode(machineId);
        Request.get("kCheckLicense", url, callback, body -> body);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

}
