/*
 * Loads a GDT native unified ad and shows it as an interstitial inside a container that the caller
 * supplies. The ad is drawn either into the caller's own self-render views or into an inflated
 * default template. create first tries the preload cache through tryLoadCachedAd; on a miss it
 * starts an SDK request, whose listener keeps the first returned item in nativeAd and renders it
 * at once when pendingShow is set. loadAD renders whichever ad is already held, preferring
 * cachedAd, or requests one and records whether to show it on arrival. bindAdViews wraps the
 * layout in a NativeAdContainer, fills views by ad pattern type, and routes SDK exposure, click,
 * status and video events into the base-class callbacks and videoTracker.
 */
package adapter.gdt.interstitial

import ad.AdView
import app.ad.support.AdLogger
import adapter.gdt.support.ResourceHelper
import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.qq.e.ads.cfg.VideoOption
import com.qq.e.ads.nativ.MediaView
import com.qq.e.ads.nativ.NativeADEventListener
import com.qq.e.ads.nativ.NativeADMediaListener
import com.qq.e.ads.nativ.NativeADUnifiedListener
import com.qq.e.ads.nativ.NativeUnifiedAD
import com.qq.e.ads.nativ.NativeUnifiedADData
import com.qq.e.ads.nativ.widget.NativeAdContainer
import com.qq.e.comm.util.AdError
import selviria.ad.AdViewFactory
import selviria.ad.base.BaseAdView
import selviria.ad.util.ImageLoader
import selviria.ad.util.ProgressTimer
import selviria.ad.preload.AdCacheManager
import selviria.ad.repository.AdConfigManager

class GdtInterstitialAd: BaseAdView() {

    /**
     * Ad from the network request made in create; loadAD falls back to it only when cachedAd is
     * null.
     */
    var nativeAd: NativeUnifiedADData? = null

    // Preload support
    var cachedAd: NativeUnifiedADData? = null
    /**
     * Set by loadAD when no ad was ready; onADLoaded reads it to render as soon as data arrives,
     * using the container held by the base class.
     */
    var pendingShow: Boolean = false

    // 视频播放计时
    val videoTracker = ProgressTimer()

    /**
     * The cache path returns early after reporting the cache use, so no SDK request is built;
     * otherwise this sets up the request and returns this before any data arrives.
     */
    override fun create(posId: String, sspName: String, requestType: Int): AdView {
        super.create(posId, sspName, requestType)
        isShown = false
        if (tryLoadCachedAd()) {
            AdConfigManager.reportApplyCache(sspName, requestType, this.sspName, posId)
            return this
        }
        val nativeUnifiedAD = NativeUnifiedAD(AdViewFactory.app, posId, object :
            NativeADUnifiedListener {
            override fun onADLoaded(dataList: MutableList<NativeUnifiedADData>?) {
                AdLogger.getLogger("GdtSdkAd2")
                    .log("onADLoaded : ${dataList?.size ?: 0}")
                // A null or empty list counts as a failure with code -404, so onLoadedCallback
                // never fires for it.
                if (dataList.isNullOrEmpty()) {
                    errorCode = -404
                    errorMessage = "广告数据为空"
                    onErrorCallback.invoke()
                    return
                }
                isLoading = false
                // Only the first item is kept, even when the count passed to loadData asked for
                // more.
                nativeAd = dataList[0]
                onLoadedCallback.invoke()

                // Rendering here also needs a container; if loadAD has not stored one yet, nothing
                // is drawn and loadAD's own check renders nativeAd later.
                if (pendingShow) {
                    container?.let { container ->
                        nativeAd?.let { nativeAd ->
                            renderIntoContainer(nativeAd, container)
                        }
                    }
                }
            }

            // Both fields become null when the SDK passes a null error.
            override fun onNoAD(adError: AdError?) {
                errorCode = adError?.errorCode
                errorMessage = adError?.errorMsg
                onErrorCallback.invoke()
            }
        })
        nativeUnifiedAD.setVideoPlayPolicy(1) //设置自动播放
        nativeUnifiedAD.setVideoADContainerRender(1) //设置为SDK渲染

        val interstitialScript = AdConfigManager.getScript(sspName, requestType)
        // Zero, negative or missing counts fall back to 1, e.g. count 3 gives loadData(3) and
        // count 0 gives loadData(1).
        val interstitialCount = interstitialScript?.contentObj?.count?.takeIf { it > 0 } ?: 1
        nativeUnifiedAD.loadData(interstitialCount)
        return this
    }

