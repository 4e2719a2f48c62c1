/*
 * Adapts the ad SDK's reward video to BaseAdView. create either reuses a preloaded RewardVideoAD
 * from AdCacheManager or starts loading a new one, and loadAD shows whichever is ready or waits
 * for onADLoad. Every show goes through showRewardAd, which refuses ads that were already shown or
 * are about to expire. loadAD also registers a proxy with AdCaller. When the SDK reports this ad
 * shown in a ViewGroup, that proxy tracks a show event and binds the ViewGroup as the container
 * that later expose and click tracking use.
 */
package ad.gdt.interstitial

import ad.AdView
import ad.ac.a.d.ADMA
import android.app.Activity
import android.os.SystemClock
import android.util.Log
import android.view.ViewGroup
import com.android.sdk.lib.common.BaseActivity
import com.android.sdk.loader.AdCaller
import com.android.sdk.loader.ProxyMethodCall
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError
import ad.gdt.impl.RewardVideoAdAdapter
import adsdk.gdt.track.common.AdEventTracker
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

class RewardVideoAd : BaseAdView(), RewardVideoADListener {

    /**
     * Ad loaded by create when the cache is not used; it is the one onADLoad shows when showing
     * was deferred.
     */
    var rewardAd: RewardVideoAD? = null
    /**
     * Ad taken from a cached RewardVideoAdAdapter; loadAD prefers it over rewardAd.
     */
    var cachedAd: RewardVideoAD? = null
    /**
     * Set only when loadAD finds no ad yet, so that onADLoad shows it.
     */
    var showWhenLoaded = false
    /**
     * The container's context if it is an Activity, used by showRewardAd; otherwise null.
     */
    var activity: Activity? = null
    override fun create(posId: String, sspName: String, applyId: Int): AdView {
        this.sspName = sspName
        this.applyId = applyId
        this.posId = posId
        // Reset on every create before the cache lookup; a cache hit marks the ad through cached
        // instead.
        fromCache = false

        if (tryUseCache()) {
            AdConfigManager.reportApplyCache(sspName, applyId, this.sspName, posId)
            return this
        }
        super.create(posId, sspName, applyId)
        // Loading uses the application context; an Activity is only looked for later, when
        // showing.
        val rewardAd = RewardVideoAD(AdViewFactory.getApp(), posId, this)
        rewardAd.loadAD()
        this.rewardAd = rewardAd

        return this
    }

    override fun loadAD(container: ViewGroup, showWhenLoaded: Boolean) {
        super.loadAD(container, showWhenLoaded)

        activity = container.context as? Activity
        //上报show
        val loadedScript = AdConfigManager.getScript(posId, applyId)
        AdCaller.registerForVideo(this, object : ProxyMethodCall {
            override fun call(args: Array<out Any>?) {
                val shownAd = args?.get(0)
                val viewGroup = args?.get(1) as? ViewGroup
                // The proxy acts only when the first argument is this very instance and the second
                // a ViewGroup; missing or mismatched arguments are ignored.
                if (shownAd === this@RewardVideoAd && viewGroup != null) {
                    loadedScript?.contentObj?.also {
                        AdEventTracker.trackShow(toAdInfo(it), viewGroup, 3)
                    }
                    bindAd(this@RewardVideoAd, viewGroup)
                }
            }
        })

        // A cached ad wins over one loaded by create; if neither exists, the request to show is
        // kept for onADLoad.
        val rewardVideoAd = cachedAd ?: rewardAd
        if (rewardVideoAd != null) {
            showRewardAd(rewardVideoAd)
        } else {
            this.showWhenLoaded = showWhenLoaded
        }
    }

    private fun bindAd(ad: RewardVideoAd, viewGroup: ViewGroup) {
        ad.bindContainer(viewGroup)
    }

    fun tryUseCache(): Boolean {
        if (!AdConfigManager.checkIsPreload(posId, applyId)) {
            return false
        }

        val content = AdCacheManager.getCachedAd(posId, applyId, sspName, adType)
        // Only a RewardVideoAdAdapter can supply the ad; any other cached type is handled like a
        // miss, which reports and notifies the failure and lets create load a fresh ad.
        return if (content != null && content is RewardVideoAdAdapter) {
            cachedAd = content.rewardAd
            // Sends the cached adapter's SDK callbacks here, so reward, close and failure reach
            // this ad's hooks.
            content.adListener = this
            status = 2
            cached = true
            attached = false
            true
        } else {
            AdConfigManager.reportNoS(posId, applyId, sspName, script?.contentObj?.getReportData())
            notifyFailed()
            false
        }
    }

    fun showRewardAd(rewardVideoAd: RewardVideoAD?) {
        if (rewardVideoAd != null) {
            if (!rewardVideoAd.hasShown()) {
                val delta = 1000
                //广告展示检查1s误差
                if (SystemClock.elapsedRealtime() < rewardVideoAd.expireTimestamp - delta) {
                    extraInfo = ADMA.d(rewardVideoAd, 202)
                    // Falls back to BaseActivity.getContext() when the container had no Activity,
                    // and to the no-argument showAD when both are missing.
                    val activity = this.activity ?: BaseActivity.getContext()
                    if (activity != null) {
                        rewardVideoAd.showAD(activity)
                    } else {
                        rewardVideoAd.showAD()
                    }
                } else {
                    Log.i(TAG, "激励视频广告已过期，请再次请求广告后进行广告展示！")
                }
            } else {
                Log.i(TAG, "此条广告已经展示过，请再次请求广告后进行广告展示！")
            }
        } else {
            Log.i(TAG, "成功加载广告后再进行广告展示！")
        }
    }

    override fun onADLoad() {
        onLoad()

        // Shows rewardAd, not cachedAd, because this callback follows the fresh load started by
        // create.
        if (showWhenLoaded) {
            showRewardAd(rewardAd!!)
        }
    }

    override fun onVideoCached() {
        Log.i(TAG, "onVideoCached")
    }

    override fun onADShow() {
        Log.i(TAG, "onADShow")
        onShow()
    }

    override fun onADExpose() {
        Log.i(TAG, "onADExpose $this")

        // Uses the container bound by the show proxy or by loadAD.
        AdEventTracker.trackExpose(container)
    }

    override fun onReward(map: Map<String, Any>?) {
        // The reward details in map are not used; only the base hook runs.
        onReward()
    }

    override fun onADClick() {

        onClick()
        Log.i(TAG, "onADClick")
        //上报click
        AdEventTracker.trackInteraction(container)
    }

    override fun onVideoComplete() {
        Log.i(TAG, "onVideoComplete")
        onComplete()
    }

    override fun onADClose() {

        onClose()

        //上报close
        AdEventTracker.trackInteraction(container)
    }

    override fun onError(adError: AdError?) {

        Log.i(TAG, "onAdError")

        // A null error leaves both fields null before onFail runs.
        failCode = adError?.errorCode
        failMessage = adError?.errorMsg

        onFail()
    }

    val TAG = RewardVideoAd::class.java.simpleName
}
