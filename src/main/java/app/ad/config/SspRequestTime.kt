/*
 * Turns an SSP's configured request time into milliseconds, falling back to a default.
 */
package app.ad.config

import selviria.ad.repository.AdConfigManager

/**
 * @描述: 设置产品默认请求广告时长,然后可以单独在某个类中设置默认的请求时长
 */
var defaultRequestTime = 1000

fun getRequestTime(sspName: String, defValue: Int = defaultRequestTime): Int {
    val time = AdConfigManager.getSSPConfig(sspName)?.request_time ?: 0
    // request_time is in seconds: 3 becomes 3000 ms, while a missing config or 0 gives defValue.
    val value = time * 1000
    if (value != 0) {
        return value
    }
    return defValue
}
