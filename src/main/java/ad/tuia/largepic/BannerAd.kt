/*
 * Shows a large-picture ad in a caller-supplied container, taking it from a cached result or from
 * a fresh AdLoader request. create picks the source and starts the request. loadAD later attaches
 * whichever result is available, or records showWhenReady so the load callback can render once the
 * ad arrives. Both paths end in renderNativeAd, which sizes and adds the view, fades it in,
 * reports the show and wires click reporting.
 */
package ad.tuia.largepic

import ad.AdView
import ad.tuia.core.AdViewHolder
import ad.tuia.model.AdListener
import ad.tuia.model.AdResult
import app.ad.support.DisplayUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.FrameLayout
import selviria.ad.loader.AdLoader

class BannerAd : AdViewHolder() {

    private var cachedAd: AdResult? = null
    /**
     * Filled by onAdLoaded; loadAD falls back to it, together with adView, when no cached ad
     * exists.
     */
    private var pendingAd: AdResult? = null
    private var adView: View? = null
    /**
     * Set by loadAD when it runs before any ad has arrived; onAdLoaded reads it to decide whether
     * to render at once.
     */
    private var showWhenReady = false

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        this.sspName = sspName
        this.adType = adType
        this.posId = posId
        isAutoLoad = false

        cachedAd = loadCachedAd() as AdResult?
        if (cachedAd != null) {
            onCachedAdFound()
            showCachedAd()
            return this
        }

        super.create(posId, sspName, adType)
        AdLoader.load(posId, object : AdListener {
            override fun onAdLoaded(result: AdResult) {
                pendingAd = result
                // The view is built as soon as the ad arrives, so loadAD can reuse it instead of
                // binding again.
                adView = LargePicViewBinder.createView(result)
                onShowCallback.invoke()
                if (showWhenReady) {
                    container?.removeAllViews()
                    renderNativeAd(result, adView, container)
                }
            }

            override fun onError(code: Int, msg: String) {
                errorCode = code
                errorMessage = "TuiaSdkAd onFailedToReceiveAd $msg"
                onFailCallback.invoke()
                checkAdReady()
            }
        })
        return this
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, showWhenReady: Boolean) {
        super.loadAD(container, showWhenReady)
        startAdPlayback(9)

        val result = cachedAd
        val view: View?
        val adResult: AdResult?
        if (result != null) {
            adResult = result
            prepareContainer(container)
            // create keeps no view for a cached ad, so one is bound here.
            view = LargePicViewBinder.createView(result)
        } else {
            adResult = pendingAd
            prepareContainer(container)
            // With no ad yet, nothing is rendered here; onAdLoaded renders later only when
            // showWhenReady was true.
            if (adResult == null) {
                this.showWhenReady = showWhenReady
                return
            }
            view = adView
        }
        renderNativeAd(adResult, view, container)
    }

    private fun renderNativeAd(result: AdResult, view: View?, container: ViewGroup?) {
        container?.removeAllViews()
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        // Measured height first, then the layout height; MATCH_PARENT falls back to the parent's layout height
        var height: Int
        if ((container?.height ?: 0) > 0) {
            height = container?.height ?: 0
        } else {
            height = container?.layoutParams?.height ?: 0
            if (height == FrameLayout.LayoutParams.MATCH_PARENT) {
                val parent = container?.parent as? ViewGroup
                parent?.layoutParams?.let { height = it.height }
            }
        }
        // For example, a container height of 0 with layout height MATCH_PARENT and a parent layout
        // height of 600 gives params.height 600. A WRAP_CONTENT result uses maxAdHeight through
        // DisplayUtils.toPx. Any other non-positive value keeps WRAP_CONTENT.
        if (height == FrameLayout.LayoutParams.WRAP_CONTENT) {
            if (maxAdHeight > 0) {
                params.height = DisplayUtils.toPx(maxAdHeight)
            }
        } else if (height > 0) {
            params.height = height
        }
        params.gravity = Gravity.CENTER
        container?.addView(view, params)

        val animation = AnimationSet(true)
        val fadeIn = AlphaAnimation(0f, 1f)
        fadeIn.duration = 400
        animation.addAnimation(fadeIn)
        view?.startAnimation(animation)

        // Show reporting, loader registration and the exposure callback run on every call of this
        // method.
        result.reportShow()
        registerLoader()
        onExposureCallback.invoke()
        // A click reports both click and dismiss, then runs checkAdReady after the click callback.
        view?.setOnClickListener {
            result.reportClick()
            result.reportDismiss()
            onClickCallback.invoke()
            checkAdReady()
        }
    }
}
