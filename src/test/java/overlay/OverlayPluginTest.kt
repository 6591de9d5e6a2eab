/*
 * Robolectric tests of OverlayPlugin, driven through a PluginHost on the system.windows channel.
 * Each instance grants overlay permission, clears the record of tasks moved to front and attaches
 * a new plugin. Helpers read the single overlay window, its WindowManager layout params and its
 * text boxes. The tests cover showing, placing, updating, dragging and removing overlays, the
 * permission path and the toggle.
 */
package overlay

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import example.PluginHost
import example.SystemServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemServices.Tasks::class])
class OverlayPluginTest {
    private val host = PluginHost()
    /**
     * Layout in dp, plus a count of three text boxes, each sized by fontSize; each test adds the
     * type.
     */
    private val place = mapOf("width" to 100.0, "height" to 60.0, "left" to 5.0, "top" to 7.0, "num" to 3, "fontSize" to 18)

    init {
        ShadowSettings.setCanDrawOverlays(true)
        SystemServices.Tasks.movedToFront.clear()
        host.attach(OverlayPlugin())
    }

    private fun call(method: String, arguments: Any? = null) = host.call("system.windows", method, arguments)

    private fun window() = host.overlays().single()

    private fun params() = window().layoutParams as WindowManager.LayoutParams

    private fun boxes() = window().findViewById<LinearLayout>(R.id.O).let { box -> (0 until box.childCount).map { box.getChildAt(it) as TextView } }

    @Test
    fun isSupportedFollowsTheOverlayPermission() {
        assertEquals(true, call("isSupported"))
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, call("isSupported"))
    }

    @Test
    fun showAddsTheTextPanelWhereAsked() {
        assertEquals(true, call("show", place + ("type" to 0)))
        // At the default density a dp is one pixel, so width, height, left and top land unchanged.
        assertEquals(listOf(100, 60, 5, 7), params().run { listOf(width, height, x, y) })
        assertEquals(listOf(18f, 18f, 18f), boxes().map { it.textSize })
        assertEquals(true, call("isActive"))
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun dpBecomeRoundedPixels() {
        call("show", place + mapOf("type" to 0, "width" to 33.9, "left" to 1.0))
        // Under hdpi each dp is 1.5 pixels, and the test pins the pixel values that width 33.9 and
        // left 1.0 must become.
        assertEquals(listOf(50, 2), params().run { listOf(width, x) })
    }

    @Test
    fun showWithoutPermissionOrWithAnUnknownTypeShowsNothing() {
        // Type 2 matches neither overlay type, so show answers false.
        assertEquals(false, call("show", place + ("type" to 2)))
        ShadowSettings.setCanDrawOverlays(false)
        assertEquals(false, call("show", place + ("type" to 0)))
        assertTrue(host.overlays().isEmpty())
        // Without permission, the plugin is expected to show the toast text given here and open
        // the overlay permission settings for the package URI asserted below.
        assertEquals("请开启悬浮窗权限", ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.action)
        assertEquals("package:system.recording", settings.dataString)
    }

    @Test
    fun textsGoIntoTheirBoxesAndFewerLeaveTheRest() {
        call("show", place + ("type" to 0))
        assertEquals(true, call("updateTextBoxText", listOf("a", "b", "c")))
        call("updateTextBoxText", listOf("x"))
        // A shorter list fills the first boxes and leaves the text of the others as it was.
        assertEquals(listOf("x", "b", "c"), boxes().map { it.text.toString() })
    }

    @Test
    fun contentOverlayShowsTextsAndTheImage() {
        assertEquals(true, call("show", place + ("type" to 1)))
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertEquals(true, call("updateImage", png.toByteArray()))
        assertEquals(true, call("updateTextBoxText", listOf("a", "b")))
        // The picture is the last child added to the panel's layout.
        val image = (window() as LinearLayout).run { getChildAt(childCount - 1) as ImageView }.drawable as BitmapDrawable
        assertEquals(listOf(12, 9), listOf(image.bitmap.width, image.bitmap.height))
        // Two texts for three boxes leave the third box empty.
        assertEquals(listOf("a", "b", ""), boxes().map { it.text.toString() })
    }

    @Test
    fun draggingMovesTheWindowByTheSameDistance() {
        call("show", place + ("type" to 0))
        host.drag(window(), 30f, -4f)
        // The drag adds its distances to the start position: x is 5+30=35 and y is 7-4=3.
        assertEquals(listOf(35, 3), params().run { listOf(x, y) })
    }

    @Test
    fun panelButtonsBringTheAppToFrontAndClose() {
        call("show", place + ("type" to 1))
        // The first click moves the host's task to the front; the second closes the overlay, which
        // then reports not active.
        window().findViewById<View>(R.id.R).performClick()
        assertEquals(listOf(host.activity.taskId), SystemServices.Tasks.movedToFront)
        window().findViewById<View>(R.id.Q).performClick()
        assertTrue(host.overlays().isEmpty())
        assertEquals(false, call("isActive"))
    }

    @Test
    fun toggleBringsTheAppToFrontOrGoesHome() {
        // Toggle with true moves the task to the front; with false it starts the home screen.
        call("toggle", true)
        assertEquals(listOf(host.activity.taskId), SystemServices.Tasks.movedToFront)
        call("toggle", false)
        assertTrue(shadowOf(host.activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun aSecondShowReplacesTheFirstAndDisposeRemovesIt() {
        // Dispose with nothing shown still answers true.
        assertEquals(true, call("dispose"))
        call("show", place + ("type" to 0))
        call("show", place + mapOf("type" to 1, "num" to 1))
        // The second show replaces the first, so only its single box exists.
        assertEquals(1, boxes().size)
        assertEquals(true, call("dispose"))
        assertTrue(host.overlays().isEmpty())
        assertEquals(false, call("isActive"))
    }

    @Test
    fun showAndDisposeBeforeTheFirstLayoutLeaveNoWindowBehind() {
        // These calls are sent without waiting for their answers, so both shows come before any
        // layout; still only one window must remain.
        host.messenger.invokeMethod("system.windows", "show", place + ("type" to 0)) {}
        host.messenger.invokeMethod("system.windows", "show", place + ("type" to 1)) {}
        assertEquals(1, host.overlays().size)
        call("dispose")
        assertTrue(host.overlays().isEmpty())
    }

    @Test
    fun otherMethodsAnswerNull() {
        // A method the plugin does not handle answers null.
        assertNull(call("resize"))
    }
}
