/*
 * Connects a GroMore mediation full-screen video ad to the LoaderBase lifecycle. create either
 * shows an ad returned by loadCachedAd or loads a new one, first waiting for the SDK config if it
 * is missing. loadAD records the Activity and shows an ad at once if it is ready. Otherwise it
 * sets isPendingShow so the load callback shows the ad later. The ads, the activity and the
 * pending flag are shared across these paths, and destroy releases both ads and the config
 * callback.
 */
package ad.gromore.fullvideo

import ad.AdView
import android.app.Activity
import android.view.ViewGroup
import app.ad.config.LoaderBase
import app.ad.mapper.adinfo.FullVideoMapper
import app.ad.support.AdLogger
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.reward.RewardItem
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMSettingConfigCallback
import com.bytedance.msdk.api.v2.ad.fullvideo.GMFullVideoAd
import com.bytedance.msdk.api.v2.ad.fullvideo.GMFullVideoAdListener
import com.bytedance.msdk.api.v2.ad.fullvideo.GMFullVideoAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotFullVideo
import selviria.ad.device.DeviceInfo

// ===========================================
// 聚合全屏视频广告适配器
// ===========================================

class GroMoreFullVideoAdapter : LoaderBase() {

    /**
     * Only loadFullVideoAd assigns this, so other readers check isInitialized first.
     */
    private lateinit var gmFullVideoAd: GMFullVideoAd
    /**
     * Holds the ad from loadCachedAd, and loadAD uses it in preference to gmFullVideoAd.
     */
    private var gmFullVideoAdPre: GMFullVideoAd? = null
    private var activity: Activity? = null
    // 广告加载完成后是否立即展示
    private var isPendingShow: Boolean = false

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        this.sspName = sspName
        this.adType = adType
        this.posId = posId

        // When the cache yields an ad, super.create is not called and no new load starts. The cast
        // throws if the cached object is not a GMFullVideoAd.
        loadCachedAd()?.let {
            gmFullVideoAdPre = it as GMFullVideoAd
            showPreloadedAd()
        } ?: run {
            super.create(posId, sspName, adType)
            checkConfigAndLoad()
        }
        return this
    }

    override fun destroy() {
        super.destroy()
        gmFullVideoAdPre?.destroy()
        if (::gmFullVideoAd.isInitialized) {
            gmFullVideoAd.destroy()
        }
        // This covers a config that never arrived; when it does arrive, the callback unregisters
        // itself.
        GMMediationAdSdk.unregisterConfigCallback(configCallback)
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, showWhenReady: Boolean) {
        super.loadAD(container, showWhenReady)
        // If the container's context is not an Activity, this stays null and tryShowAd falls back
        // to getActivity().
        activity = container.context as? Activity
        val currentAd = gmFullVideoAdPre ?: (if (::gmFullVideoAd.isInitialized) gmFullVideoAd else null)
        
        if (currentAd != null && currentAd.isReady) {
            tryShowAd(currentAd)
        } else {
            // The ad is missing or not ready, so the decision is deferred to onFullVideoAdLoad.
            // Passing false clears any earlier pending request.
            isPendingShow = showWhenReady
        }
    }

    // -----------------------------------------------------------------
    // 配置管理
    // -----------------------------------------------------------------
    private val configCallback = object : GMSettingConfigCallback {
        override fun configLoad() {
            loadFullVideoAd()
            // Unregistering after the load keeps a later config event from starting a second load.
            GMMediationAdSdk.unregisterConfigCallback(this)
        }
    }

    private fun loadFullVideoAd() {
        // Each call replaces the previous ad object; context and showId come from LoaderBase.
        gmFullVideoAd = GMFullVideoAd(context, showId)
        val gdtOption = GMAdOptionUtil.getGMAdSlotGDTOption().build()
        val baiduOption = GMAdOptionUtil.getGMAdSlotBaiduOption().build()

        val adSlot = GMAdSlotFullVideo.Builder()
            .setGMAdSlotGDTOption(gdtOption)
            .setGMAdSlotBaiduOption(baiduOption)
            .setUserID(DeviceInfo.getUserId().toString())
            .setMuted(false)
            .setOrientation(1)
            .build()

        gmFullVideoAd.loadAd(adSlot, object : GMFullVideoAdLoadCallback {
            override fun onFullVideoAdLoad() {
                loadSuccessCallback()
                // This shows the ad only when an earlier loadAD asked for it with showWhenReady
                // true and found no ready ad.
                if (isPendingShow) {
                    tryShowAd(gmFullVideoAd)
                }
            }

            override fun onFullVideoLoadFail(adError: AdError) {
                // These fields are set on the base class before loadFailCallback runs.
                errorCode = adError.code
                errorMessage = adError.message
                AdLogger.tag("TTMediationRewardAd").error("请求广告失败 showId：${this@GroMoreFullVideoAdapter.showId} ${this@GroMoreFullVideoAdapter.sspName}")
                loadFailCallback()
            }

            override fun onFullVideoCached() {

            }
        })
    }

    private fun checkConfigAndLoad() {
        if (GMMediationAdSdk.configLoadSuccess()) {
            AdLogger.tag("TTMediationRewardAd").info("load ad 当前config配置存在，直接加载广告")
            loadFullVideoAd()
        } else {
            AdLogger.tag("TTMediationRewardAd").info("load ad 当前config配置不存在，正在请求config配置....")
            GMMediationAdSdk.registerConfigCallback(configCallback)
        }
    }

    private fun tryShowAd(ad: GMFullVideoAd): Boolean {
        // With no Activity available, it returns false before attaching a listener or showing
        // anything.
        val mActivity = activity ?: getActivity() ?: return false
        // The listener is attached just before each show, so events reach the callbacks of this
        // showing.
        ad.setFullVideoAdListener(object : GMFullVideoAdListener {
            override fun onFullVideoAdShow() {
                adShowListener(FullVideoMapper.map(ad))
            }

            override fun onFullVideoAdShowFail(adError: AdError) {

            }

            override fun onFullVideoAdClick() {
                adClickCallback()
            }

            override fun onFullVideoAdClosed() {
                adClosedCallback()
            }

            override fun onVideoComplete() {
                // The reward is granted on video completion; onRewardVerify below takes no action.
                rewardCallback()
                videoCompleteCallback()
            }

            override fun onVideoError() {

            }

            override fun onSkippedVideo() {

            }

            override fun onRewardVerify(rewardItem: RewardItem) {
            }

        })
        ad.showFullAd(mActivity)
        return true
    }
}
