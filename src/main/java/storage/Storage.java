package storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SharedPreferences file named by the stats name: what survives a restart (device id, install
 * id, user id, the last remote config).
 */
public class Storage {
    public static final String DEVICE_ID = "device_id";
    public static final String INSTALL_ID = "install_id";
    public static final String USER_ID = "user_id";
    public static final String CONFIG = "config";

    private final SharedPreferences preferences;

    public Storage(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
