/*
 * Shows a single large-image ad in one of two ways: LargePicAd renders it into a caller's
 * container and LargePicDialogAd shows it in a LargePicDialog. Both first try loadCachedAd in
 * create, and a cached ad is shown at once with no network load. Otherwise the load listener
 * stores the result as pending data. loadAD prefers cached over pending data; when neither exists,
 * it requests the ad and sets a flag so the listener renders or shows it on arrival. In
 * LargePicAd, views tagged as click targets are collected, and each gets a listener that reports
 * the click and fires the click callback.
 */
package ad.tuia.largepic

import ad.AdView
import ad.tuia.base.AdViewHolder
import ad.tuia.data.AdData
import ad.tuia.data.AdLoadListener
import ad.tuia.support.AdResources
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import selviria.ad.image.load
import selviria.ad.loader.AdLoader
import adapter.tuia.data.AdDataBean
import app.ad.support.AdLogger
import android.app.Activity
import com.android.sdk.lib.common.BaseActivity
import selviria.ad.dialog.LargePicDialog
import selviria.ad.manager.AdManager

class LargePicAd : AdViewHolder() {

    /**
     * Filled by the load listener in create; loadAD uses it only when cachedAd is null.
     */
    private var pendingAd: AdData? = null
    /**
     * Set once in create from loadCachedAd; when non-null, create never starts a network load, so
     * pendingAd stays null.
     */
    private var cachedAd: AdData? = null
    /**
     * Stored only when loadAD ran before any ad existed; onLoaded reads it to render late into the
     * container.
     */
    private var needsRefresh = false
    private var adView: View? = null

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        mSspName = sspName
        mAdType = adType
        mPosId = posId
        isLoading = false

        cachedAd = loadCachedAd() as AdData?
        if (cachedAd != null) {
            prepareCachedAd()
            showCachedAd()
            return this
        }

        super.create(posId, sspName, adType)

