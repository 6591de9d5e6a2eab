/*
 * Connects a Flutter method channel named "system.windows" to a floating system window drawn over
 * other apps. Calls arrive in onMethodCall, which first offers them to the current TextPanel and
 * ContentOverlay, then handles show, dispose, isActive, toggle and isSupported itself. showOverlay
 * checks the draw-over-apps permission, builds window parameters from dp values in the call
 * arguments, picks a panel by the type argument and adds its view. removeOverlay takes the window
 * down and drops both panel references. Activity attachment must have set the activity before
 * toggle or a permission prompt uses it.
 */
package overlay

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class OverlayPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var activity: Activity
    /**
     * Root view of the overlay window; isActive reports an overlay as active whenever this is
     * non-null.
     */
    private var overlayView: View? = null
    private lateinit var windowManager: WindowManager
    private var textPanel: TextPanel? = null // 管理纯文字组件
    private var contentOverlay: ContentOverlay? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "system.windows")
        channel.setMethodCallHandler(this)
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The live panel gets its calls first. Each panel returns true once it has answered the
        // result, so the when below never answers the same call a second time.
        if (textPanel?.handleCall(call, result) == true) return
        if (contentOverlay?.handleCall(call, result) == true) return
        when (call.method) {
            "show" -> {
                // Sizes and positions are read as Double and type as Int, so the Dart side must
                // send width, height, left and top as doubles and type as an int, or a
                // ClassCastException is thrown.
                val params = call.arguments as Map<*, *>
                val success = showOverlay(params) // 仅向方法通道返回成功/失败，不传具体字段
                result.success(success)
            }
            "dispose" -> {
                removeOverlay()
                result.success(true)
            }
            "isActive" -> {
                result.success(overlayView != null)
            }
            "toggle" -> {
                // true moves this app's task forward. false starts the home screen, which sends
                // the app to the background without removing the overlay.
                val startApp = call.arguments as Boolean
                if (startApp) {
                    bringAppToFront()
                } else {
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.addCategory(Intent.CATEGORY_HOME)
                    activity.startActivity(intent)
                }
                result.success(null)
            }
            "isSupported" -> {
                val hasPermission = hasOverlayPermission()
                result.success(hasPermission)
            }
            else -> result.success(null)
        }
    }

    private fun hasOverlayPermission(): Boolean {
        return try {
            // canDrawOverlays is looked up by reflection. If the lookup or call throws, the catch
            // below logs the error and treats the permission as granted.
            val method = Settings::class.java.getDeclaredMethod("canDrawOverlays", Context::class.java)
            method.invoke(null, context) as Boolean
        } catch (e: Exception) {
            Log.e("checkPermission", Log.getStackTraceString(e))
            true
        }
    }

    // 显示悬浮窗（这里只负责窗口逻辑）
    private fun showOverlay(params: Map<*, *>): Boolean {
        // An existing overlay is taken down first, so a repeated show replaces the window instead
        // of stacking a second one.
        if (overlayView != null) removeOverlay()
        val hasPermission = hasOverlayPermission()
        // Without the permission, the user is sent to this package's overlay settings page and
        // false is returned. show has to be called again after the permission is granted.
        if (!hasPermission) {
            // 引导用户开启权限
            Toast.makeText(context, "请开启悬浮窗权限", Toast.LENGTH_SHORT).show()
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
            intent.data = Uri.parse("package:${context.packageName}")
            activity.startActivity(intent)
            return false
        }
        val displayMetrics = context.resources.displayMetrics

        val layoutParams = WindowManager.LayoutParams().apply {
            // 窗口类型：Android 8.0+ 用TYPE_APPLICATION_OVERLAY，否则用TYPE_PHONE
            type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE
            }

            // 窗口属性：透明背景、不获取焦点、不拦截窗口外的触摸
            format = PixelFormat.RGBA_8888
            // FLAG_NOT_FOCUSABLE leaves keyboard focus and the back key with the app underneath.
            flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL  // 允许窗口外的触摸传到下层应用

            // 窗口尺寸（dp 转 px）
            this.width = (params["width"] as Double).toInt().dpToPx()
            this.height = (params["height"] as Double).toInt().dpToPx()

            // 默认位置
            gravity = Gravity.TOP or Gravity.LEFT
            // With TOP|LEFT gravity, x and y are offsets from the screen's top-left corner. For
            // example, left 20.0 at density 3.0 gives x = 60 px.
            x = (params["left"] as Double).toInt().dpToPx()
            y = (params["top"] as Double).toInt().dpToPx()

        }

            // Type 0 builds a TextPanel and type 1 builds a ContentOverlay. Both receive callbacks
            // that run removeOverlay and bringAppToFront.
            when(params["type"] as Int) {
                0 -> {
            textPanel = TextPanel(
                context,
                params,
                close = { removeOverlay() },
                front = { bringAppToFront() }
            )

            // 使用 getView() 获取根视图
            overlayView = textPanel!!.view

        } 1 ->{
                layoutParams.width = (params["width"] as Double).toInt().dpToPx()
            layoutParams.x = (params["left"] as Double).toInt().dpToPx()
            contentOverlay = ContentOverlay(
                context,
                params,
                onClose = { removeOverlay() },
                onFront = { bringAppToFront() }
            )

            overlayView = contentOverlay!!.createView()
        }
                else -> {}
}
            // Any other type creates no view, so nothing is added and false is returned.
            if (overlayView == null) return false
            // The touch listener receives the same layoutParams instance that addView uses below.
            overlayView!!.setOnTouchListener(OverlayTouchListener(layoutParams, windowManager))
            windowManager.addView(overlayView, layoutParams)
            return true





    }


    // 关闭悬浮窗
    private fun removeOverlay() {
        // Nothing is removed or reset unless the view was added to the window manager, meaning it
        // has a parent. addView sets that at once; the windowToken comes only with the first layout.
        if (overlayView?.parent != null) {
            windowManager.removeView(overlayView)
            // The TextPanel's list is emptied before the reference is dropped, and the next show
            // builds fresh panels.
            textPanel?.clearTexts()
            overlayView = null
            textPanel = null
            contentOverlay = null
        }
    }

    private fun bringAppToFront() {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // MOVE_TASK_WITH_HOME places the home screen behind the task, so leaving the app lands on
        // home.
        am.moveTaskToFront(activity.taskId, ActivityManager.MOVE_TASK_WITH_HOME)
    }


    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density 1.5
     * is 4.5 + 0.5 = 5.0, which gives 5 px.
     */
    private fun Int.dpToPx(): Int =
        (this * context.resources.displayMetrics.density + 0.5f).toInt()



    // ActivityAware 接口实现

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // First attachment and reattachment after a configuration change both just store the
        // current activity.
        onReattachedToActivityForConfigChanges(binding)
    }
    /**
     * Both detach callbacks keep the old activity reference until a new one is stored.
     */
    override fun onDetachedFromActivityForConfigChanges() {}
    override fun onDetachedFromActivity() {}
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }


}
