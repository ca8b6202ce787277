/*
 * One shared instance initializes the ad SDK with the app id from resources, then loads and shows
 * rewarded videos by placement id. A show works only after a load has made that placement ready.
 */
package com.dorritix.fangtangzhinan.Taku

import android.app.Activity
import android.content.Context
import com.dorritix.fangtangzhinan.R
import stubs.adsdk.AdSdk

/**
 * 广告 SDK 管理：初始化、预加载与展示激励视频
 */
class TakuSDKMgr private constructor() {

    fun initSDK(activity: Activity) {
        AdSdk.init(activity.applicationContext, activity.getString(R.string.taku_app_id))
    }

    fun loadRewardVideoAd(context: Context, placementId: String) {
        AdSdk.loadRewardedVideo(context, placementId)
    }

    /**
     * 有已加载的视频则展示；没有时只回调 onClose，并为下次加载一个
     */
    fun showRewardVideoAd(activity: Activity, placementId: String, onReward: () -> Unit, onClose: () -> Unit) {
        if (AdSdk.isRewardedVideoReady(placementId)) {
            AdSdk.showRewardedVideo(activity, placementId, onReward, onClose)
        } else {
            // onClose runs before the load request, so the caller's close handling happens at once
            // and onReward never fires on this path.
            onClose()
            loadRewardVideoAd(activity, placementId)
        }
    }

    companion object {
        private val instance = TakuSDKMgr()

        @JvmStatic
        fun getInstance(): TakuSDKMgr = instance
    }
}
