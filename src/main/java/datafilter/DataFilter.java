package datafilter;

import org.json.JSONObject;

public interface DataFilter {

    /**
     * Rewrites an event's params before it is stored; returns the params to keep.
     */
    JSONObject filter(String eventName, JSONObject params);
}
