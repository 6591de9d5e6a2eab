/*
 * Robolectric tests that drive RecordingPlugin through a PluginHost. Each test calls methods on
 * the system.recording channel, answers the permission and consent prompts through the host, and
 * checks what comes back: immediate answers from call, deferred ones in host.answers, the started
 * service and events reaching a listener. JUnit makes a new instance per test, so each test gets a
 * fresh host with the plugin attached in init.
 */
package system.recording

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.os.Parcel
import app.audio.SystemAudioRecorder
import app.events.BuildConfig
import example.PluginHost
import example.SystemServices
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemServices.Audio::class])
class RecordingPluginTest {
    private val host = PluginHost()

    init {
        host.attach(RecordingPlugin())
    }

    /**
     * Until its permissions are answered, initialize returns PluginHost.PENDING here; other calls
     * answer at once.
     */
    private fun call(method: String, arguments: Any? = null) = host.call("system.recording", method, arguments)

    /**
     * Map events are the PCM frames, read through their byte and timeMillis keys; the other events
     * are booleans and PluginHost.END.
     */
    private fun frames() = host.events.filterIsInstance<Map<*, *>>()

    /**
     * Polls every 10 ms for up to 5 s, idling the host between polls; on timeout it returns
     * quietly and leaves the shortfall to the assertions that follow.
     */
    private fun awaitFrames(count: Int) {
        val deadline = System.currentTimeMillis() + 5000
        while (frames().size < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            host.idle()
        }
    }

