/*
 * Static checks of the settings that continuous location needs: notifications, exemption from
 * battery optimisation, and location permission. isAllSettingOk combines them, or checks location
 * alone in simple mode. The public static isOnceNoAsk flag is state shared across callers and
 * short-circuits the battery check.
 */
package com.ixlerex.pluginamap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

//持续定位所需设置的检查
public class SettingCheckUtils {

    //用户在oppo/vivo引导弹窗确认已设置（厂商设置无法通过API读取）
    public static boolean isOnceNoAsk = false;

    //通知权限
    public static boolean isOpenNotify(Context context){
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    //忽略电池优化，安卓6以下没有电池优化
    public static boolean isIgnoringPower(Context context){
        // Both cases report true without asking PowerManager. Android below 6 (API 23) has no
        // battery optimisation, and the flag set after the vendor guide stands in for a setting
        // that cannot be read.
        if(isOnceNoAsk || Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return true;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    //定位权限，安卓10及以上还需后台定位权限（始终允许）
    public static boolean isLocationPermissionOk(Context context){
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return false;
        }
        // On Android 10 (API 29) and later, fine location alone is not enough. For example, fine
        // granted with background denied returns false, while the same grants below API 29 return
        // true.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    //简单模式只需定位权限
    public static boolean isAllSettingOk(Context context, boolean isSimpleMode){
        if(isSimpleMode){
            return isLocationPermissionOk(context);
        }
        return isOpenNotify(context) && isIgnoringPower(context) && isLocationPermissionOk(context);
    }
}
