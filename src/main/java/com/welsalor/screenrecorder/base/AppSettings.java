/*
 * Keeps app settings as strings and booleans in one private SharedPreferences file, and builds the
 * folders and time-stamped file names used for screenshots, recordings and edited videos. Instance
 * methods read and write through the preferences opened in the constructor, and a read of a key
 * never written returns an empty string or false. The static path helpers chain: createFileName
 * calls getFolder, which calls getStorageRoot and creates the folder if it is absent, so asking
 * for a file name also creates its folder.
 */
package com.welsalor.screenrecorder.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppSettings {

    /**
     * Name of the preferences file. The constructor and both static intent helpers open this same
     * file, so they all see one set of keys.
     */
    public static final String PREF_NAME = "RecordScreenHDP12345";
    public static final String KEY_FIRST_OPEN = "first_open";
    public static final String KEY_SHOW_WINDOW = "setting_an_cua_so";
    public static final String KEY_PHONE_CALL = "setting_lac_dien_thoai";
    public static final String KEY_NO_DISTURB = "setting_khong_dong_ud";
    public static final String KEY_HIDE_SUGGESTION = "setting_tat_de_xuat";
    public static final String KEY_COUNTDOWN = "setting_dem_nguoc";
    public static final String KEY_RESOLUTION = "setting_do_phan_giai";
    public static final String KEY_QUALITY = "setting_chat_luong";
    public static final String KEY_FPS = "setting_fps";
    public static final String KEY_AUDIO = "setting_ghi_am";
    public static final String KEY_SAVE_LOCATION = "setting_vi_tri_luu";
    public static final String KEY_INVERT_COLOR = "setting_dao_nguoc_mau";
    public static final String KEY_INTENT_CAPTURE = "setting_intent_capture";
    public static final String KEY_CUSTOM_TOUCH = "setting_custom_tai_tho";


    public static final String DIR_SCREENSHOT = "Screenshot";
    public static final String DIR_RECORDER = "Recoder";
    public static final String DIR_EDITOR = "Editer";

    /**
     * Type codes accepted by getFolder and createFileName, where each one picks a folder, a name
     * prefix and an extension. Any other value matches no case, so none of the three is added.
     */
    public static final int TYPE_SCREENSHOT = 160;
    public static final int TYPE_RECORDER = 161;
    public static final int TYPE_EDITOR = 162;
    /**
     * Folder paths relative to the storage root, each ending in a separator so that a file name
     * can be appended directly.
     */
    public static final String SCREENSHOT_FOLDER = "RecorderScreen" + File.separator
            + "ScreenShots" + File.separator;
    public static final String RECORDER_FOLDER = "RecorderScreen" + File.separator
            + "Recoders" + File.separator;
    public static final String EDITOR_FOLDER = "RecorderScreen" + File.separator
            + "Video Editer" + File.separator;

    SharedPreferences prefs;
    Context context;

    public AppSettings(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public String getStringSetting(String key) {
        return prefs.getString(key, "");
    }

    /**
     * apply updates the in-memory values at once and writes to disk in the background. A read
     * right after sees the new value, but a crash right after can lose it.
     */
    public void putStringSetting(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public Boolean getBooleanSetting(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBooleanSetting(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    // Only logs the intent in its URI forms; nothing is stored.
    public static void saveIntentCapture(Context context, Intent data) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Log.d("khacs", "saveIntentCapture: 1" + data.toUri(Intent.URI_INTENT_SCHEME));
        Log.d("khacs", "saveIntentCapture: 3" + data.toUri(Intent.URI_ALLOW_UNSAFE));
        Log.d("khacs", "saveIntentCapture: 4" + data.toUri(0));

        editor.apply();
    }

    // Restoring a saved capture intent is not supported; always returns null.
    public static Intent getIntentCapture(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        String str = pref.getString(KEY_INTENT_CAPTURE, "");

        if (str != null && !str.equals("")) {
            return null;
        } else {
            Log.d("khacs", "getIntentCapture:ddddd" + str + "......");
        }
        return null;
    }

    /**
     * Returns the external storage root when its state is MEDIA_MOUNTED and the app's internal
     * files directory otherwise, so one type can map to different places depending on storage
     * state.
     */
    public static String getStorageRoot(Context context) {
        String root = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = Environment.getExternalStorageDirectory().toString();
        } else {
            root = context.getFilesDir().toString();
        }
        return root;
    }

    public static String getFolder(Context context, int type) {
        StringBuffer sb = new StringBuffer(getStorageRoot(context));
        sb.append(File.separator);
        switch (type) {
            case TYPE_SCREENSHOT:

                sb.append(SCREENSHOT_FOLDER);
                break;
            case TYPE_RECORDER:

                sb.append(RECORDER_FOLDER);
                break;
            case TYPE_EDITOR:
                sb.append(EDITOR_FOLDER);
                break;

        }
        // mkdirs is tried only when the folder is absent, and the path is returned whether or not
        // it succeeds.
        File file = new File(sb.toString());
        if (!file.exists())
            file.mkdirs();
        Log.d("sfasf", "getFolder: " + sb.toString());
        return sb.toString();

    }


    public static String createFileName(Context context, int type) {

        // The timestamp goes down to the second and uses the default time zone, so two calls of
        // the same type within one second return the same path.
        String time = (new SimpleDateFormat("yyyyMMdd-HHmmss")).format(new Date());
        // Example: TYPE_RECORDER gives
        // <root>/RecorderScreen/Recoders/Recoder_<yyyyMMdd-HHmmss>.mp4. TYPE_SCREENSHOT gives the
        // ScreenShots folder, the prefix Screenshot and .png.
        StringBuffer path = new StringBuffer(getFolder(context, type));
        switch (type) {
            case TYPE_SCREENSHOT:
                path.append(DIR_SCREENSHOT);

                break;

            case TYPE_RECORDER:
                path.append(DIR_RECORDER);

                break;

            case TYPE_EDITOR:
                path.append(DIR_EDITOR);

                break;

        }
        path.append("_");
        path.append(time);
        switch (type) {
            case TYPE_SCREENSHOT:
                path.append(".png");
                break;
            case TYPE_RECORDER:
                path.append(".mp4");
                break;
            case TYPE_EDITOR:
                path.append(".mp4");
                break;


        }

        return path.toString();
    }


}
