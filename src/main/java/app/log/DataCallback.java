/*
 * Receives event, status, config, upload and session notifications; onUploadResult alone declares
 * JSONException, so its implementations may let that checked exception escape.
 */
package app.log;

import org.json.JSONException;
import org.json.JSONObject;

public interface DataCallback {

    void onEventRecorded(String event, String category, String label);

    void onStatusChanged(String name, String status);

    void onConfigUpdated(boolean apiEnabled, JSONObject json);

    void onUploadResult(boolean success, String type, String json, String response, String url, String payload, String headers) throws JSONException;

    void onSessionChanged(boolean foreground, JSONObject jsonObject);
}
