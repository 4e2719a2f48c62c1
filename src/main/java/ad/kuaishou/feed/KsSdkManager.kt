/*
 * Initialises the Kuaishou ad SDK and hands out its load manager. The config is built from the app
 * id, a string resource and the debug flag. An empty app id skips init and leaves initialized
 * false, so a later initSdk call retries.
 */
package ad.kuaishou.feed

import android.content.Context
import ad.kuaishou.config.AppConfig2
import app.ad.support.AdLogger
import ad.kuaishou.support.ResUtil
import com.kwad.sdk.api.KsAdSDK
import com.kwad.sdk.api.KsCustomController
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.SdkConfig
import magic.oaid.MagicOAID
import selviria.ad.AdViewFactory

/**
 * 快手 SDK init 构造
 */
object KsSdkManager {

    /**
     * This holds the return value of KsAdSDK.init, so a false result allows another attempt.
     */
    private var initialized = false

    fun initSdk(context: Context) = doInit(context)

    private fun doInit(context: Context) {
        if (!initialized) {
            buildConfig(context)?.let { initialized = KsAdSDK.init(context, it) }
        }
    }

    private fun buildConfig(context: Context): SdkConfig? {
        val appId = AppConfig2.instance.appId()
        if (appId.isNotEmpty()) {
            // The app name comes from a string resource whose id ResUtil looks up by the name
            // "ad_app_name".
            val appName = AdViewFactory.app.resources.getString(
                ResUtil.getResId(AdViewFactory.app, "ad_app_name")
            )
            return SdkConfig.Builder()
                .appId(appId)
                .appName(appName)
                .showNotification(true)
                .customController(object : KsCustomController() {
                    // The OAID is supplied to the SDK through the custom controller on request.
                    override fun getOaid(): String = MagicOAID.get(context)
                })
                .debug(AppConfig2.instance.debug())
                .build()
        }
        return null
    }

    fun loadManager(): KsLoadManager? {
        AdLogger.tag("KSAdSdkAd").log("init = $initialized")
        // The load manager is returned whether or not initialization succeeded, and the flag is
        // only logged.
        return KsAdSDK.getLoadManager()
    }
}
