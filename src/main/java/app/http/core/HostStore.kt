/*
 * Keeps the host-list JSON string as one entry in private shared preferences, and each save
 * replaces the previous value.
 */
package app.http.core

import android.content.Context

object HostStore {
    private const val HOST_SP = "app_host_sp"
    private const val HOST_KEY = "app_host_key"

    fun saveHosts(hosts: String, context: Context) {
        val sp = context.getSharedPreferences(HOST_SP, Context.MODE_PRIVATE)
        val editor = sp.edit()
        editor.putString(HOST_KEY, hosts)
        editor.apply()
    }

    fun loadHosts(context: Context): String {
        val sp = context.getSharedPreferences(HOST_SP, Context.MODE_PRIVATE)
        // Gives an empty string when nothing has been saved, which the loader treats as no cache.
        return sp.getString(HOST_KEY, "") ?: ""
    }
}
