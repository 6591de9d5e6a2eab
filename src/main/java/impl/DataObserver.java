package impl;

import org.json.JSONObject;

public interface DataObserver {

    /**
     * Told of each event once it is stored.
     */
    void onEvent(JSONObject event);
}
