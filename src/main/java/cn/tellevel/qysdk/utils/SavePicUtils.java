/*
 * Saves a base64-encoded image as a PNG in the shared Pictures collection and shows a toast with
 * the result. The image text may carry a header that ends in a comma. dealBase64WithPermission
 * deals with storage permission first: on Android 10 and later it saves straight away, while older
 * versions ask for write-storage permission and record the outcome in
 * QuYouSdkConfig.canReadWriteSDcard. dealBase64 strips the header, decodes the text to a Bitmap
 * and lets saveBitmap choose MediaStore on Android 10+ or a direct file write with a media-scan
 * broadcast below that.
 */
package cn.tellevel.qysdk.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;

import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.permissions.permission.PermissionLists;
import cn.tellevel.qysdk.permissions.permission.base.IPermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;


public class SavePicUtils {

    /**
     * Needs an Activity because the runtime permission request is tied to one; a null Activity
     * fails with a toast and nothing is saved.
     */
    public static void dealBase64WithPermission(Activity activity, String base64Data) {
        if (activity == null) {
            FLogUtils.getInstance().e("dealBase64WithPermission failed: activity is null");
            LwToastUtils.init().show("保存失败");
            return;
        }

        // From Android 10 the save inserts through MediaStore, which needs no storage permission
        // for the app's own new entries, so the flag is set and the request is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            QuYouSdkConfig.getInstance().canReadWriteSDcard = true;
            dealBase64(activity, base64Data);
            return;
        }

        PermissionUtils.requestPermission(activity, new PermissionUtils.OpenPermissionCallback() {

            @Override
            public void onSuccess(List<IPermission> grantedList) {
                // The flag is set if any granted name contains either storage permission. Saving
                // goes ahead whatever the list holds.
                for (IPermission permission : grantedList) {
                    if (permission.getPermissionName().contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            || permission.getPermissionName().contains(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        QuYouSdkConfig.getInstance().canReadWriteSDcard = true;
                    }
                }
                dealBase64(activity, base64Data);
            }

            @Override
            public void onFail(List<IPermission> deniedList) {
                QuYouSdkConfig.getInstance().canReadWriteSDcard = false;
                FLogUtils.getInstance().e("savePic permission denied: " + deniedList);
                LwToastUtils.init().show("保存失败，请先授予存储权限");
            }
        }, PermissionLists.getWriteExternalStoragePermission());
    }

    public static void dealBase64(Context context, String base64Data) {
        if (TextUtils.isEmpty(base64Data)) {
            LwToastUtils.init().show("保存失败");
            return;
        }
        // Keeps the part after the first comma, dropping a data-URI header:
        // "data:image/png;base64,AAAA" becomes "AAAA". Text with no comma is decoded whole.
        if (base64Data.contains(",")) {
            base64Data = base64Data.split(",", -1)[1];
        }
        Bitmap bitmap = base64ToPicture(base64Data);
        // A null bitmap from a failed decode still reaches saveBitmap, which returns false, so the
        // toast reports failure.
        boolean result = saveBitmap(context, bitmap);
        LwToastUtils.init().show(result ? "保存成功" : "保存失败");
    }

    private static Bitmap base64ToPicture(String base64Str) {
        // Malformed base64 and bytes that are not an image both give null, which saveBitmap reports
        // as failure.
        byte[] decode;
        try {
            decode = Base64.decode(base64Str, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    private static String getDiskCacheImg() {
        // The file is named by the current milliseconds, so two saves in the same millisecond
        // share one path and the second overwrites the first.
        String fileName = System.currentTimeMillis() + ".png";
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + fileName;
    }

    private static boolean saveBitmap(Context context, Bitmap bitmap) {
        // The version test matches the one in dealBase64WithPermission, so the permission-free
        // MediaStore path is used exactly where the request was skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return saveBitmapByMediaStore(context, bitmap);
        }
        return saveBitmapLegacy(context, bitmap);
    }

    private static boolean saveBitmapByMediaStore(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        String fileName = System.currentTimeMillis() + ".png";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        // IS_PENDING 1 hides the new entry from other apps until it is set back to 0 after the
        // bytes are written.
        values.put(MediaStore.Images.Media.IS_PENDING, 1);

        Uri uri = null;
        OutputStream os = null;
        try {
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return false;
            }
            os = context.getContentResolver().openOutputStream(uri);
            if (os == null) {
                return false;
            }
            // The quality value has no effect for PNG, which is lossless. The entry is made
            // visible whether or not compress succeeds, and compress's result is what gets
            // returned.
            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();

            values.clear();
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            context.getContentResolver().update(uri, values, null, null);
            return success;
        } catch (Exception e) {
            FLogUtils.getInstance().e("saveImage mediaStore error", e);
            // Deletes the pending entry after an error so a failed save leaves no empty item
            // behind.
            if (uri != null) {
                try {
                    context.getContentResolver().delete(uri, null, null);
                } catch (Exception deleteError) {
                    FLogUtils.getInstance().e("saveImage mediaStore cleanup error", deleteError);
                }
            }
            return false;
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                FLogUtils.getInstance().e("saveImage mediaStore close error", e);
            }
        }
    }

    private static boolean saveBitmapLegacy(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            String path = getDiskCacheImg();
            fos = new FileOutputStream(path);
            boolean success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(path);
            // A media scan is broadcast only for a file that exists and is not empty, so the
            // gallery indexes the new picture.
            if (file.exists() && file.length() > 0) {
                mediaScanIntent.setData(Uri.fromFile(file));
                context.sendBroadcast(mediaScanIntent);
            }
            return success;
        } catch (FileNotFoundException e) {
            FLogUtils.getInstance().e("saveImage file not found", e);
            return false;
        } catch (IOException e) {
            FLogUtils.getInstance().e("saveImage io error", e);
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                FLogUtils.getInstance().e("saveImage close error", e);
            }
        }
    }
}
