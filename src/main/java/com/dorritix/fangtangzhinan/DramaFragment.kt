/*
 * Supplies the drama list page to ContentHostFragment, which hosts it or shows a retryable error.
 */
package com.dorritix.fangtangzhinan

import android.app.Activity
import androidx.fragment.app.Fragment

/**
 * 剧场：短剧列表
 */
class DramaFragment : ContentHostFragment() {
    override fun createContent(activity: Activity, onSuccess: (Fragment) -> Unit, onError: (String) -> Unit) =
        ContentSDKIntegration.createDramaFragment(activity, onSuccess, onError)
}
