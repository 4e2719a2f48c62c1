/*
 * Holds two preloaders that load interstitial ads through the mediation SDK.
 * InterstitialAdProducer requests a sized interstitial, and InterstitialFullAdProducer requests a
 * full-screen interstitial with a size, volume, user ID and orientation set. Both follow the same
 * order: start passes the config to the base class and stores it, then the ad loads at once if the
 * SDK config is ready, or later from a config callback that removes itself after one call. Each
 * load is bound to the current Activity, or to the top Activity when there is none. Results go
 * back to the base class as a success carrying the ad object, or as a failure with a code and
 * message.
 */
package app.ad.interstitial

import app.ad.mapper.AdSlotConfigs
import app.ad.support.AdLogger
import app.ad.support.ViewUtils
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMSettingConfigCallback
import com.bytedance.msdk.api.v2.ad.interstitial.GMInterstitialAd
import com.bytedance.msdk.api.v2.ad.interstitial.GMInterstitialAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdSlotInterstitial
import selviria.ad.data.AdConfig
import selviria.ad.preload.AdPreloader
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAd
import com.bytedance.msdk.api.v2.ad.interstitialFull.GMInterstitialFullAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotInterstitialFull
import selviria.ad.device.DeviceInfo

class InterstitialAdProducer : AdPreloader() {

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        adConfig = contentObj
        checkConfigAndLoad()
    }

    fun checkConfigAndLoad() {
        if (GMMediationAdSdk.configLoadSuccess()) {
            AdLogger.withTag("TTMRewardVideoAdProducer").info("load ad 当前config配置存在，直接加载广告")
            loadAd()
        } else {
            AdLogger.withTag("TTMRewardVideoAdProducer").info("load ad 当前config配置不存在，正在请求config配置....")
            // 等config加载完成后在回调中加载广告
            GMMediationAdSdk.registerConfigCallback(configCallback)
        }
    }

    /**
     * Unregisters itself right after calling loadAd, so this callback does not keep starting loads
     * if it would be called again.
     */
    val configCallback: GMSettingConfigCallback = object : GMSettingConfigCallback {
        override fun configLoad() {
            AdLogger.withTag("TTMRewardVideoAdProducer").info("load ad 在config 回调中加载广告")
            loadAd()
            // 回调只需要一次，加载后移除
            GMMediationAdSdk.unregisterConfigCallback(this)
        }
    }

    fun loadAd() {
        val gdtOption = AdSlotConfigs.getGdtOption()
        val baiduOption = AdSlotConfigs.getBaiduOption()
        // 没有当前Activity时使用栈顶的Activity
        val interstitialAd = GMInterstitialAd((getCurrentActivity()
            ?: ViewUtils.topActivity()), posId)
        val adSlotInterstitial: GMAdSlotInterstitial = GMAdSlotInterstitial.Builder()
            .setGMAdSlotGDTOption(gdtOption)
            .setImageAdSize(widthDp.toInt(), heightDp.toInt())
            .setMuted(false)
            .setGMAdSlotBaiduOption(baiduOption)
            .build()
        interstitialAd.loadAd(adSlotInterstitial, object : GMInterstitialAdLoadCallback {
            /**
             * 广告加载完毕
             */
            override fun onInterstitialLoad() {
                onApplySuccess(interstitialAd)
            }

            override fun onInterstitialLoadFail(adError: AdError) {
                // A null message from the SDK is replaced by an empty string before it reaches
                // onFail.
                onFail(adError.code, adError.message ?: "")
            }
        })
    }
}

/**
 * Uses the same config-then-load flow as InterstitialAdProducer, but reaches the base class
 * through accessor methods and through notifyCached and notifyLoadFail.
 */
class InterstitialFullAdProducer(
) : AdPreloader() {

    /**
     * 确保config回调成功
     */
    val configCallback = object : GMSettingConfigCallback {
        override fun configLoad() {
            AdLogger.tag("TTMRewardVideoAdProducer")
                .info("load ad 在config 回调中加载广告")
            loadAd()
            //加载完毕后移除回调，避免重复加载
            GMMediationAdSdk.unregisterConfigCallback(this)
        }
    }

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        // Hands the same config to setAdConfig after super.start, then starts loading.
        setAdConfig(contentObj)
        loadWhenConfigReady()
    }

    fun loadWhenConfigReady() {
        if (GMMediationAdSdk.configLoadSuccess()) {
            AdLogger.tag("TTMRewardVideoAdProducer")
                .info("load ad 当前config配置存在，直接加载广告")
            loadAd()
        } else {
            AdLogger.tag("TTMRewardVideoAdProducer")
                .info("load ad 当前config配置不存在，正在请求config配置....")
            //注册config监听
            GMMediationAdSdk.registerConfigCallback(configCallback)
        }
    }

    fun loadAd() {
        // 没有当前Activity时退回到全局的顶层Activity
        val activity = getCurrentActivity() ?: ViewUtils.topActivity()

        // 创建插全屏广告加载对象
        val interstitialFullAd = GMInterstitialFullAd(activity, getPosId())
        // Success is reported only from onInterstitialFullCached, once the ad is cached.
        // onInterstitialFullAdLoad does nothing, unlike the interstitial producer above, which
        // reports success on load.
        val loadCallback = object : GMInterstitialFullAdLoadCallback {

            override fun onInterstitialFullAdLoad() {
            }

            override fun onInterstitialFullCached() {
                notifyCached(interstitialFullAd)
            }

            override fun onInterstitialFullLoadFail(adError: AdError) {
                notifyLoadFail(adError.code, adError.message ?: "")
            }
        }
        // 创建广告参数对象
        val adSlot: GMAdSlotInterstitialFull =
            GMAdSlotInterstitialFull.Builder().setGMAdSlotBaiduOption(
                GMAdOptionUtil.getGMAdSlotBaiduOption()
                    .build()
            )
                .setGMAdSlotGDTOption(
                    GMAdOptionUtil.getGMAdSlotGDTOption()
                        .build()
                )
                .setImageAdSize(getWidthDp().toInt(), getHeightDp().toInt())
                .setVolume(0.5f)
                .setUserID(DeviceInfo.userId().toString())
                .setOrientation(1)
                .build()

        // 调用load广告请求方法
        interstitialFullAd.loadAd(adSlot, loadCallback)
    }
}
