/*
 * Shows a Monday-to-Sunday diet log. Each day's meal records are kept as a JSON list in shared
 * preferences under recordKeyPrefix plus that day's yyyy-MM-dd date. onViewCreated works out
 * todayIndex (1 = Monday … 7 = Sunday) and then calls setupViews, which builds the record list,
 * the preset food grid and the click listeners. It then calls updateWeekDisplay, which colours and
 * labels the week strip and calls refreshDay to reload the chosen day's records and its calorie
 * arc. Adding a meal goes showAddDialog → addRecord → saveRecordForDay → refreshDay, always for
 * the current selectedDay.
 */
package com.zm.sport_zy.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zm.common.BaseActivity
import com.zm.common.BaseFragment
import com.zm.common.Kue
import com.zm.sport_zy.R
import com.zm.sport_zy.adapter.ZyHealthAdapter
import com.zm.sport_zy.adapter.ZyRecordAdapter
import com.zm.sport_zy.bean.HealthEntity
import component.HalfArcView
import configs.getPrefs
import app.shared.core.tracker.PageTrackerHub
import foundation.sdk.helper.util.CalendarUtil
import foundation.sdk.helper.util.DateUtil
import java.util.Calendar
import java.util.Date

//饮食记录
class ZyHealthFragment : BaseFragment() {

    /**
     * Per-day records are stored under this prefix with the date appended, e.g.
     * "KEY_RECORD2024-05-06" for a day formatted as 2024-05-06.
     */
    private val recordKeyPrefix = "KEY_RECORD"
    private val dateKey = "KEY_DATE"

    //目标能量
    private val targetKcal = 1530f

    //----一周配置-----
    //选中某天
    private var selectedDay: Int = 0
    //对应今天是第几天
    private var todayIndex: Int = 0
    //默认颜色、第三行文字默认颜色、选中日期的颜色
    private val weekColors = listOf(R.color.color_333333,R.color.gray,R.color.color_FF6A00)


