/*
 * Builds the JSON payloads for tracked events and collects the device, app and user properties
 * attached to them. init stores the context, app id and appsFlyerId, settles the install time from
 * preferences and starts the advertising-id lookup. configure can then load an encrypted mapping
 * of event and parameter names from a file. conversion renames an event and its parameter keys
 * through that mapping and wraps them with a common block, while addInstallAppParams and
 * addOpenAppParams append device fields to objects the caller builds. Most properties are lazy, so
 * each is worked out once on first read and kept for the life of the process.
 */
package com.galnovel.analysiscustom.data

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager

import com.galnovel.analysiscustom.utils.AESUtils
import com.galnovel.analysiscustom.utils.FileUtils
import com.galnovel.analysiscustom.utils.globalLaunch
import com.galnovel.analysiscustom.utils.md5

import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The object keeps a Context in a static field; this annotation silences the lint warning about
 * that.
 */
@SuppressLint("StaticFieldLeak")
internal object DataProperties {
    private const val USER_ID_KEY = "UserId"
    private const val INSTALL_TIME_KEY = "installTimeKey"
    private const val PREFS_NAME = "UserPrefs"
    private const val PLATFORM = 1
    private const val SDK_VERSION = "android_1.1.4.5"
    /**
     * init must set this before any lazy property that reads it is first used; otherwise
     * runCatching catches the uninitialized-access error and the lazy property keeps its fallback
     * value for good.
     */
    private lateinit var context: Context
    private var appId = 0
    /**
     * Maps an incoming event name to the name that is sent; it is filled only by generateMap.
     */
    private val mapEvent: MutableMap<String, String> = mutableMapOf()
    /**
     * Keyed by the incoming event name, not the renamed one; each inner map turns a parameter key
     * into the key that is sent.
     */
    private val mapParam: MutableMap<String, MutableMap<String, String>> = mutableMapOf()

    /**
     * This is a getter, so each read returns the current clock and every conversion call stamps
     * its own time.
     */
    private val eventTime: Long
        get() = System.currentTimeMillis()
    private val deviceModel by lazy {
        runCatching {
            Build.BRAND + "::" + Build.MODEL
        }.getOrElse { "" }
    }
    private val manufacturer by lazy { runCatching { Build.MANUFACTURER }.getOrElse { "" } }
    private val osVersion by lazy { runCatching { "Android " + Build.VERSION.RELEASE }.getOrElse { "" } }
    private val deviceCategory by lazy { runCatching { if (checkIsPad()) "tablet" else "phone" }.getOrElse { "" } }
    private val simulator by lazy { runCatching { isEmulator() }.getOrElse { false } }
    private val ram by lazy { runCatching { getTotalMemory() }.getOrElse { 0f } }
    private val disk by lazy { runCatching { getDiskSize() }.getOrElse { 0f } }
    private val screenSize by lazy { runCatching { getScreenResolution() }.getOrElse { "" } }
    /**
     * Whole hours only, see getTimeZoneOffset.
     */
    private val zoneOffset by lazy { runCatching { getTimeZoneOffset() }.getOrElse { 0 } }
    private val language by lazy { runCatching { getCurrentLanguage() }.getOrElse { "" } }

    private var appsFlyerId: String = ""
    private var installTime: Long = 0
    private val customerUserId by lazy { runCatching { generateUserId() }.getOrElse { "" } }
    /**
     * Stays null until the lookup started in init finishes; org.json drops a key put with a null
     * value, so events built before then carry no advertising_id.
     */
    private var gaid: String? = null
    private val countryCode by lazy { runCatching { getCountry() }.getOrElse { "" } }
    private val appVersion by lazy { runCatching { getVersionName() }.getOrElse { "" } }

    fun init(context: Context, appId: Int, appsFlyerId: String) {
        this.context = context
        this.appId = appId
        this.appsFlyerId = appsFlyerId
        // A nonzero value from an earlier init or from setInstallTime is kept. Otherwise the
        // stored value is used, and if none is stored the current time is saved, so the first
        // run's time persists across launches.
        if (installTime == 0L) {
            var install = getInstallTime()
            if (install == 0L) {
                install = System.currentTimeMillis()
                saveInstallTime(install)
            }
            installTime = install
        }
        // 异步获取
        globalLaunch {
            // conversion does not wait for this result; it reads whatever gaid holds at that
            // moment.
            gaid = getGAID()
        }
    }

    fun setInstallTime(firstInstall: Boolean, installTime: Long) {
        this.installTime = installTime
    }

