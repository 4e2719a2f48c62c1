package app.report

/**
 * Every call does nothing, so the messages and tags are never written anywhere.
 */
object ReportLog {
    const val TAG = "BigDataReportV2Log"

    /**
     * Both arguments are ignored, but string templates at call sites are still evaluated.
     */
    fun log(msg: String, tag: String = TAG) {
        // Logging is disabled; messages are dropped.
    }
}
