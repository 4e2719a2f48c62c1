/*
 * Routes between fragment pages of the current activity: a path is resolved through ARouter into a
 * fragment, parameters are attached to the postcard, and the fragment is added over
 * android.R.id.content with its path as the back stack name. navigate, replace and their aliases
 * push pages, while forward, popTo and popBack remove them by back stack name, entry id or top
 * entry. The shared state is the activity in context, the debounce timestamp, currentLocation, and
 * a queue of pops held back while the FragmentManager has saved its state. runPendingActions
 * drains that queue. openUri combines stripQuery and parseQuery so that a query string can carry
 * typed parameters.
 */
package app.navigation2

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import androidx.fragment.app.FragmentTransaction
import androidx.transition.TransitionInflater
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import com.zm.common.BaseFragment
import com.zm.common.WeakRef
import com.zm.common.router.Animations
import com.zm.common.router.KueRouterService
import com.zm.module_common.R
import app.core.common.logging.LogHub
import java.io.Serializable
import java.net.URLDecoder
import kotlin.math.abs

object Navigator {
    /**
     * Example: a navigate at t=1000 followed by another at t=1300 gives a gap of 300, so the
     * second one is dropped.
     */
    const val DEBOUNCE_INTERVAL = 500 // 防抖间隔，单位为毫秒

    // 记录上一次导航请求的时间
    var lastNavigationTime: Long = 0
    /**
     * Set only by navigate when changeCurrentLocation is true, and by replace on an empty back
     * stack; forward, popTo and popBack leave it unchanged.
     */
    var currentLocation: String = ""
    private val contextRef = WeakRef<AppCompatActivity>()
    /**
     * Delegated to contextRef; every method that touches fragments does nothing, or returns null,
     * when this yields null.
     */
    var context by contextRef
    /**
     * Pops that could not run because the FragmentManager had saved its state; runPendingActions
     * runs them in insertion order.
     */
    private val pendingActions = ArrayList<Runnable>()

    /**
     * Pops the back stack to the entry named path, or clears the whole stack when no such entry is
     * found.
     */
    fun forward(path: String?, flags: Int = 0) {
        LogHub.instance.getLogger("KueRouter").d("forward path = $path")
        var path = path
        context?.let { context ->

            var isIncludePath = false
            // Checks entries 0 through count-2 by name, so the topmost entry is not among them;
            // with zero or one entry the range is empty.
            for (i in 0 until context.supportFragmentManager.backStackEntryCount - 1) {
                val backStackEntry = context.supportFragmentManager.getBackStackEntryAt(i)
                if (backStackEntry.name == path) {
                    isIncludePath = true
                }
            }
            var flags = flags
            // Example: with stack [home, list, detail], forward("list") finds list and pops back
            // to it while keeping it; forward("missing") switches to "home" with
            // POP_BACK_STACK_INCLUSIVE, which pops every entry.
            if (!isIncludePath && context.supportFragmentManager.backStackEntryCount > 0) {
                path = context.supportFragmentManager.getBackStackEntryAt(0).name
                flags = POP_BACK_STACK_INCLUSIVE
            }


            // While state is saved, the pop is queued instead of run; the lambda reads the final
            // path and flags when it runs.
            if (context.supportFragmentManager.isStateSaved) pendingActions.add(Runnable {
                context.supportFragmentManager.popBackStack(path, flags)
            }) else context.supportFragmentManager.popBackStack(path, flags)
        }
    }

    /**
     * Walks the fragments from the most recently added to the first and returns the first
     * BaseFragment found.
     */
    fun currentBaseFragment(): BaseFragment? {
        context?.let { context ->
            val fragments = context.supportFragmentManager.fragments
            for (i in fragments.indices.reversed()) {
                val fr = fragments[i]
                // A null entry also ends the search and makes the result null.
                if (null == fr || fr is BaseFragment) {
                    return fr as BaseFragment?
                }
            }
        }
        return null
    }

