package filter;

import org.json.JSONObject;

public interface EventFilter {

    /**
     * Whether the event with this name and these params is kept.
     */
    boolean accept(String eventName, JSONObject params);
}
