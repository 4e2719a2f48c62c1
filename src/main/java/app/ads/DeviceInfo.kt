/*
 * Reads device, SIM, network, storage and notification facts on demand from Build constants and
 * system services, and returns them as plain values. Most methods get their service through
 * MyApplication.getInstance() followed by an `as` cast, which throws when there is no application
 * instance unless a try block catches it. getNetworkOperator, getSimOperator and
 * getSimSerialNumber take a Context instead, and getAndroidId goes through BaseActivity.activity.
 * The object keeps no state, so the methods can be called in any order; getIpAddress relies on
 * formatIpAddress to turn the packed Wi-Fi address into dotted text.
 */
package app.ads

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.telephony.TelephonyManager
import app.MyApplication
import com.zm.common.BaseActivity
import java.io.File
import java.util.Locale
import java.util.UUID
import logging.LogHelper

object DeviceInfo {

    fun getNetworkOperator(ctx: Context): String {
        val operatorName = (ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
        // Lowercasing uses the device's default locale, so the same operator name can come out
        // differently under different locales.
        return operatorName.lowercase(Locale.getDefault())
    }

    fun getBrand(): String = Build.BRAND

    /**
     * Trims control characters and spaces at both ends, then removes every whitespace run, so "
     * Pixel 7 " becomes "Pixel7"; a null model gives "".
     */
    fun getModel(): String = Build.MODEL?.trim { it <= ' ' }?.replace("\\s*".toRegex(), "") ?: ""

    fun getScreenHeight(): Int? {
        // Null when there is no application instance; getScreenWidth behaves the same way.
        return MyApplication.getInstance()?.resources?.displayMetrics?.heightPixels
    }

    fun getScreenWidth(): Int? {
        return MyApplication.getInstance()?.resources?.displayMetrics?.widthPixels
    }

    fun getDevice(): String = Build.DEVICE

    fun getDisplay(): String = Build.DISPLAY

    fun getHardware(): String = Build.HARDWARE

    fun isRooted(): Boolean {
        // Returns true on the first directory that contains a file named "su". Only whether the
        // file exists is checked, not whether it can be run.
        val binaryNames = arrayOf("/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/xbin/", "/data/local/bin/", "/data/local/")
        for (binaryName in binaryNames) {
            if (File("$binaryName" + "su").exists()) {
                return true
            }
        }
        return false
    }

    fun isPhone(): Boolean {
        return try {
            val telephonyManager = MyApplication.getInstance()?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Any throwable, including a failed cast when there is no application instance, yields
            // false.
            telephonyManager.phoneType != TelephonyManager.PHONE_TYPE_NONE
        } catch (throwable: Throwable) {
            false
        }
    }

    fun getLanguage(): String = Locale.getDefault().language

    @SuppressLint("WifiManagerLeak")
    fun getIpAddress(): String? {
        return try {
            val wifiManager = MyApplication.getInstance()?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            formatIpAddress(wifiInfo.ipAddress)
        } catch (exception: Exception) {
            // Обработка ошибки, если не удалось получить IP-адрес
            LogHelper.tag("IP Address").e(exception)
            null
        }
    }

    fun getSimOperator(ctx: Context): String {
        val telephonyManager = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Returns the MCC+MNC string only while the SIM reports READY; any other SIM state gives
        // an empty string.
        return if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
            telephonyManager.simOperator
        } else {
            ""
        }
    }

    fun getPhoneType(): Int {
        // There is no try block here, so a missing application instance makes the cast throw to
        // the caller.
        val telephonyManager = MyApplication.getInstance()?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.phoneType
    }

    fun getProduct(): String = Build.PRODUCT

    fun getDeviceId(): String {
        // Joins "35" with each length mod 10, where the last term is a sum and can take two
        // digits. For example, board "goldfish" (8), brand "google" (6), ABI "x86_64" (6) and
        // device, manufacturer, model and product lengths 7+6+3+3=19 give "3586619".
        val devIdPrefix = "35" + Build.BOARD.length % 10 + Build.BRAND.length % 10 + (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Build.SUPPORTED_ABIS[0].length % 10 else Build.CPU_ABI.length % 10) + (Build.DEVICE.length % 10 + Build.MANUFACTURER.length % 10 + Build.MODEL.length % 10 + Build.PRODUCT.length % 10)
        try {
            // Reads the static SERIAL field by reflection, then uses the hash codes of the prefix
            // and the serial as the two halves of the UUID. The result stays the same across calls
            // as long as those Build values do not change.
            val serial = Build::class.java.getField("SERIAL")[null].toString()
            return UUID(devIdPrefix.hashCode().toLong(), serial.hashCode().toLong()).toString()
        } catch (exception: Exception) {
            // If reading the field fails, the low half falls back to a fixed constant, so only the
            // prefix still varies between devices.
            return UUID(devIdPrefix.hashCode().toLong(), -1038373421L).toString()
        }
    }

    // Получение общего размера хранилища
    fun getTotalStorage(): Long {
        val statFs = StatFs(Environment.getExternalStorageDirectory().path)
        val blockSize = statFs.blockSize.toLong()
        val blockCount = statFs.blockCount
        // blockSize is widened to Long before the multiplication, so the byte count cannot
        // overflow Int. Each division truncates to whole MiB: 4096 × 1,000,000 bytes gives 3906.
        return blockSize * blockCount / 1024 / 1024
    }
        // Получение доступного размера хранилища
    fun getAvailableStorage(): Long {
        val statFs = StatFs(Environment.getExternalStorageDirectory().path)
        val blockSize = statFs.blockSize.toLong()
        val availableBlocks = statFs.availableBlocks
        // Same calculation as getTotalStorage, but with the blocks still available instead of all
        // blocks.
        return blockSize * availableBlocks / 1024 / 1024
    }

