package app.audio;

/**
 * Fixed build settings. DEBUG stays false for the release build type.
 */
public final class RecordingConstants {

    public static final String EVENT_TOPIC = "system.recording";

    public static final boolean DEBUG = false;

    public static final String BUILD_TYPE = "release";
}
