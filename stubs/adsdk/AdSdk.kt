// Stand-in for the third-party ad SDK (rewarded video), which can't be had here. It is not the SDK: init,
// a rewarded video loaded per placement, and the video shown as a plain full-screen dialog whose 关闭 grants
// the reward and closes it.
package stubs.adsdk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

object AdSdk {

    private var appId: String? = null
    private val loaded = mutableSetOf<String>()

    fun init(context: Context, appId: String) {
        this.appId = appId
    }

    /** Loads one rewarded video for the placement; nothing loads before init. */
    fun loadRewardedVideo(context: Context, placementId: String) {
        if (appId != null && placementId.isNotEmpty()) loaded += placementId
    }

    fun isRewardedVideoReady(placementId: String): Boolean = placementId in loaded

    /** Plays (and uses up) the loaded video; 关闭 grants the reward, then the dialog closes. */
    fun showRewardedVideo(activity: Activity, placementId: String, onReward: () -> Unit, onClose: () -> Unit) {
        if (!loaded.remove(placementId)) return
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setCancelable(false)
        dialog.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.BLACK)
            addView(TextView(activity).apply {
                text = "激励视频 $placementId"
                setTextColor(Color.WHITE)
            })
            addView(Button(activity).apply {
                text = "关闭"
                setOnClickListener {
                    onReward()
                    dialog.dismiss()
                }
            })
        })
        dialog.setOnDismissListener { onClose() }
        dialog.show()
    }
}
