package app.events;

public final class BuildConfig {
    public static final boolean debug = false;
    public static final String channel = "fl.channel";
    public static final String buildType = "release";
}
