package com.brivoto.vpn.log

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.orhanobut.logger.LogStrategy
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Calendar

/**
 * Hands log messages to a handler so that file writes happen on a background thread.
 *
 * Writes all logs to .csv files on disk.
 */
class DiskLogStrategy(
    handler: Handler
) : LogStrategy {

    private val handler: Handler

    init {
        this.handler = handler
    }

    override fun log(level: Int, tag: String?, message: String) {
        // The level becomes the message's what, and the text its obj. handleMessage casts obj back
        // to String.
        handler.sendMessage(handler.obtainMessage(level, message))
    }

    /**
     * Appends each received message to the current log file on its looper's thread.
     */
    internal class WriteHandler(
            looper: Looper,
            //The folder where all the logs will be stored
            private val folder: String,
            private val maxFileSize: Int
    ) : Handler(looper) {

        private val filePreFix: String

        init {
            this.filePreFix = "logs"
            // Pruning runs once, when the handler is created, and not on each write.
            clearInvalidLoggerFile()
        }

        /**
         * 清理日志文件，保留最新最多十份
         */
        private fun clearInvalidLoggerFile() {
            if (!File(folder).exists()) return
            // The pattern matches the names built in findFile: logs_<yyyyMMdd>_<n>.csv.
            val regex = "logs_\\d{4}[0-1][0-9][0-3][0-9]_[0-9]\\d*.csv".toRegex()
            val validFiles = File(folder).listFiles()
                .filter { file: File ->  file.isFile }
                .filter { file: File -> regex.matches(file.name) }
                .sortedBy { file: File -> file.lastModified() }
            // Files are sorted oldest first by modification time, and all but the newest ten are
            // deleted. With ten or fewer files the range is empty.
            for (index in 0 until (validFiles.size - 10)) {
                validFiles[index].delete()
            }
        }

        /**
         * Log files are logs_yyyyMMdd_<n>.csv, this finds the 1st or last log file for the day
         */
        private fun findFile(): File {
            val instance = Calendar.getInstance()
            val year = instance[Calendar.YEAR]
            val month = instance[Calendar.MONTH] + 1
            val day = instance[Calendar.DAY_OF_MONTH]
            // MONTH is zero-based, hence the +1. year*10000 + month*100 + day packs yyyyMMdd. The
            // %%d survives this format as %d for the file number.
            val name = String.format("%s_%d_%%d.csv",
                    filePreFix,
                    year * 10000 + month * 100 + day)

            var fileNo = 0
            var lastFile: File? = null
            var crtFile = File(folder, String.format(name, fileNo))
            // Numbering is scanned from 0 up to the first missing file.
            while (crtFile.exists()) { // find last file in the queue
                lastFile = crtFile
                crtFile = File(folder, String.format(name, ++fileNo))
            }
            // Size is checked before writing, so a file can exceed maxFileSize by up to one
            // message.
            return if (lastFile == null
                    || lastFile.length() >= maxFileSize) // file full or never write yet
                crtFile
            else
                lastFile // get last file
        }

        /**
         * Get the log file for the current day
         */
        private fun getLogFile(): File {
            val folder = File(folder)
            // The folder is recreated for every message in case it was removed.
            folder.mkdirs()

            return findFile()
        }

        private fun writeLog(fileWriter: FileWriter, content: String) {
            fileWriter.append(content)
        }

        override fun handleMessage(msg: Message) {
            val content = msg.obj as String
            var fileWriter: FileWriter? = null
            val logFile = getLogFile()
            try {
                // The file is opened in append mode. On an IOException the message is dropped.
                fileWriter = FileWriter(logFile, true)
                writeLog(fileWriter, content)
                fileWriter.flush()
                fileWriter.close()
            } catch (e: IOException) {
                if (fileWriter != null) {
                    try {
                        fileWriter.flush()
                        fileWriter.close()
                    } catch (e1: IOException) { /* fail */
                    }

                }
            }

        }
    }
}
