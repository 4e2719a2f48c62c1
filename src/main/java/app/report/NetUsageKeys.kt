/*
 * Two string constants; the nud value extends the nu value by one letter.
 */
package app.report

object NetUsageKeys {
    const val nud = "nud"
    const val nu = "nu"
}
