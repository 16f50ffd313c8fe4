/*
 * Hands out IPermission values for the runtime permissions the SDK asks for. Each value is a small
 * private class that carries only the manifest name and returns it both as its permission name and
 * from toString.
 */
package cn.tellevel.qysdk.permissions.permission;

import android.Manifest;

import cn.tellevel.qysdk.permissions.permission.base.IPermission;

/**
 * SDK 用到的权限列表。
 */
public final class PermissionLists {

    private PermissionLists() {
    }

    public static IPermission getWriteExternalStoragePermission() {
        // A new object on each call; NamedPermission keeps Object's equals, so two results are
        // never equal to each other.
        return new NamedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static final class NamedPermission implements IPermission {

        private final String name;

        NamedPermission(String name) {
            this.name = name;
        }

        @Override
        public String getPermissionName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
