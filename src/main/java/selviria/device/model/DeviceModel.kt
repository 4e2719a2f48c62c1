package selviria.device.model

import android.content.Context
import configs.sharedPrefs

/** What the app knows of the signed-in account on this device. */
object DeviceModel {
    /** When the account was created, as the backend gave it at sign-in; null before that. */
    fun getCreateTime(context: Context): String? = sharedPrefs(context).getString("createTime", null)
}
