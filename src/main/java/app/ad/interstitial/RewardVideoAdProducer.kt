/*
 * Loads a rewarded video ad through the mediation SDK for the AdPreloader base class. start passes
 * the config up, then checkConfigAndLoad either loads right away when the SDK config is ready or
 * registers configCallback, which loads once and then unregisters itself. loadAd builds an unmuted
 * slot with partner options, the user ID and the orientation. Its callback sends the loaded
 * GMRewardAd to onApplySuccess, or the error code and message to onFail.
 */
package app.ad.interstitial

import app.ad.support.AdLogger
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMSettingConfigCallback
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo
import selviria.ad.data.AdConfig
import selviria.ad.device.DeviceInfo
import selviria.ad.preload.AdPreloader

class RewardVideoAdProducer : AdPreloader() {
    override fun start(contentObj: AdConfig) {
        super.start(contentObj)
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
     * Removing this object after loadAd keeps it from starting a second load through the same
     * registration.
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
        //创建激励视频广告实例
        val rewardAd = GMRewardAd(context, posId)

        //创建广告请求参数AdSlot
        val slot: GMAdSlotRewardVideo = GMAdSlotRewardVideo.Builder()
            .setGMAdSlotGDTOption(GMAdOptionUtil.getGMAdSlotGDTOption().build())
            .setGMAdSlotBaiduOption(GMAdOptionUtil.getGMAdSlotBaiduOption().build())
            .setMuted(false)
            .setUserID(DeviceInfo.userId.toString())
            .setOrientation(1)
            .build()

        rewardAd.loadAd(slot, object : GMRewardedAdLoadCallback {
            override fun onRewardVideoLoadFail(adError: AdError) {
                onFail(adError.code, adError.message)
            }

            /**
             * 视频缓存到本地的回调
             */
            override fun onRewardVideoCached() {
            }

            /**
             * 视频广告素材加载到内存的回调
             */
            override fun onRewardVideoAdLoad() {
                onApplySuccess(rewardAd)
            }
        })
    }
}
