/*
 * Shows a bottom-anchored share sheet with two share targets, a copy-link action and a cancel
 * button. Callers supply the link, title, description and image URL through setShareContent before
 * the user taps. bindClickListeners then sends each tap to ShareUntil.share or to the clipboard,
 * reports an event through EventReporter and dismisses the dialog. The two share taps also store a
 * "shareType" preference of "2" or "1". Window placement, dim and animation are set in
 * onActivityCreated, and the listeners are attached in onViewCreated once the view exists.
 */
package com.zm.module.wallpaper.dialog

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import app.report.EventReporter
import app.wallpaper.core.common.util.PrefStore
import com.zm.common.BaseDialogFragment
import com.zm.common.Kue
import com.zm.module.share.ShareUntil
import com.zm.module.wallpaper.R
import configs.Constants
import configs.getSharedPrefs

class ShareDialog : BaseDialogFragment() {




    /**
     * All four share fields start empty and are filled only by setShareContent, so a tap before
     * that call shares or copies empty strings.
     */
    private var linkUrl: String = ""
    private var title: String = ""
    private var desc: String = ""
    private var imgUrl: String = ""

    /**
     * A single listener serves the three share rows and tells them apart by view id. Every branch
     * ends in dismiss(), so a copy tap while context is null closes the dialog without copying
     * anything.
     */
    private fun bindClickListeners() {
        val onClickListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                val id = v.id
                if (id == R.id.shareMoment) {
                    EventReporter.reportSrEvent("sr_cc", "2", "")
                    // The last argument is 1 here and 0 in the shareSession branch, and that
                    // integer is the only difference between the two share calls.
                    ShareUntil.share(linkUrl, title, desc, imgUrl, 1)
                    val mSharedPreferences: SharedPreferences = Kue.getInstance().getSharedPrefs()
                    val editor: SharedPreferences.Editor = mSharedPreferences.edit()
                    editor.putString("shareType", "2")
                    editor.apply()
                } else if (id == R.id.shareSession) {
                    ShareUntil.share(linkUrl, title, desc, imgUrl, 0)
                    EventReporter.reportSrEvent("sr_cc", "1", "")
                    // This branch stores "1" in PrefStore as well as in the shared preferences
                    // written below.
                    PrefStore.getInstance().putString("shareType", "1")
                    val mSharedPreferences: SharedPreferences = Kue.getInstance().getSharedPrefs()
                    val editor: SharedPreferences.Editor = mSharedPreferences.edit()
                    editor.putString("shareType", "1")
                    editor.apply()
                } else if (id == R.id.copyUrl) {
                    if (context != null) {
                        val cm: ClipboardManager =
                            context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        val mClipData: ClipData =
                            ClipData.newPlainText(Constants.getClipLabel(), "" + linkUrl)
                        cm.setPrimaryClip(mClipData)
                        EventReporter.reportSrEvent("sr_cp", "", "")
                        Toast.makeText(context, "复制链接到剪贴板", Toast.LENGTH_SHORT).show()
                    }
                }
                dismiss()
            }
        }
        // requireView() throws when no view exists, so this binding must run only after view
        // creation, which is why onViewCreated calls it.
        requireView().findViewById<LinearLayoutCompat>(R.id.shareMoment)
            .setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayoutCompat>(R.id.shareSession)
            .setOnClickListener(onClickListener)
        requireView().findViewById<LinearLayoutCompat>(R.id.copyUrl)
            .setOnClickListener(onClickListener)
        requireView().findViewById<AppCompatTextView>(R.id.cancel)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Cancel closes the dialog even after its state has been saved, and it reports
                    // no event.
                    dismissAllowingStateLoss()
                }
            })
    }

    override fun getThemeResId(theme: Int): Int {
        return R.style.DialogCommon
    }

    /**
     * Returns this so the call can be chained onto construction before the dialog is shown.
     */
    fun setShareContent(linkUrl: String, title: String, desc: String, imgUrl: String): ShareDialog {
        this.linkUrl = linkUrl
        this.title = title
        this.desc = desc
        this.imgUrl = imgUrl
        return this
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_share
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Anchors the dialog at the bottom of the screen at full width and content height, and
        // dims the content behind it by half.
        val window = dialog!!.window
        if (window != null) {
            window.setWindowAnimations(R.style.dialog_bottom_animation)
        }
        if (window != null) {
            val layoutParams = window.attributes
            layoutParams.dimAmount = 0.5f
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
            isCancelable = true
        }
    }

    override fun onViewCreated(view: View) {
        bindClickListeners()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