    /**
     * Inflates the layout only; view lookups happen later in onViewCreated, because requireView()
     * throws before a view exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.hw_zy_health_fragment, container, false)
    }

    // 切换主页标签
    private object MainTabJumpListener : android.view.View.OnClickListener {
        /**
         * Searches only the direct fragments of the current activity's supportFragmentManager.
         * Every ZyMainFragment found there is switched to tab 2. If there is no current activity
         * or no match, nothing happens.
         */
        override fun onClick(v: android.view.View?) {
            val activity = BaseActivity.getCurrentActivity()
            if (activity != null) {
                val fragmentManager = activity.supportFragmentManager
                val fragments = fragmentManager?.fragments
                if (fragments != null) {
                    for (fragment in fragments) {
                        // 检查是否是自定义Fragment
                        if (fragment is ZyMainFragment) {
                            fragment.selectTab(2)
                        }
                    }
                }
            }
        }
    }


    /**
     * Order matters here: todayIndex and selectedDay must be set before setupViews, because
     * setupViews loads records by selectedDay and formatDayKey offsets from todayIndex.
     */
    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reports a page view under the name "main" through PageTrackerHub.
        PageTrackerHub.of("main").track()
        // 一、按缓存日期清空记录缓存
        val lastDate = getPrefs(Kue.getContext()).getLong(dateKey, 0L)
        // The default 0L reads as the epoch, which is not today, so nothing is removed on first
        // run. Only the entry under the bare prefix key is removed, not the dated per-day keys.
        if (CalendarUtil.isToday(Date(lastDate))) {
            getPrefs(Kue.getContext()).edit().remove(recordKeyPrefix).apply()
        }

        //二、获取日期。1-7，1代表周一，7代表周日
        val calendar = Calendar.getInstance()
        // Calendar gives Sunday = 1 … Saturday = 7, so subtracting 1 puts Monday at 1 and Sunday
        // at 0. For example, Wednesday (4) becomes 3.
        todayIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1
        //因为周日是0代表，转为正常的1-7
        if (todayIndex == 0) {
            todayIndex = 7
        }
        selectedDay = todayIndex

        // 初始化视图
        setupViews()

        // 默认显示今天
        updateWeekDisplay(selectedDay)
    }

    /**
     * Stays null until setupViews runs; refreshDay checks for null before pushing records into it.
     */
    private var recordAdapter: ZyRecordAdapter? = null
    private fun setupViews() {
        // Loads the records for today, since selectedDay equals todayIndex at this point.
        // updateWeekDisplay reloads them again right after.
        recordAdapter = ZyRecordAdapter(loadRecords(selectedDay))
        val recyclerView: RecyclerView =
            requireView().findViewById(R.id.food_record_list)
        recyclerView.layoutManager =
            LinearLayoutManager(context)
        recyclerView.adapter = recordAdapter
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.isFocusable = false

        //饮食类型
        val foodAdapter = ZyHealthAdapter(defaultFoods())
        // Tapping a preset food opens the add dialog prefilled with its name and its calories as
        // text, e.g. "62.0" for the first item.
        foodAdapter.itemClickListener = { food: HealthEntity ->
            showAddDialog(food.titile, food.power.toString())
        }

        val foodRecyclerView: RecyclerView = requireView().findViewById(R.id.food_grid)
        foodRecyclerView.layoutManager =
            GridLayoutManager(activity, 3)
        foodRecyclerView.adapter = foodAdapter
        foodRecyclerView.adapter?.notifyDataSetChanged()
        foodRecyclerView.setNestedScrollingEnabled(false)
        foodRecyclerView.isFocusable = false

        //添加弹窗
        requireView().findViewById<TextView>(R.id.btn_add_food)
            .setOnClickListener { v -> showAddDialog() }

        //点击日历
        val listener = android.view.View.OnClickListener { v ->
            selectedDay = v.tag.toString().toInt()
            updateWeekDisplay(selectedDay)  // 切换日期
        }

        requireView().findViewById<LinearLayout>(R.id.ll_week1).setOnClickListener(listener)
        requireView().findViewById<LinearLayout>(R.id.ll_week2).setOnClickListener(listener)
        requireView().findViewById<LinearLayout>(R.id.ll_week3).setOnClickListener(listener)
        requireView().findViewById<LinearLayout>(R.id.ll_week4).setOnClickListener(listener)
        requireView().findViewById<LinearLayout>(R.id.ll_week5).setOnClickListener(listener)
        requireView().findViewById<LinearLayout>(R.id.ll_week6).setOnClickListener(listener)
        requireView().findViewById<LinearLayout>(R.id.ll_week7).setOnClickListener(listener)

        requireView().findViewById<TextView>(R.id.tv_add_record)
            .setOnClickListener { v -> showAddDialog() }

        requireView().findViewById<TextView>(R.id.btn_jump_food)
            .setOnClickListener(MainTabJumpListener)
    }

    private fun loadRecords(index: Int): List<HealthEntity> {
        val weekDate = formatDayKey(index)
        val pref = getPrefs(Kue.getContext())
        val json = pref.getString(recordKeyPrefix + weekDate, "[]") ?: "[]"
        //加载该天记录
        val list: List<HealthEntity> =  Gson().fromJson(json, object : TypeToken<List<HealthEntity>>() {}.type)
        //单独处理一下隐藏查看食物的事件
        requireView().findViewById<TextView>(R.id.btn_jump_food).setVisibility(if (list.isEmpty()) View.GONE else View.VISIBLE)
        return list
    }

    //idx为一周中的第几天，返回该天的日期
    private fun formatDayKey(idx: Int): String {
        // Gives the offset from today in days. For example, with today Wednesday (3), idx 1 gives
        // -2 (Monday) and idx 7 gives +4 (Sunday).
        val day = idx - todayIndex
        return CalendarUtil.getFormatDay(day, "yyyy-MM-dd")
    }

    //---日历----------------------------
    private fun updateWeekDisplay(index: Int) {
        // First resets all seven cells: the first two text rows get color_333333 and the third row
        // gets gray. Only then is the selected cell recoloured.
        setWeekTextColors(requireView().findViewById(R.id.ll_week1), weekColors[0],weekColors[0],weekColors[1])
        setWeekTextColors(requireView().findViewById(R.id.ll_week2), weekColors[0],weekColors[0],weekColors[1])
        setWeekTextColors(requireView().findViewById(R.id.ll_week3), weekColors[0],weekColors[0],weekColors[1])
        setWeekTextColors(requireView().findViewById(R.id.ll_week4), weekColors[0],weekColors[0],weekColors[1])
        setWeekTextColors(requireView().findViewById(R.id.ll_week5), weekColors[0],weekColors[0],weekColors[1])
        setWeekTextColors(requireView().findViewById(R.id.ll_week6), weekColors[0],weekColors[0],weekColors[1])
        setWeekTextColors(requireView().findViewById(R.id.ll_week7), weekColors[0],weekColors[0],weekColors[1])
        // 选中的那一天
        val selectedView = when (index) {
            1 -> requireView().findViewById<LinearLayout>(R.id.ll_week1)
            2 -> requireView().findViewById<LinearLayout>(R.id.ll_week2)
            3 -> requireView().findViewById<LinearLayout>(R.id.ll_week3)
            4 -> requireView().findViewById<LinearLayout>(R.id.ll_week4)
            5 -> requireView().findViewById<LinearLayout>(R.id.ll_week5)
            6 -> requireView().findViewById<LinearLayout>(R.id.ll_week6)
            7 -> requireView().findViewById<LinearLayout>(R.id.ll_week7)
            else -> requireView().findViewById<LinearLayout>(R.id.ll_week1)
        }
        setWeekTextColors(selectedView, weekColors[2],weekColors[2],weekColors[2])

        selectedDay = index

        //日期只显示日，例如05
        val dd = "dd"
        (requireView().findViewById<TextView>(R.id.tv_day1)).setText(CalendarUtil.getFormatDay(1 - todayIndex, dd))
        (requireView().findViewById<TextView>(R.id.tv_day2)).setText(CalendarUtil.getFormatDay(2 - todayIndex, dd))
        (requireView().findViewById<TextView>(R.id.tv_day3)).setText(CalendarUtil.getFormatDay(3 - todayIndex, dd))
        (requireView().findViewById<TextView>(R.id.tv_day4)).setText(CalendarUtil.getFormatDay(4 - todayIndex, dd))
        (requireView().findViewById<TextView>(R.id.tv_day5)).setText(CalendarUtil.getFormatDay(5 - todayIndex, dd))
        (requireView().findViewById<TextView>(R.id.tv_day6)).setText(CalendarUtil.getFormatDay(6 - todayIndex, dd))
        (requireView().findViewById<TextView>(R.id.tv_day7)).setText(CalendarUtil.getFormatDay(7 - todayIndex, dd))

        //农历
        (requireView().findViewById<TextView>(R.id.lunarDay1)).setText(getLunarDay(1 - todayIndex))
        (requireView().findViewById<TextView>(R.id.lunarDay2)).setText(getLunarDay(2 - todayIndex))
        (requireView().findViewById<TextView>(R.id.lunarDay3)).setText(getLunarDay(3 - todayIndex))
        (requireView().findViewById<TextView>(R.id.lunarDay4)).setText(getLunarDay(4 - todayIndex))
        (requireView().findViewById<TextView>(R.id.lunarDay5)).setText(getLunarDay(5 - todayIndex))
        (requireView().findViewById<TextView>(R.id.lunarDay6)).setText(getLunarDay(6 - todayIndex))
        (requireView().findViewById<TextView>(R.id.lunarDay7)).setText(getLunarDay(7 - todayIndex))

        // Reloads the records and the calorie arc for the day just selected; tapping a day goes
        // through here as well.
        refreshDay(selectedDay)
    }

    // 默认饮食项的增加
    private fun defaultFoods(): List<HealthEntity> {
        // A fixed list of preset foods for the 3-column grid; each entry holds a name, an image
        // and a calorie value.
        val list = ArrayList<HealthEntity>()
        list.add(HealthEntity("一杯豆浆", R.drawable.food_img_0, 62f));
        list.add(HealthEntity("一杯鸡蛋", R.drawable.food_img_1, 144f));
        list.add(HealthEntity("一个包子", R.drawable.food_img_2, 126f));
        list.add(HealthEntity("一杯饭团", R.drawable.food_img_3, 159f));
        list.add(HealthEntity("盖浇饭", R.drawable.food_img_4, 180f));
        list.add(HealthEntity("一个苹果", R.drawable.food_img_5, 48f));
        list.add(HealthEntity("一杯牛奶", R.drawable.food_img_6, 54f));
        list.add(HealthEntity("牛肉面", R.drawable.food_img_7, 127f));
        return list
    }

    // 根据与今天相差的天数获取农历日
    private fun getLunarDay(indexGap: Int): String {
        // Builds year, month (shifted from Calendar's 0-based months to 1–12) and day for the date
        // indexGap days from today.
        val calendar = CalendarUtil.getCalendar(indexGap)
        val y = calendar[Calendar.YEAR]
        val m = calendar[Calendar.MONTH] + 1
        val d = calendar[Calendar.DAY_OF_MONTH]
        var lunarStr = CalendarUtil.getLunarDayString(y, m, d)
        // If the lunar day string is empty, uses the second lunar info entry, and if that is also
        // empty, the first. getLunarInfos must return at least two entries.
        if (lunarStr.isEmpty()) {
            //为空时依次取农历信息的第二项、第一项
            val lunarInfos = CalendarUtil.getLunarInfos(y, m, d)
            val tempStr = lunarInfos[1]
            if (tempStr.isEmpty()) {
                lunarStr = lunarInfos[0]
            } else {
                lunarStr = tempStr
            }
        }
        return lunarStr
    }


    /**
     * Returns the colour resource ids for the week strip, not resolved colour values.
     */
    fun getColorList(): List<Int> {
        return weekColors
    }

    private fun setWeekTextColors(
        weekView: ViewGroup,
        colResId1: Int,
        colResId2: Int,
        colResId3: Int
    ) {
        // Assumes the first three children of each week cell are TextViews; any other child type
        // makes the cast throw.
        for (i in 0..2) {
            val tv = weekView.getChildAt(i) as TextView
            when (i) {
                0 -> tv.setTextColor(ContextCompat.getColor(tv.context, colResId1))
                1 -> tv.setTextColor(ContextCompat.getColor(tv.context, colResId2))
                2 -> tv.setTextColor(ContextCompat.getColor(tv.context, colResId3))
            }
        }
    }

    //饮食进度条
    private fun updateKcalProgress(recordList: List<HealthEntity>) {
        //统计当天摄入多少总kcal
        var totalKcal = 0f
        // Sums the calories of the day's records. For example, 62 + 144 gives 206, which the arc
        // shows against 1530.
        for (healthEntity in recordList) {
            totalKcal += healthEntity.power
        }
        (requireView().findViewById<TextView>(R.id.tv_kcal_value)).setText(targetKcal .toString())
        requireView().findViewById<HalfArcView>(R.id.half_arc_progress).setCurrentProgress(totalKcal, targetKcal)
    }

    //----------增加记录-----------------------------
    private fun showAddDialog(name: String="",kcal: String="") {
        // Empty name and calories, the defaults from the add buttons, open the dialog for free
        // entry.
        val dialog =  ZyAddMealRecordDialog.newInstance()
        dialog.setMealName(name)
        dialog.setMealKcal(kcal)

        dialog.setMealRecordListener(object :ZyAddMealRecordDialog.MealRecordListener{
            override fun onCancel() {
                // Cancelling only closes the soft keyboard; nothing is saved.
                closeSoftInputV2()
            }

            override fun onMealConfirmed(mealName: String, mealKcal: Float) {
                // The record stores only the hour and minute of when it was confirmed. The date
                // comes from its storage key.
                val addTime = DateUtil.format(Date(), "HH:mm")
                var healthEntity =  HealthEntity()
                healthEntity.titile =mealName
                healthEntity.power =mealKcal
                healthEntity.add_time = addTime
                // Saves to whichever day is selected when confirm is pressed, which may differ
                // from the day selected when the dialog opened.
                addRecord(healthEntity)
            }
        })

        val manager: FragmentManager? = getFragmentManager()
        // If there is no fragment manager, the dialog is not shown and nothing is recorded.
        if (manager != null) {
            dialog.show(manager, "zyHealthDialog")
        }
    }

    private fun addRecord(healthEntity: HealthEntity) {
        // Saves first, then reloads, so the list and arc reflect the new entry.
        saveRecordForDay(selectedDay, healthEntity)
        refreshDay(selectedDay)
    }

    private fun refreshDay(index: Int) {
        // loadRecords also toggles btn_jump_food, which is hidden when the day has no records.
        val recordList = loadRecords(index)
        updateKcalProgress(recordList)
        if (recordAdapter != null) {
            recordAdapter?.records = recordList
            recordAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Reads the day's list, appends the record and writes the whole list back. Duplicate entries
     * are kept. apply() writes asynchronously, but the in-memory preferences already hold the new
     * value for the reload that follows.
     */
    private fun saveRecordForDay(index: Int, record: HealthEntity) {

        val recordList = loadRecords(index)
        val records: MutableList<HealthEntity> = recordList.toMutableList()
        records.add(record)
        val json = Gson().toJson(records)
        val day =formatDayKey(index)

        val prefs = getPrefs(Kue.getContext())
        val edit = prefs.edit()
        edit.putString(recordKeyPrefix + day, json)
        edit.apply()
    }
}
