/*
 * Gives each instance one request interceptor and one response interceptor, each created lazily on
 * first access.
 */
package com.zm.common.repository.http.okhttp

class KueHttpInterceptors{
     val request: RequestInterceptor by lazy {
        RequestInterceptor()
    }
    val response: ResponseInterceptor by lazy {
        ResponseInterceptor()
    }
}
