/*
 * Persists ad caching settings and timestamps in the private SharedPreferences file
 * CACHE_STRATEGY, one key per value, each with a setter and getter that reopen the file on every
 * call. Getters fall back to a fixed default while a key has never been written, so no setup order
 * is required. isPreloadExpired combines two of these values, the lq_dw interval and the
 * request_lq_dw timestamp, to decide whether a new segmented preload is due. The check only resets
 * once setRequestLqDw stores a newer time.
 */
package app.ad.support

import android.content.Context
import android.content.SharedPreferences

//用于存储缓存策略的延迟时间
internal object CacheStrategy {

    private const val LX_TIME = "LX_TIME"
    /**
     * Default of 60000 ms, one minute, returned while LX_TIME has never been written.
     */
    private const val DEFAULT_LX_TIME: Long = 60000
    fun setLxTime(context: Context, lxTime: Long) {
        // Every accessor opens the same file name in private mode, so all keys here share one
        // preferences file readable only by this app.
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor = sp.edit()
        edit.putLong(LX_TIME, lxTime)
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // getter called right after sees the new value, but a process death before the write can
        // lose it.
        edit.apply()
    }

    fun getLxTime(context: Context): Long {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        // getLong throws ClassCastException if this key holds a non-long value, so the key must
        // only be written through setLxTime.
        return sp.getLong(LX_TIME, DEFAULT_LX_TIME)
    }

    private const val XP_STATE = "xp_state"
    /**
     * All three int state defaults are 1, returned until the matching setter has run.
     */
    private const val DEFAULT_XP_STATE = 1
    fun setXpState(context: Context, state: Int) {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor = sp.edit()
        edit.putInt(XP_STATE, state)
        edit.apply()
    }
    fun getXpState(context: Context): Int {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        return sp.getInt(XP_STATE, DEFAULT_XP_STATE)
    }

    private const val LP_STATE = "lp_state"
    private const val DEFAULT_LP_STATE = 1
    fun setLpState(context: Context, state: Int) {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor = sp.edit()
        edit.putInt(LP_STATE, state)
        edit.apply()
    }
    fun getLpState(context: Context): Int {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        return sp.getInt(LP_STATE, DEFAULT_LP_STATE)
    }

    private const val JS_STATE = "js_state"
    private const val DEFAULT_JS_STATE = 1
    fun setJsState(context: Context, state: Int) {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor = sp.edit()
        edit.putInt(JS_STATE, state)
        edit.apply()
    }
    fun getJsState(context: Context): Int {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        return sp.getInt(JS_STATE, DEFAULT_JS_STATE)
    }

    private const val EXPIRES_TIME = "EXPIRES_TIME" // 缓存过期时间
    /**
     * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; the product is computed in Int, where it
     * fits, before being widened to Long.
     */
    private const val DEFAULT_EXPIRES_TIME: Long = 24 * 60 * 60 * 1000
    fun setExpiresTime(context: Context, expiresTime: Long) {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor = sp.edit()
        edit.putLong(EXPIRES_TIME, expiresTime)
        edit.apply()
    }
    fun getExpiresTime(context: Context): Long {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        return sp.getLong(EXPIRES_TIME, DEFAULT_EXPIRES_TIME)
    }


    private const val LQ_DW = "lq_dw" // 分段预加载时间
    /**
     * 1,800,000 ms is 30 minutes, the interval isPreloadExpired uses until setLqDw stores another.
     */
    private const val DEFAULT_LQ_DW: Long = 1800000 // 分段预加载时间
    fun setLqDw(context: Context, lqDw: Long) {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor = sp.edit()
        edit.putLong(LQ_DW, lqDw)
        edit.apply()
    }
    fun getLqDw(context: Context): Long {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        return sp.getLong(LQ_DW, DEFAULT_LQ_DW)
    }


    private const val REQUEST_TIME = "REQUEST_TIME" // 上次请求时间
    /**
     * Zero means no request time has been stored yet.
     */
    private const val DEFAULT_REQUEST_TIME: Long = 0
    fun setRequestTime(context: Context, requestTime: Long) {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor = sp.edit()
        edit.putLong(REQUEST_TIME, requestTime)
        edit.apply()
    }
    fun getRequestTime(context: Context): Long {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        return sp.getLong(REQUEST_TIME, DEFAULT_REQUEST_TIME);
    }

    private const val REQUEST_LQ_DW = "request_lq_dw" // 上次预加载时间
    /**
     * Zero here makes the first isPreloadExpired call return true, since the current epoch time
     * minus 0 far exceeds the 30-minute default.
     */
    private const val DEFAULT_REQUEST_LQ_DW: Long = 0

    fun setRequestLqDw(context: Context, currentTime: Long) {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor = sp.edit()
        edit.putLong(REQUEST_LQ_DW, currentTime)
        edit.apply()
    }

    fun getRequestLqDw(context: Context): Long {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        return sp.getLong(REQUEST_LQ_DW, DEFAULT_REQUEST_LQ_DW)
    }
    fun setLastCheck(context: Context, lastCheck: Long) {
        val sp: SharedPreferences = context.getSharedPreferences("CACHE_STRATEGY", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor = sp.edit()
        // Stored under the literal LAST_CHECK key in the same file, with no default defined in
        // this object.
        edit.putLong("LAST_CHECK", lastCheck)
        edit.apply()
    }

    // 距上次分段预加载请求是否已超过 lq_dw 间隔
    fun isPreloadExpired(context: Context): Boolean {
        // Each log line and the return re-read the clock and preferences separately, so logged
        // values can differ slightly from those used in the comparison.
        AdLogger.withTag("adPreload").d("分段预加载当前时间---" + System.currentTimeMillis())
        AdLogger.withTag("adPreload").d("分段预加载请求保存时间--" + getRequestLqDw(context))
        AdLogger.withTag("adPreload").d("分段预加载时间差--" + (System.currentTimeMillis() - getRequestLqDw(context)))
        AdLogger.withTag("adPreload").d("分段预加载时间间隔--" + getLqDw(context))
        // Strictly greater: with request_lq_dw 1,000,000 and lq_dw 1,800,000, a time of 2,800,000
        // gives false and 2,800,001 gives true; a clock earlier than the stored time gives a
        // negative difference and false.
        return (System.currentTimeMillis() - getRequestLqDw(context) > getLqDw(context))
    }


}