    /**
     * 创建Fragment
     *
     * @param path   路由地址
     * @param params 参数
     * @return
     */
    fun buildFragment(path: String, params: Map<String, Any> = mapOf()): Fragment? {
        // Any failure in building or casting, including a navigation() result that is null or not
        // a Fragment, is caught and turned into null.
        return runCatching {
            var postcard: Postcard = ARouter.getInstance().build(path)
            params.forEach {
                // Branch order matters: String, the numbers and List are matched before
                // Serializable, which they also satisfy, so they use their typed setters.
                postcard = when (it.value) {
                    is Int -> {
                        postcard.withInt(it.key, it.value as Int)
                    }

                    is String -> {
                        postcard.withString(it.key, it.value as String)
                    }

                    is Double -> {
                        postcard.withDouble(it.key, it.value as Double)
                    }

                    is Boolean -> {
                        postcard.withBoolean(it.key, it.value as Boolean)
                    }

                    is Bundle -> {
                        postcard.withBundle(it.key, it.value as Bundle)
                    }

                    is Float -> {
                        postcard.withFloat(it.key, it.value as Float)
                    }

                    is Short -> {
                        postcard.withShort(it.key, it.value as Short)
                    }

                    is Long -> {
                        postcard.withLong(it.key, it.value as Long)
                    }

                    is List<*>->{
                        // The list is copied into a java.util.ArrayList and sent as a string array
                        // list.
                        postcard.withStringArrayList(it.key,java.util.ArrayList(it.value as List<String>))
                    }

                    is Serializable->{
                        postcard.withSerializable(it.key,it.value as Serializable?)
                    }

                    else -> {
                        // Values of other types are dropped without error and do not reach the
                        // fragment.
                        postcard
                    }//添加更多具体类型处理


                }

            }
            postcard.navigation() as Fragment
        }.getOrNull()

    }

    /**
     * 解析Uri参数
     *
     * @param uri 参数uri
     * @return
     */
    fun parseQuery(uri: String): Map<String, Any> {
        // Parameters use the form key_type=value. Example: "p?id_int=5&name_str=a%20b" gives id=5
        // and name="a b"; "user_id_int=5" splits at the first underscore, which gives key "user",
        // type "id_int", and the raw string "5".
        val query: MutableMap<String, Any> = LinkedHashMap()
        // Without '?', indexOf returns -1 and the whole uri is treated as the query.
        val queryString = uri.substring(uri.indexOf("?") + 1)
        if (uri.contains("jumpyket6=2")) {
            // In this branch, everything after the first '=' of the query, including any further
            // '&' parts, is decoded as one url value.
            val url = queryString.substring(queryString.indexOf("=") + 1)
            val decodedUrl = URLDecoder.decode(url)
            query["url"] = decodedUrl
        } else {
            val params = queryString.split("&")

            for (param in params) {
                // Parts without '=' or without '_' are skipped; a later duplicate key overwrites
                // an earlier one.
                if (param.indexOf("=") != -1 && param.indexOf("_") != -1) {
                    val type = param.substring(param.indexOf("_") + 1, param.indexOf("="))
                    val key = param.substring(0, param.indexOf("_"))
                    val value = param.substring(param.indexOf("=") + 1)
                    when (type) {
                        "int" -> query[key] = value.toInt()
                        "str" -> query[key] = URLDecoder.decode(value, "UTF-8")
                        else -> query[key] = value
                    }
                }
            }
        }

        return query
    }

    fun navigateAll(vararg paths: String) {
        paths.forEach {
            // Each path is opened straight through ARouter, bypassing the debounce, the back stack
            // naming and currentLocation.
            ARouter.getInstance().build(it).navigation()
        }
    }

    fun openH5(path: String, h5Path: String) {
        navigate(path, mapOf("url" to h5Path))
    }

