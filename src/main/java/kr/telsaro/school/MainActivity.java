/*
 * Hosts four tab fragments (search, service, notification, setting) in one container and switches
 * between them by showing one and hiding the rest in changeTab. Tab changes come from the bottom
 * navigation bar, from back presses, and from intents that carry a notification message id.
 * onCreate restores the saved tab, then finds or adds the four fragments by tag, runs the
 * privacy-consent check and calls init. init wires up the bar and its badge, picks the first tab,
 * fetches the push token and registers two local broadcast receivers, which onDestroy unregisters.
 * Static fields in MyApplication carry shared state: the pending message id, the service user list
 * and the unread count.
 */
package kr.telsaro.school;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pedro.library.AutoPermissionsListener;

import kr.telsaro.school.notification.NotificationFragment;
import kr.telsaro.school.search.SearchFragment;
import kr.telsaro.school.service.ServiceFragment;
import kr.telsaro.school.setting.SettingFragment;

/**
 * AutoPermissionsListener's callbacks are empty here; MyDialogListener needs only
 * getMyDialogFragmentManager.
 */
public class MainActivity extends AppCompatActivity implements AutoPermissionsListener, MyDialogFragment.MyDialogListener{
    private static final String TAG = "MainActivity";

    /**
     * Set to this activity in onCreate; used for the toast and for registering the receivers.
     */
    public Context context;

    /**
     * Matched in onRequestPermissionsResult to pick out the result of the notification-permission
     * request.
     */
    private static final int NOTIFICATION_PERMISSION_CODE = 100;


    /**
     * Each one is either the instance the fragment manager restored under its tag or a new one
     * added in onCreate; changeTab assumes all four are non-null.
     */
    public SearchFragment searchFragment = null;
    public ServiceFragment serviceFragment = null;
    public NotificationFragment notificationFragment = null;
    public SettingFragment settingFragment = null;

    FragmentManager fragmentManager;
    /**
     * Reused field; each changeTab call begins a fresh transaction before using it.
     */
    FragmentTransaction transaction;

    /**
     * Saved in onSaveInstanceState and read back in onCreate; an empty tag means no tab is chosen
     * yet, and init then picks one.
     */
    private int curSelItemId = 0;
    private String curFragmentTag = "";

    BottomNavigationView navView;

    FrameLayout container;

    /**
     * Stays true until the first changeTab finishes, so the first tab shown never adds a
     * back-stack entry.
     */
    private boolean isFirstFragment;
    /**
     * Time in milliseconds of the last back press that found an empty back stack; the starting
     * value of 0 makes the first such press show the toast.
     */
    private long backPressedTime;

    private BadgeDrawable badgeDrawable;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each time the window gains focus, the network is checked again, and the focus change is
        // also passed on to the notification tab.
        if (hasFocus) MyApplication.checkNetwork();

        if (notificationFragment != null) notificationFragment.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that the views inflated afterwards use
        // it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        println("onCreate()");

        // Gets the saved state, which onSaveInstanceState marks with a checkOnCreateData entry.
        MyApplication.checkOnCreate(TAG, this, savedInstanceState);

        context = this;

        getWindow().setWindowAnimations(0);

