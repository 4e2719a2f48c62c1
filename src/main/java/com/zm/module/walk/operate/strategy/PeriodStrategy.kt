/*
 * Schedules dialogs by time of day. A coroutine loop wakes once a second and turns the clock and
 * each entity's "HH:mm:ss" start_time and end_time into seconds since midnight. If the clock is
 * past the latest end time, it dismisses and exits. Otherwise it shows each entity with is_receive
 * != 1 whose window holds the current second, gated by checker.isEnabled(). It then waits, through
 * awaitForShow with 5000, for the earliest window not yet started and shows that one. When no
 * window is left, it stops.
 */
package com.zm.module.walk.operate.strategy

import androidx.fragment.app.Fragment
import com.zm.base.dialog.DialogManager
import com.zm.module.wallpaper.data.OperateEntity
import com.zm.module.common.operate.checker.StrategyChecker
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PeriodStrategy(
    config: List<OperateEntity>,
    private var fragment: Fragment,
    private val checker: StrategyChecker
) :
    AbstractStrategy() {

    private val entities: List<OperateEntity> = config
    /**
     * Shared by timeOf and the sort in start; a string not in "HH:mm:ss" makes parse throw
     * ParseException, and the date part is ignored.
     */
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    /**
     * 当前秒数
     */
    private fun currentSeconds(): Int {
        val calendar = Calendar.getInstance() // 获取当前时间
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)
        val currentSecond = calendar.get(Calendar.SECOND)
        // Seconds since midnight, e.g. 13:05:07 gives 13*3600 + 5*60 + 7 = 47107.
        return (currentHour * 60 * 60) + (currentMinute * 60) + currentSecond
    }

    /**
     * 获取秒数
     */
    private fun timeOf(time: String): Int {
        val calendar = Calendar.getInstance()
        val date = timeFormat.parse(time)
        calendar.time = date
        val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        val second = calendar.get(Calendar.SECOND)
        // Uses the same scale as currentSeconds so both can be compared directly, e.g. "00:00:30"
        // gives 30.
        return hourOfDay * 60 * 60 + minute * 60 + second
    }

    /**
     * 判断当前时间是否在 列表时间段内
     */
    private fun isInPeriod(seconds: Int, target: OperateEntity): Boolean {
        val startTime = timeOf(target.start_time)
        val endTime = timeOf(target.end_time)
        // Both ends are inclusive, so 09:00:00–10:00:00 covers 32400..36000 and second 36000 still
        // matches; a window whose end is before its start never matches.
        return startTime <= seconds && endTime >= seconds
    }

    override fun start() {
        launch {
            while (true) {
                // Checked before each one-second wait, so a stop takes effect within about a
                // second.
                if (!isActive || isStopped()) return@launch
                // 等待1s
                delay(1000)
                val currentTime = currentSeconds()
                DialogManager.get("OperateDialog").log(Thread.currentThread().name)

                // Null only for an empty list, in which case the past-end check is skipped.
                val latestEnding = entities.maxByOrNull { timeOf(it.end_time) }

                latestEnding?.let {
                    // Strictly greater, so at exactly the last end second the loop still runs.
                    if (currentTime > timeOf(latestEnding.end_time)) {
                        DialogManager.get("OperateDialog")
                            .log("当前时间 $currentTime 比最大结束时间 ${latestEnding.end_time} 大，不弹窗")
                        dismiss()
                        return@launch
                    }
                }

                val list = entities.sortedBy {
                    val calendar = Calendar.getInstance()
                    val date = timeFormat.parse(it.start_time)
                    calendar.time = date

                    val hourOfDay = calendar.get(Calendar.HOUR_OF_DAY)
                    val minute = calendar.get(Calendar.MINUTE)
                    val second = calendar.get(Calendar.SECOND)
                    hourOfDay * 60 * 60 + minute * 60 + second
                }.filter { it.is_receive != 1 }


                for (config in list) {
                    // Overlapping windows each trigger, one after another, in start order.
                    if (isInPeriod(currentTime, config)) {
                        DialogManager.get("OperateDialog")
                            .log("当前时间 $currentTime 在 ${config.start_time}-${config.end_time}时间段内弹窗")
                        // 在时间段内——弹框
                        awaitForShow(this@launch) {
                            if (!isStopped()) {
                                if (checker.isEnabled() &&
                                    isActive
                                ) {
                                    show(fragment, config)
                                } else {
                                    return@awaitForShow false
                                }
                            }
                            true
                        }
                    }
                }

                // 尚未开始的时间段中最早开始的一个
                val nextTimeConfig = list.filter {
                    // Each currentSeconds() call reads the clock again, so the two checks can see
                    // different seconds.
                    currentSeconds() < timeOf(it.start_time) && currentSeconds() < timeOf(it.end_time)
                }.minByOrNull { timeOf(it.start_time) }

                if (nextTimeConfig == null) {
                    runCatching {
                        DialogManager.get("OperateDialog").log("没有需要等待的时间段")
                        // If log or stop throws, runCatching catches it, the return is skipped and
                        // the loop continues.
                        stop()
                        return@launch
                    }
                    continue
                }

                // 等待下一个时间段开始
                awaitForShow(this@launch, 5000) {
                    DialogManager.get("OperateDialog")
                        .log("在${nextTimeConfig.start_time}-${nextTimeConfig.end_time}循环")
                    // Before the start second the block returns false.
                    if (currentSeconds() >= timeOf(nextTimeConfig.start_time)) {
                        if (!isStopped()) {
                            if (checker.isEnabled() &&
                                isActive
                            ) {
                                // Dismisses whatever is showing before showing the new window's
                                // entity.
                                dismiss()
                                show(fragment, nextTimeConfig)
                            } else {
                                return@awaitForShow false
                            }
                        }
                        true
                    } else {
                        false
                    }
                }
            }
        }

    }
}
