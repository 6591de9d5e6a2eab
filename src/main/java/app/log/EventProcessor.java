package app.log;

import org.json.JSONObject;

public interface EventProcessor {

    /**
     * Gets each event before it is stored; returns it, changed or not, or null to drop it.
     */
    JSONObject process(JSONObject event);
}
