/*
 * Shows one image-and-title ad in a host container, either from a preloaded view taken from the
 * cache or from a fresh load through AdLoader. create tries the cache first and otherwise starts
 * an asynchronous load; the load callback inflates the layout into largePicView. loadAD attaches
 * whatever is ready. If nothing has loaded yet, it stores the backup flag in loadPending, and the
 * callback then shows the view itself when that flag was true. showAdView sizes, fades in and
 * reports each display, and onClick reports a click before handing off to doClick.
 */
package app.ad.tuwen

import ad.AdView
import android.content.Context
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.ad.link.BaseAdProxy
import app.ad.slot.AdSlotListener
import app.ad.slot.DspAdSlot
import app.ad.support.AdResources
import app.ad.track.AdEventTracker
import com.android.sdk.lib.common.util.ScreenUtils
import kotlin.math.roundToInt
import selviria.ad.AdViewFactory
import selviria.ad.dsp.data.ImageAd
import selviria.ad.image.load
import selviria.ad.loader.AdLoader
import selviria.ad.preload.AdCacheManager
import selviria.ad.report.AdReporter
import selviria.ad.repository.AdConfigManager

/**
 * The proxy is its own click listener, so every view passed to showAdView routes taps to onClick.
 */
class ImageAdFrameProxy : BaseAdProxy(), View.OnClickListener {

    private var imageAd: ImageAd? = null
    private var largePicView: View? = null
    private var adLoader: AdLoader? = null
    private var context: Context? = null


    // 是否在请求中等待展示
    private var loadPending = false

    /**
     * Set only by tryApplyCache; loadAD expects its tag to hold the ImageAd it shows.
     */
    private var cachedView: View? = null

    override fun create(posId: String, sspName: String, count: Int): AdView {
        setSspName(sspName)
        setCount(count)
        setPosId(posId)
        context = AdViewFactory.app
        setShowing(false)

        // On a cache hit the method returns before super.create and creates no loader, so imageAd
        // stays null until loadAD reads it from the cached view's tag.
        if (tryApplyCache()) {
            showCachedView()
            AdConfigManager.reportApplyCache(
                sspName, count, sspId, posId
            )
            return this
        }


        super.create(posId, sspName, count)

        val adSlot = DspAdSlot(posId, sspName, count)
        adLoader = AdLoader(AdViewFactory.app)

        adLoader?.load(adSlot, object : AdSlotListener {
            override fun onAdLoaded(imageAd: ImageAd) {
                this@ImageAdFrameProxy.imageAd = imageAd

                // The landing page is set before the success callback runs, so listeners already
                // see it.
                setLandingPage(this@ImageAdFrameProxy.imageAd?.landing_page)
                loadSuccessCallback().invoke()


                this@ImageAdFrameProxy.imageAd?.let { ad ->
                    val inflater = LayoutInflater.from(context)
                    // The layout is inflated without a parent; showAdView supplies the layout
                    // params when it attaches the view.
                    largePicView = inflater.inflate(AdResources.getLayoutId(context, "link_ad_large_pic"), null, false)

                    val titleView = largePicView?.findViewById<TextView>(AdResources.idOf(context, "ad_title"))
                    val imgView = largePicView?.findViewById<ImageView>(AdResources.idOf(context, "ad_large_img"))
                    titleView?.text = ad.title
                    imgView?.load(ad.main_img)
                }

                // 如果在加载期间被调用了 loadAD，这里立刻展示
                if (loadPending) {
                    showAdView(largePicView, getContainer())
                }
            }

            override fun onError(code: Int, msg: String) {
                // The error code and message are stored before the error callback runs, so the
                // callback can read them; largePicView stays null.
                setErrorCode(code)
                setErrorMessage(msg)
                getErrorCallback().invoke()

                AdEventTracker.Events.trackError(getContainer())
            }
        })

        return this
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, backup: Boolean) {
        super.loadAD(container, backup)

        AdConfigManager.getScript(sspName, count)?.contentObj?.let {
            Log.d("AdFrameLayoutProxy", "action = AdManager start")
            AdEventTracker.Events.trackLoad(toAdData(it), container, 10)
        }

        // Old content is cleared first, so an early return below still leaves the container empty.
        container.removeAllViews()
        val view = if (cachedView != null) {
            // Restoring the ImageAd from the tag lets the show and click reports and the landing
            // page refer to the cached ad.
            imageAd = cachedView?.tag as ImageAd
            setLandingPage(imageAd?.landing_page)
            prepareContainer(container)
            cachedView
        } else {
            val ad = imageAd
            prepareContainer(container)
            // No ad yet; with backup true, the pending load callback will show largePicView in
            // getContainer().
            if (ad == null) {
                loadPending = backup
                return
            }
            largePicView
        }

        showAdView(view, container)
    }

