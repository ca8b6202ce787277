// Stand-in for the third-party short-drama and novel content SDK, which can't be had here. It is not the SDK:
// init reports ready at once, it has its own small catalogue of dramas and novels, and it hands out plain
// fragments for the drama list (with a pick callback), the drama feed, the novel page and a drama's detail.
package stubs.contentsdk

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment

object ContentSdk {

    data class Drama(val id: Long, val title: String, val episodes: Int)

    private val dramas = listOf(
        Drama(1001, "归来的千金", 60),
        Drama(1002, "我在古代开酒楼", 80),
        Drama(1003, "闪婚后大佬藏不住了", 72),
    )
    private val novels = listOf("星河旅人", "青山一诺", "城南旧梦")

    fun init(context: Context, onReady: () -> Unit) {
        onReady()
    }

    fun dramas(): List<Drama> = dramas

    fun createDramaList(onPick: (Drama) -> Unit): Fragment = DramaListFragment().also { it.onPick = onPick }

    fun createDramaFeed(): Fragment = DramaFeedFragment()

    fun createNovelPage(): Fragment = NovelPageFragment()

    fun createDramaDetail(drama: Drama): Fragment =
        DramaDetailFragment().apply { arguments = bundleOf("drama_id" to drama.id) }

    internal fun page(context: Context, title: String, rows: List<Pair<String, (() -> Unit)?>>): View {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        list.addView(TextView(context).apply {
            text = title
            textSize = 20f
            setTextColor(Color.BLACK)
            setPadding(32, 32, 32, 16)
        })
        rows.forEach { (label, onClick) ->
            list.addView(TextView(context).apply {
                text = label
                textSize = 16f
                setTextColor(Color.DKGRAY)
                setPadding(32, 24, 32, 24)
                onClick?.let { click -> setOnClickListener { click() } }
            })
        }
        return ScrollView(context).apply {
            setBackgroundColor(Color.WHITE)
            addView(list)
        }
    }

    class DramaListFragment : Fragment() {
        var onPick: (Drama) -> Unit = {}

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            page(requireContext(), "短剧", dramas.map { d -> "${d.title} · 共${d.episodes}集" to { onPick(d) } })
    }

    class DramaFeedFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            page(requireContext(), "短剧翻翻", dramas.map { d -> "${d.title} 第1集" to null })
    }

    class NovelPageFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            page(requireContext(), "小说", novels.map { it to null })
    }

    class DramaDetailFragment : Fragment() {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val drama = dramas.first { it.id == requireArguments().getLong("drama_id") }
            return page(requireContext(), drama.title, (1..drama.episodes).map { "第${it}集" to null })
        }
    }
}
