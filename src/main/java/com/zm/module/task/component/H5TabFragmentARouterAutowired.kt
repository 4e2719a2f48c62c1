/*
 * Copies route arguments into the fields of H5TabFragment. When absent, "url" and "title" keep
 * their current values, while "show_toolbar" becomes false.
 */
package com.zm.module.task.component

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

class `H5TabFragment$$ARouter$$Autowired` : ISyringe {
    private var serializationService: SerializationService? = null

    override fun inject(target: Any) {
        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)
        val substitute = target as H5TabFragment

        // Arguments must be set, since !! throws NullPointerException when they are null.
        substitute.url = substitute.arguments!!.getString("url") ?: substitute.url
        substitute.showToolbar = substitute.arguments!!.getBoolean("show_toolbar")
        substitute.pageTitle = substitute.arguments!!.getString("title") ?: substitute.pageTitle

    }
}
