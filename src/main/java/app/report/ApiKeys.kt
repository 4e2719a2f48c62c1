/*
 * Holds one compile-time string constant, inlined wherever it is referenced.
 */
package app.report

object ApiKeys {
    const val api = "api"
}
