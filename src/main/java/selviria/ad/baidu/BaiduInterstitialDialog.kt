/*
 * Shows a Baidu native ad response as a non-cancelable dialog with a large image, a title, a
 * description and two logos, all looked up by resource name. The constructor binds every view,
 * sizes the image to the screen width and registers the content view with the response, so
 * exposure and click events reach the DialogCallback. Back presses and outside listener setters
 * are ignored, so the close icon is the in-dialog way out, and every dismissal is reported through
 * onDismissed.
 */
package selviria.ad.baidu

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.ad.support.AdLogger
import app.ad.support.ResUtils
import com.android.sdk.lib.common.util.ScreenUtils
import com.baidu.mobads.sdk.api.NativeResponse
import kotlin.math.roundToInt
import selviria.ad.image.ImageLoader

/**
 * 百度插屏对话框
 */
class BaiduInterstitialDialog constructor(
    context: Context,
    data: NativeResponse,
    private val callback: DialogCallback
) :
    Dialog(
        context,
        ResUtils.getStyleRes(context, "link_insert_dialog")
    ) {


    /**
     * Each named id must exist in the inflated layout, because the lookups below are used as
     * non-null views.
     */
    init {

        // Together with the empty onBackPressed, this leaves the close icon as the in-dialog way
        // to dismiss.
        setCancelable(false)
        val contentView: ViewGroup =
            LayoutInflater.from(context).inflate(ResUtils.getLayoutRes(context, "link_baidu_ad"), null) as ViewGroup
        setContentView(contentView)
            //设置关闭按钮
            contentView.findViewById<View>(
                ResUtils.getIdRes(
                    context,
                    "baidu_dislike_icon_img"
                )
            ).setOnClickListener { dismiss() }
            //设置大图
            val image =
                contentView.findViewById<ImageView>(ResUtils.getIdRes(context, "baidu_large_img"))
            ImageLoader.load(image, data.getImageUrl())
            //设置广告logo
            val adLogo = contentView.findViewById<ImageView>(ResUtils.getIdRes(context, "baidu_ad_logo"))
            ImageLoader.load(adLogo, data.getAdLogoUrl())

            // This logo gets its own click handler from bindUnionLogoClick instead of handleClick.
            val logo = contentView.findViewById<ImageView>(ResUtils.getIdRes(context, "baidu_logo"))
            ImageLoader.load(logo, data.getBaiduLogoUrl())
            val titleView =
                contentView.findViewById<TextView>(ResUtils.getIdRes(context, "baidu_title"))
            val descView =
                contentView.findViewById<TextView>(ResUtils.getIdRes(context, "baidu_desc"))
            titleView.setText(data.getTitle())
            descView.setText(data.getDesc())
            AdLogger.getLogger("BaiduInterstitialDialog").log("title = " + data.getTitle())
            AdLogger.getLogger("BaiduInterstitialDialog").log("desc = " + data.getDesc())
            /**
             * 完成广告点击事件的绑定
             */
            image.setOnClickListener{view -> data.handleClick(view)}
            // The image, title and description each forward a tap to the response's handleClick,
            // passing the tapped view.
            titleView.setOnClickListener{view -> data.handleClick(view)}
            descView.setOnClickListener{view -> data.handleClick(view)}
            // Width is the screen width less 20dp of margin, in pixels.
            val adW: Float = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(20f)
            val adH:Float
            //根据图片宽高比例计算高度
            if (data.getMainPicWidth()>0 && data.getMainPicHeight()>0){
                adH = adW/data.getMainPicWidth()*data.getMainPicHeight()
            }else{
                adH = ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(20f)
            }
            //设置控件的宽高
            if (image.layoutParams==null){
                image.layoutParams = FrameLayout.LayoutParams(adW.roundToInt(), adH.roundToInt())
            }else{
                image.layoutParams.width = adW.roundToInt()
                image.layoutParams.height = adH.roundToInt()
            }
            bindUnionLogoClick(logo, data)

            // The SDK tracks exposure and clicks on the whole content view; onAdClick passes the
            // image, not the clicked view, to the callback.
            data.registerViewForInteraction(contentView, object : NativeResponse.AdInteractionListener {

                override fun onAdClick() {
                    callback.onClick(image)
                }

                override fun onAdUnionClick() {

                }

                override fun onADExposed() {
                    callback.onExposed(contentView)
                }

                override fun onADExposureFailed(code: Int) {

                }

                override fun onADStatusChanged() {

                }
            })
        // This calls super because this class's own setOnDismissListener override does nothing;
        // onDismissed fires on every dismissal, including the close icon.
        super.setOnDismissListener({ dialog ->
            callback.onDismissed()
        })
    }

    /**
     * Tapping the Baidu logo hands off to the response's unionLogoClick.
     */
    fun bindUnionLogoClick(view: View, data: NativeResponse) {
        view.setOnClickListener(View.OnClickListener { data.unionLogoClick() })
    }

    override fun onBackPressed() {}
    /**
     * These no-op overrides keep callers from replacing the dismiss listener that feeds
     * onDismissed, or from adding a show listener.
     */
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {}
    override fun setOnShowListener(listener: DialogInterface.OnShowListener?) {}

    /**
     * Implemented by the creator of the dialog to learn of its close, its exposure and clicks on
     * the ad.
     */
    interface DialogCallback {
        fun onDismissed()
        fun onExposed(view: ViewGroup)
        fun onClick(view: View)
    }
}
