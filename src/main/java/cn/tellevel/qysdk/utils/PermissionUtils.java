package cn.tellevel.qysdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.tellevel.qysdk.permissions.permission.base.IPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限检查与申请。
 */
public class PermissionUtils {

    private static final int REQUEST_CODE = 0x5153;

    /**
     * Exactly one method is called, on the calling thread, before requestPermission returns.
     */
    public interface OpenPermissionCallback {
        void onSuccess(List<IPermission> grantedList);

        void onFail(List<IPermission> deniedList);
    }

    /**
     * onSuccess gets the whole list when every permission is held. Otherwise the missing ones are
     * requested from the system and onFail gets them at once: the result arrives in the host's
     * onRequestPermissionsResult, which is not forwarded to the SDK, so the caller retries later.
     * Before API 23 all permissions count as held; WRITE_EXTERNAL_STORAGE also does on API 29+,
     * where it is declared with maxSdkVersion 28 and no longer needed.
     */
    public static void requestPermission(Activity activity, OpenPermissionCallback callback, IPermission... permissions) {
        List<IPermission> granted = new ArrayList<>();
        List<IPermission> denied = new ArrayList<>();
        for (IPermission permission : permissions) {
            if (isGranted(activity, permission.getPermissionName())) {
                granted.add(permission);
            } else {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            callback.onSuccess(granted);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] names = new String[denied.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = denied.get(i).getPermissionName();
            }
            activity.requestPermissions(names, REQUEST_CODE);
        }
        callback.onFail(denied);
    }

    private static boolean isGranted(Activity activity, String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(name) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return activity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
    }
}
