/*
 * Drives RecordingPlugin on the "system.recording" channel while listening on BuildConfig.channel,
 * with the PCM file fed to the shadow microphone. The first initialize leads to a permission
 * request. Granting it, and answering the capture consent when the source is 1, lets the host
 * build, start and bind the service. initialize is then called again. Two record runs each wait
 * for frames and print the events received, followed by two disposes and an unknown method.
 */
package example

import app.events.BuildConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import system.recording.RecordingPlugin
import java.io.File

/**
 * Runs the recording plug-in as a Flutter app would, on the PCM file given as -Dpcm (16-bit
 * little-endian mono, 16 kHz), from the microphone (-Dsource=0) or playback capture (-Dsource=1).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemServices.Audio::class])
class RecordingExample {
    private val host = PluginHost()
    private var printed = 0

    @Test
    fun run() {
        // -Dpcm has no default and must name a readable file.
        val pcm = File(System.getProperty("pcm")).readBytes()
        // Integer.getInteger reads the system property as an int, falling back to 0.
        val source = Integer.getInteger("source", 0)
        host.attach(RecordingPlugin())
        host.listen(BuildConfig.channel)
        // The microphone is fed before initialize, so the recorder reads this data from its first
        // read.
        host.feedMicrophone(pcm)

        call("initialize", mapOf("source" to source))
        println("permissions asked: ${shadowOf(host.activity).lastRequestedPermission.requestedPermissions.toList()}")
        host.grantPermissions()
        if (source == 1) {
            println("consent opened, request code ${shadowOf(host.activity).peekNextStartedActivityForResult().requestCode}")
            host.answerConsent(true)
        }
        // answers.last() is the most recent answer any call delivered, which can include one the
        // grant or consent just completed.
        println("service started: ${host.service != null}, bind answered: ${host.answers.last()}")
        call("initialize", mapOf("source" to source))

        call("startRecording")
        // Waits for as many frames as the file fills in 2048-byte units, rounded up; a 5000-byte
        // file gives (5000 + 2047) / 2048 = 3.
        awaitFrames((pcm.size + 2047) / 2048)
        call("stopRecording")
        printEvents()
        call("startRecording")
        awaitFrames(2)
        call("stopRecording")
        printEvents()

        call("dispose")
        // The host clears its service once the plug-in has stopped it, so true here means the
        // dispose stopped the service.
        println("service destroyed: ${host.service == null}")
        call("dispose")
        call("unknownMethod")
    }

    /**
     * The answer is printed as given, so a call whose result the plug-in still holds prints
     * "(pending)".
     */
    private fun call(method: String, arguments: Any? = null) =
        println("$method${arguments?.let { " $it" } ?: ""} -> ${host.call("system.recording", method, arguments)}")

    private fun awaitFrames(count: Int) {
        // Only Map events count as frames. The target is relative to those already received, so
        // each run waits for new ones.
        val target = host.events.count { it is Map<*, *> } + count
        val deadline = System.currentTimeMillis() + 10_000
        // Stops at the target or after 10 s of wall time, whichever comes first. Each 10 ms pass
        // idles the main looper so deliveries posted to it reach host.events.
        while (host.events.count { it is Map<*, *> } < target && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            host.idle()
        }
    }

    // Each value the event channel delivered since the last print; a frame as its size, first
    // bytes and time.
    private fun printEvents() {
        // Gives frames and the end of stream still in flight 200 ms to arrive, then idles so they
        // are delivered before printing.
        Thread.sleep(200)
        host.idle()
        for (event in host.events.drop(printed)) {
            if (event is Map<*, *>) {
                // A frame is a map whose "byte" entry holds the bytes and whose "timeMillis" entry
                // holds its time; the first 8 bytes are printed as hex.
                val bytes = event["byte"] as ByteArray
                val first = bytes.take(8).joinToString(" ") { "%02x".format(it) }
                println("  event: frame of ${bytes.size} bytes [$first ...], timeMillis ${event["timeMillis"]}")
            } else {
                println("  event: $event")
            }
        }
        // Remembers how much has been printed, so the next call shows only newer events.
        printed = host.events.size
    }
}
