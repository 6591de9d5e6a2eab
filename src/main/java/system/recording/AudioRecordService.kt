/*
 * Runs a foreground service that owns one SystemAudioRecorder and, for source 1, the
 * MediaProjection it records from. onCreate posts the foreground notification, and onStartCommand
 * then builds the recorder for the requested source. A client bound through LocalBinder drives
 * that recorder with startRecorder and stopRecorder. stopRecording releases the recorder, detaches
 * and stops the projection, and leaves the foreground; it runs from onDestroy and also when the
 * projection ends and ProjectionCallback fires.
 */
package system.recording

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import app.audio.SystemAudioRecorder

class AudioRecordService : Service() {
    /**
     * Set in onCreate, which runs before any onStartCommand, so startProjection can always use it.
     */
    private lateinit var mediaProjectionManager: MediaProjectionManager
    private var mediaProjection: MediaProjection? = null
    private var recorder: SystemAudioRecorder? = null
    /**
     * Kept so stopRecording can unregister the same instance that startProjection registered.
     */
    private var projectionCallback: ProjectionCallback? = null

    private val notificationId = 999
    private val channelId = "notificationChannelID"
    private val channelName = "录音服务"
    private val channelDescription = "AudioRecordService"
    private val contentText = "录音服务正在运行..."

    private val binder = LocalBinder()

    inner class LocalBinder : Binder() {
        // Returns the service object itself, so a client in the same process can call its public
        // methods directly.
        fun getService(): AudioRecordService = this@AudioRecordService
    }

    inner class ProjectionCallback : MediaProjection.Callback() {
        override fun onStop() {
            // When the projection ends, whether from the system or from the user, recording is
            // torn down the same way as on destroy.
            stopRecording()
        }
    }

    override fun onCreate() {
        super.onCreate()
        mediaProjectionManager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // startForegroundService requires startForeground to follow within a few seconds, so it is
        // posted at creation, before any recorder exists.
        startForegroundNotification()
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Source 0 records through initAudioRecord(). Source 1 needs the "resultData" consent
        // Intent, and nothing starts if it is missing, nor on a restart with a null intent.
        when (intent?.getIntExtra("source", 0)) {
            0 -> startRecording()

            1 -> {
                val data = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra("resultData", Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>("resultData")
                }
                data?.let { startProjection(data) }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        stopRecording()
        super.onDestroy()
    }

    private fun startRecording() {
        // The source 0 path uses initAudioRecord, which needs no projection or consent.
        recorder = SystemAudioRecorder()
        recorder?.initAudioRecord()
    }

    private fun startProjection(intent: Intent) {
        projectionCallback = ProjectionCallback()
        // RESULT_OK is passed because the plugin forwards the consent Intent only after the
        // capture activity returned RESULT_OK.
        mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, intent)
        mediaProjection?.registerCallback(projectionCallback!!, null)
        // Playback capture needs API 29 (Q). Below that, or when the consent yields no projection,
        // any projection is stopped and the service ends itself, so no recorder is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && mediaProjection != null) {
            recorder = SystemAudioRecorder()
            recorder?.initPlaybackRecord(mediaProjection)
        } else {
            mediaProjection?.stop()
            stopSelf()
        }
    }

    /**
     * Calls start() on the recorder. It is false when no recorder exists.
     */
    fun startRecorder(): Boolean = recorder?.start() ?: false

    /**
     * This can run more than once, from onDestroy and from ProjectionCallback; mediaProjection is
     * nulled after it stops, so later calls skip the projection steps.
     */
    fun stopRecording() {
        recorder?.release()
        if (projectionCallback != null && mediaProjection != null) {
            // The callback is unregistered before stop(), so stopping the projection here does not
            // re-enter stopRecording through ProjectionCallback.onStop.
            mediaProjection?.unregisterCallback(projectionCallback!!)
        }
        mediaProjection?.stop()
        mediaProjection = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification is posted only on O and above, so only there is there a foreground
            // state to leave.
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
    }

    /**
     * This mirrors startRecorder and answers false when no recorder exists.
     */
    fun stopRecorder(): Boolean {
        return recorder?.stop() ?: false
    }

    private fun startForegroundNotification() {
        // Notification channels and Notification.Builder(context, channelId) exist only from API
        // 26, so older versions never enter the foreground.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val notificationChannel = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_HIGH
        )
        notificationChannel.enableLights(true)
        notificationChannel.lightColor = Color.RED
        notificationChannel.setShowBadge(true)
        notificationChannel.description = channelDescription
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        // Creating a channel whose id already exists does not change the importance it already
        // has, so repeated service creation is harmless.
        notificationManager.createNotificationChannel(notificationChannel)

        val notification: Notification = Notification.Builder(this, channelId)
            .setAutoCancel(false)
            .setContentTitle(channelName)
            .setContentText(contentText)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.icon)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.icon))
            .build()

        // stopRecording leaves the foreground and removes this notification.
        startForeground(notificationId, notification)
    }

    companion object {
        /**
         * This builds a bare explicit Intent; callers add the "source" and "resultData" extras
         * that onStartCommand reads.
         */
        fun createIntent(context: Context): Intent {
            return Intent(context, AudioRecordService::class.java)
        }
    }
}
