/*
 * Stores each pushed item as a file and uploads the stored items in ordered batches from one
 * daemon worker thread. Callers store items and wake the worker, all under one monitor. The worker
 * waits in nextBatch until a batch is due, then calls IReport.upload outside the lock. The
 * implementation answers with uploadSuccess or uploadFailed, passing the id of the batch's first
 * file. At most one batch is in flight at a time, nothing is sent before start, and release ends
 * the worker but leaves files on disk.
 */
package com.galnovel.analysiscustom.data

import android.util.Log
import java.io.File

/**
 * Keeps each pushed item in its own file under path, named by its push time in milliseconds (made
 * unique and increasing), and hands the oldest pending items to report in batches from one worker
 * thread. Files are deleted only when their batch is acknowledged or has expired.
 */
internal class DataReporter private constructor(
    private val name: String,
    private val path: String,
    private val report: IReport
) {
    /**
     * Guards all state below and is the monitor the worker waits on; methods that change what the
     * worker's wait condition reads notify it.
     */
    private val lock = Object()
    /**
     * Files not yet handed out, oldest first; a failed batch goes back at the front so order is
     * kept.
     */
    private val pending = ArrayList<File>()
    /**
     * The batch handed to report and not yet answered; the name of its first file is the key an
     * answer must match.
     */
    private var inFlight: List<File>? = null
    /**
     * Highest id used so far, so two pushes in the same millisecond t get ids t and t+1.
     */
    private var lastId = 0L

    private var running = false
    // 强制上报, until nothing is pending
    private var forced = false
    // one batch is due at the next chance: set by the polling tick and by a failed upload
    private var batchDue = false
    /**
     * Time in ms of the next polling tick, which marks a batch due if anything is pending.
     */
    private var nextPoll = 0L
    /**
     * No batch is taken before this time; it is set after a failed upload.
     */
    private var retryAt = 0L

    private var reportCount = 5
    /**
     * Byte bound on a batch's total file length, kept except for a batch's first file.
     */
    private var fileMaxSize = 1024 * 10
    /**
     * In seconds; 0 or less turns expiry off.
     */
    private var expiredTime = 0L
    private var reportingInterval = 3L
    private var retryInterval = 5L
    private var enableLog = false

    companion object {
        private const val TAG = "DataReporter"

        /**
         * Only plain files are written, so key is unused; DataManager passes "".
         */
        fun makeDataReporter(name: String, path: String, key: String, report: IReport): DataReporter {
            return DataReporter(name, path, report)
        }
    }

    fun start() {
        synchronized(lock) {
            if (running) return
            // Only files whose names parse as Long are taken, so other files in path are ignored;
            // sorting by numeric value keeps 999 before 1000.
            val stored = File(path).listFiles()?.filter { it.name.toLongOrNull() != null } ?: emptyList()
            pending.clear()
            pending.addAll(stored.sortedBy { it.name.toLong() })
            // New ids continue after the newest stored file.
            lastId = pending.lastOrNull()?.name?.toLong() ?: 0L
            running = true
            nextPoll = System.currentTimeMillis() + reportingInterval * 1000
            log("start with ${pending.size} pending")
        }
        // Started outside the lock; as a daemon thread it does not keep the process alive.
        Thread(::work, "$TAG-$name").apply { isDaemon = true }.start()
    }

    fun push(data: ByteArray) {
        synchronized(lock) {
            store(data)
            // Wakes the worker only once a full batch is pending; fewer items wait for the polling
            // tick or a flush.
            if (pending.size >= reportCount) lock.notifyAll()
        }
    }

    fun pushNow(data: ByteArray) {
        synchronized(lock) {
            store(data)
            forced = true
            lock.notifyAll()
        }
    }

    fun reawaken() {
        synchronized(lock) {
            forced = true
            lock.notifyAll()
        }
    }

    fun uploadSuccess(key: Long) {
        synchronized(lock) {
            val batch = inFlight
            // Answers after release, for another batch, or repeated ones are ignored because the
            // key must equal the in-flight batch's first id.
            if (!running || batch == null || key != batch[0].name.toLong()) return
            batch.forEach { it.delete() }
            inFlight = null
            log("uploaded $key: ${batch.size} items")
            lock.notifyAll()
        }
    }

    fun uploadFailed(key: Long) {
        synchronized(lock) {
            val batch = inFlight
            if (!running || batch == null || key != batch[0].name.toLong()) return
            // Put back ahead of newer items so the retry sends the same files first.
            pending.addAll(0, batch)
            inFlight = null
            batchDue = true
            retryAt = System.currentTimeMillis() + retryInterval * 1000
            log("upload $key failed, retry in $retryInterval s")
            lock.notifyAll()
        }
    }

    fun setReportCount(count: Int) {
        synchronized(lock) {
            reportCount = count
            lock.notifyAll()
        }
    }

    fun setFileMaxSize(size: Int) {
        synchronized(lock) { fileMaxSize = size }
    }

    fun setExpiredTime(seconds: Long) {
        synchronized(lock) { expiredTime = seconds }
    }

    fun setReportingInterval(seconds: Long) {
        synchronized(lock) {
            reportingInterval = seconds
            nextPoll = System.currentTimeMillis() + seconds * 1000
            lock.notifyAll()
        }
    }

    fun setRetryInterval(seconds: Long) {
        synchronized(lock) { retryInterval = seconds }
    }

    fun enableLog(enable: Boolean) {
        synchronized(lock) { enableLog = enable }
    }

    /**
     * Stops the worker; unacknowledged files stay for the next start.
     */
    fun release() {
        synchronized(lock) {
            running = false
            log("release")
            lock.notifyAll()
        }
    }

    private fun store(data: ByteArray) {
        // Example: at time 5000 with lastId 5000, the id is 5001, so file names stay unique and
        // increasing.
        val id = maxOf(System.currentTimeMillis(), lastId + 1)
        lastId = id
        val file = File(path, id.toString())
        file.writeBytes(data)
        pending.add(file)
        log("stored $id")
    }

    private fun work() {
        while (true) {
            // The lock is held only while choosing a batch, so uploadSuccess or uploadFailed can
            // take it while upload runs.
            val batch = synchronized(lock) { nextBatch() } ?: return
            report.upload(batch.first, batch.second)
        }
    }

    /**
     * Waits under the lock until a batch is due and returns its key and data, or null once
     * released.
     */
    private fun nextBatch(): Pair<Long, String>? {
        while (running) {
            val now = System.currentTimeMillis()
            if (now >= nextPoll) {
                nextPoll = now + reportingInterval * 1000
                if (pending.isNotEmpty()) batchDue = true
            }
            // A new batch is taken only when none is in flight and any retry delay has passed.
            if (inFlight == null && now >= retryAt) {
                dropExpired(now)
                // forced stays on across batches so one flush drains everything, and is cleared
                // only when nothing is pending.
                if (pending.isEmpty()) forced = false
                // Example: with reportCount 5 and 3 items pending, not forced and not due, the
                // worker waits.
                if (pending.isNotEmpty() && (forced || batchDue || pending.size >= reportCount)) {
                    batchDue = false
                    return takeBatch()
                }
            }
            val wake = if (inFlight == null && retryAt > now) minOf(nextPoll, retryAt) else nextPoll
            // Waits at least 1 ms, because wait(0) would wait until notified.
            lock.wait(maxOf(wake - now, 1))
        }
        return null
    }

    private fun dropExpired(now: Long) {
        if (expiredTime <= 0) return
        // Example: with expiredTime 1, a file whose id is more than 1000 ms before now is deleted
        // without being sent.
        val expired = pending.filter { now - it.name.toLong() > expiredTime * 1000 }
        expired.forEach {
            it.delete()
            log("expired ${it.name}")
        }
        pending.removeAll(expired)
    }

    private fun takeBatch(): Pair<Long, String> {
        val batch = ArrayList<File>()
        var size = 0L
        while (pending.isNotEmpty() && batch.size < reportCount) {
            val length = pending[0].length()
            // The first file is always taken even if larger than fileMaxSize, so a batch is never
            // empty; with fileMaxSize 1 each batch holds one item.
            if (batch.isNotEmpty() && size + length > fileMaxSize) break
            batch.add(pending.removeAt(0))
            size += length
        }
        inFlight = batch
        val key = batch[0].name.toLong()
        log("upload $key: ${batch.size} items")
        // Items are joined with newlines in id order; the key is the first file's id.
        return Pair(key, batch.joinToString("\n") { it.readText() })
    }

    private fun log(message: String) {
        if (enableLog) Log.d(TAG, "$name: $message")
    }
}