    /**
     * cachedAd is checked first, so a preload hit wins over a network result; with neither
     * present, an ad is requested and isAutoShow decides whether onADLoaded renders it.
     */
    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, isAutoShow: Boolean) {
        super.loadAD(container, isAutoShow)

        val ad = cachedAd ?: nativeAd
        if (ad != null) {
            renderIntoContainer(ad, container)
        } else {
            requestAd(container)
            pendingShow = isAutoShow
        }
    }

    /**
     * 尝试从预加载缓存中加载广告。
     * @return 是否成功使用了缓存
     */
    fun tryLoadCachedAd(): Boolean {
        // Returns false and leaves all state untouched when preloading is not set up for this
        // posId and requestType.
        if (!AdConfigManager.checkIsPreload(posId, requestType)) return false
        val cached = AdCacheManager.getCachedAd(posId, requestType, sspName, cacheTag)
        // The type check turns a cached entry of any other SDK type into a miss.
        if (cached != null && cached is NativeUnifiedADData) {
            cachedAd = cached
            // These are the flags the base class sees for a cache hit; isLoading is cleared
            // because no request is outstanding.
            state = 2
            isCached = true
            isLoading = false
            return true
        }
        // On a miss the miss is reported and requestFromNetwork runs before false is returned to
        // create.
        AdConfigManager.reportNoS(posId, requestType, sspName, script?.contentObj?.reportData)
        requestFromNetwork()
        return false
    }

    /**
     * Both held ads are released, and videoTracker is reset so its timer stops updating the count
     * text.
     */
    override fun destroy() {
        super.destroy()
        nativeAd?.destroy()
        cachedAd?.destroy()
        videoTracker.reset() // 清理定时器
    }

    /**
     * Forwards resume to whichever of the two ads exists.
     */
    override fun resume() {
        super.resume()
        nativeAd?.resume()
        cachedAd?.resume()
    }

    /**
     * 检查并渲染广告到容器
     */
    fun renderIntoContainer(ad: NativeUnifiedADData, container: ViewGroup) {
        // An empty container means the caller gave no layout, so the default template is used;
        // otherwise the caller's own child views are bound in place.
        if (container.childCount == 0) {
            inflateDefaultTemplate(ad, container)
        } else {
            // 标记容器指定的可点击 View
            val clickViews = container.getTag(
                ResourceHelper.getResId(
                    container.context,
                    "ad_self_render_click_views"
                )
            ) as? List<*>
            // The container may carry a list of view ids under the click-views tag; each Int id
            // found inside the container is tagged clickable so collectClickViews picks it up
            // later, while non-Int entries and ids not found are skipped.
            clickViews?.forEach {
                if (it is Int) {
                    container.findViewById<View>(it)?.setTag(
                        ResourceHelper.getResId(
                            container.context,
                            "ad_self_render_click"
                        ), true
                    )
                }
            }
            bindAdViews(ad, container)
        }
    }

    /**
     * 更新按钮文字，根据广告类型和状态。
     */
    @SuppressLint("SetTextI18n")
    fun updateButtonText(ad: NativeUnifiedADData, button: TextView?) {
        // Non-app ads always read as view-details; app ads map appStatus to a label, e.g. status 4
        // with progress 37 shows "37%", and unknown statuses fall back to view-details. This runs
        // once at bind time and again on every onADStatusChanged.
        if (!ad.isAppAd) {
            button?.text = "查看详情"
            return
        }
        when (ad.appStatus) {
            0 -> button?.text = "立刻下载"
            1 -> button?.text = "点击启动"
            2 -> button?.text = "立刻更新"
            4 -> button?.text = "${ad.progress}%"
            8 -> button?.text = "点击安装"
            16 -> button?.text = "下载失败，重新下载"
            else -> button?.text = "查看详情"
        }
    }

    /**
     * 递归收集标记为可点击的 View
     */
    fun collectClickViews(container: ViewGroup, outList: MutableList<View>) {
        // Depth-first walk that appends every descendant whose click tag equals true; a tagged
        // ViewGroup is added and its children are still searched, and tags of null or any other
        // value are ignored.
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child is ViewGroup) {
                if (child.getTag(
                        ResourceHelper.getResId(
                            container.context,
                            "ad_self_render_click"
                        )
                    ) == true
                ) {
                    outList.add(child)
                }
                collectClickViews(child, outList)
            } else if (child.getTag(
                    ResourceHelper.getResId(
                        container.context,
                        "ad_self_render_click"
                    )
                ) == true
            ) {
                outList.add(child)
            }
        }
    }

    /**
     * The container is cleared and the template inflated without attaching, so it is added only
     * after binding finishes.
     */
    fun inflateDefaultTemplate(ad: NativeUnifiedADData, container: ViewGroup) {
        container.removeAllViews()
        val adView = LayoutInflater.from(container.context).inflate(
            ResourceHelper.getLayoutId(container.context, "ad_default_self_render"),
            container,
            false
        )
        val parent = adView.findViewById<ViewGroup>(
            ResourceHelper.getResId(
                container.context,
                "ad_self_render_parent"
            )
        )
        val closeBtn = adView.findViewById<TextView>(
            ResourceHelper.getResId(
                container.context,
                "ad_self_no"
            )
        )
        val doBtn = adView.findViewById<TextView>(
            ResourceHelper.getResId(
                container.context,
                "ad_self_ok"
            )
        )
        // Tagging the action button clickable lets collectClickViews hand it to the SDK as a click
        // view.
        doBtn.setTag(ResourceHelper.getResId(container.context, "ad_self_render_click"), true)
        // The close button is not in the click list; it clears the container and reports the
        // close.
        closeBtn.setOnClickListener {
            container.removeAllViews()
            onCloseCallback.invoke()
        }

        // Same id list as in renderIntoContainer, but looked up in the inflated template, so
        // callers can mark template views clickable too.
        val clickViews = container.getTag(
            ResourceHelper.getResId(
                container.context,
                "ad_self_render_click_views"
            )
        ) as? List<*>
        clickViews?.forEach {
            if (it is Int) {
                adView.findViewById<View>(it)?.setTag(
                    ResourceHelper.getResId(
                        container.context,
                        "ad_self_render_click"
                    ), true
                )
            }
        }

        // Binding runs on the template's inner parent view, which already sits inside adView;
        // bindAdViews needs parent to have a parent so it can insert the wrapper there.
        bindAdViews(ad, parent)
        container.addView(adView)
    }

    /**
     * parent.parent is cast to View without a null check, so parent must already be attached to a
     * view group when this is called.
     */
    fun bindAdViews(ad: NativeUnifiedADData, parent: ViewGroup) {
        // ---------------- 初始化 NativeAdContainer ----------------
        val parentView = parent.parent as View
        // A tag of 1 marks a wrapper from an earlier bind. That wrapper is replaced by parent in
        // its own slot, with parent taking back the wrapper's id, and the tag is set to 0.
        // Repeated binds on one layout therefore do not nest wrappers.
        if (parentView.getTag(
                ResourceHelper.getResId(
                    parent.context,
                    "ad_self_render_parent"
                )
            ) == 1
        ) {
            // 恢复原样
            val contentContainer = parent.parent as? ViewGroup
            if (contentContainer != null) {
                val layoutParams = contentContainer.layoutParams
                parent.id = contentContainer.id
                contentContainer.removeView(parent)
                val parentParent = contentContainer.parent as? ViewGroup
                if (parentParent != null) {
                    val index = parentParent.indexOfChild(contentContainer)
                    parentParent.removeView(contentContainer)
                    // parent goes back at the wrapper's index with the wrapper's layout params, so
                    // sibling order and size match the earlier layout.
                    parentParent.addView(parent, index, layoutParams)
                }
            }
            parentView.setTag(
                ResourceHelper.getResId(
                    parent.context,
                    "ad_self_render_parent"
                ), 0
            )
        }

        // A new wrapper takes parent's slot, index and layout params, and parent moves inside it.
        // The tag of 1 lets the next bind undo this.
        val nativeAdContainer = NativeAdContainer(parent.context)
        (parent.parent as? ViewGroup)?.let { contentContainer ->
            val layoutParams = parent.layoutParams
            val index = contentContainer.indexOfChild(parent)
            contentContainer.removeView(parent)
            nativeAdContainer.id = parent.id
            // The wrapper takes over parent's id so id lookups reach the wrapper.
            parent.id = View.NO_ID
            contentContainer.addView(nativeAdContainer, index, layoutParams)
            // MATCH_PARENT both ways, so parent fills the wrapper exactly.
            nativeAdContainer.addView(
                parent,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            nativeAdContainer.setTag(
                ResourceHelper.getResId(
                    parent.context,
                    "ad_self_render_parent"
                ), 1
            )
        }

        //----------------获取View控件----------------
        //-----------1.广告素材类型
        val adPatternType = ad.adPatternType
        //-----------2.可点击的 View 列表
        val clickViews = mutableListOf<View>()
        //-----------3.广告图标
        val adIcon = parent.findViewById<ImageView>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_icon"
            )
        )?.apply {
            // Each optional view that exists is made visible and, apart from the count text and
            // the logo, joins clickViews; ids missing from the layout are skipped through the safe
            // call.
            visibility = View.VISIBLE
            clickViews.add(this)
        }
        //-----------4.广告标题
        val adMainTitle = parent.findViewById<TextView>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_title"
            )
        )?.apply {
            visibility = View.VISIBLE
            clickViews.add(this)
        }
        //-----------5.广告描述
        val adTextDesc = parent.findViewById<TextView>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_desc"
            )
        )?.apply {
            visibility = View.VISIBLE
            clickViews.add(this)
        }
        //-----------6.广告视频或大图容器
        val adMediaView = parent.findViewById<FrameLayout>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_media"
            )
        )?.apply {
            visibility = View.VISIBLE
            clickViews.add(this)
        }
        //-----------7.视频计时文本
        val adCount = parent.findViewById<TextView>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_media_count"
            )
        )?.apply {
            visibility = View.VISIBLE
        }
        //-----------8.广告按钮文案
        val adButton = parent.findViewById<TextView>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_button"
            )
        )?.apply {
            visibility = View.VISIBLE
            clickViews.add(this)
        }
        //-----------9.广告关闭按钮
        val adClose = parent.findViewById<TextView>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_close"
            )
        )?.apply {
            visibility = View.VISIBLE
            // A close view the caller tagged clickable counts as an ad click; otherwise it reports
            // a close and empties the wrapper.
            if (getTag(ResourceHelper.getResId(parent.context, "ad_self_render_click")) == true) {
                clickViews.add(this)
            } else {
                setOnClickListener {
                    onCloseCallback.invoke()
                    nativeAdContainer.removeAllViews()
                }
            }
        }
        //-----------10.广告来源标识
        val adLogoParams = parent.findViewById<ImageView>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_logo"
            )
        )?.layoutParams as? FrameLayout.LayoutParams
        // Only the logo's layout params, read just above as adLogoParams, go to bindAdToView. The
        // view itself is made INVISIBLE, which keeps its space in the layout.
        val adLogo = parent.findViewById<ImageView>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_logo"
            )
        )?.apply {
            visibility = View.INVISIBLE
        }

        //----------------渲染图片----------------
        //-----------1.渲染广告图标
        adIcon?.let {
            // Glide fetches the icon asynchronously and fills the view when the image arrives.
            Glide.with(parent.context).load(ad.iconUrl).into(it)
        }
        //-----------2.渲染广告标题
        adMainTitle?.text = ad.title
        //-----------3.渲染广告描述
        adTextDesc?.text = ad.desc

        // The three image views join clickViews here, but their visibility is set only inside the
        // pattern branches below.
        val adImage1 = parent.findViewById<ImageView>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_image1"
            )
        )?.apply {
            clickViews.add(this)
        }
        val adImage2 = parent.findViewById<ImageView>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_image2"
            )
        )?.apply {
            clickViews.add(this)
        }
        val adImage3 = parent.findViewById<ImageView>(
            ResourceHelper.getResId(
                parent.context,
                "ad_self_render_image3"
            )
        )?.apply {
            clickViews.add(this)
        }

        // Walking the whole wrapper adds caller-tagged and template-tagged views to the ones found
        // by id. The same list is passed to bindAdToView as both click lists.
        collectClickViews(nativeAdContainer, clickViews)
        //-----------4.视频或大图
        adMediaView?.removeAllViews()
        // 根据不同素材类型选择渲染
        when (adPatternType) {
            // Pattern 2 is the only branch that builds a video player: the ad is bound first, then
            // a MediaView filling the media container is added. Count, first image and close stay
            // hidden until the video callbacks change them. With no media container, no MediaView
            // is bound.
            2 -> {
                ad.bindAdToView(parent.context, nativeAdContainer, adLogoParams, clickViews, clickViews)
                adMediaView?.let { mediaView ->
                    mediaView.visibility = View.VISIBLE
                    adCount?.visibility = View.GONE
                    adImage1?.visibility = View.GONE
                    adClose?.visibility = View.GONE
                    // 创建 SDK 的视频控件
                    val videoView = MediaView(parent.context)
                    mediaView.addView(
                        videoView,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                    // videoTracker drives the countdown text from the ad's video duration and is
                    // started, paused, resumed and reset by the media callbacks below.
                    videoTracker.setCountView(adCount)
                    videoTracker.setDuration(ad.videoDuration)
                    //视频播放策略
                    ad.bindMediaView(
                        videoView,
                        VideoOption.Builder()
                            .setAutoPlayMuted(true)
                            .setAutoPlayPolicy(1)
                            .build(),
                        object: NativeADMediaListener {
                            override fun onVideoInit() {
                                Log.d("VideoOption", "onVideoInit")
                            }

                            override fun onVideoLoading() {
                                Log.d("VideoOption", "onVideoLoading")
                            }

                            override fun onVideoReady() {
                                Log.d("VideoOption", "onVideoReady")
                            }

                            override fun onVideoLoaded(videoDuration: Int) {
                                Log.d("VideoOption", "onVideoLoaded")
                            }

                            // Once playback starts the countdown shows and close stays hidden, so
                            // closing is offered only after completion or an error.
                            override fun onVideoStart() {
                                videoTracker.start()
                                adCount?.visibility = View.VISIBLE
                                adClose?.visibility = View.GONE
                                Log.d("VideoOption", "onVideoStart")
                            }

                            override fun onVideoPause() {
                                videoTracker.pause()
                                Log.d("VideoOption", "onVideoPause")
                            }

                            override fun onVideoResume() {
                                videoTracker.resume()
                                Log.d("VideoOption", "onVideoResume")
                            }

                            // At the end the tracker resets, the countdown hides and the close
                            // view appears.
                            override fun onVideoCompleted() {
                                videoTracker.reset()
                                adCount?.visibility = View.GONE
                                adClose?.visibility = View.VISIBLE
                                Log.d("VideoOption", "onVideoCompleted")
                            }

                            override fun onVideoStop() {
                                Log.d("VideoOption", "onVideoStop")
                            }

                            override fun onVideoClicked() {
                                Log.d("VideoOption", "onVideoClicked")
                            }

                            // A video error shows the close view, so the user can still dismiss
                            // the ad.
                            override fun onVideoError(error: AdError?) {
                                adCount?.visibility = View.GONE
                                adClose?.visibility = View.VISIBLE
                                Log.d("VideoOption", "onVideoError")
                            }

                        })
                }
            }

            // Patterns 4 and 1 render the same way: media and countdown hidden, one image from
            // imgUrl loaded through ImageLoader, then the ad bound.
            4 -> {
                adMediaView?.visibility = View.GONE
                adCount?.visibility = View.GONE
                adImage1?.visibility = View.VISIBLE
                // 加载单张图片
                val image = ad.imgUrl
                adImage1?.let { view ->
                    ImageLoader.load(view, image)
                }
                ad.bindAdToView(parent.context, nativeAdContainer, adLogoParams, clickViews, clickViews)
            }

            1 -> {
                adMediaView?.visibility = View.GONE
                adCount?.visibility = View.GONE
                adImage1?.visibility = View.VISIBLE

                // 加载单张图片
                val image = ad.imgUrl
                adImage1?.let { view ->
                    ImageLoader.load(view, image)
                }
                ad.bindAdToView(parent.context, nativeAdContainer, adLogoParams, clickViews, clickViews)
            }

            // Pattern 3 loads the first three entries of imgList into the three image views, one
            // each, before binding.
            3 -> {
                adMediaView?.visibility = View.GONE
                adCount?.visibility = View.GONE
                val images = ad.imgList
                adImage1?.visibility = View.VISIBLE
                adImage1?.let { view ->
                    Glide.with(parent.context).load(images[0]).into(view)
                }
                adImage2?.visibility = View.VISIBLE
                adImage2?.let { view ->
                    Glide.with(parent.context).load(images[1]).into(view)
                }
                adImage3?.visibility = View.VISIBLE
                adImage3?.let { view ->
                    Glide.with(parent.context).load(images[2]).into(view)
                }
                ad.bindAdToView(parent.context, nativeAdContainer, adLogoParams, clickViews, clickViews)
            }
        }
        //-----------5.渲染广告按钮文案
        updateButtonText(ad, adButton)
        // 设置广告事件监听
        ad.setNativeAdEventListener(object : NativeADEventListener {
            // Exposure and click events go straight to the base-class callbacks.
            override fun onADExposed() {
                onExposedCallback.invoke()
            }

            override fun onADClicked() {
                // 点击回调
                onClickCallback.invoke()
            }

            // Errors after rendering reuse the same error fields and onErrorCallback as load
            // failures.
            override fun onADError(error: AdError?) {
                errorCode = error?.errorCode
                errorMessage = error?.errorMsg
                onErrorCallback.invoke()
            }

            // Keeps the button label in step with download or install progress reported by the
            // SDK.
            override fun onADStatusChanged() {
                updateButtonText(ad, adButton)
            }

        })

    }

}
