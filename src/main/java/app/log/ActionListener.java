/*
 * Main-thread callback that receives an ActionEvent, an immutable holder for one string payload
 * that may be null.
 */
package app.log;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ActionListener {

    @MainThread
    void onAction(@NonNull final ActionEvent event);

    final class ActionEvent {
        @Nullable
        public final String payload;

        public ActionEvent(@Nullable final String payload) {
            this.payload = payload;
        }
    }
}
