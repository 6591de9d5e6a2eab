package app.events

/**
 * Holds the one event-channel client that RecordingPlugin creates when it attaches to the engine;
 * the recorder sends its frames through it.
 */
class EventChannels {
    companion object {
        var client: ChannelClient? = null
    }
}
