/*
 * Two string constants sharing the ll_ prefix, differing only in suffix.
 */
package app.report

object LoadLogKeys {
    const val llS = "ll_s"
    const val llP = "ll_p"
}
