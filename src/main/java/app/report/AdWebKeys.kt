/*
 * Holds three string constants; each property name mirrors its literal value.
 */
package app.report

object AdWebKeys {
    const val apL = "ap_l"
    const val awS = "aw_s"
    const val aw = "aw"
}
