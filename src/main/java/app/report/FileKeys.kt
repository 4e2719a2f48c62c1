/*
 * Three string constants whose names are their values, camel-cased without underscores.
 */
package app.report

object FileKeys {
    const val fC = "f_c"
    const val fS = "f_s"
    const val fd = "fd"
}
