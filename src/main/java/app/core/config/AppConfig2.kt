/*
 * Holds process-wide mutable settings in one singleton: app identifiers, report and request URLs,
 * and per-network ad keys. Each string property except PRODUCT_ID has its own LoggedStringDelegate
 * instance, so every read and write goes through that delegate's getValue and setValue. Nothing
 * here assigns them; other code must set them before use.
 */
package app.core.config

import app.ad.support.LoggedStringDelegate

object AppConfig2 {

    /**
     * Starts true and is a plain field, not delegated.
     */
    var isEnabled = true
    var APP_ID by LoggedStringDelegate()
    var ZM_APP_ID by LoggedStringDelegate()
    var PRO_NAME by LoggedStringDelegate()
    /**
     * Unlike its neighbours, PRODUCT_ID bypasses the delegate and starts as an empty string.
     */
    var PRODUCT_ID=""
    var BIGDATA_REPORT_URL by LoggedStringDelegate()
    var BIGDATA_REPORT_SECRET by LoggedStringDelegate()
    // 广告上报链接
    var AD_REPORT_URL by LoggedStringDelegate()
    // ssp 广告请求链接
    var SSP_REQUEST_URL by LoggedStringDelegate()
    // dsp 上报地址
    var DSP_REPORT_URL by LoggedStringDelegate()
    // dsp 广告请求地址
    var DSP_REQUEST_URL by LoggedStringDelegate()
    var GDT_APP_ID by LoggedStringDelegate() // 广点通
    var TT_APP_ID by LoggedStringDelegate() // 穿山甲
    var TT_M_APP_ID by LoggedStringDelegate() // 穿山甲
    var TUIA_APPKEY by LoggedStringDelegate() // 推啊
    var TUIA_APPSECRET by LoggedStringDelegate() // 推啊
    var TUIA_HOST by LoggedStringDelegate() // 推啊
    var DSP_APP_ID by LoggedStringDelegate() // dsp
    var KS_APP_ID by LoggedStringDelegate() // 快手
    var BAIDU_APP_ID by LoggedStringDelegate() // 百度
    var MIN_APP_ID by LoggedStringDelegate()
    var MIN_APP_KEY by LoggedStringDelegate()
    var KLEIN_APP_ID by LoggedStringDelegate() // KLEIN广告
    var SIGMOB_APP_ID by LoggedStringDelegate() // SIGMOB广告
    var SIGMOB_APP_KEY by LoggedStringDelegate() // SIGMOB广告

}
