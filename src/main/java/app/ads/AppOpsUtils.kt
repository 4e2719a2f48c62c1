/*
 * Keeps a fixed table of integer app-op codes and checks, through reflection, whether the app may
 * perform one of them. The getters only hand out those codes, and the shorthand checks use two of
 * them directly. isOpAllowed gets AppOpsManager from the Context and invokes its checkOpNoThrow
 * with the op, the calling uid and the package name. It returns true only when the result is an
 * Int equal to MODE_ALLOWED. Below API 19 it answers true without checking. Apart from the
 * constants and the log tag there is no shared state, so calls need no particular order.
 */
package app.ads

import android.annotation.TargetApi
import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import android.os.Build
import logging.core.Logger

/**
 * Stateless singleton. isOpAllowed takes any Int, not only values from these getters, and does not
 * check the range before passing it on.
 */
object AppOpsUtils {
    /**
     * Sentinel outside the 0..61 range used by every other constant here; exposed only through
     * getOpNone, and no method in this object checks for it.
     */
    private const val OP_NONE: Int = -1
    /**
     * The codes of AppOpsManager's hidden OP_ constants, under their names; the getters only expose
     * these values to callers.
     */
    private const val OP_COARSE_LOCATION: Int = 0
    private const val OP_FINE_LOCATION: Int = 1
    private const val OP_GPS: Int = 2
    private const val OP_VIBRATE: Int = 3
    private const val OP_READ_CONTACTS: Int = 4
    private const val OP_WRITE_CONTACTS: Int = 5
    private const val OP_READ_CALL_LOG: Int = 6
    private const val OP_WRITE_CALL_LOG: Int = 7
    private const val OP_READ_CALENDAR: Int = 8
    private const val OP_WRITE_CALENDAR: Int = 9
    private const val OP_WIFI_SCAN: Int = 10
    private const val OP_POST_NOTIFICATION: Int = 11
    private const val OP_NEIGHBORING_CELLS: Int = 12
    private const val OP_CALL_PHONE: Int = 13
    private const val OP_READ_SMS: Int = 14
    private const val OP_WRITE_SMS: Int = 15
    private const val OP_RECEIVE_SMS: Int = 16
    private const val OP_RECEIVE_EMERGECY_SMS: Int = 17
    private const val OP_RECEIVE_MMS: Int = 18
    private const val OP_RECEIVE_WAP_PUSH: Int = 19
    private const val OP_SEND_SMS: Int = 20
    private const val OP_READ_ICC_SMS: Int = 21
    private const val OP_WRITE_ICC_SMS: Int = 22
    private const val OP_WRITE_SETTINGS: Int = 23
    private const val OP_SYSTEM_ALERT_WINDOW: Int = 24
    private const val OP_ACCESS_NOTIFICATIONS: Int = 25
    private const val OP_CAMERA: Int = 26
    private const val OP_RECORD_AUDIO: Int = 27
    private const val OP_PLAY_AUDIO: Int = 28
    private const val OP_READ_CLIPBOARD: Int = 29
    private const val OP_WRITE_CLIPBOARD: Int = 30
    private const val OP_TAKE_MEDIA_BUTTONS: Int = 31
    private const val OP_TAKE_AUDIO_FOCUS: Int = 32
    private const val OP_AUDIO_MASTER_VOLUME: Int = 33
    private const val OP_AUDIO_VOICE_VOLUME: Int = 34
    private const val OP_AUDIO_RING_VOLUME: Int = 35
    private const val OP_AUDIO_MEDIA_VOLUME: Int = 36
    private const val OP_AUDIO_ALARM_VOLUME: Int = 37
    private const val OP_AUDIO_NOTIFICATION_VOLUME: Int = 38
    private const val OP_AUDIO_BLUETOOTH_VOLUME: Int = 39
    private const val OP_WAKE_LOCK: Int = 40
    private const val OP_MONITOR_LOCATION: Int = 41
    private const val OP_MONITOR_HIGH_POWER_LOCATION: Int = 42
    private const val OP_GET_USAGE_STATS: Int = 43
    private const val OP_MUTE_MICROPHONE: Int = 44
    private const val OP_TOAST_WINDOW: Int = 45
    private const val OP_PROJECT_MEDIA: Int = 46
    private const val OP_ACTIVATE_VPN: Int = 47
    private const val OP_WRITE_WALLPAPER: Int = 48
    private const val OP_ASSIST_STRUCTURE: Int = 49
    private const val OP_ASSIST_SCREENSHOT: Int = 50
    private const val OP_READ_PHONE_STATE: Int = 51
    private const val OP_ADD_VOICEMAIL: Int = 52
    private const val OP_USE_SIP: Int = 53
    private const val OP_PROCESS_OUTGOING_CALLS: Int = 54
    private const val OP_USE_FINGERPRINT: Int = 55
    private const val OP_BODY_SENSORS: Int = 56
    private const val OP_READ_CELL_BROADCASTS: Int = 57
    private const val OP_MOCK_LOCATION: Int = 58
    private const val OP_READ_EXTERNAL_STORAGE: Int = 59
    private const val OP_WRITE_EXTERNAL_STORAGE: Int = 60
    private const val OP_TURN_SCREEN_ON: Int = 61
    /**
     * Tag for every Logger call in isOpAllowed, so all its debug and error lines are grouped under
     * one name.
     */
    private val logTag: String = "AppOpsUtils"

