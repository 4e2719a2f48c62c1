/*
 * Two string constants; the hdS value is the hd value followed by _s.
 */
package app.report

object HardwareDataKeys {
    const val hdS = "hd_s"
    const val hd = "hd"
}
