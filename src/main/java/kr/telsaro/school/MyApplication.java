/*
 * Holds process-wide state for the app as public static fields and helpers. On start it builds one
 * Volley queue that does not follow redirects, reads the app version, loads settings kept in
 * SharedPreferences, opens the SQLite database, checks connectivity and caches service users into
 * name lookup maps. Other code reads and writes these statics directly, so onCreate must finish
 * before any helper that touches context, pref, prefEditor, myDatabase or the maps. send() adds
 * device details to each request and reports the outcome as 200, 400 or 0. setDeviceInfo() uses
 * send() to register the device, then applies the server's service-name updates and any notice.
 */
package kr.telsaro.school;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kr.telsaro.school.data.NotiData;
import kr.telsaro.school.data.ServiceUserDao;
import kr.telsaro.school.data.ServiceUserData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyApplication extends Application {
    private static final String TAG = "MyApplication";

    /**
     * Set in onCreate from getApplicationContext(); every static helper below that reaches the
     * system or preferences depends on it being set.
     */
    public static Context context;
    /**
     * Static, so it outlives any single activity; send() adds every request to this one queue.
     */
    public static RequestQueue requestQueue;

    public static SharedPreferences pref;
    /**
     * One editor shared by all setters below; each setter puts a value and then commits
     * synchronously before returning.
     */
    public static SharedPreferences.Editor prefEditor;

    public static String versionName = "";
    public static int versionCode;
    /**
     * Value stored by the last setOldVersionCode call; 0 when nothing was stored yet or the read
     * failed.
     */
    public static int oldVersionCode;

    public static MyDatabase myDatabase;
    /**
     * Set to true by each getServiceUserList() rebuild; nothing in this class sets it back to
     * false.
     */
    public static boolean serviceUserChanged;
    /**
     * Last list loaded by either getServiceUserList overload, so the per-customer overload
     * replaces the full list too; null when myDatabase is null or the query throws.
     */
    public static ArrayList<ServiceUserData> serviceUserList;
    public static HashMap<Integer, String> serviceNameList;
    /**
     * Keyed by cus_num; when several users share a cus_num, the co_name of the last one in
     * serviceUserList is kept.
     */
    public static HashMap<Integer, String> coNameList;

    public static String devicePlatform = "android";
    public static String deviceVersion = MyUtils.getDeviceVersionRelease();    // 앱 부트 시 최초 1회 실행으로 지정함.
    public static String deviceModel = MyUtils.getDeviceModel();
    /**
     * Empty until setDeviceId runs inside initSharedPreferences during onCreate.
     */
    public static String deviceId = "";

    public static boolean useInAppBrowser;

    public static LinkedHashMap<Integer, NotiData> notiList;

    public static String logData = "";
    public static String notiCategoryList = "";
    public static boolean notiListChanged;        // 목록 새로고침 필요 여부
    public static String notiViewMsgId = "";
    public static int notiUnViewedCnt = 0;
    public static boolean pushHasPermission;
    public static String pushDeviceToken = "";
    private static String firebasePushToken = "";
    /**
     * Starts true and is overwritten by each checkNetwork call, which runs during onCreate and at
     * the start of every send().
     */
    public static boolean netConn = true;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be assigned first, because each later step in onCreate reads the static context.
        context = getApplicationContext();

        // 리디렉션을 따라가지 않도록 설정
        if (requestQueue == null) {
            // Building the queue only when the static is still null keeps one queue per process
            // even if onCreate runs again.
            println("requestQueue is null");

            requestQueue = Volley.newRequestQueue(context, new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection connection = super.createConnection(url);
                    // With redirects off, a 3xx reply is returned as is; Volley treats a status
                    // outside 200-299 as an error, so send() reports it as 400.
                    connection.setInstanceFollowRedirects(false);
                    return connection;
                }
            });
        } else {
            println("requestQueue is not null");
        }

        // Created before getServiceUserList() at the end of onCreate, which clears and refills
        // them and would fail on null maps.
        serviceNameList = new HashMap<>();
        coNameList = new HashMap<>();
        notiList = new LinkedHashMap<>();

        versionCode = getVersionCode();
        versionName = getVersionName();

        // Preferences are loaded before the database and network check, and the database is opened
        // before getServiceUserList(), which leaves the list null when myDatabase is null.
        initSharedPreferences();
        openDatabase();
        checkNetwork();

        getServiceUserList();   // 사전에 초기화하기 위해 처리함.
        getPushHasPermission();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so on devices the
        // database is not closed here.
        if (myDatabase != null) {
            myDatabase.close();
            myDatabase = null;
        }

        super.onTerminate();
    }

    // SharedPreferences 초기화
    public void initSharedPreferences() {
        try {
            // On failure pref becomes null while prefEditor keeps whatever it held; every reader
            // and setter below wraps its access in try/catch, logs, and falls back to its default.
            pref = context.getSharedPreferences(AppConstants.NATIVE_STORAGE_PREFS_NAME, Context.MODE_PRIVATE);
            prefEditor = pref.edit();
        } catch (Exception e) {
            println("initSharedPreferences() 오류 : " + e);
            pref = null;
        }

        // These read from pref, so they must run after it is assigned.
        initOldVersionCode();
        setDeviceId();
        initNotiCategoryList();
        initUseInAppBrowser();
    }

    public static void checkOnCreate(String className, Activity activity, Bundle savedInstanceState) {

        // StatusBar 속성 변경 - 밝은 테마(White) & 어두운 아이콘
        setStatusBarColor(activity);

    }

    /**
     * Applies the light status bar styling to the calling activity.
     */
    public static void setStatusBarColor(Activity activity) {
        // 밝은 테마 설정. 시스템 UI의 낮/밤 모드에 관계없이 항상 밝은(라이트) 테마로 표시
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(MyApplication.context, R.color.colorStatusBar));
    }

    // 알림 허용 권한이 있는지 여부
    public static void getPushHasPermission() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(MyApplication.context);
        // The result is kept in pushHasPermission and sent by send() as device_active ("1" or
        // "0"), so it reflects the last call, not the live setting.
        pushHasPermission = notificationManagerCompat.areNotificationsEnabled();

        println("getPushHasPermission().pushHasPermission : " + pushHasPermission);
    }

    public static void setPushToken(String token) {
        // Kept only in memory; unlike setPushDeviceToken it writes nothing to preferences and
        // leaves pushDeviceToken unchanged.
        firebasePushToken = token;
    }

    public static String getPushToken() {
        return firebasePushToken;
    }

    public static void checkNetwork() {
        // Connected means the active network has internet capability and the system has validated
        // it; a network that fails validation, such as one behind a captive portal, counts as
        // offline.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);

        // getActiveNetwork() returns null when there is no default network, for example in
        // airplane mode, which sets netConn to false.
        final Network nw = cm.getActiveNetwork();

        if (nw != null) {
            NetworkCapabilities actNw = cm.getNetworkCapabilities(nw);

            if (actNw != null && (actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    actNw.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))) {
                netConn = true;
            } else {
                netConn = false;
            }
        } else {
            netConn = false;
        }
    }

    public void openDatabase() {
        println("openDatabase()");

        // open database
        if (myDatabase != null) {
            // close() also clears the MyDatabase singleton, so getInstance below builds a new
            // instance with a new helper instead of returning the closed one.
            myDatabase.close();
            myDatabase = null;
        }
        myDatabase = MyDatabase.getInstance(context);
        // The result is only logged; myDatabase stays assigned whether or not the open succeeded.
        boolean isOpen = myDatabase.open();
        if (isOpen) {
            println("campusapp database is open.");
        } else {
            println("campusapp database is not open.");
        }
    }

    public static ServiceUserData getServiceUserData(int service_num) {
        // Returns the DAO's row for service_num, or null when myDatabase is null or the lookup
        // throws.
        println("getServiceUserData(num)");

        if (myDatabase != null) {
            ServiceUserDao serviceUserDao = new ServiceUserDao();

            try {
                return serviceUserDao.getData(service_num);
            } catch (Exception e) {
                println("getServiceUserData(num) 오류 : " + e);
            }
        }

        return null;
    }

    public static ArrayList<ServiceUserData> getServiceUserList(int cus_num) {
        // Loads users of one cus_num into the shared serviceUserList but leaves the name maps and
        // serviceUserChanged as they were, so a later setDeviceInfo() sends this filtered list.
        println("getServiceUserList(cus_num)");

        if (myDatabase != null) {
            ServiceUserDao serviceUserDao = new ServiceUserDao();

            try {
                serviceUserList = serviceUserDao.getDataList(cus_num);
            } catch (Exception e) {
                println("getServiceList(cus_num) 오류 : " + e);
                serviceUserList = null;
            }
        } else {
            serviceUserList = null;
        }

        return serviceUserList;
    }

    // serviceNameList 초기화
    public static void getServiceUserList() {
        // Loads every user and rebuilds both maps from scratch, so entries of removed users do not
        // remain; when loading fails both maps end up empty.
        println("getServiceUserList()");

        if (myDatabase != null) {
            ServiceUserDao serviceUserDao = new ServiceUserDao();

            try {
                serviceUserList = serviceUserDao.getDataList();
            } catch (Exception e) {
                println("getServiceList() 오류 : " + e);
                serviceUserList = null;
            }
        } else {
            serviceUserList = null;
        }

        serviceNameList.clear();
        coNameList.clear();
        if (serviceUserList != null) {
            // For users (service_num 5, cus_num 1) and (service_num 6, cus_num 1), serviceNameList
            // gets keys 5 and 6, while coNameList holds key 1 with the second user's co_name,
            // since a later put replaces the earlier value.
            for (int i = 0; i < serviceUserList.size(); i++) {
                serviceNameList.put(serviceUserList.get(i).getService_num(), serviceUserList.get(i).getService_code_());
                coNameList.put(serviceUserList.get(i).getCus_num(), serviceUserList.get(i).getCo_name());
            }
        }

        // Set even when loading failed, so readers see a change whenever the maps were rebuilt.
        serviceUserChanged = true;
    }

    public static String getServiceName(int num) {
        // Returns "" for an unknown number; a key whose stored service_code_ is null still returns
        // null.
        if (serviceNameList.containsKey(num)) {
            return serviceNameList.get(num);
        }

        return "";
    }

    public static String getCoName(int cus_num) {
        // Same rule as getServiceName, keyed by customer number.
        if (coNameList.containsKey(cus_num)) {
            return coNameList.get(cus_num);
        }

        return "";
    }

    public static void initOldVersionCode() {
        try {
            // Reads 0 when the key was never written, as on a first install, and also when pref is
            // null and the call throws.
            oldVersionCode = pref.getInt("old_version_code", 0);
        } catch (Exception e) {
            println("initOldVersionCode() 오류 : " + e);
            oldVersionCode = 0;
        }
    }

    public static void setOldVersionCode() {
        try {
            // Stores the running versionCode so the next start's initOldVersionCode reads it back;
            // the field is updated only after commit returns without throwing.
            prefEditor.putInt("old_version_code", versionCode);
            prefEditor.commit();
            oldVersionCode = versionCode;
        } catch (Exception e) {
            println("setOldVersionCode() 오류 : " + e);
        }
    }

    public static int getPer_WRITE_EXTERNAL_STORAGE() {
        try {
            // Stored as an int; 0 when unset or unreadable.
            return pref.getInt("Per_WRITE_EXTERNAL_STORAGE", 0);
        } catch (Exception e) {
            println("getPer_WRITE_EXTERNAL_STORAGE() 오류 : " + e);
        }
        return 0;
    }
    public static void setPer_WRITE_EXTERNAL_STORAGE(int value) {
        try {
            prefEditor.putInt("Per_WRITE_EXTERNAL_STORAGE", value);
            prefEditor.commit();
        } catch (Exception e) {
            println("setPer_WRITE_EXTERNAL_STORAGE() 오류 : " + e);
        }
    }

    public static boolean getAgreePrivacy() {
        String value = "";
        try {
            // Stored as the string "true" or "false"; double quotes are stripped first, so a value
            // saved as "\"true\"" also reads as true, and any other value, including an unset key,
            // reads as false.
            value = pref.getString("agree_privacy", "");
            value = value.replace("\"", "");
        } catch (Exception e) {
            println("getAgreePrivacy() 오류 : " + e);
        }

        if (value.equals("true")) {
            return true;
        }

        return false;
    }

    // SharedPreferences 저장
    public static void setAgreePrivacy(boolean ox) {
        String value;
        try {
            // Written as a string, not a boolean, to match the string comparison in
            // getAgreePrivacy.
            if (ox) {
                value = "true";
            } else {
                value = "false";
            }
            prefEditor.putString("agree_privacy", value);
            prefEditor.commit();

        } catch (Exception e) {
            println("setAgreePrivacy() 오류 : " + e);
        }
    }

    // device_id 초기화 및 설정
    public static void setDeviceId() {
        String value = "";

        try {
            // Reusing the stored id keeps the same device_id across launches; double quotes are
            // stripped the same way as in getAgreePrivacy.
            value = pref.getString("device_id", "");
            value = value.replace("\"", "");
            deviceId = value;
        } catch (Exception e) {
            println("setDeviceId() 오류 : " + e);
        }

        // If the read throws, deviceId keeps its earlier value, which is "" on the first start, so
        // a new id is generated and saved.
        if (deviceId.isEmpty()) {
            // A random 36-character UUID string such as 8-4-4-4-12 hex groups joined by hyphens.
            deviceId = UUID.randomUUID().toString();

            try {
                prefEditor.putString("device_id", deviceId);
                prefEditor.commit();
            } catch (Exception e) {
                println("setDeviceId() 오류 : " + e);
            }
        }
    }

    // device_token 설정
    public static void setPushDeviceToken(String token) {
        String old_token = "";

        // The in-memory token changes before the comparison, so it holds the new value even if the
        // write below fails.
        pushDeviceToken = token;

        try {
            old_token = pref.getString("old_push_device_token", "");
            old_token = old_token.replace("\"", "");
        } catch (Exception e) {
            println("setPushDeviceToken() 오류 : " + e);
        }

        // old_token과 token이 다르면 token을 저장함.
        if (old_token.equals(pushDeviceToken) == false) {
            try {
                prefEditor.putString("old_push_device_token", pushDeviceToken);
                prefEditor.commit();
            } catch (Exception e) {
                println("setPushDeviceToken() 오류 : " + e);
            }
        }
    }

    // category_list 초기화 및 설정
    public static void initNotiCategoryList() {
        String value = "";

        try {
            value = pref.getString("category_list", "");
            value = value.replace("\"", "");
        } catch (Exception e) {
            println("initNotiCategoryList() 오류 : " + e);
        }

        // An empty or unreadable value is replaced by the default "sys,sch,ser", which is also
        // written back, so later starts read it from storage.
        if (value.isEmpty()) {
            setNotiCategoryList("sys,sch,ser");
        } else {
            notiCategoryList = value;
        }
    }

    // category_list 설정
    public static void setNotiCategoryList(String list) {
        try {
            prefEditor.putString("category_list", list);
            prefEditor.commit();
        } catch (Exception e) {
            println("setNotiCategoryList() 오류 : " + e);
        }

        // Updated even if the commit threw, so the in-memory list can differ from storage until a
        // later save succeeds; setDeviceInfo sends this value as category_list.
        notiCategoryList = list;
    }

    // use_in_app_browser 초기화
    public static void initUseInAppBrowser() {
        // Starts false on every launch, whatever use_in_app_browser value is stored.
        useInAppBrowser = false;
    }

    // use_in_app_browser 설정
    public static void setUseInAppBrowser(boolean ox) {
        try {
            String value;
            if (ox) {
                value = "true";
            } else {
                value = "false";
            }
            prefEditor.putString("use_in_app_browser", value);
            prefEditor.commit();
        } catch (Exception e) {
            println("setUseInAppBrowser() 오류 : " + e);
        }

        // Stored as the string "true" or "false"; the field follows ox even if the write throws.
        useInAppBrowser = ox;
    }



    // device_platform, device_id, device_active를 추가한 서버에 요청해주는 코드
    public static void send(int requestCode, int method, final String url, final Map<String, String> params, final OnResponseListener listener) {
        // Checked for each request, so without a validated connection the listener gets
        // responseCode 0 with a user-facing message and nothing is queued.
        checkNetwork();
        if (!netConn) {
            listener.processResponse(requestCode, 0, "인터넷에 연결할 수 없습니다.\n네트워크 연결 상태를 확인 후 이용하세요.");

            return;
        }

        // 요청 파라미터에 기기 정보와 device_id를 추가함.
        params.put("device_platform", devicePlatform);
        // These puts change the caller's map, so params must be mutable, and any caller value
        // under these keys is overwritten.
        params.put("device_version", deviceVersion);
        params.put("device_model", deviceModel);
        params.put("device_id", deviceId);
        params.put("device_active", pushHasPermission ? "1" : "0");

        // Volley delivers both callbacks on the main thread; success maps to 200 with the body,
        // and any error, including HTTP error statuses and timeouts, maps to 400 with
        // error.getMessage(), which can be null.
        StringRequest request = new StringRequest(method, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (listener != null) {
                            listener.processResponse(requestCode, 200, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.processResponse(requestCode, 400, error.getMessage());
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // Form encoding matches getParams(), which Volley encodes into the body only for
                // POST and PUT; for GET the params are not sent.
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Pragma", "no-cache");
                headers.put("Cache-Control", "no-cache");

                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };

        // Volley's response cache is skipped, in line with the no-cache headers.
        request.setShouldCache(false);
        // Timeout is 1000 * 10 = 10000 ms with 0 retries, so a slow server yields one error after
        // about 10 seconds instead of a second POST.
        request.setRetryPolicy(new DefaultRetryPolicy(
                1000 * 10,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    // 기기정보 등록
    public static void setDeviceInfo() {
        // Registers the device under REQ_REGISTRATION. Gson writes "null" for service_list when
        // serviceUserList is null.
        Map<String, String> params = new HashMap<>();
        params.put("method", "registration");
        params.put("device_id", deviceId);
        params.put("device_token", pushDeviceToken);
        params.put("category_list", notiCategoryList);
        Gson gson = new Gson();
        params.put("service_list", gson.toJson(serviceUserList));

        // The handler below acts only on responseCode 200; a 0 or 400 is just logged.
        send(AppConstants.REQ_REGISTRATION, Request.Method.POST, "https://www.campusapp.example/app/spush", params, new OnResponseListener() {
            @Override
            public void processResponse(int requestCode, int responseCode, String response) {
                if (responseCode == 200) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);

                        String errorMsg = "";
                        // A non-empty errors.message means the server rejected the call; an errors
                        // object without message throws JSONException, which the catch below logs.
                        if (jsonObject.has("errors")) {
                            errorMsg = jsonObject.getJSONObject("errors").getString("message");
                        }

                        if (!errorMsg.isEmpty()) {
                            println("processResponse() : " + errorMsg);

                        } else {

                            // ServiceUserDao 업데이트
                            if (jsonObject.has("cus_list")) {
                                // Expected shape: cus_list is an array of objects with num and
                                // service_list, where service_list is an object keyed by any
                                // strings whose values carry service_code and service_name.
                                JSONArray cus_list = jsonObject.getJSONArray("cus_list");
                                for (int i = 0; i < cus_list.length(); i++) {
                                    int cus_num = cus_list.getJSONObject(i).getInt("num");

                                    JSONObject cus_service_list = cus_list.getJSONObject(i).getJSONObject("service_list");

                                    Iterator<String> iter = cus_service_list.keys();
                                    while (iter.hasNext()) {
                                        String iterKey = iter.next();

                                        JSONObject jObj = cus_service_list.getJSONObject(iterKey);

                                        ContentValues values = new ContentValues();
                                        values.put("service_code_", jObj.getString("service_name"));

                                        ServiceUserDao serviceUserDao = new ServiceUserDao();
                                        // The DAO returns -1 on failure and otherwise a row count;
                                        // only a count above 0 triggers a reload.
                                        int count = serviceUserDao.updateServiceName(cus_num, jObj.getInt("service_code"), jObj.getString("service_name"), values);
                                        if (count == -1) {
                                            println("serviceUserDao.updateServiceName : 실패");
                                        } else {
                                            if (count > 0) {
                                                // Reloads the whole list and rebuilds the maps once
                                                // per changed entry, so renaming n services causes n
                                                // full reloads.
                                                getServiceUserList();   // serviceNameList 초기화.
                                            }
                                        }
                                    }
                                }
                            }

                            // 서버에서 전달한 notice 처리
                            if (jsonObject.has("notice")) {
                                JSONObject notice = jsonObject.getJSONObject("notice");

                                String title = "";
                                if (notice.has("title")) {
                                    title = (String) notice.get("title");
                                }

                                String message = "";
                                if (notice.has("message")) {
                                    message = (String) notice.get("message");
                                }

                                // The notice is broadcast only when both title and message are
                                // non-empty; it reaches only receivers registered with
                                // LocalBroadcastManager for the "notice" action in this process.
                                if (!title.isEmpty() && !message.isEmpty()) {
                                    Intent intent = new Intent("notice");
                                    intent.putExtra("noticeTitle", title);
                                    intent.putExtra("noticeMessage", message);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        println("setDeviceInfo() 오류 : " + e.getMessage());
                    }
                } else {
                    println("processResponse() : 알림 설정 적용(서버) 중 오류");
                }
            }
        });
    }

    // versionName 구하기
    public static String getVersionName() {
        String version = "";

        PackageInfo packageInfo = null;

        try {
            // Returns the manifest versionName, or "Unknown" when the own-package lookup throws
            // NameNotFoundException.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            version = packageInfo.versionName;

            println("getVersionName() : " + version);

            return version;
        } catch (PackageManager.NameNotFoundException e) {
            version = "Unknown";
        }

        return version;
    }

    // versionCode 구하기
    public static int getVersionCode() {
        PackageInfo packageInfo = null;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // From API 28 the code is a long whose upper 32 bits hold versionCodeMajor; the int
            // cast keeps the lower 32 bits, which equal the classic versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                println("getVersionCode() : " + packageInfo.getLongVersionCode());

                return (int)packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // -1 marks a failed lookup.
            return -1;
        }
    }

    /**
     * responseCode is 200 on success, 400 on any Volley error and 0 when offline; response then
     * holds the body, the error message or the offline notice.
     */
    public interface OnResponseListener {
        void processResponse(int requestCode, int responseCode, String response);
    }

    private static void println(String data) {
        MyUtils.println(TAG, data);
    }
}
