package example;

import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The Android system's audio policy service, for playback capture: it registers the policy that
 * AudioRecord.Builder hands it, as the system would, so that the capture AudioRecord can be built.
 */
@Implements(AudioManager.class)
public class CaptureAudioManager extends ShadowAudioManager {

    @Implementation(minSdk = 29)
    protected static int registerAudioPolicyStatic(AudioPolicy policy) {
        policy.setRegistration("playback-capture");
        return 0;
    }
}
