/*
 * Loads and plays a rewarded video through the mediation SDK for one ad position, reporting
 * progress through the callbacks inherited from BaseLoader. create either reuses an ad from
 * takeCachedAd or starts a load that waits for the mediation config. loadAD then shows whichever
 * ad is ready, or records the show request in showOnLoad so the load callback can play it.
 * showRewardAd attaches the playback listener and shows the ad on an Activity.
 */
package ad.gromore.fullvideo

import ad.AdView
import ad.ac.a.d.ADMA
import android.app.Activity
import android.view.ViewGroup
import app.ad.base.BaseLoader
import app.ad.mapper.AdInfoMapper
import app.ad.support.AdLogger
import com.bytedance.msdk.api.AdError
import com.bytedance.msdk.api.reward.RewardItem
import com.bytedance.msdk.api.v2.GMMediationAdSdk
import com.bytedance.msdk.api.v2.GMSettingConfigCallback
import com.bytedance.msdk.api.v2.ad.reward.GMRewardAd
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdListener
import com.bytedance.msdk.api.v2.ad.reward.GMRewardedAdLoadCallback
import com.bytedance.msdk.api.v2.slot.GMAdOptionUtil
import com.bytedance.msdk.api.v2.slot.GMAdSlotRewardVideo
import selviria.ad.device.DeviceInfo

class RewardVideoAdProducer : BaseLoader() {

    var activity: Activity? = null

    /**
     * Set only when create obtains an ad from takeCachedAd; loadAD prefers it over a freshly
     * loaded ad.
     */
    lateinit var cachedRewardAd: GMRewardAd

    /**
     * 确保config回调成功
     */
    val configCallback = object : GMSettingConfigCallback {
        // Runs once the SDK reports its config; the callback then unregisters itself so a later
        // config notification does not start a second load.
        override fun configLoad() {
            loadRewardVideo()
            //加载完毕后移除回调，避免重复加载
            GMMediationAdSdk.unregisterConfigCallback(this)
        }
    }

    /**
     * Reassigned by every loadRewardVideo call and never assigned on the cached path, which is why
     * destroy and loadAD check isInitialized before reading it.
     */
    lateinit var mttRewardVideoAd: GMRewardAd

    override fun create(posId: String, sspName: String, styleId: Int): AdView {
        this.sspName = sspName
        this.adStyle = styleId
        this.posId = posId
        // A cached ad skips super.create and any network load, and listeners learn of it through
        // notifyCached rather than onLoaded.
        val cachedAd = takeCachedAd() as GMRewardAd?
        if (cachedAd != null) {
            cachedRewardAd = cachedAd
            notifyCached()
        } else {
            super.create(posId, sspName, styleId)
            loadWhenConfigReady()
        }
        return this
    }

    override fun destroy() {
        super.destroy()
        //用于资源清理
        if (::cachedRewardAd.isInitialized) {
            cachedRewardAd.destroy()
        }
        if (::mttRewardVideoAd.isInitialized) {
            mttRewardVideoAd.destroy()
        }
        // This also covers a config that never arrived, so a destroyed producer does not start a
        // load later.
        GMMediationAdSdk.unregisterConfigCallback(configCallback)
    }

