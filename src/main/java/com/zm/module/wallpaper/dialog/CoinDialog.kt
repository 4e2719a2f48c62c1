/*
 * Shows a dialog that reports how many coins were received, using the dialog_coin layout supplied
 * through getLayoutId. newInstance stores the amount in the arguments, and onViewCreated calls
 * initViews. initViews renders the amount and wires the button so that a tap dismisses the dialog.
 */
package com.zm.module.wallpaper.dialog

import core.common.utils.text.HtmlUtils

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.zm.common.BaseDialogFragment
import com.zm.module.wallpaper.R

class CoinDialog : BaseDialogFragment() {
    private var isDismissing: Boolean = false
    private var dismissCode: Int = -1
    // Kept in the arguments, so that a dialog the system recreates shows it too.
    private val coin get() = arguments?.getString("coin")

    private fun initViews() {
        // The coin amount sits in red between two fixed text segments; if the arguments lack
        // "coin", the template prints "null" there.
        requireView().findViewById<TextView>(R.id.txt_tips).text = HtmlUtils.fromHtml("<big><font color='#333333'>已领取</font> <font color='red'> $coin </font> <font color='#333333'>金币</font></big>")
        requireView().findViewById<TextView>(R.id.btn_add_coin).setOnClickListener {
            this@CoinDialog.dismissAllowingStateLoss()
        }
        requireView().findViewById<TextView>(R.id.btn_add_coin).setOnClickListener {
            this@CoinDialog.dismissAllowingStateLoss()
        }

    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_coin
    }

    override fun onViewCreated(view: View) {
        initViews()
    }

    override fun dismissAllowingStateLoss() {
        dismissCode = -1
        super.dismissAllowingStateLoss()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        /**
         * Stores the amount under "coin", the key that coin reads back.
         */
        fun newInstance(coin: String): CoinDialog = CoinDialog().apply { arguments = bundleOf("coin" to coin) }
    }

}
