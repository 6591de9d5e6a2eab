package impl;

/**
 * The core's settings: how long a session may stay idle before the next event starts a new one.
 */
public class Settings {
    private long sessionTimeout = 30 * 60 * 1000L;

    public long getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(long sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }
}