    /**
     * Any missing file, empty content or failed decrypt returns early, which leaves the previously
     * loaded maps untouched.
     */
    fun configure(mapPath: String, encryptKey: String) {
        val mapData = FileUtils.readFileString(mapPath) ?: return
        if (mapData.isEmpty()) return
        val json = AESUtils.decrypt(mapData, encryptKey)
        if (json.isNullOrEmpty()) return
        generateMap(json)
    }

    /**
     * Example: mapEvent {"purchase":"buy"} and mapParam {"purchase":{"price":"amount"}}, with
     * parameters {"price":9.99,"sku":"a"}, yield event_name "buy" and event_value
     * {"amount":9.99,"sku":"a"}. An unmapped name or key passes through unchanged.
     */
    fun conversion(eventName: String, parameters: String?): String {
        try {
            val eventData = JSONObject()

            // 处理事件名称
            val name = if (mapEvent.isNotEmpty()) mapEvent[eventName] ?: eventName else eventName

            // 处理事件参数
            var eventValue = JSONObject()
            if (!parameters.isNullOrEmpty()) {
                // With no parameter map for this event, the parameters are copied as parsed.
                val map = mapParam[eventName]
                if (map.isNullOrEmpty()) {
                    eventValue = JSONObject(parameters)
                } else {
                    val source = JSONObject(parameters)
                    source.keys().forEachRemaining {
                        eventValue.put(map[it] ?: it, source.get(it))
                    }
                }
            }

            eventData.put("event_name", name)
            eventData.put("event_time", eventTime)
            // An empty or absent parameter object leaves event_value out entirely.
            if (eventValue.length() > 0) {
                eventData.put("event_value", eventValue)
            }
            // getCommonParams returns a string, which is parsed back here so common is nested as
            // an object rather than a quoted string.
            eventData.put("common", JSONObject(getCommonParams()))

            return eventData.toString()
        } catch (e: Throwable) {
            return ""
        }
    }

    fun addInstallAppParams(jsonObject: JSONObject) {
        jsonObject.put("device_model", deviceModel)
        jsonObject.put("device_category", deviceCategory)
        jsonObject.put("os_version", osVersion)
        jsonObject.put("manufacturer", manufacturer)
        jsonObject.put("simulator", simulator)
        jsonObject.put("ram", ram)
        jsonObject.put("disk", disk)
        jsonObject.put("screen_size", screenSize)
    }

    fun addOpenAppParams(jsonObject: JSONObject) {
        jsonObject.put("zone_offset", zoneOffset)
        jsonObject.put("language", language)
        jsonObject.put("sdk_version", getSDKVersion())
    }

    private fun getCommonParams(): String {
        val jsonObject = JSONObject()
        jsonObject.put("customer_user_id", customerUserId)
        jsonObject.put("advertising_id", gaid)
        jsonObject.put("appsflyer_id", appsFlyerId)
        jsonObject.put("country_code", countryCode)
        jsonObject.put("install_time", installTime)
        jsonObject.put("app_version", appVersion)
        jsonObject.put("app_id", appId)
        jsonObject.put("platform", PLATFORM)
        return jsonObject.toString()
    }

