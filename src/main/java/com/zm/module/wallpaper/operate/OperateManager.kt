package com.zm.module.wallpaper.operate

import app2.core.lib.lib.store.HostStore
import app2.core.lib.lib.store.config.AppConfig2
import androidx.fragment.app.Fragment
import com.jeremyliao.liveeventbus.LiveEventBus
import com.zm.common.Kue
import com.zm.module.wallpaper.data.OperateEntity
import com.zm.module.wallpaper.operate.strategy.OperateStrategy
import configs.Constants
import configs.kueConfigs
import configs.parseConfig

object OperateManager {

    /**
     * 监听云控配置更新
     * @param fragment 观察者的生命周期所有者
     * @param checker 传给运营策略的检查器
     */
    fun observeUpdates(
        fragment: Fragment,
        checker: AppConfig2
    ) {
        // The key must match the one loadConfig posts on; both use this object's simple class
        // name.
        LiveEventBus.get(this::class.java.simpleName, Boolean::class.java)
            .observe(fragment) { update ->
                HostStore.dataStore.getList<OperateEntity>(Constants.strategyKey())?.let {
                    OperateStrategy.applyStrategy(it, fragment, checker, update)
                }
            }
    }

    /**
     * 获取云控配置
     */
    fun loadConfig() {
        kueConfigs(Kue.dataSource).request {
            url = "/strategy_dialog/get_list"
            onSuccess {
                val strategy = it.parseConfig(OperateEntity::class.java)
                // putList runs before the post, so observers read the newly stored list.
                LiveEventBus.get(
                    this@OperateManager::class.java.simpleName,
                    Boolean::class.java
                )
                    .postOrderly(HostStore.dataStore.putList(Constants.strategyKey(), strategy))
            }
            // On failure, observers still apply any stored list, with update false.
            onError {
                LiveEventBus.get(
                    this@OperateManager::class.java.simpleName,
                    Boolean::class.java
                )
                    .postOrderly(false)
            }
        }
    }
}
