/*
 * Provides one dispatch entry point that takes an action name and string parameters.
 */
package app.ad.util

object AdActionDispatcher {
    fun dispatch(action: String, params: MutableList<String>) {
    }
}
