/*
 * Builds the large-picture ad view and fills it with ad data. The layout and view ids are looked
 * up by name at runtime through ResourceHelper. createView inflates the layout, stores each view
 * it finds in a HostStore, attaches that store to the root as its tag, and then calls bind. bind
 * writes only the image, title and description, so the source, icon and button views are left as
 * the layout defines them.
 */
package ad.tuia.largepic

import adapter.tuia.data.AdDataBean
import adapter.tuia.util.ResourceHelper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import selviria.ad.AdViewFactory
import selviria.ad.image.ImageLoader

/**
 * 大图样式
 * resource R.layout.tuia_ad_large_pic
 */
object LargePicViewBinder {
    /**
     * Null data or a null view is tolerated: a missing view is skipped, and null data sets both
     * texts to null and passes a null URL to ImageLoader.
     */
    fun bind(data: AdDataBean?, holder: HostStore) {
        holder.imageView?.let {
            ImageLoader.load(it, data?.imageUrl)
        }
        holder.titleView?.text = data?.title
        holder.descView?.text = data?.desc
    }

    fun createView(data: AdDataBean): View {
        // With a null parent, the layout's root layout parameters are not applied until the caller
        // attaches the view.
        val root =
            LayoutInflater.from(AdViewFactory.app)
                .inflate(
                    ResourceHelper.getLayoutRes(AdViewFactory.app, "tuia_ad_large_pic"),
                    null,
                    false
                )
        val holder = HostStore()

        // Every view is required: a missing id fails the cast just as a wrong type does
        holder.titleView = root.findViewById<View>(
            ResourceHelper.getIdRes(AdViewFactory.app, "tv_listitem_ad_title")
        ) as TextView
        holder.descView = root.findViewById<View>(
            ResourceHelper.getIdRes(AdViewFactory.app, "tv_listitem_ad_desc")
        ) as TextView
        holder.sourceView = root.findViewById<View>(
            ResourceHelper.getIdRes(AdViewFactory.app, "tv_listitem_ad_source")
        ) as TextView
        holder.imageView = root.findViewById<View>(
            ResourceHelper.getIdRes(AdViewFactory.app, "iv_listitem_image")
        ) as ImageView
        holder.iconView = root.findViewById<View>(
            ResourceHelper.getIdRes(AdViewFactory.app, "iv_listitem_icon")
        ) as ImageView
        holder.creativeButton = root.findViewById<View>(
            ResourceHelper.getIdRes(AdViewFactory.app, "btn_listitem_creative")
        ) as Button
        holder.stopButton = root.findViewById<View>(
            ResourceHelper.getIdRes(AdViewFactory.app, "btn_listitem_stop")
        ) as Button
        holder.removeButton = root.findViewById<View>(
            ResourceHelper.getIdRes(AdViewFactory.app, "btn_listitem_remove")
        ) as Button
        // The holder travels with the view as its tag, so bind can later be run on the same views
        // with other data.
        root.tag = holder
        bind(data, holder)

        return root
    }
}
