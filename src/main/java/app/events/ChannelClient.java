/*
 * Wraps a Flutter EventChannel. The constructor creates the channel and registers Listener.
 * onListen stores the sink in connection, send queues values onto a main-thread Handler, and
 * disconnect or onCancel ends the stream and clears the stream handler. Every one of these paths
 * reads or writes the shared connection field.
 */
package app.events;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChannelClient {
    @NotNull
    public EventChannel channel;
    @NotNull
    public final Handler handler;
    @Nullable
    public EventChannel.EventSink connection;
    @NotNull
    public final Listener listener;

    public ChannelClient(@NotNull String name, @NotNull BinaryMessenger messenger) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        channel = new EventChannel(messenger, name);
        handler = new Handler(Looper.getMainLooper());
        listener = new Listener();

        // Without this call no listen from the Dart side reaches Listener, so connection would
        // stay null and send would return false.
        attach();
    }

    public final void disconnect() {
        EventChannel.EventSink current = connection;
        if (current != null) {
            current.endOfStream();
        }
        connection = null;
        channel.setStreamHandler(null);
    }

    // Posts the value to the main thread; returns whether a sink was attached.
    public final boolean send(@NotNull Object args) {
        Intrinsics.checkNotNullParameter(args, "args");
        if (connection != null) {
            // deliver reads connection again when the post runs, so a value posted just before
            // disconnect is dropped rather than sent to an ended sink.
            handler.post(() -> deliver(args));
        }
        return connection != null;
    }

    private void deliver(Object args) {
        EventChannel.EventSink current = connection;
        if (current != null) {
            current.success(args);
        }
    }

    public final void attach() { channel.setStreamHandler(listener); }

    // Keeps the sink handed over on listen and disconnects on cancel.
    public final class Listener implements EventChannel.StreamHandler {
        @Override public void onListen(@Nullable Object arguments, @Nullable EventChannel.EventSink events) {
            // A second listen replaces the earlier sink without ending it.
            connection = events;
        }

        /**
         * Cancel also passes null to channel.setStreamHandler, so this listener stays detached until attach()
         * runs again.
         */
        @Override public void onCancel(@Nullable Object arguments) { disconnect(); }
    }
}
