/*
 * Finishes a pull-to-refresh gesture immediately without reloading anything, as one shared object.
 */
package com.zm.module.walk.component

import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

internal object PullRefreshListener : OnRefreshListener{
    override fun onRefresh(refreshlayout: RefreshLayout) {
        //刷新完成
        refreshlayout.finishRefresh()
    }
}