    /**
     * Each getter below returns its constant unchanged, so getOpActivateVpn() gives 47 and
     * getOpWriteWallpaper() gives 48. Their order follows neither the values nor the names
     * strictly.
     */
    fun getOpActivateVpn(): Int {
        return OP_ACTIVATE_VPN
    }

    fun getOpAddVoicemail(): Int {
        return OP_ADD_VOICEMAIL
    }

    fun getOpAssistScreenshot(): Int {
        return OP_ASSIST_SCREENSHOT
    }

    fun getOpAssistStructure(): Int {
        return OP_ASSIST_STRUCTURE
    }

    fun getOpAudioAlarmVolume(): Int {
        return OP_AUDIO_ALARM_VOLUME
    }

    fun getOpAudioBluetoothVolume(): Int {
        return OP_AUDIO_BLUETOOTH_VOLUME
    }

    fun getOpAudioMasterVolume(): Int {
        return OP_AUDIO_MASTER_VOLUME
    }

    fun getOpAudioMediaVolume(): Int {
        return OP_AUDIO_MEDIA_VOLUME
    }

    fun getOpAudioNotificationVolume(): Int {
        return OP_AUDIO_NOTIFICATION_VOLUME
    }

    fun getOpAudioRingVolume(): Int {
        return OP_AUDIO_RING_VOLUME
    }

    fun getOpAudioVoiceVolume(): Int {
        return OP_AUDIO_VOICE_VOLUME
    }

    fun getOpBodySensors(): Int {
        return OP_BODY_SENSORS
    }

    fun getOpCallPhone(): Int {
        return OP_CALL_PHONE
    }

    fun getOpCamera(): Int {
        return OP_CAMERA
    }

    fun getOpCoarseLocation(): Int {
        return OP_COARSE_LOCATION
    }

    fun getOpFineLocation(): Int {
        return OP_FINE_LOCATION
    }

    fun getOpGetUsageStats(): Int {
        return OP_GET_USAGE_STATS
    }

    fun getOpGps(): Int {
        return OP_GPS
    }

    fun getOpMockLocation(): Int {
        return OP_MOCK_LOCATION
    }

    fun getOpMonitorHighPowerLocation(): Int {
        return OP_MONITOR_HIGH_POWER_LOCATION
    }

    fun getOpMuteMicrophone(): Int {
        return OP_MUTE_MICROPHONE
    }

    fun getOpMonitorLocation(): Int {
        return OP_MONITOR_LOCATION
    }

    fun getOpNeighboringCells(): Int {
        return OP_NEIGHBORING_CELLS
    }

    /**
     * If this -1 reaches isOpAllowed, it is forwarded to checkOpNoThrow as is. An exception from
     * that call is caught and turned into false.
     */
    fun getOpNone(): Int {
        return OP_NONE
    }

    fun getOpPlayAudio(): Int {
        return OP_PLAY_AUDIO
    }

    fun getOpProcessOutgoingCalls(): Int {
        return OP_PROCESS_OUTGOING_CALLS
    }

    fun getOpReadCalendar(): Int {
        return OP_READ_CALENDAR
    }

    fun getOpPostNotification(): Int {
        return OP_POST_NOTIFICATION
    }

    fun getOpReadClipboard(): Int {
        return OP_READ_CLIPBOARD
    }

    fun getOpReadCellBroadcasts(): Int {
        return OP_READ_CELL_BROADCASTS
    }

    fun getOpReadCallLog(): Int {
        return OP_READ_CALL_LOG
    }

    fun getOpReadContacts(): Int {
        return OP_READ_CONTACTS
    }

    fun getOpReadExternalStorage(): Int {
        return OP_READ_EXTERNAL_STORAGE
    }

    fun getOpReadIccSms(): Int {
        return OP_READ_ICC_SMS
    }

    fun getOpReadSms(): Int {
        return OP_READ_SMS
    }

    fun getOpReadPhoneState(): Int {
        return OP_READ_PHONE_STATE
    }

    fun getOpReceiveEmergecySms(): Int {
        return OP_RECEIVE_EMERGECY_SMS
    }

    fun getOpReceiveMms(): Int {
        return OP_RECEIVE_MMS
    }

    fun getOpReceiveSms(): Int {
        return OP_RECEIVE_SMS
    }

    fun getOpProjectMedia(): Int {
        return OP_PROJECT_MEDIA
    }

    fun getOpRecordAudio(): Int {
        return OP_RECORD_AUDIO
    }

    fun getOpReceiveWapPush(): Int {
        return OP_RECEIVE_WAP_PUSH
    }

    fun getOpSystemAlertWindow(): Int {
        return OP_SYSTEM_ALERT_WINDOW
    }

