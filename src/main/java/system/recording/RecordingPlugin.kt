/*
 * Bridges the "system.recording" method channel to AudioRecordService. initialize stores its
 * Result and requests RECORD_AUDIO plus permissions for the source. Once these are granted, source
 * 0 starts the service directly, while source 1 first obtains screen-capture consent and passes it
 * on. The stored Result is answered false on a refusal, or true when the bind connects.
 * startRecording and stopRecording then forward to the bound service, and dispose stops it and
 * unbinds. Activity listeners follow the activity lifecycle, so permission and consent results
 * reach this plugin.
 */
package system.recording

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.events.BuildConfig
import app.events.ChannelClient
import app.events.EventChannels
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

class RecordingPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

    /**
     * onServiceConnected answers the initialize call stored in pendingResult, which gets no reply
     * until the bind completes.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            // 绑定服务成功
            pendingResult.success(true)
            // The cast holds because the service runs in this process and onBind returns its
            // LocalBinder.
            val binder = service as AudioRecordService.LocalBinder
            this@RecordingPlugin.service = binder.getService()
        }

        override fun onServiceDisconnected(arg: ComponentName?) {
            // Clearing the reference lets a later initialize proceed; while it is set, initialize
            // answers false.
            service = null
        }

    }

    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    /** Strongly-reference the Flutter result passed to [onMethodCall], because we don't call it immediately.  */
    private lateinit var pendingResult: MethodChannel.Result

    /**
     * Set in onAttachedToActivity; initialize and the permission callback both need the current
     * activity from it.
     */
    private lateinit var activityBinding: ActivityPluginBinding

    /**
     * This is non-null only from a completed bind until dispose or a disconnect, and it blocks a
     * second initialize.
     */
    private var service: AudioRecordService? = null

    /**
     * Kept from initialize until the asynchronous permission and consent callbacks, which put it
     * into the service Intent.
     */
    private var audioSource = 0

    private val screenCaptureRequestCode = 666
    private val audioPermissionRequestCode = 999

    /**
     * Only results for screenCaptureRequestCode are handled; any other request code passes through
     * untouched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == screenCaptureRequestCode) {
            val recorderIntent = AudioRecordService.createIntent(context)
            // The consent data becomes "resultData", which onStartCommand reads and passes on to
            // getMediaProjection.
            recorderIntent.putExtra("resultData", data)
            startRecordingService(recorderIntent)
        } else if (requestCode == screenCaptureRequestCode) {
            // A refused consent starts nothing, and initialize answers false.
            pendingResult.success(false)
        }
        // Returning false leaves the result unconsumed, so other registered listeners still
        // receive it.
        return false
    }

    private fun startRecordingService(intent: Intent) {
        // The "source" extra selects the microphone or playback path in onStartCommand. The
        // service is started in the foreground first, then bound so calls can reach it. The
        // application context binds, so the connection outlives a recreated activity.
        intent.putExtra("source", audioSource)
        // Starting the service, and not only binding it, keeps it alive on its own.
        // BIND_AUTO_CREATE then connects to the instance that was just started.
        ContextCompat.startForegroundService(context, intent)
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDetachedFromActivity() {
        // Removed so results from a detached activity no longer reach this plugin; they are added
        // again on reattach.
        activityBinding.removeActivityResultListener(this)
        activityBinding.removeRequestPermissionsResultListener(this)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                // The service is already connected, so the call is refused without touching
                // pendingResult.
                if (service != null) {
                    result.success(false)
                    return
                }
                // The Result is answered later by exactly one of these: the permission refusal,
                // the consent refusal, or the service connection.
                pendingResult = result
                // A missing "source" argument defaults to 0.
                audioSource = call.argument<Int>("source") ?: 0
                val permissions = mutableListOf(Manifest.permission.RECORD_AUDIO)
                if (audioSource == 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // This foreground-service type permission exists only from API 34, so it
                        // is requested only there.
                        permissions.add("android.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION")
                    }
                    ActivityCompat.requestPermissions(
                        activityBinding.activity,
                        permissions.toTypedArray(),
                        audioPermissionRequestCode
                    )
                } else if (audioSource == 1) {
                    // 播放内录权限
                    permissions.add(Manifest.permission.CAPTURE_AUDIO_OUTPUT)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // Same API 34 rule as the source 0 branch.
                        permissions.add(Manifest.permission.FOREGROUND_SERVICE_MEDIA_PROJECTION)
                    }
                    ActivityCompat.requestPermissions(
                        activityBinding.activity,
                        permissions.toTypedArray(),
                        audioPermissionRequestCode
                    )
                }
            }

            "startRecording" -> result.success(service?.startRecorder() ?: false)
            "stopRecording" -> result.success(service?.stopRecorder() ?: false)
            "dispose" -> try {
                // dispose stops the service and then unbinds it. Once the service is neither
                // started nor bound, it is destroyed, and onDestroy calls stopRecording.
                val recorderIntent = AudioRecordService.createIntent(context)
                context.stopService(recorderIntent)
                // unbindService throws IllegalArgumentException when nothing is bound, so a
                // dispose without a prior bind answers false through the catch.
                context.unbindService(serviceConnection)
                result.success(true)
                // Clearing the reference allows the next initialize.
                service = null
            } catch (e: Exception) {
                result.success(false)
            }

            else -> result.success(null)
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The application context starts and binds the service, so neither depends on the
        // activity's lifetime.
        context = flutterPluginBinding.applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "system.recording")
        channel.setMethodCallHandler(this)
        // Sets the shared EventChannels.client on the same messenger the method channel uses.
        EventChannels.client = ChannelClient(BuildConfig.channel, flutterPluginBinding.binaryMessenger)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        if (requestCode == audioPermissionRequestCode) {
            // Without RECORD_AUDIO (refused, or both arrays empty because the request was
            // interrupted) nothing can record: initialize answers false and no service starts.
            if (grantResults.getOrNull(permissions.indexOf(Manifest.permission.RECORD_AUDIO)) != PackageManager.PERMISSION_GRANTED) {
                pendingResult.success(false)
                return false
            }
            // The branch depends on whether CAPTURE_AUDIO_OUTPUT was among the requested
            // permissions, not on its grant, which only system apps get. Source 1 therefore goes to the screen-capture
            // consent, and source 0 starts the service directly.
            val captureAudioOutputRequested =
                permissions.contains(Manifest.permission.CAPTURE_AUDIO_OUTPUT)
            if (captureAudioOutputRequested) {
                val mediaProjectionManager = context.getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE
                ) as MediaProjectionManager
                // The consent screen's outcome returns through onActivityResult under
                // screenCaptureRequestCode.
                val permissionIntent = mediaProjectionManager.createScreenCaptureIntent()
                activityBinding.activity.startActivityForResult(permissionIntent, screenCaptureRequestCode)
            } else {
                val recorderIntent = AudioRecordService.createIntent(context)
                // Source 0 needs no consent, so the service starts with only the "source" extra.
                startRecordingService(recorderIntent)
            }
        }
        // Returning false leaves the permission result unconsumed for other listeners.
        return false
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Once the handler is cleared, no further channel calls reach this instance.
        channel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // First attach and reattach do the same thing: store the binding and register both
        // listeners.
        onReattachedToActivityForConfigChanges(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A configuration-change detach removes the listeners like a full detach;
        // onReattachedToActivityForConfigChanges adds them back.
        onDetachedFromActivity()
    }
}
