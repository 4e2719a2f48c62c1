/*
 * Shows a server-configured operation popup on a fragment and, when it is dismissed, pays out
 * according to the entry's dialog_type. doShow checks the entry against OperateRecorder and a
 * one-time probability draw, then queues a single reused OperateDialog in the "main" DialogPools
 * pool. When that dialog is dismissed, jumpActive runs one of four paths: it grants coins
 * directly, grants them after an interstitial or video ad, or starts an APK download. Coins are
 * granted by running the coin request and the style request at the same time, then queueing a
 * reward dialog whose class depends on the style. stop and release cancel the strategy's coroutine
 * job and set stopped, which ends awaitForShow loops.
 */
package com.zm.module.walk.operate.strategy

import analytics.Analytics
import app.base.feature.operate.strategy.api.Strategy
import app.base.feature.operate.strategy.condition.FragmentCondition
import app.base.feature.operate.strategy.record.OperateRecorder
import app2.common.core.util.DialogPools
import logging.core.Logger

import android.os.Handler
import android.os.Looper

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.fragment.app.Fragment

import com.zm.common.Kue
import com.zm.common.util.DialogPool
import com.zm.common.util.ToastUtils
import com.zm.module.walk.operate.OperateDialog
import com.zm.module.wallpaper.R
import com.zm.module.wallpaper.data.OperateEntity
import com.zm.module.wallpaper.data.YunKongDialogStyle

import component.CustomerRenderDialog
import component.ExchangeDialog

import configs.code
import configs.http
import configs.parse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

import utils.NormalAdDialogUtils
import utils.RateUtil
import utils.download.DownloadEntrance

abstract class AbstractStrategy : Strategy, CoroutineScope {
  /**
   * Set only by stop and release. awaitForShow reads it on each pass, so a loop ends within one
   * delay after either call.
   */
  var stopped = false

  fun isStopped() = stopped
  /**
   * There is one dialog for all configs: each doShow call replaces its entity and callbacks, so
   * the last queued config decides what the dismiss does.
   */
  private val dialog: OperateDialog = OperateDialog.newInstance()
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Entries are never removed, so each config gets one probability draw for the life of this
   * strategy, whether or not it wins.
   */
  private val drawn = HashSet<OperateEntity>()

  private fun addCoinAndShowAdDialog(fragment: Fragment, operateEntity: OperateEntity) {
    // This runs in a new scope rather than the strategy's own, so stop and release do not cancel a
    // grant already in progress.
    CoroutineScope(Dispatchers.Main).launch {
      val addCoinResult = async { addCoin(operateEntity) }
      val dialogStyleResult = async { getDialogStyle() }
      // Both requests are already running. The dialog waits for both, so it needs the slower of
      // the two, not their sum.
      val coinAdded = addCoinResult.await()
      val dialogStyle = dialogStyleResult.await()
      showAfterCoin(fragment, operateEntity, coinAdded, dialogStyle)
    }
  }

  private fun jumpActive(fragment: Fragment, entity: OperateEntity) {
    // Any dialog_type other than 1 to 6 does nothing. Types 2 and 3 grant coins only if the ad
    // utility calls back.
    when (entity.dialog_type) {
      1 -> addCoinAndShowAdDialog(fragment, entity)
      // fragment.view!! throws if the fragment's view is gone when the popup is dismissed.
      2 -> NormalAdDialogUtils.showInterstitialAd(
        fragment, fragment.view!!
          .findViewById<LinearLayoutCompat>(R.id.sv_xy), "in_yunkongpop_chaping"
      ) {
        addCoinAndShowAdDialog(fragment, entity)
      }

      3 -> NormalAdDialogUtils.showVideoAd(
        fragment, fragment.view!!
          .findViewById<LinearLayoutCompat>(R.id.sv_xy), "in_yunkongpop_video"
      ) {
        addCoinAndShowAdDialog(fragment, entity)
      }

      // With no context, nothing happens for download types.
      4, 5, 6 -> fragment.context?.let {
        val downloadEntrance = DownloadEntrance()
        downloadEntrance.downloadAPK(
          it,
          "ActivityAdapter",
          entity.page_url,
          "",
          "",
          0
        )
      }
    }
  }

