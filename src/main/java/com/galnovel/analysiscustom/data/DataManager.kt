/*
 * Holds the state behind the static front end: the reporter settings, the running reporter, and a
 * first-attribution flag kept in SharedPreferences. Events pushed before start wait in a bounded
 * in-memory queue of 200 entries. start creates the reporter, applies the stored settings, sends
 * any saved attribution, emits open_app and then drains the queue, in that order. Every event
 * string comes from DataProperties.conversion and is handed to the reporter as UTF-8 bytes. upload
 * base64-encodes each batch, sends it inside globalLaunch, and reports the outcome back to the
 * reporter by key.
 */
package com.galnovel.analysiscustom.data

import android.content.Context
import android.content.SharedPreferences
import com.galnovel.analysiscustom.network.NetworkManager
import com.galnovel.analysiscustom.utils.BoundedQueue
import com.galnovel.analysiscustom.utils.FileUtils
import com.galnovel.analysiscustom.utils.base64
import com.galnovel.analysiscustom.utils.globalLaunch
import java.io.File
import org.json.JSONObject

/**
 * Passes itself to DataReporter.makeDataReporter as the IReport, and upload is its implementation
 * of that interface.
 */
internal class DataManager : IReport {

    private var context: Context? = null
    private var appId = 0

    /**
     * Nothing in this class resets it, so the body of start runs at most once per instance.
     */
    @Volatile
    private var startedFlag = false
    private var firstInstall = false
    private var installTime = 0L

    internal var dataReporter: DataReporter? = null

    /**
     * Chooses between sending an event at once and queueing it; it is true only from the end of
     * reporter setup until release.
     */
    @Volatile
    private var isStartReporter = false

    // 数据记录上传的参数
    private var itemSize = 5
    /**
     * The default file size is 1024 * 10 = 10240; all of these values reach the reporter only
     * through start or the setters below.
     */
    private var fileMaxSize = 1024 * 10
    private var expiredTime = 0L
    private var reportingInterval = 3L
    private var retryInterval = 5L
    private var enableEventLog = false

    private val PREFS_NAME = "SDKDataPrefs"
    private val FIRST_ATTRIBUTION = "firstAttributionFlag"
    private val ATTRIBUTION_DATA = "attributionData"

    private var appsFlyerId = ""

    // 推送事件缓存队列
    private val eventQueue = BoundedQueue<Pair<String, String?>>(200)

    /**
     * 初始化
     */
    fun init(context: Context, appId: Int, appsFlyerId: String) {
        // Only stores the context and ids; nothing is sent until start.
        this.context = context
        this.appId = appId
        this.appsFlyerId = appsFlyerId
        DataProperties.init(context, appId, appsFlyerId)
    }

    fun start() {
        // After release the reporter is null but startedFlag stays true, so this still returns.
        if (startedFlag || dataReporter != null) return
        // Without init there is no context for the directory path or the preferences, so start
        // returns with startedFlag still false and can be called again later.
        if (context == null) return
        // Set before any work that could throw, so a failure later in start still blocks a second
        // run.
        startedFlag = true
        // 开始上报数据
        val path = FileUtils.getFilePath(context!!, "event")
        // A failure to create the directory is ignored, and the reporter is still created with
        // this path.
        try {
            val file = File(path)
            if (!file.exists()) {
                file.mkdirs()
            }
        } catch (e: Exception) {
            // 忽略创建目录失败
        }

        // Reporter settings must be applied before start so the first batch uses them.
        dataReporter = DataReporter.makeDataReporter("event", path, "", this)
        dataReporter?.setReportCount(itemSize)
        dataReporter?.setFileMaxSize(fileMaxSize)
        dataReporter?.setExpiredTime(expiredTime)
        dataReporter?.setReportingInterval(reportingInterval)
        dataReporter?.setRetryInterval(retryInterval)
        dataReporter?.enableLog(enableEventLog)
        dataReporter?.start()
        // Set only after the reporter has started, so events pushed until now were queued and are
        // drained by handleQueue below.
        isStartReporter = true
        // 处理归因参数
        initAttribution()
        // 触发open_app
        openAppEvent()
        // 处理缓存事件
        handleQueue()
    }

    fun setInstallTime(firstInstall: Boolean, installTime: Long) {
        this.firstInstall = firstInstall
        this.installTime = installTime
        DataProperties.setInstallTime(firstInstall, installTime)
    }

    fun configure(mapPath: String, encryptKey: String) {
        DataProperties.configure(mapPath, encryptKey)
    }

    fun pushEvent(eventName: String, parameters: String?) {
        if (isStartReporter) {
            // Once reporting has started, events skip the queue and go straight to the reporter.
            val eventString = DataProperties.conversion(eventName, parameters)
            dataReporter?.push(eventString.toByteArray(Charsets.UTF_8))
        } else {
            synchronized(eventQueue) {
                // Only the raw name and parameters are kept; conversion happens when the queue is
                // drained, using the properties in effect at start.
                eventQueue.add(Pair(eventName, parameters))
            }
        }
    }

