/*
 * Provides a static, Java-callable front end over one lazily created DataManager that is shared
 * across the process. Each entry point passes its arguments straight through and swallows any
 * Exception, so callers never see a failure; getVersion returns "error" instead. init, start,
 * pushEvent, pushAttribution, flush and release all run inside one shared lock. The setters,
 * configure and getVersion call the manager without taking that lock. Setters may be called before
 * or after start, because the manager stores their values and applies them when it creates its
 * reporter.
 */
package com.galnovel.analysiscustom

import android.content.Context
import com.galnovel.analysiscustom.data.DataManager

class AnalysisCustom {
    companion object {
        /**
         * Created on first use by any entry point, so a setter called before init still reaches
         * the same instance that init and start later use.
         */
        private val dataManager by lazy { DataManager() }
        /**
         * Private lock object that serializes the lifecycle and event calls against each other,
         * for example a pushEvent racing a release.
         */
        private val lock = Any()

        /**
         * 通过环境初始化买量和包恩ID
         */
        @JvmStatic
        fun init(context: Context, appId: Int, appsFlyerId: String) {
            // Any exception from setup is dropped, so the caller gets no signal that
            // initialization failed.
            try {
                synchronized(lock) {
                    dataManager.init(context, appId, appsFlyerId)
                }
            } catch (e: Exception) {
                return
            }
        }

        /**
         * Has no effect until init has supplied a context, and does nothing after its first
         * successful run.
         */
        @JvmStatic
        fun start() {
            try {
                synchronized(lock) {
                    dataManager.start()
                }
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 设置安装时间
         */
        @JvmStatic
        fun setInstallTime(firstInstall: Boolean, installTime: Long) {
            try {
                // Called without the lock, unlike the lifecycle methods.
                dataManager.setInstallTime(firstInstall, installTime)
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 设置上报地址
         */
        @JvmStatic
        fun setNetworkUrl(url: String) {
            try {
                dataManager.setNetworkUrl(url)
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 配置映射表和加密密钥
         */
        @JvmStatic
        fun configure(mapPath: String, encryptKey: String) {
            try {
                dataManager.configure(mapPath, encryptKey)
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 推送事件
         */
        @JvmStatic
        fun pushEvent(eventName: String, parameters: String?) {
            try {
                // Before start has created the reporter, the manager keeps the event in memory and
                // sends it only when start drains that queue.
                synchronized(lock) {
                    dataManager.pushEvent(eventName, parameters)
                }
            } catch (e: Exception) {
                return
            }
        }

        /**
         * The manager accepts an attribution only while no earlier one has been marked as
         * reported; before start it saves the record for start to send.
         */
        @JvmStatic
        fun pushAttribution(
            conversion: String,
            campaign: String,
            mediaSource: String,
            adGroup: String,
            adName: String,
            other: String
        ) {
            try {
                synchronized(lock) {
                    dataManager.pushAttribution(conversion, campaign, mediaSource, adGroup, adName, other)
                }
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 强制上报
         */
        @JvmStatic
        fun flush() {
            // Asks the running reporter to wake up; before start or after release there is no
            // reporter and nothing happens.
            try {
                synchronized(lock) {
                    dataManager.flush()
                }
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 设置批量上传事件数量
         */
        @JvmStatic
        fun setUploadItemCount(itemSize: Int) {
            // Like the other setters, the value is stored and also passed to the reporter if one
            // already exists.
            try {
                dataManager.setUploadItemCount(itemSize)
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 设置批量上传数据文件大小
         */
        @JvmStatic
        fun setFileMaxSize(fileMaxSize: Int) {
            try {
                dataManager.setFileMaxSize(fileMaxSize)
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 设置过期时间
         */
        @JvmStatic
        fun setExpiredTime(expiredTime: Long) {
            try {
                dataManager.setExpiredTime(expiredTime)
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 设置轮询时间
         */
        @JvmStatic
        fun setReportingInterval(reportingInterval: Long) {
            try {
                dataManager.setReportingInterval(reportingInterval)
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 设置失败重试时间
         */
        @JvmStatic
        fun setRetryInterval(retryInterval: Long) {
            try {
                dataManager.setRetryInterval(retryInterval)
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 设置是否打印日志
         */
        @JvmStatic
        fun enableLog(enable: Boolean) {
            try {
                dataManager.enableLog(enable)
            } catch (e: Exception) {
                return
            }
        }

        /**
         * 释放资源
         */
        @JvmStatic
        fun release() {
            try {
                // Runs under the same lock as pushEvent, so an event is never handed to the
                // reporter while it is being released.
                synchronized(lock) {
                    dataManager.release()
                }
            } catch (e: Exception) {
                return
            }
        }

        /**
         * Reads the version without the lock; any exception yields the literal string "error".
         */
        @JvmStatic
        fun getVersion(): String {
            try {
                return dataManager.getVersion()
            } catch (e: Exception) {
                return "error"
            }
        }
    }
}
