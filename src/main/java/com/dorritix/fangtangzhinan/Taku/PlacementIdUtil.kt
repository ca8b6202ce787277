/*
 * Maps the single key "All" to a placement id read from string resources; the welfare page looks
 * up that key.
 */
package com.dorritix.fangtangzhinan.Taku

import android.content.Context
import com.dorritix.fangtangzhinan.R

object PlacementIdUtil {

    /** 激励视频广告位：名称 -> 广告位 id */
    fun getRewardedVideoPlacements(context: Context): Map<String, String> =
        mapOf("All" to context.getString(R.string.taku_reward_placement_all))
}
