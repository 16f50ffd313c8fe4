package cn.tellevel.qysdk.permissions.permission.base;

/**
 * 一个运行时权限。
 */
public interface IPermission {

    /**
     * The manifest name, for example android.permission.WRITE_EXTERNAL_STORAGE.
     */
    String getPermissionName();
}
