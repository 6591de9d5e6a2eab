package app.events;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class EventSource<T> {
    @NotNull
    public final List<Function1<T, Unit>> handlers = new ArrayList<>();

    // Registers the handler and returns a callback that removes it again.
    @NotNull
    public final Function0<Unit> subscribe(@NotNull final Function1<? super T, Unit> handler) {
        Intrinsics.checkNotNullParameter(handler, "handler");
        handlers.add((Function1<T, Unit>) handler);
        // Each call removes one copy, so calling this twice also drops a second subscription of
        // the same handler.
        return new Function0<Unit>() {
            @Override public Unit invoke() {
                run();
                return Unit.INSTANCE;
            }

            private void run() { unsubscribe(handler); }
        };
    }

    public final void dispatch(T value) {
        // A copy, so that a handler may unsubscribe while it is being dispatched.
        for (Function1<T, Unit> handler : new ArrayList<>(handlers)) {
            handler.invoke(value);
        }
    }

    /**
     * Removes only the first equal entry; removing a handler that is not subscribed changes
     * nothing.
     */
    public final void unsubscribe(Function1<? super T, Unit> handler) {
        handlers.remove(handler);
    }
}
