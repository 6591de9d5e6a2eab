package impl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The recorded events not yet uploaded, oldest first.
 */
public class EventStore {
    private final List<JSONObject> events = new ArrayList<>();

    public synchronized void add(JSONObject event) {
        events.add(event);
    }

    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(events);
    }

    /** Takes out these events, once uploaded; events stored since stay. */
    public synchronized void removeAll(List<JSONObject> sent) {
        events.removeAll(sent);
    }

    public synchronized int size() {
        return events.size();
    }

    public synchronized void clear() {
        events.clear();
    }
}
