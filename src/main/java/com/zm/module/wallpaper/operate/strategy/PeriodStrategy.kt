/*
 * Runs a coroutine that polls once a second and shows operation popups for daily time windows
 * given as HH:mm:ss strings. Each pass turns the clock into seconds since local midnight and
 * releases the strategy once the latest end time has passed. Otherwise it shows every unclaimed
 * entry whose window contains the current time, then waits for the next window still ahead and
 * shows it when that window starts. Every show is gated by isStopped(), checker.isEnabled() and
 * the coroutine still being active.
 */
package com.zm.module.wallpaper.operate.strategy

import app2.core.utils.log.LogHub
import com.zm.module.common.operate.checker.StrategyChecker

import androidx.fragment.app.Fragment

import com.zm.module.wallpaper.data.OperateEntity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 周期运营策略，支持多时间段
 */
class PeriodStrategy(
    private val config: List<OperateEntity>,// 时间段
    private var fragment: Fragment,
    private val checker: StrategyChecker,
) : AbstractStrategy() {

    /**
     * Parsed values are reduced back to hour, minute and second, so only the time of day takes
     * part in comparisons.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    // 获取当前时间 的 秒数
    private fun getNowSeconds(): Int {
        val now = Calendar.getInstance()
        val h = now.get(Calendar.HOUR_OF_DAY)
        val m = now.get(Calendar.MINUTE)
        val s = now.get(Calendar.SECOND)
        // For example, 14:05:30 gives 14*3600 + 5*60 + 30 = 50730; results range from 0 to 86399.
        return h * 60 * 60 + m * 60 + s
    }

    private fun isTimeInRange(
        nowSeconds: Int, entry: OperateEntity
    ): Boolean {
        val startSeconds = parseToSeconds(entry.start_time)
        val endSeconds = parseToSeconds(entry.end_time)
        // Both bounds are inclusive, so for 09:00:00-10:00:00 every value from 32400 through 36000
        // matches.
        return startSeconds <= nowSeconds && endSeconds >= nowSeconds
    }

    private fun parseToSeconds(time: String): Int {
        val calendar = Calendar.getInstance()
        // parse throws ParseException for text that does not fit HH:mm:ss, and nothing in this
        // class catches it.
        calendar.time = timeFormat.parse(time)
        val h = calendar.get(Calendar.HOUR_OF_DAY)
        val m = calendar.get(Calendar.MINUTE)
        val s = calendar.get(Calendar.SECOND)
        return h * 60 * 60 + m * 60 + s
    }

    override fun start() {
        launch {
            // The delay comes before the check, so the first check happens one second after start.
            while (isActive && !isStopped()) {
                // 等一会再检查
                delay(1000)
                val now = getNowSeconds()
                LogHub.tag("OperateDialog").d(Thread.currentThread().name)
                // 所有时间段都超过了 结束的时间，就不处理了
                if (config.maxByOrNull { parseToSeconds(it.end_time) }?.run {
                        now > parseToSeconds(end_time)
                    } == true) {
                    LogHub.tag("OperateDialog").d("当前时间 $now 比最大结束时间 ${config.maxByOrNull {
                        parseToSeconds(it.end_time)
                    }!!.end_time} 大，不弹窗")
                    release()
                    return@launch
                }

                // 排好序
                val sortedConfigs = config.sortedBy { entry ->
                    parseToSeconds(entry.start_time)
                }.filter {
                    // 没有领过的 才弹
                    it.is_receive != 1
                }

                // 尝试匹配可以运行的
                for (entry in sortedConfigs) {
                    if (isTimeInRange(now, entry)) {
                        LogHub.tag("OperateDialog").d(
                            "当前时间 $now 在 ${entry.start_time}-${entry.end_time}时间段内弹窗"
                        )
                        // Returning true when stopped ends the wait without a show. Returning
                        // false when the checker is disabled or the scope is inactive keeps the
                        // wait going.
                        awaitForShow(this) {
                            if (isStopped()) {
                                return@awaitForShow true
                            }
                            if (checker.isEnabled() && isActive) {
                                doShow(fragment, entry)
                            } else {
                                return@awaitForShow false
                            }
                            true
                        }
                        //等弹完了 再往下走
                    }
                }

                // 按排序找到第一个可以匹配的时间段，等待
                val nextEntry =
                    sortedConfigs.filter { getNowSeconds() < parseToSeconds(it.start_time) && getNowSeconds() < parseToSeconds(it.end_time) }
                        .minByOrNull { parseToSeconds(it.start_time) }
                // 可能不需要等了，退出
                if (nextEntry == null) {
                    // stop() runs, then return@launch leaves the coroutine. continue is reached
                    // only if stop() throws, because runCatching swallows that exception.
                    runCatching {
                        LogHub.tag("OperateDialog").d("没有需要等待的时间段")
                        stop()
                        return@launch
                    }
                    continue
                }
                // 等待匹配到或者 条件不允许
                awaitForShow(this,
                    5 * 1000L) {
                    // The check returns false until nextEntry's start time arrives. After a show,
                    // the outer loop starts again and rechecks every window.
                    LogHub.tag("OperateDialog").d("在" + nextEntry.start_time + "-" + nextEntry.end_time + "循环")
                    // Shows nextEntry once its start time has passed; otherwise returns false.
                    if (getNowSeconds() >= parseToSeconds(nextEntry.start_time)) {
                        if (isStopped()) {
                            return@awaitForShow true
                        }
                        if (checker.isEnabled() && isActive) {
                            // 不等了，开始弹窗: the one showing goes first, and the later windows still come
                            dismiss()
                            doShow(fragment, nextEntry)
                        } else {
                            return@awaitForShow false
                        }
                        return@awaitForShow true
                    }
                    false
                }
            }
        }
    }

}
