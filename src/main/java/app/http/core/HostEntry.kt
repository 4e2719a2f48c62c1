/*
 * Mutable holder for a hosts string and a domain, both null by default.
 */
package app.http.core

class HostEntry {
    var hosts: String? = null
    var domain: String? = null
}
