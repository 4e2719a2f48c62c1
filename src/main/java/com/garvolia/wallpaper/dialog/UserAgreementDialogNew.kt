/*
 * Shows a non-cancelable agreement dialog that reports each choice through dialogCallback as a
 * code: 1 user agreement, 2 privacy policy, 3 agree, 4 disagree. Agreeing is indirect: tapping the
 * row checks the box, and the box's listener sends code 3 one second later.
 */
package com.garvolia.wallpaper.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.garvolia.wallpaper.R
import com.zm.common.ui.SmoothCheckBox

/**
 * 用户协议和隐私政策对话框
 */
class UserAgreementDialogNew(
    context: Context?, themeResId: Int
) : Dialog(context, themeResId) {
    private val tag: String = "UserAgreementDialogNew"

    /**
     * No-op default, so taps made before the owner assigns a callback are dropped.
     */
    var dialogCallback: (Int) -> Unit = {_->
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_user_agreement_new)
        // With back and outside touches disabled, the dialog closes only when the owner acts on a
        // code.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        bindClickListeners()
        findViewById<SmoothCheckBox>(R.id.scbAgree_n).setOnCheckedChangeListener(
            object : SmoothCheckBox.OnCheckedChangeListener {
                override fun onCheckedChanged(checkBox: SmoothCheckBox, isChecked: Boolean) {
                    val group = findViewById<ConstraintLayout>(R.id.clAgree)
                    // Disabling the row stops further row taps while the agree code is pending.
                    group.isEnabled = false
                    // 一秒后回调“同意”
                    Handler().postDelayed( {
                        // Sent after any change to the checked state, without reading isChecked.
                        dialogCallback(3)
                    }, 1000)
                }
            }
        )
    }

    private fun bindClickListeners() {
        //不同意
        findViewById<TextView>(R.id.tv_not_agree_n).setOnClickListener {
            dialogCallback(4)
        }
        findViewById<ConstraintLayout>(R.id.clAgree).setOnClickListener {
            val sCbAgree = findViewById<SmoothCheckBox>(R.id.scbAgree_n)
            sCbAgree.setChecked(true, true)
        }
        //用户协议
        findViewById<TextView>(R.id.tv_user_agreement).setOnClickListener {
            dialogCallback(1)
        }
        //隐私政策
        findViewById<TextView>(R.id.tv_privacy_policy).setOnClickListener {
            dialogCallback(2)
        }
    }

}