    fun getOpSendSms(): Int {
        return OP_SEND_SMS
    }

    fun getOpTakeAudioFocus(): Int {
        return OP_TAKE_AUDIO_FOCUS
    }

    fun getOpToastWindow(): Int {
        return OP_TOAST_WINDOW
    }

    fun getOpTakeMediaButtons(): Int {
        return OP_TAKE_MEDIA_BUTTONS
    }

    fun getOpTurnScreenOn(): Int {
        return OP_TURN_SCREEN_ON
    }

    fun getOpUseFingerprint(): Int {
        return OP_USE_FINGERPRINT
    }

    fun getOpUseSip(): Int {
        return OP_USE_SIP
    }

    fun getOpVibrate(): Int {
        return OP_VIBRATE
    }

    fun getOpWakeLock(): Int {
        return OP_WAKE_LOCK
    }

    fun getOpWifiScan(): Int {
        return OP_WIFI_SCAN
    }

    fun getOpWriteCallLog(): Int {
        return OP_WRITE_CALL_LOG
    }

    fun getOpWriteClipboard(): Int {
        return OP_WRITE_CLIPBOARD
    }

    fun getOpWriteCalendar(): Int {
        return OP_WRITE_CALENDAR
    }

    fun getOpWriteContacts(): Int {
        return OP_WRITE_CONTACTS
    }

    fun getOpWriteIccSms(): Int {
        return OP_WRITE_ICC_SMS
    }

    fun getOpWriteExternalStorage(): Int {
        return OP_WRITE_EXTERNAL_STORAGE
    }

    fun getOpWriteSettings(): Int {
        return OP_WRITE_SETTINGS
    }

    fun getOpWriteSms(): Int {
        return OP_WRITE_SMS
    }

    fun getOpWriteWallpaper(): Int {
        return OP_WRITE_WALLPAPER
    }

    // Calls the hidden AppOpsManager.checkOpNoThrow(int, int, String) via reflection
    @TargetApi(Build.VERSION_CODES.KITKAT)
    fun isOpAllowed(context: Context, op: Int): Boolean {
        // Logged before the branch so the SDK level is recorded on both paths.
        Logger.tag(logTag).d("api level: ${Build.VERSION.SDK_INT}")
        // From API 19 on, the real check runs. Older devices take the else branch and skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Logger.tag(logTag).d("op is $op")
            // The package name from the application context is paired with the uid below.
            // checkOpNoThrow is given both together with the op.
            val packageName = context.applicationContext.packageName
            // This lookup and cast sit outside the try. A null or differently typed service would
            // therefore throw to the caller instead of producing false.
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

            try {
                // getDeclaredMethod searches only the runtime class of appOps, matching exactly
                // (int, int, String). If no such method exists, NoSuchMethodException is thrown,
                // caught below, and the result is false.
                val method = appOps.javaClass.getDeclaredMethod(
                    "checkOpNoThrow",
                    Int::class.java, Int::class.java, String::class.java
                )
                // Binder.getCallingUid() gives the uid of the process making the current binder
                // call. Outside a binder call it is this process's own uid. The Int arguments are
                // boxed for invoke.
                val res = method.invoke(appOps, op, Binder.getCallingUid(), packageName)
                Logger.tag(logTag).d("invoke checkOpNoThrow: $res")
                // invoke returns Any?, so the Int type check rejects null and any other type
                // before comparing. For example, MODE_ALLOWED (0) returns true here, while
                // MODE_IGNORED (1) falls through to the final false.
                if (res is Int && res == AppOpsManager.MODE_ALLOWED) {
                    Logger.tag(logTag).d("allowed")
                    return true
                }
            } catch (e: Exception) {
                // Catches every reflection failure, including InvocationTargetException wrapping
                // an error from the hidden method. After logging, control leaves the if and
                // returns false.
                Logger.tag(logTag).e("invoke error: $e")
            }
        } else {
            // Devices below API 19 treat every op, including unknown codes and -1, as allowed.
            return true
        }
        // Reached on API 19 and above when the mode is not MODE_ALLOWED or the call failed.
        return false
    }

    /**
     * Returns 25. It sits after isOpAllowed, but it works like the other getters.
     */
    fun getOpAccessNotifications(): Int {
        return OP_ACCESS_NOTIFICATIONS
    }

    /**
     * Shorthand for isOpAllowed with OP_POST_NOTIFICATION; same API-level and failure rules apply.
     */
    fun isPostNotificationAllowed(context: Context): Boolean {
        // Uses the constant directly, so this gives the same answer as isOpAllowed(context,
        // getOpPostNotification()), which checks code 11.
        return isOpAllowed(context, OP_POST_NOTIFICATION)
    }

    /**
     * Shorthand for isOpAllowed with OP_SYSTEM_ALERT_WINDOW; same API-level and failure rules apply.
     */
    fun isSystemAlertWindowAllowed(context: Context): Boolean {
        // Uses code 24 directly, so this equals isOpAllowed(context, getOpSystemAlertWindow()).
        return isOpAllowed(context, OP_SYSTEM_ALERT_WINDOW)
    }
}
