/*
 * Process-wide singleton for runtime permission checks and requests. getInstance stores the
 * application context in a static field that every check reads, so it must be called before any
 * other method. Below API 23 permissions count as held and no request is sent.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;

/**
 * 运行时权限帮助类
 */

public class PermissionHelper {

    /**
     * 权限请求码
     */
    private static final int REQ_RW_PERMISSION_CODE = 1;


    private HashMap<String, Integer> permissionStates;

    private PermissionHelper() {
    }

    private static Context appContext;

    /**
     * 获取类的单例实例
     */
    public static PermissionHelper getInstance(Context context) {
        // Each call replaces the stored context; the application context is kept, so no Activity
        // is held.
        appContext = context.getApplicationContext();
        return InstanceHolder.INSTANCE;
    }

    /**
     * 判断指定权限是否已获取
     */
    private boolean isPermissionGranted(@NonNull String permission) {
        DebugLogger.log(isMarshmallowOrAbove() + "    9233333333  " + (ContextCompat.checkSelfPermission(appContext, permission) ==
                PackageManager.PERMISSION_GRANTED));
        // Returns false below API 23; hasPermission has already answered true on those releases
        // before reaching this.
        return isMarshmallowOrAbove()
                && ContextCompat.checkSelfPermission(appContext, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isMarshmallowOrAbove() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * 判断指定权限是否被拒绝
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean isPermissionRevoked(@NonNull String permission) {
        // isPermissionRevokedByPolicy exists only from API 23, hence the version guard and
        // TargetApi.
        return isMarshmallowOrAbove()
                && appContext.getPackageManager().isPermissionRevokedByPolicy(
                permission, appContext.getPackageName());
    }


    /**
     * 向系统申请权限.
     *
     * @param activity    上下文activity
     * @param permissions 需要申请的权限列表
     */
    private void requestPermission(@NonNull Activity activity, String... permissions) {
        if (isMarshmallowOrAbove()) {
            // The answer arrives in the activity's onRequestPermissionsResult with request code 1.
            ActivityCompat.requestPermissions(activity, permissions, REQ_RW_PERMISSION_CODE);
        }
    }

    /**
     * 当指定的权限未经过申请的时候调用系统的申请权限弹窗，检测当前的权限的状态，防止二次弹窗.
     *
     * @param activity    上下文activity
     * @param permissions 需要申请的权限
     */

    public void requestPermissionIfNeeded(@NonNull Activity activity, String permissions) {
        // The request is skipped when the permission is already granted or revoked by policy.
        if (!isPermissionGranted(permissions) && !isPermissionRevoked(permissions)) {
            requestPermission(activity, permissions);
        }

    }

    /**
     * 检查指定的权限是否已授予
     *
     * @param permission 需要检查的权限
     */
    public boolean hasPermission(String permission) {
        if (!isMarshmallowOrAbove()) {
            return true;
        }
        // A cached PERMISSION_GRANTED entry answers first; otherwise the live system check
        // decides.
        return (permissionStates != null && permissionStates.get(permission) != null
                && permissionStates.get(permission) == PackageManager.PERMISSION_GRANTED) ||
                isPermissionGranted(permission);
    }

    /**
     * 使用静态内部类的方式获取类的单例
     */
    private static class InstanceHolder {
        /**
         * The holder class is initialized on first access, giving lazy, thread-safe creation
         * without locking.
         */
        public static final PermissionHelper INSTANCE = new PermissionHelper();
    }

}
