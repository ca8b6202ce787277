/*
 * Calls Tools.fetchWelfareConfig against the loopback ConfigServer and blocks on a future that the
 * callback completes, so each case sees either a root or a failure message. The URL's host is
 * never contacted: only its path is used, joined to config.base.url, as the first test shows by
 * reading back a changed value. The matching test requires channel and subChannel both to equal
 * the requested values, and numeric strings match too.
 */
package com.dorritix.fangtangzhinan

import com.dorritix.fangtangzhinan.utils.Tools
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The config fetch (through config.base.url, never the named host) and the channel matching rules. */
@RunWith(RobolectricTestRunner::class)
class ToolsTest {

    private val url = "https://config.example/raw/master/welfare4005.json"

    /**
     * The 10 s bound makes a callback that never fires fail with a timeout instead of hanging.
     */
    private fun fetch(): Pair<JSONObject?, String?> {
        val result = CompletableFuture<Pair<JSONObject?, String?>>()
        Tools.fetchWelfareConfig(url, object : Tools.WelfareConfigCallback {
            override fun onSuccess(root: JSONObject) { result.complete(root to null) }
            override fun onFailure(errorMessage: String?) { result.complete(null to errorMessage) }
        })
        return result.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun fetchGetsThePathFromConfigBaseUrl() {
        ConfigServer.serve(welfareConfig("maintab" to 5))
        val (root, error) = fetch()
        assertNull(error)
        assertEquals(5, root!!.getJSONArray("items").getJSONObject(0).getInt("maintab"))
    }

    @Test
    fun fetchFailsOnNon2xxAndOnBadJson() {
        ConfigServer.serve(null)
        // A 404 gives exactly "HTTP 404"; text that is not JSON gives some non-empty message.
        assertEquals(null to "HTTP 404", fetch())
        ConfigServer.serve("not json")
        val (root, error) = fetch()
        assertNull(root)
        assertEquals(true, error?.isNotEmpty())
    }

    @Test
    fun matchNeedsBothChannelAndSubChannel() {
        val root = JSONObject("""{"items":[{"channel":4005,"subChannel":1,"n":1},{"channel":4006,"subChannel":0,"n":2},
            {"channel":"4005","subChannel":"0","n":3},{"channel":4005,"subChannel":0,"n":4}]}""")
        // Item 1 has the wrong subChannel and item 2 the wrong channel. Item 3 matches through
        // string values and wins over item 4, so the first match in array order is returned. 4006
        // with 1 matches nothing, and a root with no items gives null.
        assertEquals(3, Tools.matchWelfareConfig(root, 4005, 0)!!.getInt("n"))
        assertNull(Tools.matchWelfareConfig(root, 4006, 1))
        assertNull(Tools.matchWelfareConfig(JSONObject("{}"), 4005, 0))
    }
}
