/*
 * Reports device and app facts: OS release, model and brand from Build, the app's version code and
 * name from PackageManager, and whether notifications can reach the user. The version lookups read
 * DeviceStore.appContext, so DeviceStore.init must run before them. A failed package lookup
 * returns -1 or an empty string instead of throwing.
 */
package app.device;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class DeviceInfo {
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Looks up this app's own package with flags 0. A NameNotFoundException is printed and turned
     * into -1.
     */
    public static int getVersionCode() {
        try {

            PackageManager pms = DeviceStore.appContext.getPackageManager();
            PackageInfo appInfo = pms.getPackageInfo(DeviceStore.appContext.getPackageName(), 0);
            return appInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static String getVersionName() {
        try {

            PackageManager pms = DeviceStore.appContext.getPackageManager();
            PackageInfo appInfo = pms.getPackageInfo(DeviceStore.appContext.getPackageName(), 0);
            return appInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    /**
     * Starts from NotificationHelper's answer and can only turn a true into false, never the
     * reverse. The system checks run only on API 24 or later.
     */
    public static boolean isNotificationEnabled(Context context) {
        boolean isEnabled = NotificationHelper.isEnabled(context);
        NotificationManager mNotifyManager = (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        //对8.0通知设置的判断
        if (isEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // && binds tighter than ||, so the channel test applies only on API 26+. A missing
            // "stepChannelId" channel counts as enabled. Example: API 26, helper true, app switch
            // on, channel importance NONE gives false.
            if (!mNotifyManager.areNotificationsEnabled() ||
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                            null != mNotifyManager.getNotificationChannel("stepChannelId") &&
                            mNotifyManager.getNotificationChannel("stepChannelId").getImportance() == NotificationManager.IMPORTANCE_NONE) {
                isEnabled = false;
            }
        }
        return isEnabled;
    }
}