    /**
     * 导航到一个Fragment页面
     *
     * @param path                  目标Fragment的路径
     * @param params                传递给目标Fragment的参数
     * @param animation             切换Fragment时使用的动画
     * @param needPushToBackStack   是否将Fragment压入返回堆栈
     * @param changeCurrentLocation 是否改变当前位置
     */

    fun navigate(
        path: String,
        params: Map<String, Any> = mapOf(),
        animation: Animations = Animations.DEFAULT,
        needPushToBackStack: Boolean = true,
        changeCurrentLocation: Boolean = true
    ) {
        // Adds the built fragment over all visible ones in one transaction; committing allows
        // state loss, so it is never queued the way pops are.
        context?.let { context ->

            // 检查距离上次导航请求的时间是否在防抖间隔内
            if (abs(System.currentTimeMillis() - lastNavigationTime) < DEBOUNCE_INTERVAL) {
                return  // 如果在防抖间隔内，则直接返回，不执行导航操作
            }

            // 使用FragmentManager开始一个事务
            val transaction = context.supportFragmentManager.beginTransaction()
            // 更新上一次导航请求的时间
            lastNavigationTime = System.currentTimeMillis()
            // 创建目标Fragment
            val pushFragment = buildFragment(path, params)

            // 检查pushFragment是否为null
            if (null != pushFragment) {
                // 遍历并隐藏所有可见的Fragment
                for (fragment in context.supportFragmentManager.fragments) {
                    if (fragment.isVisible) {
                        transaction.hide(fragment)
                    }
                }

                // 将目标Fragment添加到事务中
                transaction.add(android.R.id.content, pushFragment)
                // 如果需要将Fragment压入返回堆栈，则将其添加到事务中
                if (needPushToBackStack) {
                    // The back stack name is the path, which is what forward matches against.
                    transaction.addToBackStack(path)
                }


                // 应用动画
                applyAnimation(animation, transaction)
                // 提交事务
                transaction.commitAllowingStateLoss()

                // 如果需要改变当前位置，则更新当前位置
                if (changeCurrentLocation) {
                    currentLocation = path
                }

                LogHub.instance.getLogger("HotStartTag").d("跳转页面 push currentLocation =${currentLocation},path=$path")
            }
        }
    }

    /** [navigate] with the defaults, as the pages' router names it. */
    fun navigateTo(path: String) = navigate(path)

    /** [navigate] with the defaults, as the activities' router names it. */
    fun push(path: String) = navigate(path)

    /** [lastNavigationTime], as the coin dialog reads it. */
    val activityTime: Long get() = lastNavigationTime

    /** [currentLocation], as the creative clicks read it. */
    fun currentPath(): String = currentLocation

    fun getCurrentPath(): String = currentLocation

    fun goBack() = popBack()

