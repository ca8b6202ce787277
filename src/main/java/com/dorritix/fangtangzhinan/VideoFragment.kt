/*
 * Supplies the drama feed page to ContentHostFragment, which hosts it or shows a retryable error.
 */
package com.dorritix.fangtangzhinan

import android.app.Activity
import androidx.fragment.app.Fragment

/**
 * 视频：短剧翻翻
 */
class VideoFragment : ContentHostFragment() {
    override fun createContent(activity: Activity, onSuccess: (Fragment) -> Unit, onError: (String) -> Unit) =
        ContentSDKIntegration.createDramaDrawFragment(activity, onSuccess, onError)
}
