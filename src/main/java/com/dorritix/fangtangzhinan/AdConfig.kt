/*
 * Holds process-wide ad switches as plain static fields, plus a server status type that the
 * welfare config and DebugConfigPage both write.
 */
package com.dorritix.fangtangzhinan

/**
 * 广告开关（由远程配置下发）。信息流、横幅、开屏广告不属于本应用，这三个开关只做保存。
 */
object AdConfig {
    @JvmField var ENABLE_INTERSTITIAL_ADS = true
    @JvmField var ENABLE_NATIVE_ADS = true
    @JvmField var ENABLE_BANNER_ADS = true
    @JvmField var ENABLE_REWARD_VIDEO_ADS = true
    @JvmField var ENABLE_SPLASH_ADS = true

    @Volatile
    private var serverStatusType = 0

    fun getServerStatusType(): Int = serverStatusType

    fun setServerStatusType(type: Int) {
        serverStatusType = type
    }
}
