package app.log;

import j.o0_2;
import j.q0_2;

import org.json.JSONObject;

/**
 * Registered through AppLog.addLogListener and detached with removeLogListener.
 */
public interface LogListener {

    void onTrackEvent(@o0_2 String name, @o0_2 String label, String stringExtra, long value, long longExtra, String label1);


    void onCustomEvent(@o0_2 String category, @q0_2 JSONObject properties);
}
