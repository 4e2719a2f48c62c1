package app.ads

import android.annotation.TargetApi
import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import android.os.Build
import logging.core.Logger

object AppOpsUtils {
    /**
     * Sentinel outside the 0..61 range used by every other constant here; exposed only through
     * getInvalidOpCode, and no method in this object checks for it.
     */
    private const val invalidOpCode: Int = -1
    /**
     * Each constant equals its own suffix, so opCodeN is always N; the getters only expose these
     * values to callers.
     */
    private const val opCode0: Int = 0
    private const val opCode1: Int = 1
    private const val opCode2: Int = 2
    private const val opCode3: Int = 3
    private const val opCode4: Int = 4
    private const val opCode5: Int = 5
    private const val opCode6: Int = 6
    private const val opCode7: Int = 7
    private const val opCode8: Int = 8
    private const val opCode9: Int = 9
    private const val opCode10: Int = 10
    private const val opCode11: Int = 11
    private const val opCode12: Int = 12
    private const val opCode13: Int = 13
    private const val opCode14: Int = 14
    private const val opCode15: Int = 15
    private const val opCode16: Int = 16
    private const val opCode17: Int = 17
    private const val opCode18: Int = 18
    private const val opCode19: Int = 19
    private const val opCode20: Int = 20
    private const val opCode21: Int = 21
    private const val opCode22: Int = 22
    private const val opCode23: Int = 23
    private const val opCode24: Int = 24
    private const val opCode25: Int = 25
    private const val opCode26: Int = 26
    private const val opCode27: Int = 27
    private const val opCode28: Int = 28
    private const val opCode29: Int = 29
    private const val opCode30: Int = 30
    private const val opCode31: Int = 31
    private const val opCode32: Int = 32
    private const val opCode33: Int = 33
    private const val opCode34: Int = 34
    private const val opCode35: Int = 35
    private const val opCode36: Int = 36
    private const val opCode37: Int = 37
    private const val opCode38: Int = 38
    private const val opCode39: Int = 39
    private const val opCode40: Int = 40
    private const val opCode41: Int = 41
    private const val opCode42: Int = 42
    private const val opCode43: Int = 43
    private const val opCode44: Int = 44
    private const val opCode45: Int = 45
    private const val opCode46: Int = 46
    private const val opCode47: Int = 47
    private const val opCode48: Int = 48
    private const val opCode49: Int = 49
    private const val opCode50: Int = 50
    private const val opCode51: Int = 51
    private const val opCode52: Int = 52
    private const val opCode53: Int = 53
    private const val opCode54: Int = 54
    private const val opCode55: Int = 55
    private const val opCode56: Int = 56
    private const val opCode57: Int = 57
    private const val opCode58: Int = 58
    private const val opCode59: Int = 59
    private const val opCode60: Int = 60
    private const val opCode61: Int = 61
    private val logTag: String = "AppOpsUtils"

    fun getOpCode47(): Int {
        return opCode47
    }

    fun getOpCode52(): Int {
        return opCode52
    }

    fun getOpCode50(): Int {
        return opCode50
    }

    fun getOpCode49(): Int {
        return opCode49
    }

    fun getOpCode37(): Int {
        return opCode37
    }

    fun getOpCode39(): Int {
        return opCode39
    }

    fun getOpCode33(): Int {
        return opCode33
    }

    fun getOpCode36(): Int {
        return opCode36
    }

    fun getOpCode38(): Int {
        return opCode38
    }

    fun getOpCode35(): Int {
        return opCode35
    }

    fun getOpCode34(): Int {
        return opCode34
    }

    fun getOpCode56(): Int {
        return opCode56
    }

    fun getOpCode13(): Int {
        return opCode13
    }

    fun getOpCode26(): Int {
        return opCode26
    }

    fun getOpCode0(): Int {
        return opCode0
    }

    fun getOpCode1(): Int {
        return opCode1
    }

    fun getOpCode43(): Int {
        return opCode43
    }

    fun getOpCode2(): Int {
        return opCode2
    }

    fun getOpCode58(): Int {
        return opCode58
    }

    fun getOpCode42(): Int {
        return opCode42
    }

    fun getOpCode44(): Int {
        return opCode44
    }

    fun getOpCode41(): Int {
        return opCode41
    }

    fun getOpCode12(): Int {
        return opCode12
    }

    fun getInvalidOpCode(): Int {
        return invalidOpCode
    }

    fun getOpCode28(): Int {
        return opCode28
    }

    fun getOpCode54(): Int {
        return opCode54
    }

