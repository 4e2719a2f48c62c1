/*
 * Base for operate-popup strategies: it decides whether to show an operate dialog for a fragment
 * and, after the user closes that dialog, carries out the action chosen by the entity's
 * dialog_type. doShow checks the recorder, a per-instance drawn set and a probability roll, then
 * queues the shared OperateDialog in the "main" dialog pool at priority 100. The dialog's show
 * callback records the entity, and its dismiss callback runs showByType. Types 1 to 3 end in a
 * send_coin request whose success queues an ExchangeDialog, while types 4 to 6 start an APK
 * download. The instance is a coroutine scope on the main dispatcher; stop and release cancel it
 * and set stopped, which also ends awaitForShow loops.
 */
package com.zm.module.wallpaper.operate.strategy

import android.os.Handler
import android.os.Looper
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment
import app.base.feature.operate.strategy.api.Strategy
import app.base.feature.operate.strategy.condition.FragmentCondition
import app.base.feature.operate.strategy.record.OperateRecorder
import app2.common.core.util.DialogPools
import app2.core.utils.log.LogHub
import com.zm.common.Kue
import com.zm.common.util.DialogPool
import com.zm.common.util.ToastUtils
import com.zm.module.wallpaper.R
import com.zm.module.wallpaper.data.OperateEntity
import com.zm.module.walk.operate.OperateDialog
import component.ExchangeDialog
import configs.getCode
import configs.getMessage
import configs.kueRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.CoroutineContext
import utils.NormalAdDialogUtils
import utils.RateUtil
import utils.download.DownloadEntrance

abstract class AbstractStrategy: Strategy, CoroutineScope {

    /**
     * One dialog instance serves every doShow call, so a later config replaces the entity and
     * callbacks set by an earlier one.
     */
    private val dialog = OperateDialog.newInstance()
    /**
     * Only stop and release set this, and nothing here sets it back to false, so awaitForShow
     * returns at once on a stopped strategy.
     */
    var stopped: Boolean = false

    fun isStopped() = stopped
    /**
     * Request callbacks post their dialog and toast work through this main-looper handler, so that
     * work runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds entities that have already had their probability roll. Membership follows
     * OperateEntity's equals and hashCode.
     */
    private val drawn = HashSet<OperateEntity>()

    /**
     * Sends the coin award for the entity to the server. Code 0 queues a non-cancelable
     * ExchangeDialog with the entity's coin at priority 1. Any other code shows the server message
     * or a fallback text, and a request failure shows a network error toast.
     */
    private fun addCoinAndShowAdDialog(fragment: Fragment, entity: OperateEntity) {
        kueRequest(Kue.okHttp()).send {
            url = "/strategy_dialog/send_coin"

            data = mapOf(
                "dialog_id" to entity.id,
                "coin" to entity.coin,
                "coin_id" to entity.coin_id
            )

            onSuccess {
                when (getCode(it)) {
                    0 -> {
                        handler.post {
                            val dialog = ExchangeDialog.newInstance()
                            dialog.setCoin(entity.coin)
                            dialog.setRequestCode(101)
                            dialog.isCancelable = false
                            // With no fragmentManager, the exchange dialog is not queued and
                            // nothing is shown.
                            fragment.fragmentManager?.let {
                                DialogPools.get("main").add(DialogPool.PriorityDialog(
                                    dialog,
                                    "NormalAdDialog",
                                    it,
                                    1
                                ))
                            }
                        }
                    }

                    else -> {
                        handler.post {
                            ToastUtils.show(
                                getMessage(it) ?: "未知的错误原因，请稍后重试"
                            )
                        }
                    }
                }
            }

            onFailure {
                handler.post {
                    ToastUtils.show("网络请求错误，请稍后重试")
                }
            }
        }
    }

