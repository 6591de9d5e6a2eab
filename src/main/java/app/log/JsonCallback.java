/*
 * Single callback receiving a JSONObject; AppLog.addJsonCallback registers one.
 */
package app.log;

import org.json.JSONObject;

public interface JsonCallback {

    void onResult(JSONObject jsonObject);

}
