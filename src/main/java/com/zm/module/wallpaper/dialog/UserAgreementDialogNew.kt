/*
 * Shows an agreement dialog that cannot be cancelled and never dismisses itself; it reports every
 * user action as an integer code to a single callback. onCreate sets the layout, blocks cancelling
 * by back press or outside touch, binds the tap listeners and watches the checkbox. Tapping the
 * agreement row checks the box, and the box's change listener then reports the agreed code after a
 * one-second delay. The caller must install a callback through setCallback, because the default
 * does nothing, and the caller must also close the dialog.
 */
package com.zm.module.wallpaper.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zm.module.wallpaper.R
import com.zm.common.ui.SmoothCheckBox

class UserAgreementDialogNew(context: Context?, themeResId: Int) :
    Dialog(context, themeResId) {

    private val tag = this::class.java.simpleName

    // Action codes: 1 user agreement, 2 privacy policy, 3 agreed, 4 declined, 5 root tapped
    private var callback: (Int) -> Unit = {}

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.dialog_user_agreement_new)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        bindClickListeners()
        // The listener fires on any change, checked or not. It disables the agreement row so the
        // row cannot be tapped again, then posts code 3 after 1000 ms.
        findViewById<SmoothCheckBox>(R.id.scbAgree_n).setOnCheckedChangeListener(object : SmoothCheckBox.OnCheckedChangeListener {
            override fun onCheckedChanged(checkBox: SmoothCheckBox?, isChecked: Boolean) {
                val clAgreeN = findViewById<ConstraintLayout>(R.id.clAgree)
                clAgreeN.isEnabled = false
                // Handler() with no looper argument binds to the calling thread's looper, which is
                // the thread running onCreate.
                Handler().postDelayed(object: Runnable {
                    override fun run() {
                        callback.invoke(3)
                    }

                }, 1000L)
            }
        })
    }

    private fun bindClickListeners() {
        // Taps that land on root outside its clickable children report code 5.
        findViewById<RelativeLayout>(R.id.root).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.invoke(5)
            }

        })
        findViewById<TextView>(R.id.tv_not_agree_n).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.invoke(4)
            }

        })
        findViewById<ConstraintLayout>(R.id.clAgree).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SmoothCheckBox>(R.id.scbAgree_n).setChecked(true, true)
            }

        })
        findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.invoke(1)
            }

        })
        findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                callback.invoke(2)
            }

        })
    }


    fun setCallback(call: (Int) -> Unit) {
        this.callback = call
    }

    fun getCallback(): ((Int) -> Unit) {
        return callback
    }
}
