/*
 * Hosts the novel page and can stack a Compose debug page over it. Show and hide only flip a flag,
 * and syncDebugPage adds or removes one overlay view to match that flag.
 */
package com.dorritix.fangtangzhinan

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

/**
 * 书城：内容 SDK 的小说页，可在其上盖一层调试配置页
 */
class StoreCsjFragment : ContentHostFragment() {

    private var debugPageShowing = false
    /**
     * Cleared with the view while the flag stays, so a re-created view gets a new overlay if the
     * debug page was showing.
     */
    private var debugPage: View? = null

    override fun createContent(activity: Activity, onSuccess: (Fragment) -> Unit, onError: (String) -> Unit) =
        ContentSDKIntegration.createNovelFragment(activity, onSuccess, onError)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        syncDebugPage()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        debugPage = null
    }

    fun showDebugPage() {
        debugPageShowing = true
        syncDebugPage()
    }

    fun isDebugPageShowing(): Boolean = debugPageShowing

    fun hideDebugPage() {
        debugPageShowing = false
        syncDebugPage()
    }

    // 页面尚未创建时只记下状态，onViewCreated 时再盖上
    private fun syncDebugPage() {
        val root = view as? FrameLayout ?: return
        // The null check keeps repeated show calls from adding a second overlay.
        if (debugPageShowing && debugPage == null) {
            debugPage = ComposeView(root.context).apply {
                // Closing from inside the page calls hideDebugPage, which clears the flag and
                // removes this view.
                setContent { MaterialTheme { DebugConfigPage(onClose = ::hideDebugPage) } }
            }
            root.addView(debugPage)
        } else if (!debugPageShowing) {
            debugPage?.let { root.removeView(it) }
            debugPage = null
        }
    }

    companion object {
        fun newInstance(index: Int): StoreCsjFragment =
            StoreCsjFragment().apply { arguments = bundleOf("index" to index) }
    }
}
