/*
 * Uses one shared instance. The caller's store tab flag gates each check, and a check also needs
 * interstitials enabled, no dialog open, and an activity that is neither finishing nor destroyed.
 */
package com.dorritix.fangtangzhinan

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 插屏广告：启动 1 秒后检查一次，之后每 60 秒检查一次，在书城类 Tab 上展示自有广告弹窗
 */
class InterstitialAdManager private constructor() {

    private val handler = Handler(Looper.getMainLooper())
    private var check: Runnable? = null
    private var storeTabActive = false

    fun setStoreTabActive(active: Boolean) {
        storeTabActive = active
    }

    fun start(activity: ComponentActivity) {
        // Cancels the previous loop, so calling start again, for example for a new activity,
        // leaves only one check running.
        check?.let { handler.removeCallbacks(it) }
        val task = object : Runnable {
            override fun run() {
                if (storeTabActive && AdConfig.ENABLE_INTERSTITIAL_ADS && !BuiltInAdManager.isDialogShowing() &&
                    !activity.isFinishing && !activity.isDestroyed
                ) {
                    BuiltInAdManager.showDialog(activity)
                }
                // Reschedules even when nothing was shown, so while the flag is off the loop keeps
                // polling until it is removed.
                handler.postDelayed(this, 60_000)
            }
        }
        check = task
        handler.postDelayed(task, 1_000)
        // Removes this task when the activity is destroyed, so no check runs against a destroyed
        // activity.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                handler.removeCallbacks(task)
            }
        })
    }

    companion object {
        private val instance = InterstitialAdManager()

        @JvmStatic
        fun getInstance(): InterstitialAdManager = instance
    }
}
