package app.events;

import android.os.Handler;
import android.os.Looper;

import of.l0_2;

import oh.e_2;

public final class ChannelClient {
    @oh.d_2
    public xd.f_2 channel;
    @oh.d_2
    public final Handler handler;
    @e_2
    public xd.f_2.b_2 connection;
    @oh.d_2
    public final Listener listener;

    public ChannelClient(@oh.d_2 String name, @oh.d_2 xd.d_2 messenger) {
        l0_2.p(name, "name");
        l0_2.p(messenger, "messenger");
        channel = new xd.f_2(messenger, name);
        handler = new Handler(Looper.getMainLooper());
        listener = new Listener();

        attach();
    }

    public final void disconnect() {
        xd.f_2.b_2 current = connection;
        if (current != null) {
            current.c();
        }
        connection = null;
        channel.d(null);
    }

    // Posts the value to the main thread; returns whether a sink was attached.
    public final boolean send(@oh.d_2 Object args) {
        l0_2.p(args, "args");
        if (connection != null) {
            // The sink is read again on the main thread, so a value posted just before disconnect
            // is dropped, not delivered.
            handler.post(() -> deliver(args));
        }
        // Reflects the sink at return time, not whether delivery later happens.
        return connection != null;
    }

    private void deliver(Object args) {
        xd.f_2.b_2 current = connection;
        if (current != null) {
            current.a(args);
        }
    }

    public final void attach() { channel.d(listener); }

    // Keeps the sink handed over on listen and disconnects on cancel.
    public final class Listener implements xd.f_2.d_2 {
        @Override public void a(@e_2 Object arguments, @e_2 xd.f_2.b_2 events) {
            connection = events;
        }

        /**
         * Cancel also passes null to channel.d, so this listener stays detached until attach()
         * runs again.
         */
        @Override public void b(@e_2 Object arguments) { disconnect(); }
    }
}