    fun getSdkVersion(): Int = Build.VERSION.SDK_INT

    fun getOsVersion(): String = Build.VERSION.RELEASE

    @SuppressLint("HardwareIds", "MissingPermission")
    fun getSerial(): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // refused to an app without the phone-state permission, and to every ordinary app from Android 10
            try { Build.getSerial() } catch (e: SecurityException) { Build.UNKNOWN }
        } else
            Build.SERIAL
    }

    @SuppressLint("MissingPermission")
    fun getSimSerialNumber(ctx: Context): String {
        val telephonyManager = ctx.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // none without a SIM or when refused (no phone-state permission, or any ordinary app from Android 10)
        return try { telephonyManager.simSerialNumber ?: "" } catch (e: SecurityException) { "" }
    }

    fun getCarrierName(): String {
        val telephonyManager = MyApplication.getInstance()?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Listed MCC+MNC codes map to the carrier display names shown; any other code is returned
        // unchanged, and null gives "".
        return when (val operatorName = telephonyManager.simOperator) {
            null -> ""
            "46000", "46002", "46007", "46020" -> "中国移动"
            "46001", "46006", "46009" -> "中国联通"
            "46003", "46005", "46011" -> "中国电信"
            else -> operatorName
        }
    }

    fun getSimOperatorName(): String {
        val telephonyManager = MyApplication.getInstance()?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.simOperatorName
    }

    fun getAbisList(): String {
        return Build.SUPPORTED_ABIS.joinToString(",")
    }

    @SuppressLint("WifiManagerLeak")
    fun getWifiSsid(): String {
        val wifiManager = MyApplication.getInstance()?.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // The SSID is given only once the supplicant has completed association; while connecting
        // or disconnected the result is "".
        return if (wifiInfo.supplicantState == SupplicantState.COMPLETED) {
            wifiInfo.ssid
        } else {
            ""
        }
    }

    fun isNetworkAvailable(): Boolean {
        val connectivityManager = MyApplication.getInstance()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // With no active network the result is false, not an exception.
        return activeNetworkInfo?.isAvailable ?: false
    }

    @SuppressLint("WifiManagerLeak")
    fun getMacAddress(): String {
        return try {
            val wifiManager = MyApplication.getInstance()?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // A null connectionInfo makes `!!` throw, and the catch below turns that into a logged
            // error and "".
            val wifiInfo = wifiManager.connectionInfo!!
            wifiInfo.macAddress
        } catch (e: Exception) {
            // Обработка исключения
            LogHelper.logError(e)
            ""
        }
    }

    fun isSimReady(): Boolean {
        val telephonyManager = MyApplication.getInstance()?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return telephonyManager.simState == TelephonyManager.SIM_STATE_READY
    }

    fun formatIpAddress(ipAddress: Int): String {
        return "${ipAddress and 0xFF}.${ipAddress shr 8 and 0xFF}.${ipAddress shr 16 and 0xFF}.${ipAddress shr 24 and 0xFF}"
    }

    fun getAndroidId(): String? {
        // Needs BaseActivity.activity to be available when this is called.
        return Settings.Secure.getString(BaseActivity.activity.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun getAbis(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Build.SUPPORTED_ABIS
        } else {
            // Before Lollipop, the second ABI is added only when CPU_ABI2 is non-empty, so the
            // array holds one or two entries.
            if (Build.CPU_ABI2.isNotEmpty()) {
                arrayOf(
                    Build.CPU_ABI,
                    Build.CPU_ABI2
                )
            } else {
                arrayOf(
                    Build.CPU_ABI
                )
            }
        }
    }

    fun isNotificationEnabled(): Boolean {
        var notificationEnable = false
        if (MyApplication.getInstance() != null) {
            // The app-op check is required: if it is denied, the result is false whatever the
            // notification manager reports.
            val opAllowed = AppOpsUtils.isPostNotificationAllowed(MyApplication.getInstance()!!)
            val notificationManager =
                MyApplication.getInstance()?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (opAllowed) {
                // On Android 7.0 and later, notifications switched off for the whole app give
                // false, even when the app op allows posting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Для Android >= 7.0, проверяем, включены ли уведомления в целом
                    if (!notificationManager.areNotificationsEnabled()) {
                        // Уведомления отключены, возвращаем false
                        return false
                    }
                    // Проверяем, включены ли уведомления, связанные с каналом
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("stepChannelId") != null) {
                        // Runs only when "stepChannelId" exists; a missing channel is treated as
                        // enabled.
                        val stepChannel =
                            notificationManager.getNotificationChannel("stepChannelId")
                        if (stepChannel.importance == NotificationManager.IMPORTANCE_NONE) {
                            // Канал отключен, возвращаем false
                            return false
                        }
                    }
                }
            }
            // Reached only when no earlier check returned false, so the result here equals the
            // app-op result; with no application instance the method returns false.
            notificationEnable = opAllowed
        }
        return notificationEnable
    }
}
