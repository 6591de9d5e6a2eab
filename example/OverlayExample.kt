/*
 * Drives OverlayPlugin through PluginHost on the "system.windows" channel, printing each call with
 * its arguments and answer, then inspects the overlay windows in Robolectric's window manager.
 * With permission, it shows a type 0 window with the texts, drags it, toggles it both ways, then
 * shows a type 1 window with an image and the texts reversed. It clicks that window's two views,
 * shows type 7 and revokes the permission. Both paths end with one more type 0 show, whose toast
 * and started intent are printed, followed by dispose and two further calls. The Tasks shadow
 * records each task moved to the front.
 */
package example

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import overlay.OverlayPlugin
import overlay.R
import java.io.ByteArrayOutputStream

/**
 * Runs the overlay plug-in as a Flutter app would, with the texts given as -Dtexts=a,b,c; the
 * overlay permission is granted unless -Dpermission=false.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemServices.Tasks::class])
class OverlayExample {
    /**
     * Each test instance gets its own host, whose activity is the one the plug-in is attached to.
     */
    private val host = PluginHost()

    @Test
    fun run() {
        val texts = System.getProperty("texts", "first,second").split(",")
        // Any value other than the text "false", including no property at all, grants the
        // permission.
        ShadowSettings.setCanDrawOverlays(System.getProperty("permission") != "false")
        host.attach(OverlayPlugin())
        // num is set to the number of texts, so the window gets one box per text. For the default,
        // that is 2 boxes in a 200x120 window placed at (10, 20).
        val place = mapOf("width" to 200.0, "height" to 120.0, "left" to 10.0, "top" to 20.0, "num" to texts.size, "fontSize" to 14)

        call("isSupported")
        // The rest runs only when show answers exactly true. false, null or the host's PENDING
        // text all skip to the final show.
        if (call("show", place + ("type" to 0)) == true) {
            call("updateTextBoxText", texts)
            printWindow()
            drag(30f, 40f)
            call("isActive")
            call("toggle", true)
            // movedToFront is a static list, so it keeps growing across calls; the print after the
            // "front" click also includes this toggle's task.
            println("  task ${host.activity.taskId} brought to the front: ${SystemServices.Tasks.movedToFront}")
            call("toggle", false)
            // nextStartedActivity takes the next intent the activity started, so each intent is
            // printed only once.
            println("  started: ${shadowOf(host.activity).nextStartedActivity}")

            call("show", place + ("type" to 1))
            call("updateImage", png(48, 32))
            call("updateTextBoxText", texts.reversed())
            printWindow()
            // single() throws unless exactly one overlay window is on the screen.
            val window = host.overlays().single()
            click(window, R.id.R, "front")
            println("  tasks brought to the front: ${SystemServices.Tasks.movedToFront}")
            // After the close click, the print shows whether this window is still attached and how
            // many overlays remain.
            click(window, R.id.Q, "close")
            println("  window attached: ${window.isAttachedToWindow}, windows: ${host.overlays().size}")

            call("show", place + ("type" to 7))
            // Revoking the permission here makes the final show below run without it.
            ShadowSettings.setCanDrawOverlays(false)
        }
        call("show", place + ("type" to 0))
        println("  toast: ${ShadowToast.getTextOfLatestToast()}, started: ${shadowOf(host.activity).nextStartedActivity.run { "$action $data" }}")
        call("dispose")
        call("isActive")
        call("unknownMethod")
    }

    /**
     * Returns the channel's answer unchanged. The printed form shows a ByteArray argument by its
     * size only, and leaves out a null argument.
     */
    private fun call(method: String, arguments: Any? = null) = host.call("system.windows", method, arguments).also {
        val shown = if (arguments is ByteArray) "${arguments.size} bytes" else arguments
        println("$method${shown?.let { " $it" } ?: ""} -> $it")
    }

    private fun printWindow() {
        for (window in host.overlays()) {
            val params = window.layoutParams as WindowManager.LayoutParams
            // R.id.O holds the text boxes, and each child is cast to TextView, so any other child
            // type would throw.
            val boxes = window.findViewById<LinearLayout>(R.id.O)
            val texts = (0 until boxes.childCount).map { (boxes.getChildAt(it) as TextView).text }
            // Only direct children of the window that are ImageViews without an id and hold a
            // BitmapDrawable count. Each is shown as width x height, for example "48x32" for the
            // PNG below.
            val image = (window as LinearLayout).let { (0 until it.childCount).map(it::getChildAt) }
                .filterIsInstance<ImageView>().filter { it.id == View.NO_ID }.map { it.drawable }.filterIsInstance<BitmapDrawable>()
                .joinToString { "${it.bitmap.width}x${it.bitmap.height}" }
            println("  window ${params.width}x${params.height} px at (${params.x}, ${params.y}), boxes $texts" +
                (if (image.isEmpty()) "" else ", image $image") + ", attached ${window.isAttachedToWindow}")
        }
    }

    private fun drag(dx: Float, dy: Float) {
        host.drag(host.overlays().single(), dx, dy)
        println("drag by ($dx, $dy) px:")
        printWindow()
    }

    private fun click(window: View, id: Int, name: String) {
        window.findViewById<View>(id).performClick()
        host.idle()
        println("click $name")
    }

    private fun png(width: Int, height: Int): ByteArray {
        val bytes = ByteArrayOutputStream()
        // A new ARGB_8888 bitmap has no drawn pixels, and PNG is lossless, so the quality of 100
        // has no effect.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes)
        return bytes.toByteArray()
    }
}