        AdLoader.load(posId, object : AdLoadListener {
            override fun onLoaded(result: AdData) {
                pendingAd = result
                adView = LargePicViewBinder.createView(result)
                onLoadedCallback()
                // loadAD asked for a render before the ad arrived, so it is rendered into the
                // container now.
                if (needsRefresh) {
                    // Renders only if the holder's container is set; otherwise the ad waits in
                    // pendingAd for the next loadAD.
                    pendingAd?.let { ad -> container?.let { root -> renderAd(ad, root) } }
                }
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                mErrorCode = errorCode
                mErrorMessage = "TuiaSdkAd onFailedToReceiveAd $errorMsg"
                onFailedCallback()
                checkAdReady()
            }
        })
        return this
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, needsRefresh: Boolean) {
        super.loadAD(container, needsRefresh)
        startAdPlayback(9)
        // A cached ad wins over a freshly loaded one, matching the early return in create.
        val ad = cachedAd ?: pendingAd
        if (ad != null) {
            renderAd(ad, container)
        } else {
            requestAd(container)
            // Only this branch sets the flag, so an ad arriving later is rendered only when the
            // caller asked for it.
            this.needsRefresh = needsRefresh
        }
    }

    /**
     * Depth-first walk. A tagged ViewGroup is added and its children are still searched, so a
     * tagged button inside a tagged row yields both. Only a Boolean true tag counts; views with no
     * tag are skipped.
     */
    private fun collectClickViews(root: ViewGroup, out: MutableList<View>) {
        val childCount = root.childCount
        for (i in 0 until childCount) {
            val child = root.getChildAt(i)
            if (child is ViewGroup) {
                if (child.getTag(AdResources.getId(root.context, "ad_self_render_click")) == true) {
                    out.add(child)
                }
                collectClickViews(child, out)
            } else if (child.getTag(AdResources.getId(root.context, "ad_self_render_click")) == true) {
                out.add(child)
            }
        }
    }

    /**
     * 渲染广告到容器中
     */
    private fun renderAd(ad: AdData, container: ViewGroup) {
        // An empty container gets the default template; otherwise the caller's own layout is bound
        // as it stands.
        if (container.childCount == 0) {
            inflateDefaultTemplate(ad, container)
        } else {
            // Ids listed in this tag are marked as click views before binding. A tag that is not a
            // List, non-Int entries and ids not found are all skipped.
            val clickIds = container.getTag(AdResources.getId(container.context, "ad_self_render_click_views")) as? List<*>
            clickIds?.forEach { idObj ->
                if (idObj is Int) {
                    container.findViewById<View>(idObj)?.setTag(AdResources.getId(container.context, "ad_self_render_click"), true)
                }
            }
            bindViews(ad, container)
        }
    }

    /**
     * 添加默认的渲染视图
     * 当[container]子View为0时，使用默认视图渲染广告
     */
    private fun inflateDefaultTemplate(ad: AdData, container: ViewGroup) {
        container.removeAllViews()
        val defaultView = LayoutInflater.from(container.context).inflate(
                AdResources.getLayoutId(container.context, "tuia_ad_default_self_render"),
                container, false
        )

        val parentLayout = defaultView.findViewById<ViewGroup>(AdResources.getId(container.context, "ad_self_render_parent"))
        val testAction = defaultView.findViewById<TextView>(AdResources.getId(container.context, "ad_self_ok"))
        val skipButton = defaultView.findViewById<TextView>(AdResources.getId(container.context, "ad_self_no"))

        // The OK text is tagged so collectClickViews turns it into an ad click; the skip text
        // instead clears the container and reports a close.
        testAction.setTag(AdResources.getId(container.context, "ad_self_render_click"), true)
        skipButton.setOnClickListener {
            container.removeAllViews()
            onCloseCallback()
        }

        val clickIds = container.getTag(AdResources.getId(container.context, "ad_self_render_click_views")) as? List<*>
        clickIds?.forEach { idObj ->
            if (idObj is Int) {
                container.findViewById<View>(idObj)?.setTag(AdResources.getId(container.context, "ad_self_render_click"), true)
            }
        }

        // Binds into the template's inner parent layout rather than the whole inflated view.
        bindViews(ad, parentLayout)

        container.addView(defaultView)
    }

    /**
     * 为根布局中的各控件赋值并设置点击事件
     */
    private fun bindViews(ad: AdData, root: ViewGroup) {
        // 如果自渲染容器已被包裹，将其移至原位置
        val parent = root.parent as View
        // Unwraps root when its parent carries tag value 1. Root takes the wrapper's id and layout
        // params and its index in the wrapper's parent. Example: outer > wrapper(id X, index 2) >
        // root becomes outer > root(id X, index 2).
        if (parent.getTag(AdResources.getId(root.context, "ad_self_render_parent")) == 1) {
            val grandParentGroup = root.parent as? ViewGroup
            if (grandParentGroup != null) {
                val layoutParams = grandParentGroup.layoutParams
                root.id = grandParentGroup.id

                grandParentGroup.removeView(root)

                val greatGrandParent = grandParentGroup.parent as? ViewGroup
                if (greatGrandParent != null) {
                    val idx = greatGrandParent.indexOfChild(grandParentGroup)
                    greatGrandParent.removeView(grandParentGroup)
                    greatGrandParent.addView(root, idx, layoutParams)
                }
            }
        }

        // Title, desc, button and image join the click list when present; collectClickViews then
        // appends tagged views. A view reached both ways just gets its listener set twice, and the
        // later one replaces the first.
        val clickViews = mutableListOf<View>()
        val icon: ImageView? = root.findViewById(AdResources.getId(root.context, "ad_self_render_icon"))
        val title: TextView? = root.findViewById<TextView?>(AdResources.getId(root.context, "ad_self_render_title"))?.also { clickViews.add(it) }
        val desc: TextView? = root.findViewById<TextView?>(AdResources.getId(root.context, "ad_self_render_desc"))?.also { clickViews.add(it) }
        val mediaContainer: FrameLayout? = root.findViewById(AdResources.getId(root.context, "ad_self_render_media"))
        val nativeAdMediaCount: TextView? = root.findViewById(AdResources.getId(root.context, "ad_self_render_media_count"))
        val adButton: TextView? = root.findViewById<TextView?>(AdResources.getId(root.context, "ad_self_render_button"))?.also { clickViews.add(it) }
        val closeButton = root.findViewById<TextView>(AdResources.getId(root.context, "ad_self_render_close"))
        // A tagged close button counts as an ad click; an untagged one reports a close and empties
        // root.
        if (closeButton.getTag(AdResources.getId(root.context, "ad_self_render_click")) == true) {
            clickViews.add(closeButton)
        } else {
            closeButton.setOnClickListener {
                onCloseCallback()
                root.removeAllViews()
            }
        }

        // logo iv
        val logo: ImageView? = root.findViewById(AdResources.getId(root.context, "ad_self_render_logo"))
        logo?.let {
            it.setImageResource(AdResources.getDrawableId(it.context, "fox_ad_icon"))
            it.setBackgroundColor(Color.TRANSPARENT)
        }
        val imageView: ImageView? = root.findViewById<ImageView?>(AdResources.getId(root.context, "ad_self_render_image1"))?.also { clickViews.add(it) }

        collectClickViews(root, clickViews)

        imageView?.let {
            it.load(ad.getImageUrl())
        }
        title?.text = ad.getTitle()
        desc?.text = ad.getDesc()
        // The button label is fixed and does not come from the ad data.
        adButton?.text = "查看详情"

        // Fires before the click listeners below are attached.
        onRenderedCallback()

        // Each click reports the click and notifies the ad data, then fires the holder's click
        // callback.
        clickViews.forEach { view ->
            view.setOnClickListener {
                ad.reportClick()
                ad.notifyClicked()
                onClickCallback()
            }
        }
    }

}

