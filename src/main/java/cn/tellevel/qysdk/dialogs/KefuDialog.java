/*
 * Shows a centered, rounded image popup with a white "×" close mark and a "skip today" checkbox,
 * and uses stored flags to decide whether to pop it after login. Two static calls drive it:
 * markNeedShowAfterLogin stores a mark, and tryShowAfterFirstRoleUpload consumes that mark, checks
 * the skip-today date and the configured URL, then builds and shows the dialog. When the dialog is
 * shown, onCreate sizes the window, builds the views in code and starts loadImage. loadImage reads
 * a cached file or downloads the image on a shared background thread, then posts the bitmap back
 * to the main thread. The mark and the skip date are kept as strings in the "data" store through
 * the common utils helpers.
 */
package cn.tellevel.qysdk.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.QuYouSdkConfig;
import cn.tellevel.qysdk.model.QySPConfigManager;
import cn.tellevel.qysdk.utils.FLogUtils;
import cn.tellevel.qysdk.utils.LwCommonUtils;
import cn.tellevel.qysdk.utils.LwResUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 客服窗口：
 * 1. 图片下载支持缓存，已下载过的首次不用再下载。
 * 2. 支持“今日不再提示”复选框。
 * 3. 支持登录后角色首轮上传完成后弹窗。
 * 4. 窗口本身不做点击跳转。
 */
public class KefuDialog extends Dialog {

    /**
     * Holds "1" from the login mark until the first role upload consumes it, and "0" after that.
     */
    private static final String KEFU_LOGIN_FLAG_KEY = "kefu_need_show_after_login";
    /**
     * Holds the yyyy-MM-dd date on which the box was ticked, or an empty string once it is
     * unticked. It suppresses the popup only while that date equals today.
     */
    private static final String KEFU_SKIP_TODAY_KEY = "kefu_skip_today_date";

    /**
     * Store name passed to every getString and putString call here; both flag keys live in it.
     */
    private static final String KEFU_FLAG_FILE = "data";
    /**
     * Subdirectory under the app cache dir. Files in it are named by the MD5 hex of the URL plus
     * an extension taken from the URL.
     */
    private static final String KEFU_IMAGE_CACHE_DIR = "kefu_image_cache";

    /**
     * 缓存有效期：3天。
     * 单位：毫秒。
     */
    private static final long IMAGE_CACHE_TTL_MS = 3L * 24 * 60 * 60 * 1000;

    /**
     * 12000 ms is 12 seconds each.
     */
    private static final int IMAGE_CONNECT_TIMEOUT_MS = 12000;
    /**
     * A read timeout limits each blocking read, not the whole download.
     */
    private static final int IMAGE_READ_TIMEOUT_MS = 12000;

    private ImageView imageView;
    /**
     * Overrides the configured URL when non-empty. It is read only in onCreate, so it must be set
     * before the first show.
     */
    private String objUrl = "";

    /**
     * Decoded bitmaps are posted through this handler because the ImageView may only be touched on
     * the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static and single-threaded, so image loads from every instance run one after another, and no
     * two of them write a cache file at the same time.
     */
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newSingleThreadExecutor();

    public KefuDialog(Context context) {
        super(context, LwResUtils.getStyleRes("yqyx_dialog_style"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The transparent window background lets the rounded corners of the image container show
        // through.
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Clearing these flags lets the dialog window take focus, while the soft input mode
            // keeps the keyboard hidden and pans instead of resizing.
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            );
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            );

            setDialogSize(getWindow());
        }

        setCancelable(true);
        // The back key cancels the dialog but an outside tap does not, so the popup closes only by
        // back or by the × mark.
        setCanceledOnTouchOutside(false);

        // The content must exist before loadImage runs, because the posted callback writes into
        // the imageView created here.
        setContentView(createContentView());

