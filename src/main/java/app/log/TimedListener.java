/*
 * Start, update and end callbacks for a named event, each with a long value.
 */
package app.log;

import org.json.JSONObject;

public interface TimedListener {

    void onTimedEvent(long start, String event, JSONObject json);

    void onTimedEnd(long end, String event);

    void onTimedUpdate(long head, String event, JSONObject json);
}
