/*
 * Fills HostRegistry's map of named host URLs while holding a shared write lock. run first loads
 * the last saved host list and, if any entry loads, releases the lock early. It then fetches the
 * list from the backend. The fetched list fills the registry only when no cache was loaded, and it
 * is always saved for the next run. Errors are printed, and the finally block releases the lock if
 * this thread still holds it.
 */
package app.http.core

import app.http.log.LogHub
import configs.KueHttp
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Runnable that loads cached host URLs into HostRegistry.resolvedUrls, then fetches the host list
 * from the network and persists it.
 */
class DomainUpdater(private val interceptors: List<Interceptor>? = null) : Runnable {
    private val apiSegment = "api"

    /**
     * Returns true once at least one cached value parses as a URL. An empty store or malformed
     * JSON leaves it false, and values that are not valid URLs are skipped.
     */
    private fun loadCachedHosts(): Boolean {
        val cached = HostStore.loadHosts(TTAdManagerHolder.context)
        var loaded = false
        try {
            if (cached.isNotEmpty()) {
                val json = JSONObject(cached)
                val keys = json.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    HttpUrl.parse(json.optString(key))?.let {
                        HostRegistry.resolvedUrls[key] = it
                        loaded = true
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return loaded
    }

    override fun run() {
        // If the lock is already taken, this run returns at once without waiting, so concurrent
        // runs never overlap.
        if (!TTAdManagerHolder.lock.isWriteLocked && TTAdManagerHolder.lock.writeLock().tryLock()) {
            LogHub.tag("HttpCore").info("request = InitWorker")
            try {
                val client =
                    OkHttpClient.Builder().also { builder ->
                        interceptors?.forEach {
                            // Interceptors that are AppConfig instances are left out of this
                            // client.
                            if (it !is AppConfig) builder.addInterceptor(it)
                        }
                    }
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(10, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true)
                        .build()

                TTAdManagerHolder.preloadStarted = true

                val hasCache = loadCachedHosts()

                // Cached hosts are usable right away, so the write lock is released before the refresh
                if (hasCache && TTAdManagerHolder.lock.isWriteLocked && TTAdManagerHolder.lock.writeLock().isHeldByCurrentThread) {
                    TTAdManagerHolder.lock.writeLock().unlock()
                    LogHub.tag("HttpCore").info("request is unlock by cache")
                }

                // The list is served by the app's backend (the setting app.baseUrl)
                val url = HttpUrl.get(KueHttp.baseUrl()).newBuilder()
                    .addPathSegment(apiSegment)
                    .addPathSegment("dynamicDomain")
                    .addPathSegment("domain.json")
                    .build()
                // A synchronous call: a connection failure throws to the catch block, and finally
                // releases the lock.
                val response = client.newCall(Request.Builder().url(url).build()).execute()
                if (response.isSuccessful) {
                    val responseJson = response.body()?.string()?.let { JSONObject(it) }
                    // Yields the hosts string only when code is 0. For example, a body of
                    // {"code":1} or one with no data object gives null, and nothing is saved.
                    val hostsStr =
                        responseJson?.optInt("code")?.takeIf { it == 0 }
                            ?.let { responseJson.optJSONObject("data")?.optString("hosts") }
                    hostsStr?.let {
                        // When a cache was loaded, the registry keeps the cached URLs for this
                        // run, and the fresh list reaches it only through the store on a later
                        // run.
                        if (!hasCache) {
                            val hostsJson = JSONObject(it)
                            val keys = hostsJson.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                HttpUrl.parse(hostsJson.optString(key))?.let { url ->
                                    HostRegistry.resolvedUrls[key] = url
                                }
                            }
                        }
                        HostStore.saveHosts(it, TTAdManagerHolder.context)
                    }
                }
                response.body()?.close()
            } catch (e: Throwable) {
                e.printStackTrace()
            } finally {
                // Covers the no-cache path and exceptions. After an early unlock by cache,
                // isHeldByCurrentThread is false, so the lock is not unlocked twice.
                if (TTAdManagerHolder.lock.isWriteLocked && TTAdManagerHolder.lock.writeLock().isHeldByCurrentThread) {
                    TTAdManagerHolder.lock.writeLock().unlock()
                    LogHub.tag("HttpCore").info("request is unlock finally")
                }
            }
        }
    }
}