        loadImage();
    }

    private View createContentView() {
        Context context = getContext();

        FrameLayout root = new FrameLayout(context);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        /*
         * 根布局透明，不裁剪子控件。
         */
        root.setBackgroundColor(Color.TRANSPARENT);
        root.setClipChildren(false);
        root.setClipToPadding(false);

        /*
         * 图片容器铺满弹窗，透明背景加圆角裁剪。
         */
        FrameLayout imageLayout = new FrameLayout(context);
        imageLayout.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        imageLayout.setBackgroundColor(Color.TRANSPARENT);
        imageLayout.setClipChildren(false);
        imageLayout.setClipToPadding(false);

        // The transparent shape only supplies a 26 dp rounded outline, and setClipToOutline crops
        // the full-size image to it.
        GradientDrawable imageRoundBg = new GradientDrawable();
        imageRoundBg.setColor(Color.TRANSPARENT);
        imageRoundBg.setCornerRadius(LwCommonUtils.dip2px(context, 26));
        imageLayout.setBackground(imageRoundBg);
        imageLayout.setClipToOutline(true);

        imageView = new ImageView(context);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // CENTER_CROP fills the window's 0.66 height-to-width shape and trims whatever part of the
        // picture overflows.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageLayout.addView(imageView);

        root.addView(imageLayout);

        /*
         * 右上角关闭按钮。
         * 不做灰色背景，只保留一个关闭符号。
         */
        TextView closeView = new TextView(context);
        closeView.setText("×");
        closeView.setTextSize(36);
        closeView.setTextColor(Color.WHITE);
        // The dark shadow keeps the white mark readable over a light image.
        closeView.setShadowLayer(3, 0, 1, Color.parseColor("#66000000"));
        closeView.setGravity(Gravity.CENTER);
        closeView.setOnClickListener(v -> dismiss());

        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                LwCommonUtils.dip2px(context, 50),
                LwCommonUtils.dip2px(context, 50)
        );
        closeParams.gravity = Gravity.TOP | Gravity.END;
        closeParams.topMargin = LwCommonUtils.dip2px(context, 10);
        closeParams.rightMargin = LwCommonUtils.dip2px(context, 10);

        root.addView(closeView, closeParams);

        /*
         * 左下角保留“今日不再提示”复选框。
         */
        CheckBox skipTodayCheckBox = new CheckBox(context);
        skipTodayCheckBox.setText("今日不再提示");
        skipTodayCheckBox.setTextSize(14);
        skipTodayCheckBox.setTextColor(Color.WHITE);
        skipTodayCheckBox.setShadowLayer(2, 0, 1, Color.parseColor("#66000000"));
        skipTodayCheckBox.setButtonTintList(ColorStateList.valueOf(Color.WHITE));
        // The box starts ticked when today's date is already stored.
        skipTodayCheckBox.setChecked(isSkipToday());

        skipTodayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking stores today's date at once rather than on close. Unticking writes an
                // empty string, so isSkipToday stops matching.
                if (isChecked) {
                    LwCommonUtils.putString(KEFU_FLAG_FILE, KEFU_SKIP_TODAY_KEY, getToday());
                } else {
                    LwCommonUtils.putString(KEFU_FLAG_FILE, KEFU_SKIP_TODAY_KEY, "");
                }
            }
        });

        FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        checkParams.gravity = Gravity.START | Gravity.BOTTOM;
        checkParams.leftMargin = LwCommonUtils.dip2px(context, 12);
        checkParams.bottomMargin = LwCommonUtils.dip2px(context, 12);

        root.addView(skipTodayCheckBox, checkParams);

        return root;
    }

    /**
     * Width comes from the screen size and orientation, and height from width. For example,
     * portrait 1080x2340 gives 1080*0.86 = 928 px if that is under the 460 dp cap, and height
     * 928*0.66 = 612, under 2340*0.82 = 1918. Landscape 2340x1080 gives width 1076 and height 710,
     * under the 885 cap.
     */
    private void setDialogSize(Window window) {
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.CENTER;

        int[] screen = LwCommonUtils.getScreen(getContext());
        int screenWidth = screen[0];
        int screenHeight = screen[1];

        int width;

        /*
         * 横屏时使客服窗口更窄。
         */
        if (screenWidth > screenHeight) {
            width = (int) (screenWidth * 0.46F);
            width = Math.min(width, LwCommonUtils.dip2px(getContext(), 620));
        } else {
            width = (int) (screenWidth * 0.86F);
            width = Math.min(width, LwCommonUtils.dip2px(getContext(), 460));
        }

        // Height keeps the 0.66 ratio unless that would exceed 82% of the screen height; in that
        // case the cap wins and the ratio is lost.
        int height = (int) (width * 0.66F);
        height = Math.min(height, (int) (screenHeight * 0.82F));

        params.width = width;
        params.height = height;

        window.setAttributes(params);
    }

    private void loadImage() {
        final String url;

        // An empty objUrl falls back to the configured URL. If both are empty, nothing is loaded
        // and the image stays blank.
        if (!TextUtils.isEmpty(objUrl)) {
            url = objUrl;
        } else {
            url = QuYouSdkConfig.getInstance().getKefuUrl();
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }

        FLogUtils.getInstance().d("KefuDialog load image url: " + url);

        /*
         * 先尝试读取已缓存图片。
         * 首次没有缓存时，再走网络下载。
         */
        loadImageWithCache(url);
    }

    /**
     * A valid cache file is decoded first. If the file is missing, stale, empty or fails to
     * decode, the image is downloaded into that same file. Any exception is logged, and nothing is
     * posted.
     */
    private void loadImageWithCache(String imageUrl) {
        IMAGE_EXECUTOR.execute(() -> {
            Bitmap bitmap = null;

            try {
                File cacheFile = getCacheFile(imageUrl);

                if (isCacheValid(cacheFile)) {
                    bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());

                    if (bitmap != null) {
                        FLogUtils.getInstance().d("KefuDialog image from cache");
                    }
                }

                if (bitmap == null) {
                    bitmap = downloadImageToCache(imageUrl, cacheFile);

                    if (bitmap != null) {
                        FLogUtils.getInstance().d("KefuDialog image from network");
                    }
                }

                Bitmap finalBitmap = bitmap;

                // The bitmap is dropped if the dialog was dismissed in the meantime. A null bitmap
                // leaves the view unchanged.
                mainHandler.post(() -> {
                    if (!isShowing()) {
                        return;
                    }

                    if (imageView != null && finalBitmap != null) {
                        imageView.setImageBitmap(finalBitmap);
                    }
                });

            } catch (Exception e) {
                FLogUtils.getInstance().e("KefuDialog image load error: " + e.getMessage());
            }
        });
    }

    private File getCacheFile(String imageUrl) {
        Context context = getContext();

        File cacheDir = new File(context.getCacheDir(), KEFU_IMAGE_CACHE_DIR);

        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        String ext = getImageExt(imageUrl);

        // The same URL always maps to the same file, for example ".../a.png" to a 32-hex-digit
        // name plus ".png", so a new download overwrites the old copy.
        return new File(cacheDir, md5(imageUrl) + ext);
    }

    /**
     * Valid means present, non-empty and modified within the TTL. For example, a file written 2
     * days ago gives 172800000 ms, which is under 259200000, so it is used.
     */
    private boolean isCacheValid(File cacheFile) {
        if (cacheFile == null || !cacheFile.exists()) {
            return false;
        }

        if (cacheFile.length() <= 0) {
            return false;
        }

        long now = System.currentTimeMillis();
        long cacheTime = cacheFile.lastModified();

        long duration = now - cacheTime;

        /*
         * 修改时间晚于当前时间时视为无效。
         * 否则只判断 3 天内有效。
         */
        if (duration < 0) {
            return false;
        }

        return duration <= IMAGE_CACHE_TTL_MS;
    }

    /**
     * Streams the response straight into cacheFile and then decodes that file, so the returned
     * bitmap and the cache hold the same bytes. A non-200 response returns null without writing.
     * Any exception deletes the partial file so that isCacheValid cannot accept it.
     */
    private Bitmap downloadImageToCache(String imageUrl, File cacheFile) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            URL url = new URL(imageUrl);

            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(IMAGE_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(IMAGE_READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            connection.connect();

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }

            inputStream = connection.getInputStream();
            // Opening the output stream truncates any stale copy, which is why a failed transfer
            // has to delete the file.
            outputStream = new FileOutputStream(cacheFile);

            byte[] buffer = new byte[8 * 1024];
            int length;

            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();

            // Bytes that do not decode give null, but the file remains. The next load then finds
            // the file valid, fails to decode it and downloads again.
            return BitmapFactory.decodeFile(cacheFile.getAbsolutePath());

        } catch (Exception e) {
            if (cacheFile != null && cacheFile.exists()) {
                cacheFile.delete();
            }

            FLogUtils.getInstance().e("KefuDialog image download fail: " + e.getMessage());
            return null;

        } finally {
            // Each close has its own try, so a failure closing one stream still lets the other
            // close and the connection disconnect.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ignored) {
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Matches substrings anywhere in the lowercased URL, query included, checking png, then webp,
     * then jpeg, then jpg. For example, "x.png?f=.webp" yields ".png". A URL matching none of
     * these gets ".img".
     */
    private String getImageExt(String imageUrl) {
        String lower = imageUrl == null ? "" : imageUrl.toLowerCase(Locale.ROOT);

        if (lower.contains(".png")) {
            return ".png";
        }

        if (lower.contains(".webp")) {
            return ".webp";
        }

        if (lower.contains(".jpeg")) {
            return ".jpg";
        }

        if (lower.contains(".jpg")) {
            return ".jpg";
        }

        return ".img";
    }

    /**
     * Each digest byte becomes two lowercase hex digits, giving 32 characters. If hashing throws,
     * the decimal String.hashCode is used instead, and it can start with "-".
     */
    private String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(text.getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();

            for (byte b : bytes) {
                sb.append(String.format(Locale.ROOT, "%02x", b));
            }

            return sb.toString();

        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }

    public void setObjUrl(String objUrl) {
        this.objUrl = objUrl;
    }

    /**
     * 标记：登录成功后需要显示客服窗口。
     *
     * 真正弹窗放到角色首轮上传完成之后。
     */
    public static void markNeedShowAfterLogin() {
        // Nothing is stored unless the SDK type is 1, so other channels never get the post-login
        // popup.
        if (!shouldShowForCurrentChannel()) {
            return;
        }

        LwCommonUtils.putString(KEFU_FLAG_FILE, KEFU_LOGIN_FLAG_KEY, "1");
    }

    /**
     * 角色首轮上传完成后调用。
     *
     * 如果存在“登录后需要显示”的标记，则弹出客服窗口。
     * 第一个角色第一轮上传完成后弹一次，后续角色不再弹。
     */
    public static void tryShowAfterFirstRoleUpload(Activity activity) {
        if (activity == null) {
            return;
        }

        if (!shouldShowForCurrentChannel()) {
            return;
        }

        // A missing entry reads as "0", so no stored mark means no popup was requested.
        String flag = LwCommonUtils.getString(KEFU_FLAG_FILE, KEFU_LOGIN_FLAG_KEY, "0");

        if (!"1".equals(flag)) {
            return;
        }

        /*
         * 无论弹不弹，都先清标记。
         * 保证只在第一个角色上传完成后弹一次。
         */
        LwCommonUtils.putString(KEFU_FLAG_FILE, KEFU_LOGIN_FLAG_KEY, "0");

        // The skip-today check and the URL check run after the mark is cleared, so a skipped day
        // or an empty URL still uses up the mark.
        if (isSkipToday()) {
            return;
        }

        String url = QuYouSdkConfig.getInstance().getKefuUrl();

        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Showing can throw, for example when the activity's window is no longer valid. The
        // exception is only logged, and the mark stays cleared.
        try {
            KefuDialog dialog = new KefuDialog(activity);
            dialog.setObjUrl(url);
            dialog.show();
        } catch (Exception e) {
            FLogUtils.getInstance().e("客服窗口弹出失败:" + e.getMessage());
        }
    }

    /**
     * The stored date matches only on the calendar day it was saved; once the formatted date
     * changes, the check fails.
     */
    private static boolean isSkipToday() {
        String savedDate = LwCommonUtils.getString(KEFU_FLAG_FILE, KEFU_SKIP_TODAY_KEY, "");
        return getToday().equals(savedDate);
    }

    /**
     * Returns false while the SDK has no context, so early calls neither set the login mark nor
     * show the popup.
     */
    private static boolean shouldShowForCurrentChannel() {
        Context context = QuYouSdk.getInstance().getContext();

        if (context == null) {
            return false;
        }

        return QySPConfigManager.getSdkType(context) == 1;
    }

    private static String getToday() {
        // Formats with the default locale and time zone, so "today" follows the device clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return format.format(new Date());
    }
}
