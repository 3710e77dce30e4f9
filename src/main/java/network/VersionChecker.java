/*
 * Fetches a version document and turns it into an UpdateObject by comparing the server's version
 * with the running one.
 */
package network;

import com.google.gson.Gson;
import com.zendeno.libs.api.models.UpdateObject;

/**
 * Asks the vendor's server for the latest version of the application
 */
public class VersionChecker {

    private final RequestCallback callback;

    public VersionChecker(RequestCallback callback) {
        this.callback = callback;
    }

    /**
     * Fetches url, a JSON object with the latest "version"; an UpdateObject reaches
     * onRequestSuccess("kCheckVersion", update), haveUpdate when the latest is above currentVersion.
     */
    public void check(String url, int currentVersion) {
        Request.get("kCheckVersion", url, callback, body -> {
            UpdateObject update = new Gson().fromJson(body, UpdateObject.class);
            // haveUpdate is set here whatever the JSON held: version 12 against 10 gives true, and
            // equal versions give false. An exception here, such as one from malformed JSON,
            // reaches onRequestFailed.
            update.haveUpdate = update.version > currentVersion;
            return update;
        });
    }

}
