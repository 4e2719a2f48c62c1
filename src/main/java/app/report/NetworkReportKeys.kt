/*
 * Three string constants; c and s repeat the values of YkKeys.c and YkKeys.s.
 */
package app.report

object NetworkReportKeys {
    const val nr = "nr"
    const val c = "c"
    const val s = "s"
}
