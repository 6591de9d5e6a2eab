package app.events;

import java.util.ArrayList;
import java.util.List;

import nf.l_2;

import of.l0_2;

import pe.m2_2;

public final class EventSource<T> {
    @oh.d_2
    public final List<l_2<T, m2_2>> handlers = new ArrayList<>();

    // Registers the handler and returns a callback that removes it again.
    @oh.d_2
    public final nf.a_2<m2_2> subscribe(@oh.d_2 final l_2<? super T, m2_2> handler) {
        l0_2.p(handler, "handler");
        handlers.add((l_2<T, m2_2>) handler);
        // Each call removes one copy, so calling this twice also drops a second subscription of
        // the same handler.
        return new nf.a_2<m2_2>() {
            @Override public m2_2 invoke() {
                run();
                return m2_2.a;
            }

            private void run() { unsubscribe(handler); }
        };
    }

    public final void dispatch(T value) {
        for (l_2<T, m2_2> handler : handlers) {
            handler.invoke(value);
        }
    }

    /**
     * Removes only the first equal entry; removing a handler that is not subscribed changes
     * nothing.
     */
    public final void unsubscribe(l_2<? super T, m2_2> handler) {
        handlers.remove(handler);
    }
}
