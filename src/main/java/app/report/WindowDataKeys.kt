/*
 * Three string constants; wdS and wdP differ only in their final letter.
 */
package app.report

object WindowDataKeys {
    const val onC = "on_c"
    const val wdS = "wd_s"
    const val wdP = "wd_p"
}
