/*
 * Lists bundled novels as text rows in a scroll view, rebuilt by refresh from NovelDataRepo's
 * current snapshot. A tap records the book as the one being listened to, then adds or updates the
 * floating ball on the activity's content view.
 */
package com.dorritix.fangtangzhinan

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dorritix.fangtangzhinan.listen.engine.ListenStateManager
import com.dorritix.fangtangzhinan.listen.service.GlobalListenFloatingWindow
import androidx.fragment.app.Fragment

/**
 * 书架：预置小说列表，点击即开始听这本书
 */
class ShelfFragment : Fragment() {

    /**
     * Held only while the view exists, which lets refresh be called from outside at any time.
     */
    private var list: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        this.list = list
        // Builds rows from whatever is loaded now. If the preload has not finished, this shows the
        // empty row until refresh is called again.
        refresh()
        return ScrollView(context).apply {
            setBackgroundColor(Color.WHITE)
            addView(list)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped with the view, so a later refresh does nothing instead of touching a detached
        // layout.
        list = null
    }

    fun refresh() {
        val list = list ?: return
        list.removeAllViews()
        val novels = NovelDataRepo.getNovels()
        // The empty row is added only for an empty snapshot, and the loop below then adds nothing.
        if (novels.isEmpty()) list.addView(row("暂无书籍"))
        novels.forEach { novel ->
            list.addView(row(novel.title).apply {
                setOnClickListener {
                    // Must run before show, because show returns without adding anything when no
                    // current book is set.
                    ListenStateManager.startListen(novel)
                    val activity = requireActivity()
                    GlobalListenFloatingWindow.getInstance(activity)
                        .show(activity.findViewById(android.R.id.content))
                }
            })
        }
    }

    private fun row(label: String) = TextView(requireContext()).apply {
        text = label
        textSize = 16f
        setTextColor(Color.BLACK)
        setPadding(32, 32, 32, 32)
    }
}
