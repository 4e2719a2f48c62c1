/*
 * Collects request handlers in the order use is called, each pairing a config callback with a
 * no-argument rejection callback.
 */
package com.zm.common.repository.http.okhttp

import app.http.core.request.core.request.RequestConfig

class RequestInterceptor {
     internal val handlers: ArrayList<RequestHandler> by lazy {
        ArrayList<RequestHandler>()
    }

     fun use(fulfilled:(RequestConfig)->Unit,rejected:()->Unit = {},): RequestHandler {
        return RequestHandler(fulfilled, rejected).also {
            // A list is used, so registering the same lambdas twice keeps both entries.
            handlers.add(it)
        }
    }

    data class RequestHandler(
        val fulfilled: (RequestConfig) -> Unit,
        val rejected: () -> Unit = {}
    )
}
