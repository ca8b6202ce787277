/*
 * Hosts a page from the subclass as a child fragment inside an inner container. When loading
 * fails, a Compose error overlay is stacked on top, and retry removes that overlay and asks the
 * subclass for the page again.
 */
package com.dorritix.fangtangzhinan

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment

/**
 * 书城、剧场、视频共用：把内容 SDK 的页面作为子 Fragment 托管，出错时显示 ErrorOverlay，重试再次加载
 */
abstract class ContentHostFragment : Fragment() {

    /**
     * Id of the inner container that receives the child fragment, generated once when this
     * instance is constructed.
     */
    private val contentId = View.generateViewId()

    abstract fun createContent(activity: Activity, onSuccess: (Fragment) -> Unit, onError: (String) -> Unit)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext()).apply {
            addView(FrameLayout(context).apply { id = contentId })
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Skips loading when a child already sits in the container, for example when the view is
        // re-created while the fragment stays, so the page is not replaced.
        if (childFragmentManager.findFragmentById(contentId) == null) loadContent()
    }

    private fun loadContent() {
        createContent(
            requireActivity(),
            { fragment ->
                childFragmentManager.beginTransaction().replace(contentId, fragment).commitAllowingStateLoss()
            },
            { error -> showError(error) }
        )
    }

    private fun showError(message: String) {
        val root = view as? FrameLayout ?: return
        val overlay = ComposeView(root.context)
        overlay.setContent {
            // Each failure adds its own overlay. Retry removes only this one before reloading, and
            // a new failure adds a fresh overlay.
            ErrorOverlay(errorMessage = message, onRetry = {
                root.removeView(overlay)
                loadContent()
            })
        }
        root.addView(overlay)
    }
}
