package com.galnovel.analysiscustom.data

/**
 * Receives each batch from a DataReporter and answers it with uploadSuccess or uploadFailed.
 */
internal interface IReport {
    /**
     * key is the name of the batch's first file; the answer must carry the same key, or the
     * reporter ignores it.
     */
    fun upload(key: Long, data: String?)
}