    fun getOpCode8(): Int {
        return opCode8
    }

    fun getOpCode11(): Int {
        return opCode11
    }

    fun getOpCode29(): Int {
        return opCode29
    }

    fun getOpCode57(): Int {
        return opCode57
    }

    fun getOpCode6(): Int {
        return opCode6
    }

    fun getOpCode4(): Int {
        return opCode4
    }

    fun getOpCode59(): Int {
        return opCode59
    }

    fun getOpCode21(): Int {
        return opCode21
    }

    fun getOpCode14(): Int {
        return opCode14
    }

    fun getOpCode51(): Int {
        return opCode51
    }

    fun getOpCode17(): Int {
        return opCode17
    }

    fun getOpCode18(): Int {
        return opCode18
    }

    fun getOpCode16(): Int {
        return opCode16
    }

    fun getOpCode46(): Int {
        return opCode46
    }

    fun getOpCode27(): Int {
        return opCode27
    }

    fun getOpCode19(): Int {
        return opCode19
    }

    fun getOpCode24(): Int {
        return opCode24
    }

    fun getOpCode20(): Int {
        return opCode20
    }

    fun getOpCode32(): Int {
        return opCode32
    }

    fun getOpCode45(): Int {
        return opCode45
    }

    fun getOpCode31(): Int {
        return opCode31
    }

    fun getOpCode61(): Int {
        return opCode61
    }

    fun getOpCode55(): Int {
        return opCode55
    }

    fun getOpCode53(): Int {
        return opCode53
    }

    fun getOpCode3(): Int {
        return opCode3
    }

    fun getOpCode40(): Int {
        return opCode40
    }

    fun getOpCode10(): Int {
        return opCode10
    }

    fun getOpCode7(): Int {
        return opCode7
    }

    fun getOpCode30(): Int {
        return opCode30
    }

    fun getOpCode9(): Int {
        return opCode9
    }

    fun getOpCode5(): Int {
        return opCode5
    }

    fun getOpCode22(): Int {
        return opCode22
    }

    fun getOpCode60(): Int {
        return opCode60
    }

    fun getOpCode23(): Int {
        return opCode23
    }

    fun getOpCode15(): Int {
        return opCode15
    }

    fun getOpCode48(): Int {
        return opCode48
    }

    // Calls the hidden AppOpsManager.checkOpNoThrow(int, int, String) via reflection
    @TargetApi(19)
    fun isOpAllowed(context: Context, op: Int): Boolean {
        Logger.tag(logTag).d("api level: ${Build.VERSION.SDK_INT}")
        // Below API 19 every op is reported allowed without asking the system.
        if (Build.VERSION.SDK_INT >= 19) {
            Logger.tag(logTag).d("op is $op")
            val packageName = context.applicationContext.packageName
            // This cast is outside the try, so a failure here propagates to the caller instead of
            // yielding false.
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

            try {
                // getDeclaredMethod searches only the runtime class itself, not its superclasses;
                // if the method is not found there, the NoSuchMethodException is caught below and
                // the result is false.
                val method = appOps.javaClass.getDeclaredMethod(
                    "checkOpNoThrow",
                    Int::class.java, Int::class.java, String::class.java
                )
                // Binder.getCallingUid() returns this process's own uid when not handling a binder
                // call, so the check is made for this app unless called from inside an incoming
                // IPC.
                val res = method.invoke(appOps, op, Binder.getCallingUid(), packageName)
                Logger.tag(logTag).d("invoke checkOpNoThrow: $res")
                // 0 is the mode returned for an allowed op
                if (res is Int && res == 0) {
                    Logger.tag(logTag).d("allowed")
                    return true
                }
            } catch (e: Exception) {
                // Every reflective failure, including an exception thrown inside the invoked
                // method, is logged and turned into a false result.
                Logger.tag(logTag).e("invoke error: $e")
            }
        } else {
            return true
        }
        // Reached on API 19 and above when the mode is not 0 or the call failed.
        return false
    }

    fun getOpCode25(): Int {
        return opCode25
    }

    /**
     * Shorthand for isOpAllowed with opCode11; same API-level and failure rules apply.
     */
    fun isOpCode11Allowed(context: Context): Boolean {
        return isOpAllowed(context, opCode11)
    }

    /**
     * Shorthand for isOpAllowed with opCode24; same API-level and failure rules apply.
     */
    fun isOpCode24Allowed(context: Context): Boolean {
        return isOpAllowed(context, opCode24)
    }
}
