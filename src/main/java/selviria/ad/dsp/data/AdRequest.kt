package selviria.ad.dsp.data

import app.core.config.AdConfigHolder
import com.qq.e.comm.util.Md5Util
import selviria.ad.common.DeviceInfo

/**
 * 广告请求参数
 */
class AdRequest(groupId: String, modelid: String) {

    // MD5 of project id + user id + current timestamp
    private val requestId: String =
        Md5Util.encode(AdConfigHolder.ids.projectId() + DeviceInfo.userId() + System.currentTimeMillis())

    /**
     * Slot reads app, device, user and city values once, when this request is built.
     */
    private val slot = Slot(groupId, modelid)
}
