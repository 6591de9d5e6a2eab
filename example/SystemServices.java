package example;

import android.app.ActivityManager;
import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAudioManager;

/** The parts of the Android system that the plug-ins reach and Robolectric leaves out. */
public final class SystemServices {

    /**
     * The audio policy service, for playback capture: it registers the policy that
     * AudioRecord.Builder hands it, so that the capture AudioRecord can be built.
     */
    @Implements(AudioManager.class)
    public static class Audio extends ShadowAudioManager {
        @Implementation(minSdk = 29)
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            policy.setRegistration("playback-capture");
            return 0;
        }
    }

    /** The task manager: remembers each task brought to the front, last one last. */
    @Implements(ActivityManager.class)
    public static class Tasks extends ShadowActivityManager {
        public static final List<Integer> movedToFront = new ArrayList<>();

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            movedToFront.add(taskId);
        }
    }
}
