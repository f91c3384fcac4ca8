/*
 * Drives the public AnalysisCustom facade through one app lifetime against a local TestServer.
 * Events pushed before init arrive after open_app. The common block carries the ids given to init.
 * A second init keeps the same user id. Nothing more reaches the server after release.
 */
package com.galnovel.analysiscustom

import com.galnovel.analysiscustom.data.DataManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalysisCustomTest {
    @Test
    fun hostAppLifecycleThroughTheFacade() = TestServer().use { server ->
        assertNull(DataManager().apply { start() }.dataReporter)
        assertEquals("android_1.1.4.5", AnalysisCustom.getVersion())

        // These three are pushed, and start is called, before init; the assertion below expects
        // them after open_app in push order.
        AnalysisCustom.pushEvent("q1", null)
        AnalysisCustom.pushEvent("q2", null)
        AnalysisCustom.pushEvent("q3", null)
        AnalysisCustom.start()
        AnalysisCustom.setNetworkUrl(server.url)
        // A 60 s interval keeps the polling tick from firing within the test's waits.
        AnalysisCustom.setReportingInterval(60)
        val context = RuntimeEnvironment.getApplication()
        AnalysisCustom.init(context, 7, "af-1")
        AnalysisCustom.start()
        AnalysisCustom.pushEvent("level_up", "{\"level\":2}")
        val events = server.awaitEvents(5)
        assertEquals(listOf("open_app", "q1", "q2", "q3", "level_up"), events.names())
        val open = events[0].getJSONObject("event_value")
        assertTrue(open.has("zone_offset") && open.has("language"))
        assertEquals("android_1.1.4.5", open.getString("sdk_version"))
        assertEquals(2, events[4].getJSONObject("event_value").getInt("level"))
        val common = events[0].getJSONObject("common")
        assertEquals(7, common.getInt("app_id"))
        assertEquals("af-1", common.getString("appsflyer_id"))
        assertEquals(1, common.getInt("platform"))
        assertTrue(common.getLong("install_time") > 0)
        val userId = common.getString("customer_user_id")
        // The user id is 32 lowercase hex characters and must be unchanged after the second init.
        assertTrue(userId.matches(Regex("[0-9a-f]{32}")))

        AnalysisCustom.init(context, 7, "af-1")
        AnalysisCustom.pushEvent("second", null)
        AnalysisCustom.flush()
        val second = server.awaitEvents(6)[5].getJSONObject("common")
        assertEquals(userId, second.getString("customer_user_id"))
        assertEquals("00000000-0000-0000-0000-000000000000", second.getString("advertising_id"))

        AnalysisCustom.release()
        AnalysisCustom.pushEvent("after_release", null)
        AnalysisCustom.flush()
        // The pause gives time for anything queued after release to be sent; the count must stay
        // at six.
        Thread.sleep(1500)
        assertEquals(6, server.events().size)
    }
}
