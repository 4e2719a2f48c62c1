/*
 * Four short string constants; the value on begins with o.
 */
package app.report

object ReportOnOffKeys {
    const val iKey = "i"
    const val aKey = "a"
    const val oKey = "o"
    const val onKey = "on"
}
