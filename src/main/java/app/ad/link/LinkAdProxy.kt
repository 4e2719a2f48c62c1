/*
 * Builds a single large-image link ad from a configured script. `create` looks up the script for
 * the ssp and strategy, parses its assets into a `LinkAdEntity` and stores the landing page, then
 * reports through the inherited success or failure callbacks. `loadAD` relies on that entity, so
 * it must run after a successful `create`. It clears the container, inflates the layout, loads the
 * main image with Glide, and then fires show and exposure tracking.
 */
package app.ad.link

import ad.AdView
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.ad.support.LinkBigCropTransformation
import app.ad.support.ResUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import selviria.ad.data.AdConfig
import selviria.ad.data.LinkAdEntity
import selviria.ad.image.ImageLoader
import selviria.ad.repository.AdConfigManager
import app.ad.track.AdEventTracker

class LinkAdProxy : BaseAdProxy(), View.OnClickListener{

    private lateinit var adView: View
    private lateinit var context: Context
    private var linkAdEntity: LinkAdEntity? = null

    override fun create(posId: String, sspName: String, strategyId: Int): AdView {
        super.create(posId, sspName, strategyId)
        // After the base create, a `posId` equal to `BLACK_NAME` replaces `sspName` with that same
        // value. The script lookup below then uses it instead of the passed `sspName`.
        if (posId == AdConfigManager.BLACK_NAME) {
            this.sspName = AdConfigManager.BLACK_NAME
        }
        isRequesting = false
        val script = AdConfigManager.getScript(sspName, strategyId)
        // A missing script and a script with null assets both take the 404 failure branch, and
        // `linkAdEntity` stays null.
        if (script?.assets != null) {
            linkAdEntity = AdConfigManager.gson.fromJson(script.assets, LinkAdEntity::class.java)
            landingPage = script.landing_page
            onSuccess.invoke()
        } else {
            errorCode = 404
            errorMessage = "assets note is empty!"
            onFailure.invoke()
        }
        return this
    }


    override fun loadAD(container: ViewGroup,autoShow: Boolean) {
        super.loadAD(container,autoShow)
        AdConfigManager.getScript(sspName, strategyId)?.extend?.let {
            Log.d("AdFrameLayoutProxy", "action = AdManager start")
            // Malformed extend JSON is swallowed by `runCatching`, so config tracking is skipped
            // but the ad still loads.
            runCatching { AdConfigManager.gson.fromJson(it,AdConfig::class.java) }.getOrNull()?.let {
                AdEventTracker.trackConfig(toEventConfig(it), container, 11)
            }
        }
        // The container is cleared even when `linkAdEntity` is null, and then nothing is added and
        // `onAdShow` never fires.
        container.removeAllViews()
        this.context = container.context
        linkAdEntity?.let {
            adView = LayoutInflater.from(container.context).inflate(ResUtil.getLayout(context, "link_ad_only_large_pic"), container, false)
            container.addView(adView)
            val img = adView.findViewById<ImageView>(ResUtil.getId(context,"ad_large_img"))
            val activity = ImageLoader.getActivity(context)
            // For a destroyed activity this returns after the view is inflated. No click listener,
            // show callback or exposure tracking is set up.
            if (activity != null && activity.isDestroyed) {
                return
            } else {
                val request = Glide.with(img)
                        .asDrawable()
                        .load(it.main_img.url)
                        .thumbnail()
                        .apply(RequestOptions().transform(LinkBigCropTransformation()))
                val w:Int? = it.main_img.w
                val h:Int? = it.main_img.h
                // The size is passed only when both width and height are present.
                if (w!=null&&h!=null){
                    request.submit(w, h)
                }
                request.into(img)
            }
            adView.setOnClickListener(this)
            onAdShow.invoke()
            AdEventTracker.trackExposure(container)
        }
    }

    override fun onClick(v: View?) {
        // Clicks are handed to the base `doClick` with `LargePicAdProxy` as the class argument.
        doClick(v, clazz = LargePicAdProxy::class)
    }
}