    fun pushAttribution(
        conversion: String,
        campaign: String,
        mediaSource: String,
        adGroup: String,
        adName: String,
        other: String
    ) {
        try {
            // After an install_app event has been pushed, the stored flag is false and any later
            // attribution is dropped.
            if (!isFirstAttribution()) return
            val params = JSONObject()
            params.put("conversion", conversion)
            params.put("campaign", campaign)
            params.put("media_source", mediaSource)
            params.put("ad_group_name", adGroup)
            params.put("ad_name", adName)
            try {
                // other must parse as a JSON object; if it does not, the event is still built
                // without that field.
                params.put("other", JSONObject(other))
            } catch (e: Exception) {
                // 解析失败时忽略other字段
            }
            // Before start the record is saved to preferences, overwriting any earlier saved
            // record, and initAttribution sends it once start runs.
            if (isStartReporter) {
                DataProperties.addInstallAppParams(params)
                val eventString = DataProperties.conversion("install_app", params.toString())
                dataReporter?.push(eventString.toByteArray(Charsets.UTF_8))
                // The flag is cleared only after the push returns, so if conversion or push
                // throws, a later attribution is still accepted.
                updateFirstAttribution()
            } else {
                saveAttributionData(params.toString())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called from start just after isStartReporter becomes true; if no record was saved, nothing
     * is sent and the flag stays set.
     */
    private fun initAttribution() {
        try {
            if (!isFirstAttribution()) return
            if (isStartReporter) {
                val attributionData = getAttributionData()
                if (attributionData != null) {
                    val params = JSONObject(attributionData)
                    DataProperties.addInstallAppParams(params)
                    val eventString = DataProperties.conversion("install_app", params.toString())
                    // This is the only event here sent through pushNow rather than push.
                    dataReporter?.pushNow(eventString.toByteArray(Charsets.UTF_8))
                    updateFirstAttribution()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun flush() {
        // dataReporter is null before start and after release, so in those states flush does
        // nothing.
        dataReporter?.reawaken()
    }

    fun setUploadItemCount(itemSize: Int) {
        this.itemSize = itemSize
        dataReporter?.setReportCount(itemSize)
    }

    fun setFileMaxSize(fileMaxSize: Int) {
        this.fileMaxSize = fileMaxSize
        dataReporter?.setFileMaxSize(fileMaxSize)
    }

    fun setExpiredTime(expiredTime: Long) {
        this.expiredTime = expiredTime
        dataReporter?.setExpiredTime(expiredTime)
    }

    fun setReportingInterval(reportingInterval: Long) {
        this.reportingInterval = reportingInterval
        dataReporter?.setReportingInterval(reportingInterval)
    }

    fun setRetryInterval(retryInterval: Long) {
        this.retryInterval = retryInterval
        dataReporter?.setRetryInterval(retryInterval)
    }

    /**
     * 是否打开打印
     */
    fun enableLog(enable: Boolean) {
        this.enableEventLog = enable
        dataReporter?.enableLog(enable)
    }

    /**
     * 释放资源
     */
    fun release() {
        // Cleared before the reporter is released, so any later pushEvent calls go to the
        // in-memory queue.
        isStartReporter = false
        dataReporter?.release()
        dataReporter = null
    }

    /**
     * 获取版本号
     */
    fun getVersion(): String {
        return DataProperties.getSDKVersion()
    }

    override fun upload(key: Long, data: String?) {
        // A null or empty batch is acknowledged as uploaded without any network call.
        if (data.isNullOrEmpty()) {
            dataReporter?.uploadSuccess(key)
            return
        }

        // The result arrives later; if release has run by then, dataReporter is null and the
        // result is dropped.
        globalLaunch {
            // The batch is base64-encoded before sending, and key ties the outcome back to that
            // batch in the reporter.
            val status = NetworkManager.pushEvent(key, data.base64())
            if (status) {
                dataReporter?.uploadSuccess(key)
            } else {
                dataReporter?.uploadFailed(key)
            }
        }
    }

    private fun openAppEvent() {
        try {
            val openJson = JSONObject()
            // Pushed on every successful start, after any saved attribution and before the queued
            // events.
            DataProperties.addOpenAppParams(openJson)
            val eventString = DataProperties.conversion("open_app", openJson.toString())
            dataReporter?.push(eventString.toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setNetworkUrl(url: String) {
        NetworkManager.setBaseUrl(url)
    }

    /**
     * These preference helpers all lock on this instance; with no context, they skip the write,
     * report the first attribution as still pending, or return no saved data.
     */
    @Synchronized
    private fun updateFirstAttribution() {
        try {
            val sharedPreferences = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?: return
            val editor = sharedPreferences.edit()
            // apply writes to disk asynchronously, but the in-memory preference value changes at
            // once, so isFirstAttribution sees false immediately.
            editor.putBoolean(FIRST_ATTRIBUTION, false).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    private fun isFirstAttribution(): Boolean {
        return try {
            // Any error while reading counts as a first attribution, so attribution is not
            // silently lost.
            val sharedPreferences = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?: return true
            sharedPreferences.getBoolean(FIRST_ATTRIBUTION, true)
        } catch (e: Throwable) {
            true
        }
    }

    @Synchronized
    private fun saveAttributionData(attribution: String) {
        try {
            val sharedPreferences = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?: return
            val editor = sharedPreferences.edit()
            editor.putString(ATTRIBUTION_DATA, attribution).apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    private fun getAttributionData(): String? {
        return try {
            val sharedPreferences = context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?: return null
            sharedPreferences.getString(ATTRIBUTION_DATA, null)
        } catch (e: Throwable) {
            null
        }
    }

    private fun handleQueue() {
        synchronized(eventQueue) {
            while (eventQueue.isNotEmpty()) {
                // The break guards against poll returning null, so the loop cannot spin if the
                // queue reports itself non-empty but yields nothing.
                val event = eventQueue.poll() ?: break
                val eventString = DataProperties.conversion(event.first, event.second)
                dataReporter?.push(eventString.toByteArray(Charsets.UTF_8))
            }
        }
    }
}
