/*
 * Reads and writes whole text files and builds storage paths. getFilePath uses the app's external
 * files directory when external storage is mounted and the internal files directory otherwise. If
 * that throws, it falls back to the internal directory. File read and write failures are printed
 * and reported as null or false.
 */
package com.galnovel.analysiscustom.utils

import android.content.Context
import android.os.Environment
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

object FileUtils {



    fun readFileString(path: String): String? {
        val sb = StringBuilder()
        val f = File(path)
        try {
            // readLine strips line terminators and nothing puts them back, so a file holding
            // "a\nb" reads as "ab".
            BufferedReader(FileReader(f)).use { br ->
                var line: String?
                while ((br.readLine().also { line = it }) != null) {
                    sb.append(line)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return sb.toString()
    }
    fun writeToFile(path: String, content: String?): Boolean {
        val f = File(path)
        try {
            // FileWriter replaces any existing content; a missing parent directory raises an
            // IOException, which is reported as false.
            BufferedWriter(FileWriter(f)).use { out ->
                out.write(content)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    fun getFilePath(context: Context, fileName: String = ""): String {
        return runCatching {
            if (isExternalStorageWritable()) {
                // With an empty fileName, the directory path itself is returned, with no trailing
                // separator.
                if (fileName.isEmpty()) {
                    getExternalFilePath(context)
                } else {
                    "${getExternalFilePath(context)}${File.separator}$fileName"
                }
            } else {
                if (fileName.isEmpty()) {
                    getInnerFilePath(context)
                } else {
                    "${getInnerFilePath(context)}${File.separator}$fileName"
                }
            }
        }.getOrElse { File(getInnerFilePath(context), fileName).path }
    }

    fun isExternalStorageWritable(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    fun getExternalFilePath(context: Context): String {
        // getExternalFilesDir can return null, and then the path is built by hand from the storage
        // root, using "/sdcard" if that is null too.
        return context.getExternalFilesDir(null)?.absolutePath
            ?: "${Environment.getExternalStorageDirectory()?.absolutePath ?: "/sdcard"}${File.separator}Android/data/${context.packageName}/files"
    }

    fun getInnerFilePath(context: Context): String {
        return context.filesDir.absolutePath
    }
}