/**
 * Follows the same cached-or-pending flow as LargePicAd but loads through AdManager and shows the
 * data in a dialog instead of a container.
 */
class LargePicDialogAd : adapter.tuia.base.AdLoader() {

    private var cachedData: AdDataBean? = null
    private var pendingData: AdDataBean? = null
    private var adView: View? = null
    private var dialog: LargePicDialog? = null
    /**
     * Set by loadAD when no data existed yet; read by onAdLoaded to show the dialog on arrival.
     */
    private var shouldShowDialog = false

    override fun create(posId: String, sspName: String, adIndex: Int): AdView {
        setSspName(sspName)
        setAdIndex(adIndex)
        setPosId(posId)
        setCacheEnabled(false)

        // With cached data, readiness is signalled and create returns before any load starts.
        cachedData = loadCachedAd() as AdDataBean?
        if (cachedData != null) {
            notifyReady()
            showCachedAd()
            return this
        }
        super.create(posId, sspName, adIndex)
        AdManager.loadAd(posId, object : adapter.tuia.data.AdLoadListener {
            override fun onAdLoaded(adData: AdDataBean) {
                pendingData = adData
                adView = LargePicViewBinder.createView(adData)
                onLoaded.invoke()
                if (shouldShowDialog) {
                    showDialog(adData)
                }
            }

            override fun onError(sdkId: Int, msg: String) {
                errorCode = sdkId
                errorMessage = "TuiaSdkAd onFailedToReceiveAd $msg"
                // Unlike LargePicAd, failure only sets the error and fires onLoadFailed.
                onLoadFailed.invoke()
            }
        })
        return this
    }

    override fun destroy() {
        super.destroy()
        // Cleared so that a later showDialog builds a new dialog.
        dialog?.cancel()
        dialog = null
    }

    // Shows the dialog at once if data is available, otherwise requests it and shows it on arrival when asked to
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, immediate: Boolean) {
        super.loadAD(container, immediate)
        val adData = cachedData ?: pendingData
        if (adData != null) {
            showDialog(adData)
        } else {
            requestAd(container)
            shouldShowDialog = immediate
        }
    }

    private fun showDialog(adData: AdDataBean) {
        // Prefers the container's Activity, then BaseActivity.getContext(). With neither, it logs
        // and returns, and nothing shows this data later.
        val activity: Activity? = (getContainer()?.context as? Activity) ?: BaseActivity.getContext()
        if (activity == null) {
            AdLogger.tag("LinkInterstitialAd").log("no Activity attach")
            return
        }

        // Built once and reused, so its listener keeps the adData from the first call even if
        // later calls pass different data.
        if (dialog == null) {
            dialog = LargePicDialog(activity, adData, object : LargePicDialog.Listener {
                override fun onClose() {
                    onDialogClose.invoke()
                }

                override fun onShow(view: ViewGroup) {
                    adData.reportExposure()
                    onDialogShow.invoke()
                }

                override fun onClick(view: View) {
                    adData.reportClick()
                    adData.reportDownload()
                    onDialogClick.invoke()
                }
            })
        }

        // Shown only when not already showing and the Activity is not finishing, so repeated calls
        // do not stack dialogs.
        dialog?.takeIf { !it.isShowing && !activity.isFinishing }?.show()
    }
}
