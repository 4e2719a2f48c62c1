/*
 * Shows a fixed permission notice that back presses and outside taps cannot close; the agree
 * button runs dialogCallback instead.
 */
package com.zm.module.wallpaper.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import com.zm.module.wallpaper.R

class PermissionShowDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    private val TAG = "PermissionShowDialog"

    /**
     * Defaults to a no-op, and the button does not dismiss the dialog itself, so the caller's
     * callback must close it.
     */
    var dialogCallback: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_permission_show)

        setCanceledOnTouchOutside(false)
        setCancelable(false)

        findViewById<TextView>(R.id.btnAgreeMsg1).setOnClickListener {
            dialogCallback.invoke()
        }
    }
}