    /** Closes the pages above the [index]-th page of the back stack. */
    fun popTo(index: Int) {
        // Example: with 4 entries, popTo(1) pops entries 3 and 2 and keeps entry 1; an index of 4
        // or more does nothing.
        val fragmentManager = context?.supportFragmentManager ?: return
        if (index < fragmentManager.backStackEntryCount) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(index).id, 0)
        }
    }

    fun openPage(path: String) = navigate(path)

    fun open(path: String, params: Map<String, Any> = mapOf()) = navigate(path, params)

    fun openUri(uri: String?) {
        if (uri == null || uri.isEmpty()) {
            return
        }
        try {
            // The path without its query becomes the route and the query becomes its params; any
            // exception is printed instead of thrown.
            navigate(stripQuery(uri), parseQuery(uri))
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * On an empty back stack, swaps the root content for the new page; otherwise it only acts when
     * replacePath is given.
     */
    fun replace(path: String, params: Map<String, Any> = mapOf(), replacePath: String = "") {
        context?.let { context ->


            val pushFragment = buildFragment(path, params)
            if (null != pushFragment) {
                if (context.supportFragmentManager.backStackEntryCount == 0) {
                    val transaction = context.supportFragmentManager.beginTransaction()
                    transaction.replace(android.R.id.content, pushFragment)
                    transaction.commitAllowingStateLoss()
                    currentLocation = path
                } else if (replacePath.isNotEmpty()) {
                    // Pops replacePath together with everything above it, then pushes path without
                    // animation; navigate builds its own instance and is still subject to the
                    // debounce.
                    forward(replacePath, POP_BACK_STACK_INCLUSIVE)
                    navigate(path, params, Animations.NONE)
                }
            }
        }
    }

    fun <T : KueRouterService> findService(path: String): T {
        // The cast is unchecked, so a service of the wrong type fails only where the caller uses
        // it.
        return ARouter.getInstance().build(path).navigation() as T
    }

    /**
     * No method in this object calls this; the host must call it once the FragmentManager can
     * change its back stack again.
     */
    fun runPendingActions() {
        for (runnable in pendingActions) {
            runnable.run()
        }
        pendingActions.clear()
    }

    /**
     * Pops the top entry, or queues that pop while the FragmentManager has saved its state, the
     * same way forward does.
     */
    fun popBack() {

        context?.let { context ->
            val fragmentManager = context?.supportFragmentManager
            if (fragmentManager != null) {
                // 检查FragmentManager是否已经保存了状态
                if (fragmentManager.isStateSaved) {
                    // 如果状态已经保存，将弹出返回堆栈的操作添加到待执行操作队列中
                    pendingActions.add { fragmentManager.popBackStack() }
                } else {
                    // 如果状态没有保存，立即执行弹出返回堆栈的操作
                    fragmentManager.popBackStack()
                }
            }
        }
    }

    /** [popBack], as the pages' router names it. */
    fun back() = popBack()

    fun onStateChanged(state: Int) {
        // 空实现
    }

    /**
     * 移除?后面参数
     *
     * @param uri 参数uri
     * @return
     */
    private fun stripQuery(uri: String): String {
        // Example: "a/b?x_int=1" gives "a/b"; a uri without '?' is returned unchanged.
        return if (uri.contains("?")) {
            val index = uri.indexOf("?")
            uri.substring(0, index)
        } else {
            uri
        }
    }

    /**
     * 设置Fragment切换动画
     *
     * @param animation   animation枚举类
     * @param transaction FragmentTransaction
     */
    private fun applyAnimation(animation: Animations, transaction: FragmentTransaction) {
        when (animation) {
            // Sets the enter and exit animators for the push, then the pair used when the entry is
            // popped.
            Animations.DEFAULT -> transaction.setCustomAnimations(
                R.animator.fragment_slide_left_enter,
                R.animator.fragment_slide_left_exit,
                R.animator.fragment_slide_right_enter,
                R.animator.fragment_slide_right_exit
            )

            Animations.FADE -> transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            Animations.OPEN -> transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            Animations.CLOSE -> transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            Animations.NONE -> {}
        }
    }

    /**
     * 共享元素动画
     *
     * @param transaction
     */
    private fun applySharedElements(
        pushFragment: Fragment?,
        transaction: FragmentTransaction,
        sharedElements: Any?
    ) {
        if (null != pushFragment) {
            // The shared element and enter transitions are set only when there is a fragment;
            // views are registered under their own transitionName.
            pushFragment.sharedElementEnterTransition = TransitionInflater.from(context)
                .inflateTransition(R.transition.change_image_trans)
        }
        if (null != pushFragment) {
            pushFragment.enterTransition =
                TransitionInflater.from(context).inflateTransition(android.R.transition.fade)
        }
        if (sharedElements is Array<*>) {
            sharedElements.forEach { item ->
                val view = item as View
                transaction.addSharedElement(view, view.transitionName)
            }
        } else if (sharedElements is View) {
            transaction.addSharedElement(sharedElements, sharedElements.transitionName)
        }
    }

}
