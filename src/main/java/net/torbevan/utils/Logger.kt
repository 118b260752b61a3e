/*
 * Writes debug and error lines to Logcat and, when a Context is given, also appends them with a
 * timestamp to one text file in the app's cache directory. log builds each line from an optional
 * error marker, a method name, a run of arrows and the message, and unexpected is log with the
 * error flag set. logToFile, getLog, getLogSize, clearFile and maintainFile all reach the same
 * file through getLogFile, so that file is their shared state. maintainFile is called on its own
 * to cut the file back to its newer half once it passes FILE_MAX_SIZE. Only log checks
 * BuildConfig.LOG_ENABLED.
 */
package net.torbevan.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.torbevan.apps.locatenow.BuildConfig

class Logger {
    companion object {
        private const val DEFAULT_ARROWS_COUNT_NOMSG = 0
        private const val DEFAULT_ARROWS_COUNT_WITHMSG = 1

        /**
         * Public and mutable, so callers can change the Logcat tag and the arrow text for all
         * later lines.
         */
        var LOGCAT_TAG = "Logger"
        var ARROW = ">"
        /**
         * Size limit in bytes that maintainFile checks, 1,048,576.
         */
        val FILE_MAX_SIZE = 1024 * 1024    // 1MB
        private val DATEFORMAT_FILE = SimpleDateFormat("MM/dd hh:mm:ssa Z", Locale.US)

        fun log(msg: String = "", context: Context? = null, methodName: String = "", arrowsCount: Int? = null, error: Boolean = false) {
            // Only log when enabled in the build config
            if (!BuildConfig.LOG_ENABLED) return

            // Default number of arrows
            val arrows_count = when {
                // A message gets one arrow by default and a bare call gets none; an explicit
                // arrowsCount always wins.
                arrowsCount == null && msg.isNotBlank() -> DEFAULT_ARROWS_COUNT_WITHMSG
                arrowsCount == null && msg.isBlank() -> DEFAULT_ARROWS_COUNT_NOMSG
                else -> arrowsCount!!
            }

            // Arrows
            var logArrows = ""
            repeat(arrows_count) {
                logArrows += ARROW
            }

            // For example, log("hi", methodName = "foo", error = true) gives "[error] foo > hi",
            // while log(methodName = "foo") gives "foo " with zero arrows.
            var logString = StringBuilder().apply {
                if (error) append("[error]").append(" ")
                if (methodName.isNotBlank()) append(methodName).append(" ")
                if (logArrows.isNotBlank()) append(logArrows).append(" ")
                if (msg.isNotBlank()) append(msg)
            }.toString()
            // Removes the trailing space left when the message is blank, so the second example
            // becomes "foo".
            logString = logString.trimEnd()

            // Logcat
            if (!error) Log.d(LOGCAT_TAG, logString) else Log.e(LOGCAT_TAG, logString)

            // Logfile
            context?.let { logToFile(it, logString) }
        }

        /**
         * Same as log with error = true, so the line goes to Log.e and starts with "[error]".
         */
        fun unexpected(msg: String = "", context: Context? = null, methodName: String = "", arrowsCount: Int? = null) {

            log(msg, context, methodName, arrowsCount, true)
        }

        private fun getLogFile(context: Context): File {
            val filename = "log_.txt"

            return File(context.cacheDir, filename)
        }

        private fun logToFile(context: Context, logString: String) {
            val logFile = getLogFile(context)
            // Lowercasing turns the AM/PM marker into "am" or "pm".
            // SimpleDateFormat is not thread-safe, so threads logging at once take turns with it.
            val dateText = synchronized(DATEFORMAT_FILE) { DATEFORMAT_FILE.format(Date()) }.toLowerCase(Locale.US)

            val finalString = "$dateText | $logString\n"

            // Append mode adds each line to the end of the existing file, and use closes the
            // stream even if the write throws.
            FileOutputStream(logFile, true).use { logStream ->
                logStream.write(finalString.toByteArray())
                logStream.flush()
            }
        }

        /**
         * Empty if nothing has been written yet.
         */
        fun getLog(context: Context): String {
            val logFile = getLogFile(context)
            // A missing file is treated as an empty log rather than an error.
            if (!logFile.exists()) return ""
            val logBytes = FileInputStream(logFile).use { logStream -> logStream.readBytes() }

            return String(logBytes)
        }

        fun getLogSize(context: Context): Long {
            val logFile = getLogFile(context)
            // File.length() returns 0 when the file does not exist, so no log also reads as size
            // 0.
            return logFile.length()
        }

        @Throws(IOException::class)
        fun clearFile(context: Context) {
            val logFile = getLogFile(context)
            // Opening without append truncates the file to zero length.
            FileOutputStream(logFile, false).use { logStream ->
                logStream.write("".toByteArray())
                logStream.flush()
            }
        }

        fun maintainFile(context: Context) {
            val logSize = getLogSize(context)

            if (logSize == 0L) return

            if (logSize > FILE_MAX_SIZE) {
                val logFile = getLogFile(context)

                // Keep half of the old log
                val bytesSkipped = logSize / 2L
                // For a 1,500,000-byte file, bytesSkipped and bytesToKeep are both 750,000, and
                // the older half is dropped. For 1,048,577 bytes, 524,288 are skipped and 524,289
                // are kept.
                val bytesToKeep = logSize - bytesSkipped

                try {
                    val logBuffer = ByteArray(bytesToKeep.toInt())
                    FileInputStream(logFile).use { logReader ->
                        logReader.skip(bytesSkipped)
                        logReader.read(logBuffer, 0, bytesToKeep.toInt())
                    }

                    // The file is overwritten, not appended, so it ends up holding only the marker
                    // and the kept bytes.
                    FileOutputStream(logFile, false).use { logStream ->
                        logStream.write("...".toByteArray()) // flag that it is truncated
                        logStream.write(logBuffer)
                        logStream.flush()
                    }
                }
                catch(e: Exception) {
                    // The failure is logged with the same context, so its line is appended to this
                    // same log file.
                    log(e.message ?: "something went wrong", context, methodName = "Logger::maintainFile", error = true)
                }
            }
        }
    }
}
