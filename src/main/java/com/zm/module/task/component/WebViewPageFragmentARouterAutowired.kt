/*
 * Copies the router's arguments into a WebViewPageFragment. The url and title keep their current
 * values when their keys are absent, while a missing show_toolbar reads as false. A null arguments
 * bundle makes the !! calls throw.
 */
package com.zm.module.task.component

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

class `WebViewPageFragment$$ARouter$$Autowired` : ISyringe{
    private var serializationService: SerializationService? = null
    override fun inject(`object`: Any) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        val substitute: WebViewPageFragment = `object` as WebViewPageFragment
        substitute.url = substitute.arguments!!.getString("url") ?: substitute.url
        substitute.showToolbar = substitute.arguments!!.getBoolean("show_toolbar")
        substitute.title = substitute.arguments!!.getString("title") ?: substitute.title
    }
}
