/*
 * Property delegate holding a string, initially empty; assigning an empty string logs a warning
 * naming the property and owner and keeps the previous value.
 */
package app.ad.support

import kotlin.reflect.KProperty

class LoggedStringDelegate {
    private var value: String = ""

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String {
        return value
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        if (value.isEmpty()) {
            val msg = "${property.name} is empty in $thisRef"
            AdLogger.withTag("LogDelegate").w(msg)
        } else {
            this.value = value
        }
    }
}
