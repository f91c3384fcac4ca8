/*
 * Exercises one DataManager behaviour per test against a local TestServer. Each manager is built
 * by started, which calls init, points the manager at the server, sets a 60 s reporting interval,
 * applies the test's setup before start and records the manager for tearDown. Most tests flush and
 * then wait for the events the server has kept, checking names, order, batch sizes or leftover
 * files.
 */
package com.galnovel.analysiscustom.data

import com.galnovel.analysiscustom.TestServer
import com.galnovel.analysiscustom.names
import com.galnovel.analysiscustom.utils.AESUtils
import com.galnovel.analysiscustom.utils.FileUtils
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Each job on a fresh DataManager, as the facade drives its own, against a local report server.
 */
@RunWith(RobolectricTestRunner::class)
class DataManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = TestServer()
    private val managers = mutableListOf<DataManager>()

    private fun started(setup: DataManager.() -> Unit = {}) = DataManager().apply {
        managers += this
        init(context, 7, "af-1")
        setNetworkUrl(server.url)
        setReportingInterval(60)
        setup()
        start()
    }

    @After
    fun tearDown() {
        // Each manager started in a test is released before the server stops.
        managers.forEach { it.release() }
        server.close()
    }

    @Test
    fun configureRenamesEventsAndParametersWithTheRightKeyOnly() {
        val key = "0123456789abcdef"
        val map = """[{"event": {"buy_gem": "purchase"}, "parameter": {"gem": "item"}}]"""
        val path = File(context.filesDir, "map").path
        FileUtils.writeToFile(path, AESUtils.encrypt(map, key))
        val manager = started()
        // A wrong key leaves whatever mapping is in force, and so does a missing file. Gem 3 goes
        // out unrenamed, while gems 4 and 5 go out as purchase with parameter item.
        manager.configure(path, "fedcba9876543210")
        manager.pushEvent("buy_gem", """{"gem": 3}""")
        manager.configure(path, key)
        manager.pushEvent("buy_gem", """{"gem": 4}""")
        manager.configure(path, "fedcba9876543210")
        manager.configure(File(context.filesDir, "missing").path, key)
        manager.pushEvent("buy_gem", """{"gem": 5}""")
        manager.flush()
        val events = server.awaitEvents(4)
        assertEquals(listOf("open_app", "buy_gem", "purchase", "purchase"), events.names())
        assertEquals(3, events[1].getJSONObject("event_value").getInt("gem"))
        assertEquals(4, events[2].getJSONObject("event_value").getInt("item"))
        assertEquals(5, events[3].getJSONObject("event_value").getInt("item"))
    }

    @Test
    fun attributionGoesOutOnceWithTheDeviceFields() {
        val manager = started()
        manager.pushAttribution("Non-organic", "spring", "ads", "group", "ad", """{"clicks": 2}""")
        // The second attribution must not produce another install_app; the pause gives it time to
        // arrive if it did.
        manager.pushAttribution("Organic", "", "", "", "", "")
        manager.flush()
        Thread.sleep(1000)
        val events = server.awaitEvents(2)
        assertEquals(listOf("open_app", "install_app"), events.names())
        val install = events[1].getJSONObject("event_value")
        assertEquals("Non-organic", install.getString("conversion"))
        assertEquals(2, install.getJSONObject("other").getInt("clicks"))
        assertTrue(listOf("device_model", "os_version", "screen_size", "ram").all { install.has(it) })
    }

    @Test
    fun attributionPushedBeforeStartIsSentAtStart() {
        // The other value is not JSON, so the install event carries no other field.
        started { pushAttribution("Non-organic", "spring", "ads", "group", "ad", "not json") }.flush()
        val events = server.awaitEvents(2)
        assertTrue(events.names().containsAll(listOf("open_app", "install_app")))
        val install = events.first { it.getString("event_name") == "install_app" }.getJSONObject("event_value")
        assertEquals("spring", install.getString("campaign"))
        assertFalse(install.has("other"))
    }

    @Test
    fun failedPostsKeepTheBatchUntilTheRetrySucceeds() {
        // 500 answers make each POST fail, and with a 1 s retry interval at least two attempts fit
        // in 1.5 s. After the switch to 200 the kept batch arrives once, with no duplicate in the
        // next 1.2 s.
        server.status = 500
        val manager = started { setRetryInterval(1) }
        manager.pushEvent("a", null)
        manager.flush()
        Thread.sleep(1500)
        assertTrue(server.requests >= 2)
        server.status = 200
        assertEquals(listOf("open_app", "a"), server.awaitEvents(2).names())
        Thread.sleep(1200)
        assertEquals(2, server.events().size)
    }

    @Test
    fun batchesAreBoundByCountAndSizeAndDeletedOnceAcknowledged() {
        // A 1-byte bound still lets one item through per batch, so open_app, a and b go out as
        // three one-item batches. With a count of 2, pushing d fills a batch and sends c and d
        // together without a flush, giving sizes 1, 1, 1, 2.
        val manager = started { setFileMaxSize(1) }
        manager.pushEvent("a", null)
        manager.pushEvent("b", null)
        manager.flush()
        assertEquals(listOf("open_app", "a", "b"), server.awaitEvents(3).names())

        manager.setFileMaxSize(100_000)
        manager.setUploadItemCount(2)
        manager.pushEvent("c", null)
        manager.pushEvent("d", null)
        server.awaitEvents(5)
        assertEquals(listOf(1, 1, 1, 2), server.batches.map { it.size })
        Thread.sleep(300)
        // Once acknowledged, every stored event file has been deleted.
        assertEquals(0, File(FileUtils.getFilePath(context, "event")).list()!!.size)
    }

    @Test
    fun reportingIntervalSendsWithoutFlush() {
        // With a 1 s interval the polling tick alone sends the batch within the 2 s wait.
        started { setReportingInterval(1) }.pushEvent("a", null)
        assertEquals(listOf("open_app", "a"), server.awaitEvents(2, seconds = 2).names())
    }

    @Test
    fun expiredEventsAreDroppedUnsent() {
        // With a 1 s expiry, open_app and old are more than 1000 ms old at the flush and are
        // deleted unsent, so only new arrives.
        val manager = started { setExpiredTime(1) }
        manager.pushEvent("old", null)
        Thread.sleep(1500)
        manager.pushEvent("new", null)
        manager.flush()
        assertEquals(listOf("new"), server.awaitEvents(1).names())
        Thread.sleep(500)
        assertEquals(1, server.events().size)
    }

    @Test
    fun installTimeIsReported() {
        val manager = started { setInstallTime(true, 12345L) }
        manager.flush()
        assertEquals(12345L, server.awaitEvents(1)[0].getJSONObject("common").getLong("install_time"))
    }

    @Test
    fun logIsWrittenOnlyWhenEnabled() {
        val manager = started()
        manager.flush()
        server.awaitEvents(1)
        // Nothing is logged under the DataReporter tag until logging is turned on.
        assertTrue(ShadowLog.getLogsForTag("DataReporter").isEmpty())
        manager.enableLog(true)
        manager.pushEvent("a", null)
        manager.flush()
        server.awaitEvents(2)
        assertTrue(ShadowLog.getLogsForTag("DataReporter").isNotEmpty())
    }

    @Test
    fun unsentEventsGoOutFromTheNextStartOfTheApp() {
        // a fails to send and stays on disk after release. The next manager's start reads it back
        // with the stored files sorted by push time, so it arrives between the two open_app
        // events.
        server.status = 500
        val first = started()
        first.pushEvent("a", null)
        first.release()
        first.pushEvent("queued_after_release", null)
        server.status = 200
        started().flush()
        assertEquals(listOf("open_app", "a", "open_app"), server.awaitEvents(3).names())
    }
}