    /**
     * Example: 1080×1920 pixels at 400 dpi gives 2.7 and 4.8 inches, so the diagonal is
     * sqrt(7.29+23.04) ≈ 5.5 and the result is phone.
     */
    private fun checkIsPad(): Boolean {
        val screenLayout = context.resources.configuration.screenLayout
        if ((screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true
        }
        val dm = context.resources.displayMetrics
        val diagonalInches = sqrt(
            (dm.widthPixels / dm.xdpi).toDouble().pow(2.0) + (dm.heightPixels / dm.ydpi).toDouble().pow(2.0)
        )
        return diagonalInches >= 7.0
    }

    /**
     * Returns true as soon as any build property matches one of the listed substrings or prefixes.
     */
    private fun isEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")) {
            return true
        }
        val model = Build.MODEL
        if (model.contains("google_sdk") || model.contains("Emulator") || model.contains("Android SDK built for x86")) {
            return true
        }
        val manufacturer = Build.MANUFACTURER
        if (manufacturer.contains("Genymotion")) {
            return true
        }
        val hardware = Build.HARDWARE
        if (hardware.contains("goldfish") || hardware.contains("ranchu")) {
            return true
        }
        val product = Build.PRODUCT
        if (product.contains("sdk") || product.contains("google_sdk") || product.contains("sdk_x86") || product.contains("vbox86") || product.contains(
                "vbox86p"
            )
        ) {
            return true
        }
        return false
    }

    private fun getDiskSize(): Float {
        // Uses external storage when it is mounted, otherwise the data partition.
        return if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            getTotalExternalStorage()
        } else {
            getTotalInternalStorage()
        }
    }

    private fun getTotalInternalStorage(): Float {
        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        val totalBytes = blockSize * totalBlocks
        // Bytes to GiB: 4096-byte blocks × 26,214,400 blocks = 107,374,182,400 bytes, giving
        // 100.0.
        return totalBytes / (1024 * 1024 * 1024).toFloat()
    }

    private fun getTotalExternalStorage(): Float {
        val path = Environment.getExternalStorageDirectory()
        val stat = StatFs(path.absolutePath)
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        val totalBytes = blockSize * totalBlocks
        return totalBytes / (1024 * 1024 * 1024).toFloat()
    }

    private fun getTotalMemory(): Float {
        // On API 16 and above, the value comes from ActivityManager.MemoryInfo.totalMem.
        val memInfo: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            val mi = ActivityManager.MemoryInfo()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            activityManager.getMemoryInfo(mi)
            mi.totalMem
        } else {
            val path = context.filesDir.path
            val stat = StatFs(path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            blockSize * totalBlocks
        }
        // Bytes divided by 1024³, so 8,589,934,592 bytes gives 8.0.
        return memInfo / (1024 * 1024 * 1024).toFloat()
    }

    private fun getScreenResolution(): String {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        return if (windowManager != null) {
            val displayMetrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            "${displayMetrics.widthPixels}*${displayMetrics.heightPixels}"
        } else ""
    }

    private fun getTimeZoneOffset(): Int {
        // Integer division truncates the offset: UTC+5:30 is 19,800,000 ms, which becomes 5.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / (1000 * 3600)
    }

    private fun getCurrentLanguage(): String {
        return Locale.getDefault().language
    }

    /**
     * Returns the cached value when present. Otherwise it queries the advertising-id client on the
     * IO dispatcher. Any failure stores an empty string, and later calls return that cached empty
     * value without querying again.
     */
    suspend fun getGAID(): String {
        if (gaid != null) {
            return gaid!!
        }
        gaid = withContext(Dispatchers.IO) {
            runCatching {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                adInfo.id
            }.getOrElse { "" }
        }
        return gaid ?: ""
    }

    /**
     * Reuses the stored id when present. Otherwise it hashes a random UUID, saves it and returns
     * it. Through the lazy customerUserId, this runs at most once per process.
     */
    private fun generateUserId(): String {
        var id = getUserId()
        if (id.isNullOrEmpty()) {
            id = UUID.randomUUID().toString().md5()
            saveUserId(id)
        }
        return id
    }

    @Synchronized
    private fun saveUserId(userId: String) {
        try {
            // apply() schedules the write without waiting for it, and any exception is swallowed,
            // so a failed save only means a new id next launch.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
                putString(USER_ID_KEY, userId)
                apply()
            }
        } catch (e: Exception) {
        }
    }

    @Synchronized
    private fun getUserId(): String? = runCatching {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(USER_ID_KEY, null)
    }.getOrNull()

    private fun getCountry(): String {
        return Locale.getDefault().country
    }

    /**
     * The result may be null, and org.json then leaves app_version out of the common block.
     */
    private fun getVersionName(): String? {
        return try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Expects an array of items like {"event":{"orig":"sent"},"parameter":{"k":"sentK"}}. Clearing
     * first means a new configuration replaces the old one rather than merging with it.
     */
    private fun generateMap(jsonString: String) {
        try {
            mapEvent.clear()
            mapParam.clear()
            val eventList = JSONArray(jsonString)
            repeat(eventList.length()) { index ->
                val item = eventList.getJSONObject(index)
                // 处理事件
                val eventObject = item.getJSONObject("event")
                // Only the first key of the event object is read; any further keys are ignored.
                val eventKey = eventObject.keys().next()
                val eventValue = eventObject.getString(eventKey)
                mapEvent[eventKey] = eventValue
                // 处理参数
                if (!item.has("parameter")) return@repeat
                // getOrPut merges parameters when the same event appears in several items, while
                // mapEvent keeps the last name given for it.
                val params = mapParam.getOrPut(eventKey) { mutableMapOf() }
                val parameterObject = item.getJSONObject("parameter")
                parameterObject.keys().forEachRemaining {
                    params[it] = parameterObject.getString(it)
                }
            }
        } catch (e: Exception) {
        }
    }

    @Synchronized
    private fun saveInstallTime(time: Long) {
        try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
                putLong(INSTALL_TIME_KEY, time)
                apply()
            }
        } catch (e: Exception) {
        }
    }

    @Synchronized
    private fun getInstallTime(): Long = runCatching {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(INSTALL_TIME_KEY, 0)
    }.getOrDefault(0)

    /**
     * Added to open-app payloads by addOpenAppParams.
     */
    fun getSDKVersion(): String {
        return SDK_VERSION
    }
}
