package impl;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * The remote config, key to value.
 */
public class Config {
    private JSONObject values = new JSONObject();

    public synchronized Object get(String key) {
        return values.opt(key);
    }

    public synchronized void put(String key, Object value) throws JSONException {
        values.put(key, value);
    }

    /** Takes in each key of the given config, replacing the values it had. */
    public synchronized void update(JSONObject config) throws JSONException {
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, config.get(key));
        }
    }

    public synchronized void clear() {
        values = new JSONObject();
    }

    public synchronized JSONObject toJson() throws JSONException {
        return new JSONObject(values.toString());
    }
}
