/*
 * One string constant; as a const val, its value is inlined into callers at compile time.
 */
package app.report

object MiscKeys {
    const val sh = "sh"
}