    @Test
    fun microphoneInitializeStartsAndBindsTheServiceOnce() {
        assertEquals(PluginHost.PENDING, call("initialize", mapOf("source" to 0)))
        // Microphone source 0 asks for both permissions in one request.
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION),
            shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList()
        )
        host.grantPermissions()
        // Granting settles the deferred initialize with true.
        assertEquals(listOf(true), host.answers)
        val service = host.service!!.get()
        assertEquals(R.drawable.icon, shadowOf(service).lastForegroundNotification.smallIcon.resId)
        // Once bound, a second initialize answers false at once, so the service is bound only
        // once.
        assertEquals(false, call("initialize", mapOf("source" to 0)))
    }

    @Test
    fun onlyInitializeWaitsForTheBind() {
        val initialize = mutableListOf<Any?>()
        // Going through the messenger keeps this initialize's answer apart from host.answers.
        host.messenger.invokeMethod("system.recording", "initialize", mapOf("source" to 0)) { initialize += it }
        // Before the bind, startRecording answers false at once instead of waiting.
        assertEquals(false, call("startRecording"))
        host.grantPermissions()
        assertEquals(listOf(true), initialize)
        assertEquals(listOf<Any?>(false), host.answers)
    }

    @Test
    fun refusedMicrophoneAnswersFalseAndStartsNothing() {
        call("initialize", mapOf("source" to 0))
        val request = shadowOf(host.activity).lastRequestedPermission
        // Denies only the first requested permission, RECORD_AUDIO, and grants the rest.
        val results = IntArray(request.requestedPermissions.size) { if (it == 0) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED }
        // Sent straight to the binding, because host.grantPermissions grants everything.
        host.binding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        assertEquals(listOf<Any?>(false), host.answers)
        assertNull(shadowOf(host.app).nextStartedService)
    }

    @Test
    fun playbackCaptureWaitsForTheConsent() {
        call("initialize", mapOf("source" to 1))
        assertTrue(Manifest.permission.CAPTURE_AUDIO_OUTPUT in shadowOf(host.activity).lastRequestedPermission.requestedPermissions)
        host.grantPermissions()
        // After the permissions, a consent activity is launched for a result with request code
        // 666.
        assertEquals(666, shadowOf(host.activity).peekNextStartedActivityForResult().requestCode)
        host.answerConsent(false)
        // Refused consent starts no service and answers the pending initialize with false.
        assertNull(host.service)
        assertEquals(listOf<Any?>(false), host.answers)

        call("initialize", mapOf("source" to 1))
        host.grantPermissions()
        host.answerConsent(true)
        // Accepted consent starts the service with source 1 and the consent's resultData.
        val started: Intent = host.service!!.intent
        assertEquals(1, started.getIntExtra("source", 0))
        assertTrue(started.hasExtra("resultData"))
        assertEquals(listOf(false, true), host.answers)
    }

    @Test
    fun stoppingTheProjectionReleasesTheRecorder() {
        host.listen(BuildConfig.channel)
        call("initialize", mapOf("source" to 1))
        host.grantPermissions()
        host.answerConsent(true)
        assertEquals(true, call("startRecording"))
        // Ending the projection emits false to the listener and takes the service out of the
        // foreground.
        host.stopProjection()
        assertTrue(false in host.events)
        assertTrue(shadowOf(host.service!!.get()).isForegroundStopped)
    }

    @Test
    @Config(shadows = [UnavailableMicrophone::class])
    fun aMicrophoneThatCannotOpenStartsNothing() {
        host.listen(BuildConfig.channel)
        call("initialize", mapOf("source" to 0))
        host.grantPermissions()
        assertEquals(false, call("startRecording"))
        // Although a listener is attached, a recorder that can't open sends nothing.
        assertEquals(emptyList<Any?>(), host.events)
    }

    @Test
    fun aRestartWithoutAnIntentStartsNothing() {
        // Built directly, not through the plugin, to act as a sticky restart with a null intent.
        val service: Service = Robolectric.buildService(AudioRecordService::class.java).create().get()
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1))
        assertEquals(false, (service as AudioRecordService).startRecorder())
    }

    @Test
    fun recordingSendsThePcmFramesAndKeepsTheTimeAcrossStops() {
        // A 4096-byte pattern, so any lost or reordered byte between frames shows.
        val pcm = ByteArray(4096) { (it * 7).toByte() }
        host.listen(BuildConfig.channel)
        host.feedMicrophone(pcm)
        call("initialize", mapOf("source" to 0))
        host.grantPermissions()

        assertEquals(true, call("startRecording"))
        awaitFrames(2)
        assertEquals(true, call("stopRecording"))
        assertEquals(true, host.events.first())
        // The first two frames, joined, equal the fed bytes exactly.
        assertArrayEquals(pcm, frames()[0]["byte"] as ByteArray + frames()[1]["byte"] as ByteArray)
        // The false that ends a recording arrives later, so the test waits and idles before
        // checking it comes last.
        Thread.sleep(100)
        host.idle()
        assertEquals(false, host.events.last())

        // Timestamp of the last frame before the first stop.
        val stoppedAt = host.events.take(host.events.indexOf(false)).filterIsInstance<Map<*, *>>().last()["timeMillis"] as Long
        val before = host.events.size
        call("startRecording")
        awaitFrames(frames().size + 1)
        call("stopRecording")
        val resumedAt = host.events.drop(before).filterIsInstance<Map<*, *>>().first()["timeMillis"] as Long
        // The second run's first frame must come after the first run's last one, so timeMillis is
        // not reset by a stop.
        assertTrue(resumedAt > stoppedAt)
    }

    @Test
    fun disposeUnbindsWhatIsBound() {
        // With nothing bound, dispose answers false.
        assertEquals(false, call("dispose"))
        call("initialize", mapOf("source" to 0))
        host.grantPermissions()
        assertEquals(true, call("dispose"))
        assertNull(host.service)
        assertTrue(shadowOf(host.app).boundServiceConnections.isEmpty())
        // After dispose, initialize goes through the permissions again.
        assertEquals(PluginHost.PENDING, call("initialize", mapOf("source" to 0)))
    }

    @Test
    fun otherMethodsAnswerNull() {
        assertNull(call("pause"))
    }

    @Test
    fun eventsReachDartOnlyWhileItListens() {
        val client = app.events.EventChannels.client!!
        // send reports whether a listener took the event: false before listen and after cancel.
        assertEquals(false, client.send(1))
        host.listen(BuildConfig.channel)
        assertEquals(true, client.send(2))
        host.messenger.cancel(BuildConfig.channel, null)
        assertEquals(false, client.send(3))
        host.idle()
        assertEquals(listOf<Any?>(PluginHost.END), host.events)
    }

    @Test
    fun samplesBecomeLittleEndianBytesAndTheBufferIsCleared() {
        val samples = shortArrayOf(0x1234, -2)
        // Little-endian: 0x1234 gives 0x34 then 0x12, and -2 (0xFFFE) gives 0xFE (-2) then 0xFF
        // (-1).
        assertArrayEquals(byteArrayOf(0x34, 0x12, -2, -1), SystemAudioRecorder().shortsToBytes(samples))
        // The conversion also zeroes the input samples.
        assertArrayEquals(shortArrayOf(0, 0), samples)
    }
}

/** A microphone that the system will not open: AudioRecord's native setup fails. */
@Implements(AudioRecord::class)
class UnavailableMicrophone {
    /**
     * On ERROR, AudioRecord stays uninitialized, like a microphone that can't be opened.
     */
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun native_setup(
        record: Any?, attributes: Any?, sampleRate: IntArray?, channelMask: Int, channelIndexMask: Int, format: Int,
        bufferSize: Int, session: IntArray?, attribution: Parcel?, nativeRecord: Long, sharedHistoryMs: Int, halFlags: Int
    ) = AudioRecord.ERROR
}
