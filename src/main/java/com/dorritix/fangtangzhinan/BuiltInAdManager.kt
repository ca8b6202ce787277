/*
 * Keeps at most one in-house ad dialog open. showDialog builds the image, label and close button
 * in code and records the dialog, the dismiss listener clears that record, and isDialogShowing
 * reports whether the record is set.
 */
package com.dorritix.fangtangzhinan

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 应用自有广告：以普通弹窗展示
 */
object BuiltInAdManager {

    private var dialog: Dialog? = null

    fun showDialog(activity: Activity) {
        if (isDialogShowing()) return
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(32, 32, 32, 32)
            addView(ImageView(activity).apply { setImageResource(R.drawable.builtin_ad) })
            addView(TextView(activity).apply { text = "广告" })
        }
        val newDialog = Dialog(activity)
        content.addView(Button(activity).apply {
            text = "关闭"
            setOnClickListener { newDialog.dismiss() }
        })
        newDialog.setContentView(content)
        // Clears the field only if it still points at this dialog, so a late dismiss of an older
        // dialog cannot erase a newer one.
        newDialog.setOnDismissListener { if (dialog === newDialog) dialog = null }
        dialog = newDialog
        newDialog.show()
    }

    fun isDialogShowing(): Boolean = dialog != null
}
