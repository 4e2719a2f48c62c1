/*
 * Gets one Kuaishou native feed ad, from a preload cache or through the SDK's loadNativeAd, and
 * renders it into a host container. create() picks the source. loadAD() either renders the ad
 * already held or asks for one; on a re-render it sets pendingRender, so onNativeAdLoad renders
 * into currentScene once data arrives. Rendering uses the host's own child views when the
 * container has any, and otherwise inflates a default layout. Both paths end in bindAdViews, which
 * finds views by resource name, fills text and images, registers click views with the SDK and
 * handles video, single-image or multi-image material.
 */
package ad.kuaishou.feed

import ad.kuaishou.support.ResUtil
import ad.kuaishou.tracker.AdEventTracker

import ad.AdView

import android.content.DialogInterface
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.kwad.sdk.api.KsAdVideoPlayConfig
import com.kwad.sdk.api.KsAppDownloadListener
import com.kwad.sdk.api.KsLoadManager
import com.kwad.sdk.api.KsNativeAd
import com.kwad.sdk.api.KsScene

import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.util.ProgressTimer
import selviria.ad.util.load
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

/**
 * 快手原生广告视图
 */
class KsNativeAdView : BaseAdView() {
    /**
     * Set by a cache hit or a successful load. bindAdViews reads this field as well as its
     * parameter for the icon URL, images, the video view and interaction registration, so the two
     * must be the same ad.
     */
    private var nativeAd: KsNativeAd? = null
    /**
     * Set only in loadAD when no ad is held yet. It makes the load callback render and animate
     * currentScene itself.
     */
    private var pendingRender = false
    /**
     * Never reset, so showCallback and the show tracking fire at most once per instance, even
     * across re-renders.
     */
    private var hasShown = false

    // 进度计时器
    val progressTimer = ProgressTimer()

    override fun create(posId: String, sspName: String, adType: Int): AdView {
        mSspName = sspName
        mAdType = adType
        this.posId = posId
        isRequesting = false
        // When preload is configured but the cache misses, isPreloaded has already called
        // loadNewAd before returning false, and this branch then makes its own SDK request as
        // well.
        if (isPreloaded()) {
            applyCache()
            AdConfigManager.reportApplyCache(sspName, adType, mSspName, posId)
        } else {
            super.create(posId, sspName, adType)
            // toLong throws NumberFormatException if posId is not purely numeric.
            val builder = KsScene.Builder(posId.toLong())
            val scene = builder.build()
            // Only one ad is asked for, which is why the load callback reads index 0.
            scene.setAdNum(1)
            val width = adWidth()
            scene.setWidth(width.toInt())
            val height = adHeight()
            scene.setHeight(height.toInt())
            val loadManager = KsSdkManager.KsLoadManagerHolder.loadManager()
            // If the holder gives no manager, no request is made and neither the success nor the
            // failure callback ever fires.
            loadManager?.loadNativeAd(scene, object : KsLoadManager.NativeAdListener {
                override fun onError(code: Int, msg: String) {
                    errorCode = code
                    errorMsg = msg
                    loadFailCallback()
                }

                override fun onNativeAdLoad(ksNativeAdList: List<KsNativeAd>?) {
                    // A null or empty list counts as a failure with code -404, so callers see one
                    // failure path either way.
                    if (ksNativeAdList.isNullOrEmpty()) {
                        errorCode = -404
                        errorMsg = "广告数据为空"
                        loadFailCallback()
                        return
                    }
                    isLoading = false
                    val ad = ksNativeAdList[0]
                    nativeAd = ad
                    loadSuccessCallback()

                    // If currentScene is null the render is skipped; playShowAnimation tolerates
                    // null.
                    if (pendingRender) {
                        currentScene?.let { renderAd(ad, it) }
                        playShowAnimation(currentScene)
                    }
                }
            })
        }
        return this
    }

