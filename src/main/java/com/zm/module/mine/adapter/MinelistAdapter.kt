/*
 * Shows a list of menu rows in a RecyclerView. Each row gets a title, an icon, optional right-hand
 * text, an arrow, a red dot and a right image. onCreateViewHolder inflates the row layout and the
 * holder looks up its child views. onBindViewHolder fills those views from the entity at that
 * position and sets a click handler. On a click, the handler checks sign-in first, then routes,
 * then calls the optional listener, then runs side effects picked by the row's icon or title.
 */
package com.zm.module.mine.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.edit
import androidx.recyclerview.widget.RecyclerView
import base.framework.support.helper.LoginHelper
import base.framework.support.listener.ItemClickListener
import app.navigation2.Navigator
import com.zm.common.BaseApplication
import com.zm.common.Kue
import com.zm.common.adapter.ItemViewHolder
import com.zm.module.mine.R
import com.zm.module.mine.model.MinelistEntity
import configs.Constants
import configs.loadImage
import configs.loadResImage
import configs.sharedPrefs
import app.report.EventReporter

class MinelistAdapter(_data: List<MinelistEntity>, _router: Navigator) : RecyclerView.Adapter<MinelistAdapter.MineViewHolder>() {
    val data: List<MinelistEntity> = _data
    private val router: Navigator = _router
    /**
     * Overwritten on every bind, so it holds the row bound last; the click handler reads
     * data[position] instead.
     */
    lateinit var itemData: MinelistEntity
    var itemClickListener: ItemClickListener<MinelistEntity>? = null

    override fun onBindViewHolder(holder: MineViewHolder, position: Int) {
        holder.setOnItemClickListener(itemClickListener)
        itemData = data[position]
        holder.titleView.text = itemData.title
        holder.iconView.setImageResource(itemData.icon)
        holder.rightTitleView.text = itemData.rightText
        // Both visibilities are set on every bind because holders are recycled and would otherwise
        // keep a previous row's state.
        holder.arrowView.visibility = if (itemData.showImgArrow) View.VISIBLE else View.GONE
        holder.redView.visibility = if (itemData.rightRed) View.VISIBLE else View.GONE
        // A non-empty URL in rightImg wins over rightImgResId; the resource id is used only when
        // above zero, otherwise the view is hidden.
        if (itemData.rightImg.isNotEmpty()) {
            holder.rightImgView.loadImage(itemData.rightImg)
            holder.rightImgView.visibility = View.VISIBLE
        } else if (itemData.rightImgResId > 0) {
            holder.rightImgView.loadResImage(itemData.rightImgResId)
            holder.rightImgView.visibility = View.VISIBLE
        } else {
            holder.rightImgView.visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            // When no user is signed in for a needLogin row, this opens the login route and
            // returns, skipping routing, the listener and reporting.
            if (data[position].needLogin) {
                if (!Constants.isLogin()) {
                    router.navigate("/module_mine/index/login")
                    return@setOnClickListener
                }
            }

            // For the widget row, LoginHelper starts its own login when its check fails, but the
            // handler does not return and still goes on to route and call the listener.
            if (data[position].icon == R.drawable.ic_widget) {
                if (!LoginHelper.isLogin(BaseApplication.context)) {
                    LoginHelper.login(BaseApplication.context)
                }
            }

            // An empty router string skips navigation; when map is non-null it is passed as route
            // parameters.
            if (data[position].router.isNotEmpty()) {
                val param = data[position].map
                if (param == null) {
                    router.navigate(data[position].router)
                } else {
                    router.navigate(data[position].router, param)
                }
            }
            // Reached only when the needLogin check above did not return early.
            itemClickListener?.onItemClick(data[position], it, position)
            if (data[position].icon == R.drawable.ic_auto_wallpaper) {
                EventReporter.reportArEvent("ar_c")
                // Missing key reads as false, so the first tap ever counts as unused.
                val autoWallpaperUsed = Kue.context.sharedPrefs.getBoolean("aw_used", false) //assess if this auto wallpaper entry used
                // On that first tap the entity's rightRed is cleared so later binds keep the dot
                // hidden, this holder's dot is hidden at once, and the flag is stored true so
                // later taps skip this block.
                if (!autoWallpaperUsed) {
                    data[position].rightRed = false
                    holder.redView.visibility = View.GONE
                    Kue.context.sharedPrefs.edit {
                        putBoolean("aw_used", true)
                    }
                }
            }
            // Matches only rows whose title equals this exact literal.
            if(data[position].title == "我的客服"){
                EventReporter.reportCsEvent("on_c")
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MineViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        val view = inflater.inflate(R.layout.itme_mine_list, parent, false)
        return MineViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The child views are looked up once, when the holder is created, so binding does not call
     * findViewById again.
     */
    class MineViewHolder(itemView: View) : ItemViewHolder<MinelistEntity>(itemView) {
        var titleView: TextView = itemView.findViewById(R.id.text_title)
        var iconView: ImageView = itemView.findViewById(R.id.icon_list)
        var rightImgView: ImageView = itemView.findViewById(R.id.img_right)
        var arrowView: ImageView = itemView.findViewById(R.id.img_arrow)
        var rightTitleView: TextView = itemView.findViewById(R.id.text_right_title)
        var redView: TextView = itemView.findViewById(R.id.red_right)
    }
}
