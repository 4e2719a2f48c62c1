/*
 * Three string constants; c and s match the NetworkReportKeys.c and NetworkReportKeys.s values.
 */
package app.report

object YkKeys {
    const val c = "c"
    const val s = "s"
    const val yk = "yk"
}
