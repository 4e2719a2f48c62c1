/*
 * Four compile-time string constants; the value of s equals NetworkReportKeys.s and YkKeys.s.
 */
package app.report

object DisplayKeys {
    const val s = "s"
    const val dc = "dc"
    const val sc = "sc"
    const val rw = "rw"
}