    /**
     * Remembered from loadAD when no ad is ready yet; onRewardVideoAdLoad reads it to decide
     * whether to play at once.
     */
    var showOnLoad: Boolean = false

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, show: Boolean) {
        super.loadAD(container, show)
        // A context that is not an Activity yields null here, and showRewardAd then falls back to
        // getHostActivity.
        activity = container.context as? Activity
        // 优先使用缓存的广告，其次使用本次加载的广告
        val finalAd = if (::cachedRewardAd.isInitialized) {
            cachedRewardAd
        } else if (::mttRewardVideoAd.isInitialized) {
            mttRewardVideoAd
        } else {
            null
        }
        // An ad that exists but is not ready is treated like no ad, so the show request is left
        // for the load callback.
        if (finalAd != null && finalAd.isReady) {
            showRewardAd(finalAd)
        } else {
            showOnLoad = show
        }
    }

    fun loadRewardVideo() {
        mttRewardVideoAd = GMRewardAd(context, posId)
        // The GDT and Baidu options use GMAdOptionUtil defaults, sound is on, and the user id
        // comes from DeviceInfo.
        val adSlot = GMAdSlotRewardVideo.Builder().setGMAdSlotGDTOption(
            GMAdOptionUtil.getGMAdSlotGDTOption().build()
        ).setGMAdSlotBaiduOption(
            GMAdOptionUtil.getGMAdSlotBaiduOption().build()
        ).setMuted(false)
            .setUserID(DeviceInfo.userId().toString())
            .setOrientation(1)
            .build()
        //请求广告，调用广告加载接口
        mttRewardVideoAd.loadAd(adSlot, object : GMRewardedAdLoadCallback {

            override fun onRewardVideoAdLoad() {
                //广告数据请求成功
                onLoaded.invoke()
                // 仅加载后直接播放时使用
                if (showOnLoad) {
                    // Uses the property, so the ad shown is the one this load created.
                    showRewardAd(mttRewardVideoAd)
                }
            }

            override fun onRewardVideoCached() {
            }

            override fun onRewardVideoLoadFail(adError: AdError) {
                // The error details are stored before onLoadFailed is called so its handlers can
                // read them.
                reportErrorCode = adError.code
                reportErrorMessage = adError.message
                AdLogger.tag("TTMediationRewardAd")
                    .error("请求广告失败 showId：" + posId + " " + sspName)
                onLoadFailed.invoke()
            }
        })


    }

    fun loadWhenConfigReady() {
        // If the config is already loaded, the ad loads now; otherwise configCallback calls
        // loadRewardVideo when the config arrives.
        if (GMMediationAdSdk.configLoadSuccess()) {
            AdLogger.tag("TTMediationRewardAd")
                .info("load ad 当前config配置存在，直接加载广告")
            loadRewardVideo()
        } else {
            AdLogger.tag("TTMediationRewardAd")
                .info("load ad 当前config配置不存在，正在请求config配置....")
            //注册config监听
            GMMediationAdSdk.registerConfigCallback(configCallback)
        }
    }

    /**
     * Returns false only when neither the container's Activity nor getHostActivity supplies one.
     * The listener is attached before the ad is shown, so show, click, reward and close events
     * reach the inherited callbacks.
     */
    fun showRewardAd(mttRewardVideoAd: GMRewardAd?): Boolean {
        var mActivity = activity
        if (mActivity == null) {
            mActivity = getHostActivity()
            if (mActivity == null) {
                return false
            }
        }

        mttRewardVideoAd?.setRewardAdListener(object : GMRewardedAdListener {

            // 视频播放完毕时回调
            override fun onVideoComplete() {
                onVideoComplete.invoke()
            }

            //广告展示回调
            override fun onRewardedAdShow() {
                val showId = ADMA.d(mttRewardVideoAd, 101)
                setShowId(showId)
                // The show event carries the pr, m_ptfm and m_adid values built by AdInfoMapper.
                onShow.invoke(AdInfoMapper.toLoadBaseParams(mttRewardVideoAd))
            }

            // 广告点击回调
            override fun onRewardClick() {
                onRewardClick.invoke()
            }

            //广告展示失败回调
            override fun onRewardedAdShowFail(adError: AdError) {
            }

            // 广告关闭回调
            override fun onRewardedAdClosed() {
                onClosed.invoke()
            }

            // 用户获得奖励的回调
            override fun onRewardVerify(rewardItem: RewardItem) {
                onRewardVerify.invoke()
            }

            // 用户点击跳过按钮时的事件回调
            override fun onSkippedVideo() {
            }

            // 视频播放错误时的事件回调
            override fun onVideoError() {
            }
        })
        mttRewardVideoAd?.showRewardAd(mActivity)
        return true
    }
}
