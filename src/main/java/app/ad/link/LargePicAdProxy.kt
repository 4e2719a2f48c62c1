/*
 * Renders a large-picture link ad from a script config. create looks up the Script for the SSP
 * name and index, parses its assets JSON into a LinkAdEntity, and stores the landing page, then
 * signals either loaded or failure code 404. loadAD depends on create having set linkAdEntity. It
 * tracks a load event from the script's extend JSON, inflates the layout sized to the container's
 * height, and fills in the title and image. It also registers itself as the click listener, so
 * taps go through doClick.
 */
package app.ad.link

import ad.AdView
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.ad.report.ad.AdEventTracker
import app.ad.support.ResUtil
import com.android.sdk.lib.common.util.ScreenUtils
import selviria.ad.data.AdConfig
import selviria.ad.data.LinkAdEntity
import selviria.ad.data.Script
import selviria.ad.repository.AdConfigManager
import selviria.ad.util.ImageLoader

class LargePicAdProxy: BaseAdProxy(), View.OnClickListener {


    lateinit var adView: View
    lateinit var context: Context
    private var linkAdEntity: LinkAdEntity? = null

    override fun create(posId: String, sspName: String, index: Int): AdView {
        super.create(posId, sspName, index)
        when (posId) {
            // Only the BLACK_NAME position gets the blacklist mark; any other posId passes through
            // unchanged.
            AdConfigManager.BLACK_NAME -> {
                setBlackName(AdConfigManager.BLACK_NAME)
            }
        }
        setRequesting(false)
        val script: Script? = AdConfigManager.getScript(sspName, index)
        // A missing script or missing assets both lead to onFail, and linkAdEntity stays null.
        if (script?.assets != null) {
            linkAdEntity = AdConfigManager.gson.fromJson(
                script.assets,
                LinkAdEntity::class.java
            )
            landingPage = script.landing_page
            notifyLoaded()
        } else {
            setFailCode(404)
            setFailMessage("assets note is empty!")
            onFail()
        }

        return this
    }


    @Throws(IllegalAccessException::class, NoSuchFieldException::class)
    override fun loadAD(container: ViewGroup, loadImg: Boolean) {
        super.loadAD(container, loadImg)
        val script = AdConfigManager.getScript(getSspName(), getAdIndex())
        script?.extend?.let {
            Log.d("AdFrameLayoutProxy", "action = AdManager start")
            // Malformed extend JSON is swallowed here, which only skips the load event and does
            // not stop rendering.
            var extend = try {
                AdConfigManager.gson.fromJson(it, AdConfig::class.java)
            } catch (e: Throwable) {
                null
            }
            if (extend != null) {
                AdEventTracker.trackLoad(toReportData(extend), container, 11)
            }
        }
        // Clearing first keeps repeated loadAD calls from stacking ad views in the same container.
        container.removeAllViews()
        context = container.context
        // If create failed, nothing is inflated, and neither onShow nor exposure fires.
        linkAdEntity?.let {
            adView = LayoutInflater.from(container.context)
                .inflate(ResUtil.getLayout(context, "link_ad_large_pic"), container, false)
            // Fall back to the layout params, and for MATCH_PARENT to the parent's height
            val parentHeight = if (container.height > 0) {
                container.height
            } else {
                // Missing layout params give 0, so neither sizing branch below matches and the
                // layout keeps its own height.
                var height = container.layoutParams?.height ?: 0
                if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
                    (container.parent as? ViewGroup)?.layoutParams?.let { parentParams ->
                        height = parentParams.height
                    }
                }
                height
            }

            // Non-null because the layout was inflated with container as root, which generates
            // params even when the view is not attached.
            val layoutParams = adView.layoutParams
            when {
                // For example, for an unmeasured container with WRAP_CONTENT params and a height
                // of 200 dp, the view becomes 200 dp in pixels. A MATCH_PARENT whose parent is
                // also MATCH_PARENT stays at -1 and matches neither branch.
                parentHeight == ViewGroup.LayoutParams.WRAP_CONTENT -> {
                    if (getHeightDp() > 0) {
                        layoutParams.height = ScreenUtils.dpToPxInt(getHeightDp())
                    }
                }

                parentHeight > 0 -> {
                    layoutParams.height = parentHeight
                }
            }
            val titleView = adView.findViewById<TextView>(ResUtil.getId(context, "ad_title"))
            val imageView = adView.findViewById<ImageView>(
                ResUtil.getId(context, "ad_large_img")
            )
            // A null or empty title hides the view, so it takes no space.
            if (TextUtils.isEmpty(it.title)) {
                titleView.visibility = View.GONE
            } else {
                titleView.visibility = View.VISIBLE
                titleView.text = it.title
            }
            ImageLoader.loadImage(
                imageView,
                it.main_img.url
            )
            container.addView(adView)
            adView.setOnClickListener(this)
            // Show and exposure are reported only after the view is attached to the container.
            onShow()
            AdEventTracker.trackExposure(container)
        }
    }

    override fun onClick(sourceView: View?) {
        // Passes this class so the click report identifies the large-picture ad, and uses the
        // default tag.
        doClick(sourceView, clazz = LargePicAdProxy::class)
    }
}