  private fun showAfterCoin(
    fragment: Fragment,
    operateEntity: OperateEntity,
    addCoinResult: Boolean,
    dialogStyleResult: Int
  ) {
    // A failed grant shows only a toast, even if the style request succeeded.
    if (!addCoinResult) {
      ToastUtils.show("网络请求错误，请稍后重试")
      return
    }
    // Style 0 is also what getDialogStyle returns on failure, so a failed style request still
    // gives the ExchangeDialog. Any nonzero style, such as 2, gives the CustomerRenderDialog.
    if (dialogStyleResult == 0) {
      val dialog = ExchangeDialog.newInstance()
      dialog.setCoin(operateEntity.coin)
      dialog.setType(101)
      dialog.isCancelable = false
      // With no fragmentManager, nothing is queued and the analytics event is skipped.
      fragment.fragmentManager?.let {
        DialogPools.getPool("main")
          .add(
            DialogPool.PriorityDialog(
              dialog,
              "NormalAdDialog",
              it,
              1
            )
          )

        Analytics.track("ds", "")
      }
    } else {
      val dialog = CustomerRenderDialog.newInstance()
      dialog.setCoin(operateEntity.coin)
      dialog.setAdPosition("in_yunkongpop1_dialog")
      dialog.isCancelable = false
      fragment.fragmentManager?.let {
        DialogPools.getPool("main")
          .add(
            DialogPool.PriorityDialog(
              dialog,
              "NormalAdDialog",
              it,
              1
            )
          )
      }
    }
  }

  suspend fun addCoin(operateEntity: OperateEntity): Boolean {
    return withContext(Dispatchers.IO) {
      val response =
        Kue.getInstance().http().post {
          url = "/strategy_dialog/send_coin"
          // The request is synchronous, which is why it runs inside withContext on the IO
          // dispatcher.
          synch = true
          data = mapOf(
            "dialog_id" to operateEntity.id,
            "coin" to operateEntity.coin,
            "coin_id" to operateEntity.coin_id
          )
        }
      // True only for a non-null response whose code is 0. A null response counts as failure.
      return@withContext response?.code() == 0
    }
  }

  suspend fun getDialogStyle(): Int {
    return withContext(Dispatchers.IO) {
      val response =
        Kue.getInstance().http().get {
          url = "/strategy/get_strategy_dialog_conf"
          synch = true
          onResponse { }
        }
      return@withContext if (response != null && response.code() == 0) {
        response.parse(YunKongDialogStyle::class.java).dialog_style
      } else {
        0
      }
    }
  }

  // Polls every [time] ms until [method] returns true, the scope is no longer active or the strategy is stopped
  suspend fun awaitForShow(
    scope: CoroutineScope,
    time: Long = 1000L,
    method: () -> Boolean = { false }
  ) {
    // If the scope is inactive or stopped on entry, method is never called. Otherwise each check
    // waits one full delay first.
    while (scope.isActive && !stopped) {
      delay(time)
      if (method())
        break
    }
  }

  /**
   * 操作弹窗策略
   * 1.判断类型
   * 2.随机频率
   */
  fun doShow(fragment: Fragment, config: OperateEntity) {
    // Shown at most once per config. It is recorded only in the show callback, so a config that is
    // queued but never shown stays eligible. Its chance is drawn once per strategy, not at every try.
    if (!OperateRecorder.hasShown(config) && drawn.add(config) && RateUtil.calculation(config.dialog_probability)) {
      dialog.entity = config
      dialog.isCancelable = false
      dialog.dismissCallback = {
        jumpActive(fragment, config)
      }
      dialog.showCallback = {
        Logger.tag("OperateDialog").d("展示过")
        OperateRecorder.recordShown(config)
      }
      // The popup goes to the child fragment manager with priority 100 and a FragmentCondition.
      // Reward dialogs use the parent manager and priority 1.
      DialogPools.getPool("main")
        .add(
          DialogPool.PriorityDialog(
            dialog,
            "OperateDialog",
            fragment.childFragmentManager,
            100,
            FragmentCondition(fragment)
          )
        )
    }
  }


  /**
   * Plain alias of doShow.
   */
  fun show(fragment: Fragment, config: OperateEntity) = doShow(fragment, config)

  /** Takes the popup away if it is showing. */
  fun dismiss() {
    if (dialog.isAdded) dialog.dismissAllowingStateLoss()
  }

  // One job for the strategy's life, so that stop and release cancel what it launched.
  override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main

  /**
   * Unlike stop, this also removes the shared dialog if it is attached, committing even after
   * state is saved.
   */
  override fun release() {
    this.cancel()
    stopped = true
    if (dialog.isAdded) {
      dialog.fragmentManager?.beginTransaction()?.apply {
        remove(dialog)
        commitAllowingStateLoss()
      }
    }
  }

  override fun stop() {
    // Cancels the strategy's job but leaves a showing dialog in place.
    this.cancel()
    stopped = true
  }
}
