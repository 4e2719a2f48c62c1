/*
 * Six string constants; five begin with sr_c, one is sr alone.
 */
package app.report

object SearchResultKeys {
    const val sr = "sr"
    const val srC = "sr_c"
    const val srCc = "sr_cc"
    const val srCf = "sr_cf"
    const val srCs = "sr_cs"
    const val srCp = "sr_cp"
}
