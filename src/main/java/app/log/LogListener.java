/*
 * Notified of tracked events with string and long extras, and of custom events whose JSON
 * properties may be null.
 */
package app.log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

public interface LogListener {

    void onTrackEvent(@NonNull String name, @NonNull String label, String stringExtra, long value, long longExtra, String label1);


    void onCustomEvent(@NonNull String category, @Nullable JSONObject properties);
}
