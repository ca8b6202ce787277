/*
 * Builds a white screen in code with a single tappable row. A tap calls switchToStoreCsjWithDebug
 * on the host, and nothing happens when the host is not MainActivity.
 */
package com.dorritix.fangtangzhinan

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment

/**
 * 设置：调试配置入口
 */
class SettingsFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // The layout is created fresh on every onCreateView, so no view is kept across view
        // re-creation.
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            addView(TextView(context).apply {
                text = "调试配置"
                textSize = 16f
                setTextColor(Color.BLACK)
                setPadding(32, 32, 32, 32)
                setOnClickListener { (activity as? MainActivity)?.switchToStoreCsjWithDebug() }
            })
        }
    }
}
