/*
 * Process-wide maps, one from request host to HostConfig and one from resolve key to resolved
 * HttpUrl; the interceptor reads resolved URLs under TTAdManagerHolder's read lock.
 */
package app.http.core

import okhttp3.HttpUrl

object HostRegistry {
    val hostConfigs = HashMap<String, HostConfig>()

    val resolvedUrls = HashMap<String, HttpUrl>()
}
