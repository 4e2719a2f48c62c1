/*
 * Carries ad slot parameters, reading app, device, user and city values once at construction from
 * shared holders, so later changes don't reach an existing instance.
 */
package selviria.ad.dsp.data

import app.core.config.AdConfigHolder
import selviria.ad.common.AppEnvironment
import selviria.ad.common.DeviceInfo

/**
 * 广告位信息
 */
class Slot(val groupid: String, val modelid: String) {

    val appid: String = AdConfigHolder.ids.appId()
    val udi: String = DeviceInfo.deviceId()
    val uid: String = DeviceInfo.userId().toString()
    val citys: String = AppEnvironment.cities.cityList()
}
