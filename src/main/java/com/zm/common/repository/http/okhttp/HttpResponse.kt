/*
 * Holds the result of one request made through a KueOkHttp client: the body text, the status code
 * and text, the request config and the raw OkHttp response. It can also resend that request
 * through the same client.
 */
package com.zm.common.repository.http.okhttp

import app.http.core.request.core.request.RequestConfig
import okhttp3.Response

data class HttpResponse(
    var http: KueOkHttp = KueOkHttp.defaultHttp(),
    var data: String = "",
    var state: Int = 200,
    var stateText: String = "",
    var headers: Unit?,
    var config: RequestConfig,
    var okHttpResponse: Response?,
    var extensions: Map<String,Any> = mutableMapOf()
    ) {

    // Repeats the request with the original url and extensions, as POST or otherwise GET
    fun sendRedirect() {
        // The match is exact and case-sensitive, so any other method, such as PUT or a lowercase
        // post, is resent as GET.
        if (config.method == "POST")
            http.post {
                this.url = config.url
                // This expects config to be a KueOkHttp.RequestWrapper; otherwise the cast throws.
                this.extensions = (config as KueOkHttp.RequestWrapper).extensions
            }
        else
            http.get {
                this.url = config.url
                this.extensions = (config as KueOkHttp.RequestWrapper).extensions
            }
    }

}
