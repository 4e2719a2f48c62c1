/*
 * Shows a list of MediaBean items as a two-column grid, picking a thumbnail cell or an ad cell for
 * each item from its isAD flag. onCreateViewHolder inflates each cell and sizes it to the width
 * and height computed once in init. onBindViewHolder either loads the picture through the shared
 * Glide options or moves the item's prebuilt ad FrameLayout into the holder. Tapping a thumbnail
 * reads the MediaBean stored in the view's tag and navigates to the browse route with its fields
 * and the current isSingle flag. addItems appends items and notifies only the inserted range.
 */
package com.zm.module.wallpaper.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.base.glide.transform.corner.MyRoundCorner
import app.core.common.listener.ItemClickListener
import app.navigation2.Navigator
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zm.common.adapter.ItemViewHolder
import com.zm.common.router.Animations
import com.zm.common.util.ScreenUtils
import com.zm.module.wallpaper.R
import com.zm.module.wallpaper.data.MediaBean
import com.zm.module.wallpaper.data.MediaType

class MediaItemAdapter(
    fragment: LifecycleOwner,
    _router: Navigator,
    _data: ArrayList<MediaBean>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The caller's list is kept by reference, so addItems also grows the caller's list, and any
     * outside change needs its own notify call.
     */
    val data: ArrayList<MediaBean> = _data
    val lifecycleOwner: LifecycleOwner = fragment
    private val router: Navigator = _router
    private var viewTypeNormal = 0
    private val viewTypeAd = 1
    val itemWidth: Int
    var itemHeight: Int
    /**
     * One params object, used for every ad bind, so each ad frame fills its holder and is
     * centered.
     */
    var itemLayoutParams: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER
    )
    /**
     * Every thumbnail load shares these options: a placeholder while loading, an error drawable on
     * failure, disk caching of both source and transformed images, and MyRoundCorner(10) applied
     * to the result.
     */
    val requestOptions: RequestOptions = RequestOptions()
        .placeholder(R.drawable.icon_def_loading)
        .error(R.drawable.icon_def_end)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .transform(MyRoundCorner(10))

    /**
     * Overwritten on every bind, so it holds only the last item bound. The click handler reads the
     * view tag, not this field.
     */
    lateinit var itemData: MediaBean
    var listener: ItemClickListener<MediaBean>? = null
    /**
     * Read when a cell is tapped, not when it is bound, so a call to updateSingle affects later
     * taps on cells already on screen.
     */
    var isSingle: Boolean = false

    fun updateSingle(_single: Boolean) {
        isSingle = _single
    }

    init {
        val headSpacing = ScreenUtils.dp2px(8f)
        // two columns across the screen, each cell in a 9:16 portrait ratio
        itemWidth =
            (ScreenUtils.getScreenWidth() - headSpacing) / 2
        // For example, a 1080 px screen where dp2px(8f) gives 24 gives a width of (1080 - 24) / 2
        // = 528 and a height of (528 * 16 / 9.0).toInt() = 938.
        itemHeight = (itemWidth * 16 / 9.0).toInt()
    }

    override fun getItemCount(): Int = data.size

    override fun getItemViewType(position: Int): Int {
        val item = data[position]
        return if (item.isAD) viewTypeAd else viewTypeNormal
    }

    fun getItem(pos: Int) = data[pos]
    /**
     * Returns null for an out-of-range position, where getItem throws.
     */
    fun getMediaItem(pos: Int): MediaBean? = data.getOrNull(pos)
    fun addItems(datas: List<MediaBean>) {
        val p = data.size
        data.addAll(datas)
        // The range starts at the old size. With 10 items, adding 5 notifies positions 10 to 14.
        // An empty list notifies a count of 0.
        notifyItemRangeInserted(p, datas.size)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is MediaItemViewHolder) {
            itemData = data[position]
            if (null != itemData) {
                Glide.with(holder.itemView.context).load(itemData.pic).apply(requestOptions)
                    .into(holder.imageView)
                // The click listener below reads the bean from this tag, so a recycled view opens
                // the item it shows now and not the one from an earlier bind.
                holder.itemView.tag = itemData
                holder.playNumView.text = (itemData.hitStr).toString()
                holder.titleView.text = (itemData.title).toString()
                if (itemData.mediaType == MediaType.TYPE.VIDEO) {
                    holder.playIconView.setImageResource(R.drawable.icon_play_white)
                } else {
                    holder.playIconView.setImageResource(R.drawable.icon_pic_white)
                }
            }
            holder.setOnItemClickListener(listener)
            holder.itemView.setOnClickListener {
                if (it.tag is MediaBean) {
                    val d = it.tag as MediaBean
                    router.navigate(
                        "/module_wallpaper/BROWSE",
                        mapOf(
                            "ID" to d.id,
                            "CLASS_ID" to d.class_id,
                            "TYPE" to d.mediaType,
                            "URL" to d.videoUrl,
                            "PATH" to d.originalPath,
                            "SHARE_URL" to d.share_url,
                            "PIC" to d.pic,
                            "NAME" to d.title,
                            "TAG" to d.tag,
                            "SINGLE" to isSingle
                        ),
                        Animations.DEFAULT,
                        false
                    )
                }
            }
        } else if (holder is AdViewHolder) {
            itemData = data[position]
            // With no ad view, both the slot and the cell are hidden, so the item shows nothing.
            val frame = itemData.frameLayout
            if (null == frame) {
                holder.frameLayout.visibility = View.GONE
                holder.itemView.visibility = View.GONE
            } else {
                holder.frameLayout.visibility = View.VISIBLE
                // A recycled holder may still contain another item's ad view, so it is cleared
                // before the new one is added.
                holder.frameLayout.removeAllViews()
                // the ad view may still be attached to a previously bound holder
                if (frame.parent is ViewGroup) {
                    (frame.parent as ViewGroup).removeAllViews()
                }
                // The ad's first child is resized to the cell and centered, but only when its
                // params are FrameLayout params. Otherwise it keeps its own size.
                if (null != frame.getChildAt(0)) {
                    if (frame.getChildAt(0).layoutParams is FrameLayout.LayoutParams) {
                        frame.getChildAt(0).layoutParams.width = itemWidth
                        frame.getChildAt(0).layoutParams.height = itemHeight
                        (frame.getChildAt(0)
                            .layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
                    }
                }
                holder.frameLayout.addView(frame, itemLayoutParams)
                holder.itemView.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            viewTypeAd -> {
                val inflater = LayoutInflater.from(parent.context)
                // For ads, the inner frame_ad is sized to the cell, not the inflated root.
                val view = inflater.inflate(R.layout.list_ad_item, parent, false)
                val holder = AdViewHolder(view)
                val adLayout = view.findViewById<FrameLayout>(R.id.frame_ad)
                adLayout.layoutParams.width = itemWidth
                adLayout.layoutParams.height = itemHeight
                holder
            }

            else -> {
                val inflater = LayoutInflater.from(parent.context)
                val view = inflater.inflate(R.layout.media_item, parent, false)
                val holder = MediaItemViewHolder(view)
                // The same formula as in init, so this gives the same value as the itemWidth
                // field.
                val itemWidth =
                    (ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(8f)) / 2
                view.layoutParams.width = itemWidth
                view.layoutParams.height = itemHeight
                holder
            }
        }
    }

    class MediaItemViewHolder(itemView: View) :
        ItemViewHolder<MediaBean>(itemView) {
        /**
         * Each view is looked up once when the holder is created, and binds reuse it.
         */
        var imageView: AppCompatImageView = itemView.findViewById(R.id.image)
        var titleView: AppCompatTextView = itemView.findViewById(R.id.title)
        var playNumView: AppCompatTextView = itemView.findViewById(R.id.play_num)
        var playIconView: AppCompatImageView = itemView.findViewById(R.id.playIv)
    }

    class AdViewHolder(view: View) :
        ItemViewHolder<MediaBean>(view) {
        var frameLayout: FrameLayout = view.findViewById(R.id.frame_ad)
    }
}
