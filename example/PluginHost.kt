package example

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.audio.SystemAudioRecorder
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWindowManagerImpl
import system.recording.AudioRecordService
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The host's part for the plug-ins. Flutter's: the engine stand-in in stubs/ (messenger, plug-in and
 * activity bindings) and the Dart side's calls. Android's, with Robolectric as the device: the
 * activity, the answers to permission requests and to the screen-capture consent, and building,
 * starting, binding and destroying the service that a plug-in starts and stops.
 */
class PluginHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val messenger = BinaryMessenger()
    val binding = ActivityPluginBinding(activity)
    val answers = mutableListOf<Any?>()
    val events = mutableListOf<Any?>()
    var service: ServiceController<AudioRecordService>? = null
    private var projection: ProjectionToken? = null

    fun <T> attach(plugin: T): T where T : FlutterPlugin, T : ActivityAware {
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(app, messenger))
        plugin.onAttachedToActivity(binding)
        return plugin
    }

    /** Dart's invokeMethod: the answer, or PENDING while the plug-in holds on to the result. */
    fun call(channel: String, method: String, arguments: Any? = null): Any? {
        var answer: Any? = PENDING
        // As on a device, unbinding a connection that is not bound throws.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(shadowOf(app).boundServiceConnections.isEmpty())
        messenger.invokeMethod(channel, method, arguments) { answer = it; answers += it }
        if (shadowOf(app).nextStoppedService != null) {
            service?.destroy()
            service = null
        }
        idle()
        return answer
    }

    /** Dart's receiveBroadcastStream().listen: each value, and END for the stream's end. */
    fun listen(channel: String) = messenger.listen(channel, null, object : EventChannel.EventSink {
        override fun success(event: Any?) { events += event }
        override fun endOfStream() { events += END }
    })

    /**
     * The microphone: from now on AudioRecord reads these 16-bit little-endian mono samples, then
     * silence, at the real pace of 16000 samples a second.
     */
    fun feedMicrophone(pcm: ByteArray) {
        val samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                Thread.sleep(size * 1000L / SystemAudioRecorder.SAMPLE_RATE)
                val count = minOf(size, samples.remaining())
                samples.get(audioData, offset, count)
                return count
            }
        })
    }

    /** The overlay windows on the screen. */
    fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /** A finger pressed on the window's lower edge, moved by (dx, dy) px and lifted. */
    fun drag(window: View, dx: Float, dy: Float) {
        val x = window.width / 2f
        val y = window.height - 1f
        val time = SystemClock.uptimeMillis()
        for ((action, moved) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            window.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x + dx * moved, y + dy * moved, 0))
        }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The user grants every permission of the last request. */
    fun grantPermissions() = startsService {
        val request = shadowOf(activity).lastRequestedPermission
        binding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    }

    /** The user answers the screen-capture consent that the plug-in opened. */
    fun answerConsent(accept: Boolean) = startsService {
        val request = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().putExtras(Bundle().apply { putBinder(EXTRA_MEDIA_PROJECTION, ProjectionToken().also { projection = it }) })
        binding.onActivityResult(request.requestCode, if (accept) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
    }

    /** The user stops the granted projection (as from the status bar): the system tells the app. */
    fun stopProjection() {
        projection!!.callback!!.onStop()
        idle()
    }

    // Android's part around a result that may start and bind AudioRecordService: the bind gets the
    // binder of the service built here, which is created and started with the plug-in's intent.
    private fun startsService(deliver: () -> Unit) {
        val controller = Robolectric.buildService(AudioRecordService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AudioRecordService::class.java), controller.get().onBind(null))
        deliver()
        shadowOf(app).nextStartedService?.let { service = controller.withIntent(it).create().startCommand(0, 1) }
        idle()
    }

    // The system's token for a granted projection: the hidden IMediaProjection, saying yes to all and
    // keeping the callback that start hands it.
    private class ProjectionToken : Binder() {
        var callback: IMediaProjectionCallback? = null
        private val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
            if (method.name == "start") callback = args[0] as IMediaProjectionCallback
            when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        }

        override fun queryLocalInterface(descriptor: String) = projection as IInterface
    }

    companion object {
        const val PENDING = "(pending)"
        const val END = "(end of stream)"
        const val EXTRA_MEDIA_PROJECTION = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION"
    }
}
