/*
 * Inflates a panel of text boxes plus two buttons wired to the close and bring-to-front callbacks,
 * then rewrites the box texts when channel calls arrive. The constructor reads num and fontSize
 * from the show arguments and fills the container with num text views, recording them in textViews
 * in order. handleCall answers updateTextBoxText by writing the given strings into those views by
 * position. clearTexts empties the list when the window is removed.
 */
package overlay

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

internal class TextPanel(context: Context, map: Map<*, *>, close: () -> Unit, front: () -> Unit) {
    /**
     * Holds the text views in the order they were added to the container. updateText indexes into
     * this list.
     */
    val textViews: MutableList<TextView> = mutableListOf()
    lateinit var view : View

    init {
        // 加载纯文字布局
        view = LayoutInflater.from(context).inflate(R.layout.i, null as ViewGroup?)

        // 找到纯文字容器
        val textContainer = view.findViewById<LinearLayout>(R.id.O)

        // 绑定关闭按钮和回到前台按钮
        view.findViewById<ImageView>(R.id.Q)?.setOnClickListener { close() }
        view.findViewById<ImageView>(R.id.R)?.setOnClickListener { front() }

        // 初始化纯文字内容（不添加图片）
        textContainer?.let {
            // num and fontSize must arrive as Int. A num of 0 or below leaves the container empty.
            // If the container id is not found, no text views are created.
            val num = map["num"] as Int
            val fontSize = map["fontSize"] as Int
            // 按 num 创建文字框
            textViews.clear()
            textContainer.removeAllViews()

            for (i in 0 until num) {
                // 动态创建文字框（纯文字样式）
                val textView = (LayoutInflater
                    .from(context)
                    .inflate(R.layout.j, null as ViewGroup?) as TextView
                        ).apply {
                            // setTextSize(float) reads the value in sp, so a fontSize of 14 gives
                            // 14 sp text.
                            textSize = fontSize.toFloat()


                    // 设置权重为1，强制平分空间
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1f // 平分比例
                    )
                }
                textContainer.addView(textView)
                textViews.add(textView)
            }
        }
    }

    /**
     * 处理纯文字框的方法调用
     * @return true表示已处理，false表示不是纯文字框的方法
     */
    fun handleCall(call: MethodCall, result: MethodChannel.Result): Boolean {
        return when (call.method) {
            "updateTextBoxText" -> {
                // 从MethodCall中提取文字列表参数
                val texts = call.arguments as List<String>
                updateText(texts)
                result.success(true)
                true
            }
            else -> false
        }
    }

    /**
     * 更新纯文字框内容（仅处理文字，不触碰图片逻辑）
     */
    private fun updateText(texts: List<String>) {
        Log.d("updateText==", "更新文字框")
        // Strings are matched to boxes by index, and a shorter list leaves the remaining boxes
        // unchanged. The list must not be longer than num, or textViews[i] throws
        // IndexOutOfBoundsException.
        for (i in texts.indices) {
            textViews[i].text = texts[i]
        }
    }

    /**
     * 清空文字框列表
     */
    fun clearTexts() {
        // Only the list is emptied. The views stay inside view, which is dropped along with the
        // window.
        textViews.clear()
    }
}
