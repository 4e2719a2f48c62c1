/*
 * Holds a single compile-time string constant, inlined at each use site.
 */
package app.report

object HeartbeatKeys {
    const val hp = "hp"
}
