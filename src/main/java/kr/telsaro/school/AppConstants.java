/*
 * Holds app-wide constants: request codes, storage names, the fragment tags MainActivity uses to
 * find and switch its tabs, a member-group label table, and a deferred debug logger.
 */
package kr.telsaro.school;

import android.os.Handler;
import android.util.Log;

import java.util.TreeMap;

public class AppConstants {
    public static final boolean DEBUG_MODE = false;
    private static final String TAG = "AppConstants";
    /**
     * Created during class initialization with the no-argument constructor, so it runs posted work
     * on the looper of the thread that first uses this class.
     */
    private static Handler handler = new Handler();


    public static final int REQ_SEARCH_SCHOOL = 101;
    public static final int REQ_LOGIN = 102;
    public static final int REQ_OTP = 103;
    public static final int REQ_REGISTRATION = 107;
    public static final int REQ_NOTI_LIST = 108;
    public static final int REQ_NOTI_DEL = 109;
    public static final int REQ_NOTI_STATUS = 111;

    public static final String SERVER_ADDR = "https://www.eduapp.example/";

    public static String DATABASE_NAME = "telsaro.db";
    public static String NATIVE_STORAGE_PREFS_NAME = "NativeStorage";

    public static final boolean SHOW_LINK_LOG_DATA = false;

    public static final String SEARCH_FRAGMENT = "searchFragment";
    public static final String SERVICE_FRAGMENT = "serviceFragment";
    public static final String NOTIFICATION_FRAGMENT = "notificationFragment";
    public static final String SETTING_FRAGMENT = "settingFragment";

    /**
     * Keys iterate in ascending order (1, 2, 4, 5), and codes 4 and 5 map to the same label.
     */
    public static final TreeMap<Integer, String> MEM_GRP_LIST = new TreeMap<Integer, String>() {
        {
            put(1, "교직원");
            put(2, "학생");
            put(4, "강사");
            put(5, "강사");
        }
    };

    /**
     * Logs asynchronously: the message is queued on handler and written only when its looper runs
     * it.
     */
    public static void println(final String data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, data);
            }
        });
    }


}
