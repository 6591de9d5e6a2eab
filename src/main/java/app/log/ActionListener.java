package app.log;

import j.d_2;
import j.o0_2;
import j.q0_2;

public interface ActionListener {

    @d_2
    void onAction(@o0_2 final ActionEvent event);

    /**
     * Immutable: payload is final and set only in the constructor.
     */
    final class ActionEvent {
        @q0_2
        public final String payload;

        public ActionEvent(@q0_2 final String payload) {
            this.payload = payload;
        }
    }
}
