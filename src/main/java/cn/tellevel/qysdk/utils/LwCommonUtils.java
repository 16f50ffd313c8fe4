/*
 * Static helpers for an Android app, with no shared fields: string checks, display metrics,
 * package and device queries, asset reading, request signing and parameter encoding, clipboard and
 * external app launching, and SharedPreferences access. Every preference helper resolves its store
 * through getSharedPreferences, which needs QuYouSdk to hold a context before any put or get call.
 * getParamSgin hashes through md5, isShowNoticeToday reads through getString, getAssetsToString
 * decodes through readInp, and showTipsOnTop hands its text to MsgNotification on the main thread.
 * Most lookups log a failure and return a fallback such as null, an empty string, 0 or -1 instead
 * of throwing.
 */
package cn.tellevel.qysdk.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import cn.tellevel.qysdk.QuYouSdk;
import cn.tellevel.qysdk.dialogs.MenuDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LwCommonUtils {

    /**
     * A null input returns null. Otherwise each run from '<' to the next '>' is removed, so
     * "<b>hi</b>" becomes "hi", while a lone "<" with no later '>' stays.
     */
    public static String removeHtmlTags(String inputString) {
        if (inputString == null) {
            return null;
        }
        // 定义HTML标签的正则表达式
        String regex = "<[^>]*>";
        // 使用正则表达式移除所有HTML标签
        return inputString.replaceAll(regex, "");
    }

    /**
     * Accepts only one or more ASCII digits: "007" is true, while "", "-1" and "1.5" are false.
     * There is no length limit, so a true result does not mean the value fits in an int.
     */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("[0-9]+");
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    public static boolean isScreenLandscape(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏
            return true;
        } else {
            //竖屏
            return false;
        }
    }

    /**
     * Reads the value under key showTodayNotice in preference file data. Only when it equals
     * today's date in yyyy-MM-dd form does this return false. An empty value or any other date
     * returns true, so the writer of this key must use the same pattern.
     */
    public static boolean isShowNoticeToday() {
        String currentDate = getString("data", "showTodayNotice", "");
        if(!TextUtils.isEmpty(currentDate)){
            // 获取当前日期
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String formattedDate = dateFormat.format(new Date());
            FLogUtils.getInstance().d( "当前日期是："+formattedDate);
            if(currentDate.equals(formattedDate)){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0 when the resource is not found or the lookup throws; 0 is never a valid resource
     * ID, so callers can test for it.
     */
    public static int getResourcesID(String name, String type, Context context) {
        int id = 0;
        try {
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
        } catch (Exception e) {
            FLogUtils.getInstance().e( "getResourcesID error: type=" + type + ", name=" + name, e);
        }
        return id;
    }

    /**
     * Posting to the main looper lets callers on any thread use this, since MsgNotification adds
     * views to the activity's content view in its constructor. Tapping the bar opens a MenuDialog
     * for url.
     */
    public static void showTipsOnTop(final Activity activity, final String tipsString, final String url) {
        Handler mainHandler = new Handler(Looper.getMainLooper()); // 确保在主线程操作
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MsgNotification alertBuilder = new MsgNotification(activity);
                alertBuilder
                        .setMessageText(tipsString);
                alertBuilder.setOnClickListener(new MsgNotification.TipsOnClickListener() {

                    @Override
                    public void onClick() {
                        MenuDialog objDialog = new MenuDialog(activity);
                        objDialog.setObjUrl(url);
                        objDialog.show();
                    }
                });

                alertBuilder.show();
            }
        });

    }

    // filter参考格式："txt"
    public static List<String> getAssets(Context act, String filter) {
        // Only the root of the assets folder is listed. A null or empty filter returns every
        // entry; otherwise filter is a substring test, so "txt" matches both "a.txt" and
        // "txtdata". Errors are logged and the list gathered so far is returned.
        List<String> list = new ArrayList<String>();

        try {
            String[] files = act.getAssets().list("");
            if (files == null) {
                return list;
            }

            if (filter == null || filter.isEmpty()) {
                list.addAll(Arrays.asList(files));
            } else {

                for (String file : files) {
                    if (file.contains(filter)) {
                        list.add(file);
                    }
                }
            }

        } catch (Exception e) {
            FLogUtils.getInstance().e( "getAssets error", e);
        }

        return list;
    }

    public static String getAssetsToString(Context act, String file) {
        try {
            // A missing file raises IOException here and the method returns null; readInp closes
            // the stream after reading it.
            InputStream is = act.getAssets().open(file);

            return readInp(is);
        } catch (IOException e) {
            FLogUtils.getInstance().e( "getAssetsToString error: " + file, e);
        }

        return null;
    }


    public static String getAndroidId(Context act) {
        return Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Copies the stream in 1024-byte chunks and decodes it with the platform default charset,
     * closing the stream after a complete read. A read error yields whatever bytes arrived before
     * it.
     */
    public static String readInp(InputStream inStream) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        try {

            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            inStream.close();
            outStream.close();
        } catch (IOException e) {
        }
        return outStream.toString();
    }

    public static int dip2px(Context act, float dpValue) {
        final float scale = act.getResources().getDisplayMetrics().density;
        // Rounds to nearest by adding 0.5 before truncating: 10 dp at density 1.5 gives 15.0 + 0.5
        // = 15.5, so 15, and at density 2.625 gives 26.25 + 0.5, so 26.
        return (int) (dpValue * scale + 0.5f);
    }


    public static int getScare(Context act, float value) {

        DisplayMetrics dm = act.getResources().getDisplayMetrics();
        float density = dm.density;
        // Unlike dip2px this floors: 3 at density 2.75 is 8.25, giving 8.
        return (int) Math.floor(value * density);
    }

    public static int getStatusHeight(Context act) {

        // Stays -1 if the reflective lookup below fails.
        int statusHeight = -1;
        try {
            // Reads the status_bar_height dimension ID from the platform's internal R$dimen class
            // by reflection, then converts it to pixels for this context's resources.
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(object).toString());
            statusHeight = act.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            FLogUtils.getInstance().e( "getStatusHeight error", e);
        }
        return statusHeight;
    }

    public static String getMetaData(Context act, String key) {

        try {
            ApplicationInfo appInfo = act.getPackageManager().getApplicationInfo(
                    act.getPackageName(), PackageManager.GET_META_DATA);
            // A missing metadata bundle or key gives "", the same as a failed lookup, so callers
            // cannot tell them apart. Non-string values become text, e.g. an integer 123 becomes
            // "123".
            if (appInfo.metaData == null || appInfo.metaData.get(key) == null)
                return "";
            return String.valueOf(appInfo.metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {

            FLogUtils.getInstance().e( "getMetaData error: " + key, e);
        }
        return "";
    }


    public static boolean isFullScreen(Activity activity) {

        // Tests only the FLAG_FULLSCREEN bit, so other window flags set alongside it don't affect
        // the result.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    public static int getVerCode(Context act) {
        // -1 marks a failed lookup.
        int verCode = -1;
        try {
            String pkName = act.getApplicationContext().getPackageName();
            verCode = act.getApplicationContext().getPackageManager()
                    .getPackageInfo(pkName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            FLogUtils.getInstance().e( "getVerCode error", e);
        }
        return verCode;
    }

    public static String getVerName(Context act) {
        // Stays "" if the package lookup fails.
        String verName = "";
        try {
            String pkName = act.getApplicationContext().getPackageName();
            verName = act.getApplicationContext().getPackageManager()
                    .getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FLogUtils.getInstance().e( "getVerName error", e);
        }
        return verName;
    }

    public static String getAppPackageName(Context act) {
        return act.getApplicationContext().getPackageName();

    }

    /**
     * Returns null when the package name is empty or the lookup fails; otherwise returns the
     * application's display label as text.
     */
    public static String getAppName(Context act) {
        String packageName = LwCommonUtils.getAppPackageName(act);
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        PackageManager pkManager = act.getApplicationContext()
                .getPackageManager();
        PackageInfo pkInfo;

        try {
            pkInfo = pkManager.getPackageInfo(packageName, 0);
            return pkInfo != null ? pkInfo.applicationInfo.loadLabel(pkManager)
                    .toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            FLogUtils.getInstance().e( "getAppName error", e);
        }
        return null;
    }

    public static String getIMEI(Context act) {
        try {
            // Any exception, such as a missing permission, yields "", the same result as a null
            // device ID.
            TelephonyManager tm = (TelephonyManager) act.getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String ret = tm.getDeviceId();
            return ret == null ? "" : ret;

        } catch (Exception e) {
            return "";
        }

    }

    public static String deviceModel() {
        return Build.MODEL;
    }

    /**
     * 对一个TreeMap进行签名
     *
     * @param params 待签名的字符串
     * @param secret 安全密钥
     * @return String 加密后的字符串 编码 utf-8
     */
    public static String getParamSgin(TreeMap<String, Object> params, String secret) {
        // The "ip" entry is removed from the caller's own map, so it is gone after this call and
        // is never part of the signature.
        if (params.containsKey("ip")) {
            params.remove("ip");
        }

        // With a natural-order TreeMap this sort keeps the map's own order. Values are joined by
        // string concatenation, so a null value appears as "null".
        List<String> sortedKeysList = new ArrayList<String>(params.keySet());
        Collections.sort(sortedKeysList);

        String paramString = "";
        for (String key : sortedKeysList) {
            if (paramString.equals("")) {
                paramString += key + "=" + params.get(key);
            } else {
                paramString += "&" + key + "=" + params.get(key);
            }
        }
        // The secret is appended with no separator: {b=2, a=1} with secret s gives "a=1&b=2s",
        // which md5 then hashes.
        String result = paramString + secret;

        result = LwCommonUtils.md5(result);

        return result;
    }

    /**
     * 拼接显示参数
     */
    public static String concatParams(Map<String, Object> params) {
        // An empty map yields null rather than "". A null value also ends in null, because
        // toString throws inside the try below.
        if (params.size() == 0) {
            FLogUtils.getInstance().d( "concatParams skipped: params.size() == 0");
            return null;
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Keys are written in the map's iteration order and left unencoded; only values are
            // URL-encoded. {a=1, b="x y"} in that order gives "a=1&b=x+y&" before the last '&' is
            // deleted.
            for (String key : params.keySet()) {
                sb.append(String.format("%s=%s&", key, URLEncoder.encode(params.get(key).toString(), "UTF-8")));
            }
            sb.deleteCharAt(sb.lastIndexOf("&"));

            return sb.toString();
        } catch (Exception e) {
            FLogUtils.getInstance().e( "concatParams error", e);
        }
        return null;
    }


    /**
     * Returns the 32-character lowercase hex MD5 of the UTF-8 bytes. If hashing throws, the input
     * string comes back unchanged.
     */
    public static String md5(String val) {
        MessageDigest mdEnc;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
            mdEnc.update(val.getBytes("UTF-8"));
            byte[] md5Bytes = mdEnc.digest();
            StringBuffer hexValue = new StringBuffer("");
            for (int i = 0; i < md5Bytes.length; i++) {
                int b = md5Bytes[i];
                // Java bytes are signed, so -1 becomes 255 and prints "ff". Values below 16 get a
                // leading zero, so 5 prints "05" and every byte takes two characters.
                if (b < 0)
                    b += 256;
                if (b < 16)
                    hexValue.append("0");
                hexValue.append(Integer.toHexString(b));
            }

            return hexValue.toString();
        } catch (Exception e) {
            FLogUtils.getInstance().e( "md5 error", e);
        }
        return val;
    }

    public static Map<String, Object> obj2Map(Object object) {
        if (object == null)
            return null;

        try {
            Class<?> currentClass = object.getClass();
            List<Class<?>> classes = new ArrayList<Class<?>>();
            // Collects the object's class and its superclasses, stopping before Object, so
            // Object's own fields are never read.
            do {
                classes.add(currentClass);
                currentClass = currentClass.getSuperclass();
            } while (currentClass != null && (currentClass != Object.class));
            Map<String, Object> map = new HashMap<String, Object>();
            // Subclass fields are written first, so when a superclass declares a field with the
            // same name, its value overwrites the subclass entry.
            for (int j = 0; j < classes.size(); j++) {
                currentClass = classes.get(j);
                Field[] fields = currentClass.getDeclaredFields();
                for (Field field : fields) {
                    int mod = field.getModifiers();
                    // Static and final fields are skipped, so final instance fields never appear
                    // in the map.
                    if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                        continue;
                    }
                    // Lets private fields be read. Any reflection error is logged and makes the
                    // whole call return null.
                    field.setAccessible(true);
                    map.put(field.getName(), field.get(object));

                }
            }
            return map;
        } catch (Exception e) {
            FLogUtils.getInstance().e( "obj2Map error", e);
        }
        return null;
    }
    public static boolean joinQQGroup(String key, Context act) {
        // The key is appended raw to an already encoded URI. NEW_TASK lets a non-Activity context
        // start it. Returns false when no app handles the URI or starting fails.
        Intent intent = new Intent();
        intent.setData(Uri
                .parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"
                        + key));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            act.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean chatQQ(String key, Context act) {
        // Same launch pattern as joinQQGroup, with key placed as the uin query value.
        String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + key + "&version=1";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            act.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 打开微信，需要自行拉好里面的好友。。。
     *
     * @return 跳转状态, true--成功，
     */
    public static boolean openWeiXin(String str, Context act) {

        try {
            // The text is copied before launching so it can be pasted in the opened app; the copy
            // result is not checked. Only ActivityNotFoundException is caught here.
            copy(str, act);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // This is an explicit component, so the launch throws ActivityNotFoundException when
            // that package or activity is absent.
            ComponentName cmp = new ComponentName("com.tencent.mm",
                    "com.tencent.mm.ui.LauncherUI");
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            act.startActivity(intent);

            return true;
        } catch (ActivityNotFoundException ex) {
            FLogUtils.getInstance().e( "openWeiXin failed", ex);
            return false;
        }
    }

    /**
     * 复制
     *
     * @param copyStr 复制的内容
     */
    public static boolean copy(String copyStr, Context act) {
        try {
            ClipboardManager myClipboard = (ClipboardManager) act
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip label is fixed. Any exception, such as a missing clipboard service, returns
            // false.
            ClipData myClip = ClipData.newPlainText("lw", copyStr);
            myClipboard.setPrimaryClip(myClip);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 粘贴
     */
    public static String paste(Context act) {
        ClipboardManager myClipboard = (ClipboardManager) act
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty clipboard gives "". The text is trimmed, so surrounding whitespace is lost.
        CharSequence clipText = myClipboard.getText();
        String text = clipText == null ? "" : clipText.toString();

        return text.trim();
    }

    public static int[] getScreen(Context cxt) {
        // Index 0 holds the width and index 1 the height of the default display, both in pixels.
        int[] size = new int[2];

        WindowManager wm = (WindowManager) cxt
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        size[0] = metrics.widthPixels;
        size[1] = metrics.heightPixels;

        return size;
    }


    /**
     * Finds the first APK entry whose name begins with META-INF/ plus channelPrefix and returns
     * the text after that name's first underscore. With prefix "channel", entry
     * "META-INF/channel_abc_1" gives "abc_1". With no matching entry, or nothing after the
     * underscore, the result is "". The split runs over the whole name, so an underscore inside
     * channelPrefix moves the cut: prefix "ch_x" with entry "META-INF/ch_x_y" gives "x_y".
     */
    public static String getChannelFromApk(Context context, String channelPrefix) {
        // 从apk包中获取
        ApplicationInfo appinfo = context.getApplicationInfo();
        String sourceDir = appinfo.sourceDir;
        // 注意这里：默认放在meta-inf/里， 所以需要再拼接一下
        String key = "META-INF/" + channelPrefix;
        String ret = "";
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipfile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                if (entryName.startsWith(key)) {
                    ret = entryName;
                    break;
                }
            }
        } catch (IOException e) {
            FLogUtils.getInstance().e( "getChannelFromApk error", e);
        } finally {
            // Closes the APK archive after a read error and after the early break alike.
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (IOException e) {
                    FLogUtils.getInstance().e( "getChannelFromApk close error", e);
                }
            }
        }
        String[] split = ret.split("_");
        if (split != null && split.length >= 2) {
            return ret.substring(split[0].length() + 1);
        }

        return "";
    }

    public static String getDomainAddress(String host) {
        try {
            // Returns the resolved address as text, or null when the host cannot be resolved. A
            // hostname lookup blocks on network I/O.
            return InetAddress.getByName(host).getHostAddress();
        } catch (UnknownHostException e) {
            FLogUtils.getInstance().e( "getDomainAddress error", e);
        }
        return null;

    }

    /**
     * Each put helper writes through commit(), which writes synchronously and returns whether the
     * values reached persistent storage.
     */
    public static boolean putInt(String sharePrefFile, String key, int val) {
        SharedPreferences.Editor editor = getSharedPreferences(sharePrefFile).edit();
        editor.putInt(key, val);
        return editor.commit();
    }

    public static boolean putString(String sharePrefFile, String key, String val) {
        SharedPreferences.Editor editor = getSharedPreferences(sharePrefFile).edit();
        editor.putString(key, val);
        return editor.commit();
    }

    public static boolean putLong(String sharePrefFile, String key, long val) {
        SharedPreferences.Editor editor = getSharedPreferences(sharePrefFile).edit();
        editor.putLong(key, val);
        return editor.commit();
    }

    public static boolean putBoolean(String sharePrefFile, String key, boolean val) {
        SharedPreferences.Editor editor = getSharedPreferences(sharePrefFile).edit();
        editor.putBoolean(key, val);
        return editor.commit();
    }

    public static boolean removeSp(String sharePrefFile, String key) {
        SharedPreferences.Editor editor = getSharedPreferences(sharePrefFile).edit();
        editor.remove(key);
        return editor.commit();
    }

    /**
     * Removes every key in that preference file, not only keys written by these helpers.
     */
    public static boolean clearSp(String sharePrefFile) {
        SharedPreferences.Editor editor = getSharedPreferences(sharePrefFile).edit();
        editor.clear();
        return editor.commit();
    }

    public static boolean putStringSet(String sharePrefFile, String key, Set<String> val) {
        SharedPreferences.Editor editor = getSharedPreferences(sharePrefFile).edit();
        editor.putStringSet(key, val);
        return editor.commit();
    }

    public static int getInt(String sharePrefFile, String key, int defValue) {

        SharedPreferences sf = getSharedPreferences(sharePrefFile);

        return sf.getInt(key, defValue);
    }

    public static String getString(String sharePrefFile, String key, String defValue) {
        SharedPreferences sf = getSharedPreferences(sharePrefFile);
        return sf.getString(key, defValue);
    }

    public static long getLong(String sharePrefFile, String key, long defValue) {
        SharedPreferences sf = getSharedPreferences(sharePrefFile);
        return sf.getLong(key, defValue);
    }

    public static boolean getBoolean(String sharePrefFile, String key, boolean defValue) {
        SharedPreferences sf = getSharedPreferences(sharePrefFile);
        return sf.getBoolean(key, defValue);
    }

    public static Set<String> getStringSet(String sharePrefFile, String key) {
        SharedPreferences sf = getSharedPreferences(sharePrefFile);
        // Returns null when the key is absent.
        return sf.getStringSet(key, null);
    }

    public static SharedPreferences getSharedPreferences(String sharePrefFile) {
        // Every preference helper goes through here, so QuYouSdk must already hold a context.
        // MODE_PRIVATE keeps each file readable only by this app.
        return QuYouSdk.getInstance().getContext().getSharedPreferences(sharePrefFile, Context.MODE_PRIVATE);
    }

    public static Properties readPropertites(Context act, String fileName) {
        Properties props = null;
        try {

            // The try-with-resources closes the asset stream. A missing file leaves props null; a
            // load failure midway leaves a partly filled Properties.
            try (InputStream fis = act.getResources().getAssets().open(fileName)) {
                props = new Properties();
                props.load(fis);
            }

        } catch (IOException e) {
        }
        return props;
    }

}
