/*
 * Loads a full-screen video ad through the mediation SDK once the SDK's setting config is
 * available, and reports the result to the AdPreloader base class. start passes the config to the
 * base class, then checkConfigAndLoad either calls loadAd right away or registers configCallback,
 * which calls loadAd later and then unregisters itself. loadAd builds the request slot, and its
 * load callback sends a loaded ad to onApplySuccess or an error code and message to onFail.
 */
package app.ad.interstitial

import app.ad.support.AdLogger
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMSettingConfigCallback
import com.bytedance.msdk.api.v2.ad.fullvideo.GMFullVideoAd
import com.bytedance.msdk.api.v2.ad.fullvideo.GMFullVideoAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotFullVideo
import selviria.ad.data.AdConfig
import selviria.ad.device.DeviceInfo
import selviria.ad.preload.AdPreloader

class FullVideoAdProducer : AdPreloader() {

    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
        // Runs after super.start, so the base class has already received contentObj before any
        // load begins.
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
     * Registered only when the config is not ready yet. Unregistering with this removes the same
     * object that checkConfigAndLoad registered, so this callback does not start loadAd again.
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
        //创建全屏视频
        val fullVideoAd = GMFullVideoAd(context, posId)
        //创建广告请求参数AdSlot
        val adSlot: GMAdSlotFullVideo =
            GMAdSlotFullVideo.Builder()
                .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build())
                .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())
                .setUserID(DeviceInfo.userId.toString())
                .setOrientation(1) //期望视频的播放方向
                .build()

        //请求广告
        fullVideoAd.loadAd(adSlot, object : GMFullVideoAdLoadCallback {
            override fun onFullVideoLoadFail(adError: AdError) {
                onFail(adError.code, adError.message)
            }

            // Left empty: success is reported from onFullVideoAdLoad, without waiting for the
            // video to be cached.
            override fun onFullVideoCached() {
            }

            override fun onFullVideoAdLoad() {
                //广告数据加载成功
                onApplySuccess(fullVideoAd)
            }
        })
    }
}
