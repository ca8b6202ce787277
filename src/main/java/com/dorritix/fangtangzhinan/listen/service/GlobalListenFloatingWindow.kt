/*
 * Adds a round text badge with the current book title at the bottom end of a container, or updates
 * the text when a view with the tag is already there. The shared instance holds no state; the tag
 * lookup is what keeps one badge per container.
 */
package com.dorritix.fangtangzhinan.listen.service

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.dorritix.fangtangzhinan.listen.engine.ListenStateManager

/**
 * 听书悬浮球：在容器右下角显示当前书名（每个容器只放一个）
 */
class GlobalListenFloatingWindow private constructor() {

    fun show(container: ViewGroup) {
        // Nothing is shown or updated while no book has been started.
        val title = ListenStateManager.getCurrentBook()?.title ?: return
        val existing = container.findViewWithTag<TextView>(TAG)
        if (existing != null) {
            existing.text = title
            return
        }
        val density = container.resources.displayMetrics.density
        // Sizes are in dp. At a density of 2.0, the 64 dp badge becomes a 128 px square, the side
        // margins 32 px and the bottom margin 144 px.
        val size = (64 * density).toInt()
        val ball = TextView(container.context).apply {
            tag = TAG
            text = title
            gravity = Gravity.CENTER
            textSize = 11f
            maxLines = 2
            setTextColor(Color.WHITE)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#2196F3"))
            }
        }
        val margin = (16 * density).toInt()
        container.addView(ball, FrameLayout.LayoutParams(size, size, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(margin, margin, margin, (72 * density).toInt())
        })
    }

    companion object {
        private const val TAG = "listen_floating_ball"
        private val instance = GlobalListenFloatingWindow()

        /**
         * The context argument is not used; every caller gets the same instance.
         */
        fun getInstance(context: Context): GlobalListenFloatingWindow = instance
    }
}