    fun tryApplyCache(): Boolean {
        // The cache is consulted only when preloading is configured; a miss is reported and
        // returns false, so create falls through to a fresh load.
        if (AdConfigManager.checkIsPreload(sspName, count)) {
            val cached = AdCacheManager.getCache(sspName, count, sspId, getAdTypeTag())

            if (cached != null && cached is View) {
                this@ImageAdFrameProxy.cachedView = cached
                // A hit marks the proxy as cached with no reload needed, and its status becomes 2.
                setStatus(2)
                isCached = true
                needReload = false
                return true
            } else {
                AdConfigManager.reportNoS(sspName, count, sspId, getScriptConfig()?.contentObj?.reportData)
                reportLoadFailure()
            }
        }

        return false
    }

    private fun showAdView(view: View?, container: ViewGroup?) {

        container?.removeAllViews()
        view?.setOnClickListener(this)

        // Full width; height starts as wrap and may be fixed below.
        val lp = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // 先取容器高度
        val containerHeight = container?.height ?: 0

        // 实际高度（可能是 MATCH 或 WRAP 时为 0）
        var realHeight = if (containerHeight > 0) {
            // A measured height wins; otherwise the requested layout height is used, which may be
            // a size or a MATCH_PARENT or WRAP_CONTENT flag.
            containerHeight
        } else {
            container?.layoutParams?.height ?: 0
        }

        // 🔥 如果是 MATCH_PARENT（-1），尝试取父容器真实高度
        if (realHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
            // Example: measured 0, requested -1 (MATCH_PARENT), parent requests 600 px, so the ad
            // gets height 600.
            realHeight = (container?.parent as? ViewGroup)?.layoutParams?.height ?: 0
        }

        if (realHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {

            // 有 maxHeightDp 则用
            if (maxHeightDp() > 0) {
                // Example: WRAP_CONTENT with maxHeightDp 200 at density 3 gives 600 px; with no
                // max height the view keeps wrap height.
                realHeight = ScreenUtils.dpToPx(maxHeightDp()).roundToInt()
                lp.height = realHeight
            }
        } else if (realHeight > 0) {
            lp.height = realHeight
        }

        lp.gravity = Gravity.CENTER
        container?.addView(view, lp)

        val animationSet = AnimationSet(true)
        // A 400 ms fade from transparent to opaque, started after the view is attached.
        val alphaAnimation = AlphaAnimation(0f, 1f)
        alphaAnimation.duration = 400
        animationSet.addAnimation(alphaAnimation)
        view?.startAnimation(animationSet)

        // The show is reported and showCallback runs only after the view has been added to the
        // container.
        AdReporter.report(
            ssp = sspName,
            count = count,
            action = "show",
            adtype = "dsp_tuwen",
            data = imageAd?.report_data,
            codeId = imageAd?.codeId,
            response = imageAd?.response,
            planId = imageAd?.plan_id,
            request = imageAd?.request
        )
        showCallback().invoke()

        AdEventTracker.Events.trackShow(container)
    }

    override fun onClick(view: View?) {
        AdReporter.report(
            ssp = sspName,
            count = count,
            action = "click",
            adtype = "dsp_tuwen",
            data = imageAd?.report_data,
            codeId = imageAd?.codeId,
            response = imageAd?.response,
            planId = imageAd?.plan_id,
            request = imageAd?.request
        )
        // Reporting comes first; doClick then handles the click with this proxy's class and its
        // own tag.
        doClick(view, "zmdsp_zhike_tuwen", ImageAdFrameProxy::class)
    }

}
