package app.ad.support

import android.util.Log

/**
 * Tagged logging for the ad code: `AdLogger.withTag("Tag").w("message")`.
 */
object AdLogger {

    @JvmStatic
    fun withTag(tag: String): Logger = Logger(tag)

    class Logger(private val tag: String) {
        fun w(msg: String) {
            Log.w(tag, msg)
        }
    }
}
