/*
 * Rewrites the host of outgoing OkHttp requests using HostRegistry, unless debug is set, in which
 * case every request passes through unchanged. While TTAdManagerHolder.preloadStarted is false,
 * each request first runs the pending preload task on the calling thread and waits on the shared
 * lock. The request's HostConfig is then looked up, and a cached resolved URL for its resolveKey
 * takes precedence over fallbackHost.
 */
package app.http.core

import android.text.TextUtils
import app.log.LogHub
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class HostRewriteInterceptor(
    val debug:Boolean,
) : AppConfig {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (debug) {
            return chain.proceed(chain.request())
        } else {
            if (!TTAdManagerHolder.preloadStarted) {
                val logger = LogHub.instance.logger("HttpCore")
                logger.info("request = HostInterceptor")

                TTAdManagerHolder.preloadTask?.run()

                // 等待写锁释放
                try {
                    // Taking and at once releasing the read lock blocks this thread until no
                    // thread holds the write lock; nothing is read in between.
                    TTAdManagerHolder.lock.readLock().lock()
                } catch (e: Throwable) {
                    TTAdManagerHolder.lock.readLock().unlock()
                    throw e
                }
                TTAdManagerHolder.lock.readLock().unlock()
            }
            val original = chain.request()
            val scheme = original.url().scheme()
            val host = original.url().host()
            val config = HostRegistry.hostConfigs[host]
            // Hosts with no config, or with a null or empty resolveKey, proceed unchanged even
            // when fallbackHost is set.
            if (config != null && (config.resolveKey?.length ?: 0) > 0) {
                TTAdManagerHolder.lock.readLock().lock()

                val addrCache = try {
                    HostRegistry.resolvedUrls[config.resolveKey]
                } catch (e: Throwable) {
                    TTAdManagerHolder.lock.readLock().unlock()
                    throw e
                }
                TTAdManagerHolder.lock.readLock().unlock()

                // 有缓存且与当前地址不同，进行替换
                if (addrCache != null) {
                    if (addrCache.host() != host || addrCache.scheme() != scheme) {
                        // 替换域名
                        val newUrl = original.url().newBuilder()
                            .scheme(addrCache.scheme())
                            .host(addrCache.host())
                            .port(addrCache.port())
                            .build()
                        // 使用新的 URL 创建新的请求
                        val newRequest = original.newBuilder()
                            .url(newUrl)
                            .build()
                        return chain.proceed(newRequest)
                    }
                }
                // This is reached when there is no cache entry or the cached entry already matches
                // the host and scheme; only the host is swapped, and the scheme and port are kept.
                if (!TextUtils.isEmpty(config.fallbackHost)) {
                    // 替换为配置的域名
                    val newUrl = original.url().newBuilder()
                        .host(config.fallbackHost)
                        .build()
                    val newRequest: Request = original.newBuilder()
                        .url(newUrl)
                        .build()
                    return chain.proceed(newRequest)
                }
            }
            return chain.proceed(original)
        }
    }
}
