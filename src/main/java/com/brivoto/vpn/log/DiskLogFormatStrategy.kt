/*
 * Formats each log entry as a timestamp, level letter, tag and message, then hands the line to a
 * DiskLogStrategy. That strategy posts the line to a handler running on a background thread
 * started at construction, which writes it under filesDir/logger.
 */
package com.brivoto.vpn.log

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.orhanobut.logger.FormatStrategy
import com.orhanobut.logger.LogStrategy
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DiskLogFormatStrategy(
    context: Context
) : FormatStrategy {

    companion object {
        /**
         * This is the size cap given to WriteHandler: 1024 × 500 = 512000 bytes per file before
         * the next numbered file starts.
         */
        const val MAX_BYTES = 1024 * 500
        @JvmField
        val NEW_LINE = System.getProperty("line.separator")
    }

    /**
     * A single Date is reused by every log call, with its time reset to now before formatting.
     */
    private val date: Date = Date()
    private val dateFormat: SimpleDateFormat
    private val logStrategy: LogStrategy
    private val tag: String

    init {
        dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.UK)
        tag = "Brivoto"
        val folder = getPath(context)
        // The thread is started here so its looper exists for the handler, which moves file writes
        // off the caller's thread.
        val diskLooper = HandlerThread("AndroidLoggerFile")
        diskLooper.start()
        val disk: Handler = DiskLogStrategy.WriteHandler(diskLooper.looper, folder, MAX_BYTES)
        logStrategy = DiskLogStrategy(disk)
    }

    private fun getPath(context: Context): String {
        return "${context.filesDir.path}${File.separator}logger"
    }

    /**
     * For example, Log.DEBUG, onceOnlyTag "net" and message "hi" give "<timestamp> D/Brivoto-net:
     * hi" plus a line separator, since File.separator is "/" on Android.
     */
    override fun log(priority: Int, onceOnlyTag: String?, message: String) {
        date.time = System.currentTimeMillis()
        val builder = StringBuilder()

        // human-readable date/time
        builder.append(dateFormat.format(date))
        builder.append(' ')

        // level
        builder.append(formatLevel(priority)).append(File.separator)

        // tag
        builder.append(formatTag(tag, onceOnlyTag))

        // message
        builder.append(": ").append(message).append(NEW_LINE)

        logStrategy.log(priority, onceOnlyTag, builder.toString())
    }
}
