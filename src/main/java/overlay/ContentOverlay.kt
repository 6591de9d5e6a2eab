package overlay

import android.content.Context
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The overlay of show type 1: TextPanel's close and front buttons and text boxes, plus one picture.
 */
internal class ContentOverlay(
    context: Context,
    params: Map<*, *>,
    onClose: () -> Unit,
    onFront: () -> Unit
) {
    private val panel = TextPanel(context, params, onClose, onFront)
    private val imageView = ImageView(context)

    init {
        (panel.view as ViewGroup).addView(imageView)
    }

    fun createView(): View = panel.view

    /**
     * Answers updateTextBoxText as TextPanel does and updateImage (an encoded image's bytes);
     * false for any other method, which the plugin then handles.
     */
    fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        if (panel.handleCall(call, result)) return true
        if (call.method != "updateImage") return false
        val bytes = call.arguments as ByteArray
        imageView.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size))
        result.success(true)
        return true
    }
}