    /**
     * Stopping the timer keeps it from updating the countdown view after teardown.
     */
    override fun destroy() {
        progressTimer.stop()
    }

    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, isReRender: Boolean) {
        // With an ad in hand it renders at once. Otherwise it requests one, and isReRender decides
        // whether the arrival triggers rendering.
        super.loadAD(container, isReRender)
        nativeAd?.let {
            renderAd(it, container)
        } ?: run {
            loadAdInto(container)
            pendingRender = isReRender
        }
    }

    /**
     * Returns true only when preload is configured and the cache holds a KsNativeAd. A hit marks
     * the view as loaded with adState 2, so no request is made.
     */
    private fun isPreloaded(): Boolean {
        if (AdConfigManager.checkIsPreload(posId, adType)) {
            val cachedAd = AdCacheManager.getCachedAd(posId, adType, mSspName, requestKey)
            if (cachedAd is KsNativeAd) {
                nativeAd = cachedAd
                adState = 2
                isLoaded = true
                isLoading = false
                return true
            }
            // Reports the miss with the current script's report data before starting a fresh load.
            AdConfigManager.reportNoS(posId, adType, mSspName, currentScript?.contentObj?.reportData)
            loadNewAd()
        }
        return false
    }


    /**
     * Fades the view from half to full opacity over 300 ms; a null view is a no-op.
     */
    private fun playShowAnimation(view: View?) {
        val mAnimationSet = AnimationSet(true)
        val mAnimation = AlphaAnimation(0.5f, 1f)
        mAnimation.duration = 300
        mAnimationSet.addAnimation(mAnimation)
        view?.startAnimation(mAnimationSet)
    }

    /**
     * 收集需要绑定的点击View
     */
    private fun collectClickViews(container: ViewGroup, clickList: MutableList<View?>) {
        // Depth-first walk. Any view whose click tag is true is added, and groups are both checked
        // and descended into. Views already in clickList are added again, so the list may hold
        // duplicates (a tagged close button, for example).
        val childCount = container.childCount
        for (i in 0..<childCount) {
            val child = container.getChildAt(i)
            if (child is ViewGroup) {
                if (child.getTag(ResUtil.getId(container.context, "ad_self_render_click")) == true) {
                    clickList.add(child)
                }
                collectClickViews(child, clickList)
            } else {
                if (child.getTag(ResUtil.getId(container.context, "ad_self_render_click")) == true) {
                    clickList.add(child)
                }
            }
        }
    }

    /**
     * 绑定下载状态监听器
     */
    private fun bindDownloadStatus(button: TextView) {
        // Maps SDK download states to button labels. Idle restores the action text, and progress
        // 42 shows as "42/100". A failed download leaves the last label in place.
        val downloadListener = object : KsAppDownloadListener {
            override fun onIdle() {
                button.text = nativeAd?.actionDescription
            }

            override fun onDownloadStarted() {
                button.text = "开始下载"
            }

            override fun onProgressUpdate(progress: Int) {
                button.text = String.format("%s/100", progress)
            }

            override fun onDownloadFinished() {
                button.text = "立即安装"
            }

            override fun onDownloadFailed() {}

            override fun onInstalled() {
                button.text = "立即打开"
            }
        }

        // Registered on the field, not on a parameter, so it follows whichever ad is currently
        // held.
        nativeAd?.setDownloadListener(downloadListener)
    }


    /**
     * 渲染广告方法
     */
    private fun renderAd(nativeAd: KsNativeAd, container: ViewGroup) {
        // 1. 检查是否需要使用默认布局
        if (container.childCount == 0) {
            // A container with no children has no host layout to bind to, so a default layout is
            // built instead.
            renderDefaultAd(nativeAd, container)
            return
        }

        // 2. 收集自定义布局中的关键View
        val selfDataMapObject = container.getTag(ResUtil.getId(container.context, "ad_self_render_click_views"))
        // The tag is expected to be a list of view ids. Non-Int entries and ids not found are
        // skipped. Found views get the click tag, so collectClickViews picks them up later in
        // bindAdViews.
        val selfDataMap = selfDataMapObject as? List<*>
        selfDataMap?.let {
            for (viewId in it) {
                if (viewId is Int) {
                    val view = container.findViewById<View>(viewId)
                    view?.setTag(ResUtil.getId(container.context, "ad_self_render_click"), true)
                }
            }
        }

        bindAdViews(nativeAd, container)
    }

    /**
     * 渲染默认广告布局
     */
    private fun renderDefaultAd(nativeAd: KsNativeAd, container: ViewGroup) {
        // Clears any previous content so repeated renders do not stack layouts.
        container.removeAllViews()

        // Inflated without attaching, so that binding happens before the view is added at the end.
        val defaultView = LayoutInflater.from(container.context)
            .inflate(ResUtil.getLayoutId(container.context, "ad_default_self_render"), container, false)

        val parentView = defaultView.findViewById<ViewGroup>(ResUtil.getId(container.context, "ad_self_render_parent"))

        val okBtn = defaultView.findViewById<TextView>(ResUtil.getId(container.context, "ad_self_ok"))
        val noBtn = defaultView.findViewById<TextView>(ResUtil.getId(container.context, "ad_self_no"))
        // The OK button takes part in SDK click handling through the tag, not through its own
        // listener.
        okBtn.setTag(ResUtil.getId(container.context, "ad_self_render_click"), true)

        // The decline button clears the container and then reports the close.
        noBtn.setOnClickListener { v: View? ->
            container.removeAllViews()
            closeCallback()
        }

        // 从容器中收集需要绑定点击的View
        val selfDataMapObject = container.getTag(ResUtil.getId(container.context, "ad_self_render_click_views"))
        val selfDataMap = selfDataMapObject as? List<*>
        selfDataMap?.let {
            for (viewId in it) {
                if (viewId is Int) {
                    val view = container.findViewById<View?>(viewId)
                    view?.setTag(ResUtil.getId(container.context, "ad_self_render_click"), true)
                }
            }
        }

        // Binds into the inner parent view; the whole default view is attached only after binding.
        bindAdViews(nativeAd, parentView)
        container.addView(defaultView)
    }

    /**
     * 绑定广告数据到视图
     */
    private fun bindAdViews(nativeAd: KsNativeAd, container: ViewGroup) {
        // 1. 处理广告容器布局参数
        val parentContainerObject = (container.parent as View).getTag(ResUtil.getId(container.context, "ad_self_render_parent"))
        if (parentContainerObject == 1) {
            val parentContainer = container.parent
            if (parentContainer is ViewGroup) {
                val parentParams = parentContainer.layoutParams
                container.id = parentContainer.id
                parentContainer.removeView(container)

                val parentParentContainer = parentContainer.parent
                if (parentParentContainer is ViewGroup) {
                    val index = parentParentContainer.indexOfChild(parentContainer)
                    parentParentContainer.removeView(parentContainer)
                    parentParentContainer.addView(container, index, parentParams)
                }
            }
        }

        // 2. 获取素材类型
        val materialType = nativeAd.materialType
        // Gathers the views the SDK should treat as ad clicks; registered below.
        val clickList: MutableList<View?> = ArrayList<View?>()

        // 3. 绑定各种广告元素
        val adIcon = container.findViewById<ImageView?>(ResUtil.getId(container.context, "ad_self_render_icon"))
        if (adIcon != null) {
            adIcon.visibility = View.VISIBLE
            clickList.add(adIcon)
        }

        val adTitle = container.findViewById<TextView?>(ResUtil.getId(container.context, "ad_self_render_title"))
        if (adTitle != null) {
            adTitle.visibility = View.VISIBLE
            clickList.add(adTitle)
        }

        val adDesc = container.findViewById<TextView?>(ResUtil.getId(container.context, "ad_self_render_desc"))
        if (adDesc != null) {
            adDesc.visibility = View.VISIBLE
            clickList.add(adDesc)
        }


        val adView = container.findViewById<FrameLayout?>(ResUtil.getId(container.context, "ad_self_render_media"))
        if (adView != null) {
            adView.visibility = View.VISIBLE
            clickList.add(adView)
        }

        val adTimer = container.findViewById<TextView?>(ResUtil.getId(container.context, "ad_self_render_media_count"))
        if (adTimer != null) {
            adTimer.visibility = View.VISIBLE
        }

        val adButton = container.findViewById<TextView?>(ResUtil.getId(container.context, "ad_self_render_button"))
        if (adButton != null) {
            adButton.visibility = View.VISIBLE
            clickList.add(adButton)
        }

        val adClose = container.findViewById<TextView?>(ResUtil.getId(container.context, "ad_self_render_close"))
        if (adClose != null) {
            adClose.visibility = View.VISIBLE
        }


        // 关闭按钮若被标记为点击View则加入点击列表，否则设置关闭处理
        if (adClose?.getTag(ResUtil.getId(container.context, "ad_self_render_click")) == true) {
            clickList.add(adClose)
        } else {
            // An untagged close button reports the close first and then empties the container.
            adClose?.setOnClickListener {
                closeCallback()
                container.removeAllViews()
            }
        }

        // 4. 绑定广告数据
        val interactionType = nativeAd.interactionType
        adButton?.setText(nativeAd.actionDescription)
        adDesc?.setText(nativeAd.adDescription)
        // A null or empty icon URL hides the icon but keeps its space.
        if (TextUtils.isEmpty(this.nativeAd?.appIconUrl)) {
            adIcon?.visibility = View.INVISIBLE
        } else {
            adIcon?.let {
                it.visibility = View.VISIBLE
                Glide.with(AdViewFactory.app)
                    .load(this.nativeAd?.appIconUrl)
                    .into(it)
            }
        }

        // Not null-checked, so every bound layout must contain the logo view.
        val adLabel = container.findViewById<ImageView>(ResUtil.getId(container.context, "ad_self_render_logo"))
        adLabel.setImageResource(ResUtil.getDrawableId(container.context, "ksad_ad_label_gray2"))
        adLabel.setBackgroundColor(Color.WHITE)

        // 处理下载类广告
        if (interactionType == 2) {
            adTitle?.visibility = View.INVISIBLE
            adButton?.let { bindDownloadStatus(it) }
        } else {
            adTitle?.visibility = View.VISIBLE
            adTitle?.setText(nativeAd.appName)
        }

        // 准备视频播放区域
        adView?.removeAllViews()
        val mImg1View = container.findViewById<ImageView?>(ResUtil.getId(container.context, "ad_self_render_image1"))
        if (mImg1View != null) {
            clickList.add(mImg1View)
        }

        // Adds tagged views after the fixed ones, including those tagged earlier from the
        // container's id list.
        collectClickViews(container, clickList)

        // 5. 注册交互监听
        this.nativeAd?.registerViewForInteraction(container, clickList, object : KsNativeAd.AdInteractionListener {
            // Every click with a non-null ad is reported and tracked; there is no de-duplication.
            override fun onAdClicked(view: View, element: KsNativeAd?) {
                element?.let {
                    clickCallback()
                    AdEventTracker.trackClick(container)
                }
            }

            override fun onAdShow(ad: KsNativeAd?) {
                ad?.let {
                    if (!hasShown) {
                        hasShown = true
                        showCallback()
                        AdEventTracker.trackShow(container)
                    }
                }
            }

            override fun onDownloadTipsDialogShow() {}

            override fun onDownloadTipsDialogDismiss() {}

            override fun handleDownloadDialog(clickListener: DialogInterface.OnClickListener?): Boolean {
                return false
            }
        })

        // 6. 处理不同类型广告素材
        when (materialType) {
            1 -> {
                // 视频广告
                val ksAdVideoView = this.nativeAd?.getVideoView(container.context, KsAdVideoPlayConfig.Builder().videoSoundEnable(false).build())
                val parentView = ksAdVideoView?.parent

                // A view that already has a parent cannot be added again, so the old parent is
                // emptied, which removes any siblings too.
                if (parentView is ViewGroup) {
                    parentView.removeAllViews()
                }

                // The video is attached only when the layout has a media frame.
                ksAdVideoView?.takeIf { adView != null }?.let {
                    adView!!.addView(it)
                }

                progressTimer.setTimerView(adTimer)
                // The duration is multiplied by 1000 before the timer starts, so 15 becomes 15000.
                progressTimer.start(nativeAd.videoDuration * 1000)

                // Start resets the countdown, shows it and hides close. Completion and error both
                // swap back to showing close, but only completion stops the timer.
                nativeAd.setVideoPlayListener(object : KsNativeAd.VideoPlayListener {
                    override fun onVideoPlayStart() {
                        progressTimer.reset()
                        adTimer?.visibility = View.VISIBLE
                        adClose?.visibility = View.GONE
                    }

                    override fun onVideoPlayError(errorCode: Int, extra: Int) {
                        adTimer?.visibility = View.GONE
                        adClose?.visibility = View.VISIBLE
                    }

                    override fun onVideoPlayComplete() {
                        progressTimer.stop()
                        adTimer?.visibility = View.GONE
                        adClose?.visibility = View.VISIBLE
                    }
                })
            }

            2 -> {
                // 图片广告
                mImg1View?.visibility = View.GONE

                // The emptiness check uses the parameter's list while the image is read from the
                // field.
                val ksImages = nativeAd.getImageList()
                if (!ksImages.isNullOrEmpty()) {
                    val ksImage = this.nativeAd?.imageList?.get(0)
                    // Image 1 stays hidden unless the first image is valid; the media frame and
                    // countdown are hidden for image ads.
                    if (ksImage != null && ksImage.isValid) {
                        mImg1View?.visibility = View.VISIBLE
                        mImg1View?.load(ksImage.imageUrl)
                    }
                }
                adView?.visibility = View.GONE
                adTimer?.visibility = View.GONE
            }

            3 -> {
                // 多图广告

                this.nativeAd?.imageList?.forEachIndexed { index, image ->
                    if (image != null && image.isValid) {
                        when (index) {
                            0 -> container.findViewById<ImageView?>(ResUtil.getId(container.context, "ad_self_render_image1"))
                                ?.let {
                                    it.visibility = View.VISIBLE
                                    Glide.with(container.context)
                                        .load(image.imageUrl)
                                        .into(it)
                                }

                            1 -> container.findViewById<ImageView?>(ResUtil.getId(container.context, "ad_self_render_image2"))
                                ?.let {
                                    it.visibility = View.VISIBLE
                                    Glide.with(container.context)
                                        .load(image.imageUrl)
                                        .into(it)
                                }

                            2 -> container.findViewById<ImageView?>(ResUtil.getId(container.context, "ad_self_render_image3"))
                                ?.let {
                                    it.visibility = View.VISIBLE
                                    Glide.with(container.context)
                                        .load(image.imageUrl)
                                        .into(it)
                                }
                        }
                    }
                }
            }
        }
    }
}
