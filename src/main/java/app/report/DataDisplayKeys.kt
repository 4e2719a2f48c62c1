package app.report

/**
 * Only ddC ends with an underscore, which matches its documented suffix use.
 */
object DataDisplayKeys {
    /** Key prefix; the full key has a suffix appended. */
    const val ddC = "dd_c_"
    const val ddS = "dd_s"
    const val ddP = "dd_p"
}