        // Content is drawn under the system bars; the insets listener below pads only the top by
        // the status-bar height, so the layout starts just below it.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_main);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.activity_main_view), (v, insets) -> {
            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            v.setPadding(0, systemBarsInsets.top, 0, 0);
            return insets;
        });

        // Enabled from the start, so every back press goes to showExitDialog instead of the
        // default behaviour of finishing the activity.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                showExitDialog();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // A launch from a notification carries message_id; storing it makes init open the
        // notification tab.
        Bundle subData = getIntent().getExtras();
        if (subData != null) {
            if (subData.containsKey("message_id"))
                MyApplication.notiViewMsgId = (String) subData.get("message_id");
        }

        // Restores the tab that was visible before recreation; if nothing was saved, init chooses
        // the tab.
        if (savedInstanceState != null) {
            println("curSelItemId : " + curSelItemId + ", curFragmentTag : " + curFragmentTag);
            if (savedInstanceState.containsKey("curSelItemId")) {
                curSelItemId = savedInstanceState.getInt("curSelItemId");
            }
            if (savedInstanceState.containsKey("curSelItemId")) {
                curFragmentTag = savedInstanceState.getString("curFragmentTag");
            }
            println("curSelItemId : " + curSelItemId + ", curFragmentTag : " + curFragmentTag);
        }

            // After recreation the fragment manager has already restored the fragments, so looking
            // them up by tag avoids adding a second copy of each; only the missing ones are added,
            // all in one transaction.
            fragmentManager = getSupportFragmentManager();
            transaction = fragmentManager.beginTransaction();

            searchFragment = (SearchFragment) fragmentManager.findFragmentByTag(AppConstants.SEARCH_FRAGMENT);
            if (searchFragment == null) {
                searchFragment = new SearchFragment();
                transaction.add(R.id.container, searchFragment, AppConstants.SEARCH_FRAGMENT);
            }

            serviceFragment = (ServiceFragment) fragmentManager.findFragmentByTag(AppConstants.SERVICE_FRAGMENT);
            if (serviceFragment == null) {
                serviceFragment = new ServiceFragment();
                transaction.add(R.id.container, serviceFragment, AppConstants.SERVICE_FRAGMENT);
            }

            notificationFragment = (NotificationFragment) fragmentManager.findFragmentByTag(AppConstants.NOTIFICATION_FRAGMENT);
            if (notificationFragment == null) {
                notificationFragment = new NotificationFragment();
                transaction.add(R.id.container, notificationFragment, AppConstants.NOTIFICATION_FRAGMENT);
            }

            settingFragment = (SettingFragment) fragmentManager.findFragmentByTag(AppConstants.SETTING_FRAGMENT);
            if (settingFragment == null) {
                settingFragment = new SettingFragment();
                transaction.add(R.id.container, settingFragment, AppConstants.SETTING_FRAGMENT);
            }

            // The commit runs asynchronously, but committed transactions run in order, so the
            // show/hide transaction that init starts through changeTab runs after these adds.
            transaction.commit();


        chkAgreePrivacy();

        init();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_CODE) {
            // grantResults is empty when the request was interrupted, so that case is logged as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                println( "onRequestPermissionsResult().PushPermission : 푸시 권한 허용");
            }
            else {
                println("onRequestPermissionsResult().PushPermission : 푸시 권한 거부");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        println("onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();

        println("onResume()");

        if (getCurrentFocus() != null) {
            getCurrentFocus().clearFocus();
        }

        // Runs on every resume, so any notifications still in the tray are cleared once the user
        // returns.
        resetAppIconBadgeCount();
    }

    @Override
    protected void onPause() {
        super.onPause();
        println("onPause()");
    }

    private void init() {

        backPressedTime = 0;
        // Reset on every init, so the first changeTab after a recreation also skips the back
        // stack.
        isFirstFragment = true;

        container = findViewById(R.id.container);

        navView = findViewById(R.id.bottom_nav_view);

            // Each of the four tab ids maps to changeTab with fromUserAction set to true;
            // returning false for any other id leaves the selection as it was.
            navView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                    int itemId = item.getItemId();

                    if (itemId == R.id.tab_search) {
                        changeTab(AppConstants.SEARCH_FRAGMENT, true);
                        return true;
                    } else if (itemId == R.id.tab_service) {
                        changeTab(AppConstants.SERVICE_FRAGMENT, true);
                        return true;
                    } else if (itemId == R.id.tab_notification) {
                        changeTab(AppConstants.NOTIFICATION_FRAGMENT, true);
                        return true;
                    } else if (itemId == R.id.tab_setting) {
                        changeTab(AppConstants.SETTING_FRAGMENT, true);
                        return true;
                    }

                    return false;
                }
            });

            // Keep the fragment container above the bottom navigation bar
            navView.post(new Runnable() {
                @Override
                public void run() {
                    // Runs after the bar has been laid out, so the height is measured instead of
                    // 0; for example, a bar 168 px tall gives the container a 168 px bottom
                    // margin.
                    int bottomNavViewHeight = navView.getHeight();

                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();

                    layoutParams.bottomMargin = bottomNavViewHeight;

                    container.setLayoutParams(layoutParams);
                }
            });


            // Created hidden; the offsets are in pixels, and setNotiBadge later shows or hides the
            // badge according to the unread count.
            badgeDrawable = navView.getOrCreateBadge(R.id.tab_notification);
            badgeDrawable.setVerticalOffset(15);
            badgeDrawable.setHorizontalOffset(5);
            badgeDrawable.setVisible(false);

                // Order for choosing the first tab: a pending message id first, then a restored
                // tag, then service if MyApplication.serviceUserList is set, otherwise search. A
                // fresh launch with no message id and no service list opens search.
                if (!MyApplication.notiViewMsgId.isEmpty()) {
                curFragmentTag = AppConstants.NOTIFICATION_FRAGMENT;
                curSelItemId = R.id.tab_notification;
            }
            else if (curFragmentTag.isEmpty()) {
                if (MyApplication.serviceUserList != null) {
                    curFragmentTag = AppConstants.SERVICE_FRAGMENT;
                    curSelItemId = R.id.tab_service;
                }
                else {
                    curFragmentTag = AppConstants.SEARCH_FRAGMENT;
                    curSelItemId = R.id.tab_search;
                }
            }

            // With fromUserAction false and isFirstFragment true, this first switch adds nothing
            // to the back stack.
            changeTab(curFragmentTag, false);

            try {
                // The token arrives asynchronously; on success it is stored and the device info is
                // sent. A failed task is only logged, and the catch covers exceptions thrown while
                // starting the request.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            println("Fetching FCM registration token failed " + task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        MyApplication.setPushDeviceToken(token);

                        setDeviceInfo();
                    }

                });
            } catch (Exception exception) {
                println("FirebaseMessaging.getInstance().getToken() : 오류 발생");
            }

                // The "notice" and "notiBadge" actions are heard only while this activity exists;
                // onDestroy unregisters both.
                LocalBroadcastManager.getInstance(context).registerReceiver(noticeBroadcastReceiver, new IntentFilter("notice"));
                LocalBroadcastManager.getInstance(context).registerReceiver(notiBadgeBroadcastReceiver, new IntentFilter("notiBadge"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        println("onConfigurationChanged()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        println("onNewIntent()");
        // When a new intent reaches this instance, a message_id updates the pending id and
        // switches to the notification tab unless that tab is already selected. This relies on
        // navView having been set by init.
        Bundle subData = intent.getExtras();
        if (subData != null) {
            if (subData.containsKey("message_id")) {
                MyApplication.notiViewMsgId = (String) subData.get("message_id");
                if (navView.getSelectedItemId() != R.id.tab_notification)
                    changeTab(AppConstants.NOTIFICATION_FRAGMENT, true);
            }
        }
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        println("onSaveInstanceState()");

        // Written together with the tab state below; onCreate reads the tab state back only when
        // the curSelItemId key is present.
        outState.putString("checkOnCreateData", "restart");

        outState.putInt("curSelItemId", curSelItemId);
        outState.putString("curFragmentTag", curFragmentTag);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        println("onRestoreInstanceState()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        println("onStop()");
    }

    @Override
    protected void onDestroy() {
        println("onDestroy()");
        // Both receivers are unregistered before super.onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(noticeBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notiBadgeBroadcastReceiver);

        super.onDestroy();
    }

    /**
     * tabItemId must be one of the bar's menu ids, because findItem returns null for any other id;
     * changeTab passes only the four tab ids.
     */
    public void setTabItemChecked(int tabItemId) {
        println("changeTab() -> setTabItemChecked() : " + tabItemId);
        navView.getMenu().findItem(tabItemId).setChecked(true);
    }
    /**
     * fragmentTag is expected to be one of the four tag constants. An unknown tag hides every
     * fragment and leaves curSelItemId unchanged, and an empty tag falls back to the tab the bar
     * has selected.
     */
    public void changeTab(String fragmentTag, boolean fromUserAction) {
        println("changeTab()");
        // The bar's current selection is taken as the tab being left; its tag is the name that
        // gets recorded on the back stack.
        int itemId = navView.getSelectedItemId();
        String prevFragmentTag = "";
        if (itemId == R.id.tab_search) prevFragmentTag = AppConstants.SEARCH_FRAGMENT;
        else if (itemId == R.id.tab_service) prevFragmentTag = AppConstants.SERVICE_FRAGMENT;
        else if (itemId == R.id.tab_notification) prevFragmentTag = AppConstants.NOTIFICATION_FRAGMENT;
        else if (itemId == R.id.tab_setting) prevFragmentTag = AppConstants.SETTING_FRAGMENT;

        if (fragmentTag.isEmpty() && !prevFragmentTag.isEmpty()) fragmentTag = prevFragmentTag;

        println("changeTab() : fragmentTag, prevFragmentTag, prevItemId : " + fragmentTag + ", " + prevFragmentTag + "," + itemId + "," + fragmentManager.getBackStackEntryCount());

        // All four fragments are shown or hidden in this single transaction, so when the tag
        // matches, exactly one of them is visible.
        transaction = fragmentManager.beginTransaction();

        if (fragmentTag.equals(AppConstants.SEARCH_FRAGMENT)) {
            transaction.show(searchFragment);
            curSelItemId = R.id.tab_search;
        }
        else transaction.hide(searchFragment);

        if (fragmentTag.equals(AppConstants.SERVICE_FRAGMENT)) {
            transaction.show(serviceFragment);
            curSelItemId = R.id.tab_service;
        }
        else transaction.hide(serviceFragment);

        if (fragmentTag.equals(AppConstants.NOTIFICATION_FRAGMENT)) {
            transaction.show(notificationFragment);
            curSelItemId = R.id.tab_notification;
        }
        else transaction.hide(notificationFragment);

        if (fragmentTag.equals(AppConstants.SETTING_FRAGMENT)) {
            transaction.show(settingFragment);
            curSelItemId = R.id.tab_setting;
        }
        else transaction.hide(settingFragment);

        // Keeps the bar's checked item in line with the tab shown when the switch did not come
        // from a tap, for example after a back press or from onNewIntent.
        if (navView.getSelectedItemId() != curSelItemId) setTabItemChecked(curSelItemId);

        curFragmentTag = fragmentTag;

        println("changeTab() : navView.getSelectedItemId() = " + navView.getSelectedItemId() + "," + curSelItemId);

        transaction.commit();

        // Record the previous tab on the back stack so the back button can return to it
        if (!isFirstFragment && !prevFragmentTag.equals(fragmentTag) && fromUserAction) {
            // The entries carry only a tab name and no fragment changes. The inclusive pop removes
            // the latest entry with this name and every entry above it before the name is pushed
            // again. Example: stack [search, service], current tab search, tap service: search is
            // popped together with service, then search is pushed, leaving [search].
            fragmentManager.popBackStack(prevFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            transaction = fragmentManager.beginTransaction();
            transaction.addToBackStack(prevFragmentTag);
            transaction.commit();
        }

        isFirstFragment = false;
    }


    /**
     * Back first unwinds the recorded tabs one at a time. With an empty stack, the first press
     * shows a toast, and a second press within 2000 ms finishes the activity. Presses at 0 ms and
     * 1500 ms exit; presses at 0 ms and 2500 ms show the toast twice.
     */
    private void showExitDialog() {
        long tempTime = System.currentTimeMillis();
        int cnt = fragmentManager.getBackStackEntryCount();

        if (fragmentManager.getBackStackEntryCount() > 0) {
            // The top entry's name is the tab to return to; popping it changes no fragment, so
            // changeTab with fromUserAction false shows that tab without adding another entry.
            String fragmentTag = fragmentManager.getBackStackEntryAt(cnt - 1).getName();
                fragmentManager.popBackStack();
                changeTab(fragmentTag, false);
        }
        else if (tempTime - backPressedTime > 2000) {
            backPressedTime = tempTime;
            MyUtils.showToast(context, "'뒤로'버튼을 한 번 더 누르면 종료됩니다.", Toast.LENGTH_SHORT);
        }
        else{
            finish();
        }
    }

    private void chkAgreePrivacy() {

        println("MyApplication.getAgreePrivacy() : " + MyApplication.getAgreePrivacy() + ", " + MyApplication.versionCode + ", " + MyApplication.oldVersionCode);

        Fragment tempFragment;

        // The dialog appears when consent is missing or when versionCode is higher than the
        // version stored at the last consent.
        if (!MyApplication.getAgreePrivacy() || MyApplication.versionCode > MyApplication.oldVersionCode) {
            // If a dialog with this tag already exists, for example one restored after recreation,
            // no second one is shown.
            // The push permission is requested only after the user agrees, and the current
            // version is stored so the next launch skips the dialog. The listener is set for a
            // restored dialog too.
            getSupportFragmentManager().setFragmentResultListener("agreePrivacyDialogResult", this, (requestKey, result) -> {
                // Only a "privacy" result counts as consent; a null or different value stores
                // nothing, so the dialog is shown again on the next launch.
                String dialogResult = result.getString("dialog_type");
                println("agreePrivacyDialogResult : " + dialogResult);
                if (dialogResult != null && dialogResult.equals("privacy")) {
                    MyApplication.setAgreePrivacy(true);
                    MyApplication.setOldVersionCode();

                    chkPushPermission();
                }
            });
            tempFragment = fragmentManager.findFragmentByTag("MyDialogFragment");
            if (tempFragment == null) {
                println("MyApplication.getAgreePrivacy() : tmpFragment is null ");
                Bundle data = new Bundle();
                data.putString("dialog_title", "");
                data.putString("dialog_message", "");
                data.putString("dialog_type", "privacy");
                showDialog(null, data);
            }
        }

    }

    private void chkPushPermission() {

        println("chkPushPermission()");

        // The else belongs to the inner if, so the granted case is logged only on API 33 and
        // later; older versions have no runtime notification permission, and nothing happens
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                println("chkPushPermission() : 권한 요청");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_CODE);
            }
            else println("chkPushPermission() : 푸시 권한 허용");
    }

    /**
     * A "notice" broadcast shows a confirm dialog only when it carries both noticeTitle and
     * noticeMessage.
     */
    private BroadcastReceiver noticeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            println("noticeBroadcastReceiver.onReceive()");

            // 전달한 값 받기
            Bundle bundle = intent.getExtras();

            if (bundle != null) {
                if (bundle.containsKey("noticeTitle") && bundle.containsKey("noticeMessage")) {
                    String title = bundle.getString("noticeTitle");
                    String msg = bundle.getString("noticeMessage");
                    showConfirmDialog(null, title, msg);
                }
            }
        }
    };

    private BroadcastReceiver notiBadgeBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            println("notiBadgeBroadcastReceiver.onReceive()");

            setNotiBadge();

        }
    };

    /**
     * The badge is a plain dot with no number: 3 unread shows the dot and 0 hides it. getBadge
     * returns null if init never created the badge, and nothing is changed then.
     */
    public void setNotiBadge() {
        int unReadCnt = MyApplication.notiUnViewedCnt;

        println("setNotiBadge() : " + unReadCnt);

        badgeDrawable = navView.getBadge(R.id.tab_notification);

        if (badgeDrawable != null) {
            if (unReadCnt > 0) {
                badgeDrawable.clearNumber();
                badgeDrawable.setVisible(true);
            }
            else badgeDrawable.setVisible(false);
        }

    }

    /**
     * cancelAll removes every notification this app has posted, which also clears any launcher
     * badge counts built from them.
     */
    private void resetAppIconBadgeCount() {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null){
            println("notificationManager.cancelAll()");
            notificationManager.cancelAll();

        }
    }

    public void setDeviceInfo() {
        MyApplication.setDeviceInfo();
    }

    /**
     * Every dialog uses the fixed tag "MyDialogFragment", the same tag chkAgreePrivacy looks for.
     * An exception from show, such as one thrown after the state has been saved, is only logged.
     */
    public void showDialog(final Fragment frag, Bundle data) {
        println("showDialog()");

        MyDialogFragment myDialog = new MyDialogFragment();
        myDialog.setArguments(data);

        try {

            // show 가 호출됨으로써, MyDialogFragment의 onCreate() onCreateView() 호출됨
            myDialog.show(getSupportFragmentManager(), "MyDialogFragment");
        } catch (Exception ex) {
            println("showDialog() 오류 : " + ex);
        }

    }

    public void showConfirmDialog(final Fragment frag, String title, String msg) {
        println("showConfirmDialog()");
        Bundle data = new Bundle();
        // A null or empty title falls back to a default label; the type is always "confirm".
        data.putString("dialog_title", ((title != null && !title.isEmpty()) ? title : "알림"));
        data.putString("dialog_message", msg);
        data.putString("dialog_type", "confirm");
        showDialog(frag, data);
    }

    public void showConfirmDialog(final Fragment frag, String title, String msg, String dialogType) {
        println("showConfirmDialog()");

        Bundle data = new Bundle();
        // Same as the overload above, except that the caller chooses the dialog type.
        data.putString("dialog_title", ((title != null && !title.isEmpty()) ? title : "알림"));
        data.putString("dialog_message", msg);
        data.putString("dialog_type", dialogType);
        showDialog(frag, data);
    }

    @Override
    public FragmentManager getMyDialogFragmentManager() {
        println("getMyDialogFragmentManager()");
        // Returns the support fragment manager captured in onCreate, so the dialog shares the
        // manager that holds the tab fragments.
        return fragmentManager;
    }

    /**
     * Writes to the log through MyUtils under this activity's tag.
     */
    public void println(String str) {
        MyUtils.println(TAG, str);
    }

    @Override
    public void onDenied(int requestCode, String[] permissions) {

    }

    @Override
    public void onGranted(int requestCode, String[] permissions) {

    }
}
