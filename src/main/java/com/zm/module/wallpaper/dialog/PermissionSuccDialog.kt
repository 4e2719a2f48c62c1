/*
 * Shows a fixed permission-granted notice that back presses and outside taps cannot close; the
 * close icon runs dialogCallback.
 */
package com.zm.module.wallpaper.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.ImageView
import com.zm.module.wallpaper.R

class PermissionSuccDialog(context: Context, themeResId: Int) : Dialog(context, themeResId) {
    private val TAG = "PermissionSuccDialog"

    /**
     * Defaults to a no-op, and the icon does not dismiss the dialog itself, so the caller's
     * callback must close it.
     */
    var dialogCallback: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_permission_succ)

        setCanceledOnTouchOutside(false)
        setCancelable(false)
        findViewById<ImageView>(R.id.img_close).setOnClickListener {
            dialogCallback.invoke()
        }
    }
}
