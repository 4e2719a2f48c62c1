/*
 * Holds a request code, result code and optional Intent; only requestCode can be reassigned.
 */
package app.activity.result

import android.content.Intent

data class ActivityResult(
    var requestCode: Int,
    val resultCode: Int,
    val data: Intent?
)
