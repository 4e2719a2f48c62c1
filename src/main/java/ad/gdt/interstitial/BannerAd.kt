/*
 * Wraps the ad SDK's unified banner in BaseAdView so it can be created, placed and reported like
 * other ads. create first tries a preloaded banner from AdCacheManager, and only if none is found
 * does it build and load a new UnifiedBannerView. loadAD then puts whichever view exists into the
 * container, or leaves that to onADReceive. The SDK listener callbacks pass click, exposure,
 * close, load and failure events to the base class hooks.
 */
package ad.gdt.interstitial

import ad.AdView
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.android.sdk.lib.common.BaseActivity
import com.qq.e.ads.banner2.UnifiedBannerADListener
import com.qq.e.ads.banner2.UnifiedBannerView
import com.qq.e.comm.util.AdError
import ad.gdt.impl.BannerAdAdapter
import app.core.config.AdConfigHolder
import selviria.ad.base.BaseAdView
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

class BannerAd : BaseAdView(), UnifiedBannerADListener {

    /**
     * Banner built and loaded by create when no cached one is used; it stays null after a cache
     * hit.
     */
    var bannerView: UnifiedBannerView? = null
    /**
     * Banner taken from a cached BannerAdAdapter; loadAD prefers it over bannerView.
     */
    var cachedView: UnifiedBannerView? = null
    /**
     * Set by loadAD only when no view exists yet, so that onADReceive adds the banner once it
     * arrives.
     */
    var showWhenReceived = false

    override fun create(posId: String, sspName: String, applyId: Int): AdView {
        // These fields must be set before tryUseCache, which reads posId, applyId and sspName for
        // the cache lookup.
        this.sspName = sspName
        this.applyId = applyId
        this.posId = posId
        if (tryUseCache()) {
            AdConfigManager.reportApplyCache(sspName, applyId, this.sspName, posId)
            return this
        }
        super.create(posId, sspName, applyId)

        val bannerView = UnifiedBannerView(BaseActivity.getActivity(), posId, this)
        this.bannerView = bannerView
        //关闭自动刷新广告
        bannerView.setRefresh(0)

        // Returns at once; the result arrives later through onADReceive or onNoAD on this
        // listener.
        bannerView.loadAD()

        return this
    }

    override fun destroy() {
        super.destroy()
        bannerView?.destroy()
        cachedView?.destroy()
    }

    override fun loadAD(container: ViewGroup, showWhenReceived: Boolean) {

        super.loadAD(container, showWhenReceived)

        // A cached banner comes first, then the one create is loading or has loaded; if neither
        // exists, the container is only bound and the request to show is kept for onADReceive.
        val view: UnifiedBannerView? = if (cachedView != null) {
            this.bindContainer(container)

            container.removeAllViews()
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            params.gravity = Gravity.CENTER

            cachedView
        } else if (bannerView != null) {
            attached = false

            this.bindContainer(container)

            // Clearing first keeps only this banner in the container, so calling loadAD again does
            // not stack views.
            container.removeAllViews()

            bannerView
        } else {
            this.bindContainer(container)
            this.showWhenReceived = showWhenReceived
            return
        }
        container.addView(view)
    }

    fun tryUseCache(): Boolean {
        // The cache is consulted only when the position is set up for preloading; otherwise create
        // loads normally.
        if (!AdConfigManager.checkIsPreload(posId, applyId)) {
            return false
        }

        val content = AdCacheManager.getCachedAd(posId, applyId, sspName, adType)
        // Only a BannerAdAdapter can supply a banner view; any other cached type is handled like a
        // miss.
        return if (content != null && content is BannerAdAdapter) {
            cachedView = content.bannerView

            status = 2
            cached = true
            attached = false
            // Sends the cached adapter's SDK callbacks to this object, so clicks and closes reach
            // this ad's hooks.
            content.adListener = this
            true
        } else {
            // On a miss the failure is reported and notified, and returning false makes create go
            // on to load a fresh banner.
            AdConfigManager.reportNoS(posId, applyId, sspName, script?.contentObj?.getReportData())
            notifyFailed()
            false
        }
    }

    override fun onADClicked() {
        Log.i(TAG, "onADClicked")
        onClick()
    }

    override fun onADCloseOverlay() {
        Log.i(TAG, "onADCloseOverlay")
    }

    override fun onADClosed() {
        Log.i(TAG, "onADClosed")
        // The container is cleared and hidden only when it holds a view; onClose runs in either
        // case.
        if (container != null && container!!.childCount > 0) {
            container?.removeAllViews()
            container?.visibility = View.GONE
        }
        onClose()
    }

    override fun onADExposure() {
        Log.i(TAG, "onADExposure")
        onShow()
    }

    override fun onADLeftApplication() {
        Log.i(TAG, "onADLeftApplication")
    }

    override fun onADOpenOverlay() {
        Log.i(TAG, "onADOpenOverlay")
    }

    override fun onADReceive() {
        if (showWhenReceived) {
            // Needed only when loadAD ran before any view existed; otherwise loadAD has already
            // added the banner.
            container?.addView(bannerView)
        }
        onLoad()
    }

    override fun onNoAD(adError: AdError?) {
        // A null error leaves both fields null, and the log then prints null for them.
        failCode = adError?.errorCode
        failMessage = adError?.errorMsg
        onFail()
        AdConfigHolder.clear()
        Log.i(
            TAG, String.format(
                "onNoAD, error code: %d, error msg: %s",
                adError?.errorCode, adError?.errorMsg
            )
        )
    }

    val TAG = "GdtBannerAd"
}