    /**
     * 协程等待展示
     * @receiver 外部协程
     * @param time 每次关注时间间隔
     * @param method 每次间隔后执行的方法，返回 true 时结束循环
     */
    suspend fun awaitForShow(
        scope: CoroutineScope,
        time: Long = 1 * 1000L,
        method: () -> Boolean = { false }
    ) {
        // The loop ends when the scope is cancelled, when stop() or release() sets stopped, or
        // when method returns true. method first runs one full interval after the call, so a stop
        // arrives after at most one more delay.
        while (scope.isActive && !stopped) {
            delay(time)
            if (method()) break
        }
    }

    /**
     * Type 1 awards coins at once. Types 2 and 3 award coins in the callback of the interstitial
     * or video ad. Types 4 to 6 download page_url as an APK. Any other type does nothing.
     */
    private fun showByType(fragment: Fragment, entity: OperateEntity) {
        when (entity.dialog_type) {
            // 金币弹窗
            1 -> {
                addCoinAndShowAdDialog(fragment, entity)
            }
            // 激励插屏
            2 -> {
                // The fragment's view must exist and contain sv_xy, which is passed to the ad
                // helper as its container.
                NormalAdDialogUtils.showAdDialog(
                    fragment,
                    fragment.view!!.findViewById<LinearLayoutCompat>(R.id.sv_xy),
                    "in_kpop_chaping"
                ) {
                    addCoinAndShowAdDialog(fragment, entity)
                }
            }
            // 激励视频
            3 -> {
                NormalAdDialogUtils.showAdVideo(
                    fragment,
                    fragment.view!!.findViewById<LinearLayoutCompat>(R.id.sv_xy),
                    "in_kpop_video"
                ) {
                    addCoinAndShowAdDialog(fragment, entity)
                }
            }

            4, 5, 6 -> {
                // If the fragment has no context, nothing is downloaded.
                fragment.context?.run {
                    val downloadEntrance = DownloadEntrance()
                    downloadEntrance.downloadAPK(
                        this,
                        "ActivityAdapter",
                        entity.page_url,
                        "",
                        "",
                        0
                    )
                }
            }
        }

    }

    /**
     * The checks run in order: an entity already recorded as shown stops before drawn.add, so it
     * is never added. Otherwise the first call adds the entity and rolls; if that roll fails,
     * every later call for the same entity stops at drawn.add and does not roll again.
     */
    fun doShow(
        fragment: Fragment,
        config: OperateEntity
    ) {
        // 根据前置配置实体选取下一步操作; its chance is drawn once per strategy, not at every try
        if (!OperateRecorder.hasShown(config) && drawn.add(config) && RateUtil.calculation(config.dialog_probability)) {
            dialog.entity = config
            dialog.isCancelable = false
            // The follow-up action runs only when the user closes the operate dialog, not when it
            // is queued.
            dialog.dismissCallback = {
                showByType(fragment, config)
            }

            // The entity is recorded when the pool really shows the dialog, so hasShown stays
            // false for a queued dialog that has not yet appeared.
            dialog.showCallback = {
                LogHub.tag("OperateDialog").d("展示过")
                OperateRecorder.recordShown(config)
            }
            // Queued on the fragment's childFragmentManager with a FragmentCondition built from
            // the fragment; the pool decides what that condition does.
            val priorityDialog = DialogPool.PriorityDialog(dialog, "OperateDialog", fragment.childFragmentManager, 100, FragmentCondition(fragment))
            DialogPools.get("main").add(priorityDialog)
        }
    }

    // One job for the strategy's life, so that stop and release cancel what it launched.
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

    /** Takes the popup away if it is showing. */
    fun dismiss() {
        if (dialog.isAdded) dialog.dismissAllowingStateLoss()
    }

    /**
     * After cancel(), the scope's job is cancelled, so coroutines launched in it later are
     * cancelled at once.
     */
    override fun stop() {
        cancel()
        stopped = true
    }

    /**
     * Same as stop, and also removes the operate dialog fragment if it is added.
     */
    override fun release() {
        cancel()
        stopped = true
        this.dialog.apply {
            // commitAllowingStateLoss lets the removal commit even after the host has saved its
            // state.
            if (isAdded) fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }
}
