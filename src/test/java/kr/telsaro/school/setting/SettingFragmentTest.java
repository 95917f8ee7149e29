/*
 * Tests MainActivity's settings tab: the version, the info pages, the push state, and the three
 * category switches. settingsTab() builds the activity and then switches to the tab. The first
 * time, it also registers a Volley listener on MyApplication.requestQueue. That listener records
 * the URL-decoded body of every finished request that contains method=category. toggle() clicks a
 * switch and waits for one more such body, so checks on the sent list and the stored categories
 * run after the exchange. The listener is removed after each test because the queue is a static
 * field shared by all tests.
 */
package kr.telsaro.school.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.telsaro.school.AppTest;
import kr.telsaro.school.MainActivity;
import kr.telsaro.school.MyApplication;
import kr.telsaro.school.R;
import kr.telsaro.school.WebViewActivity;

/** The settings tab: version, info pages, push state and the category switches. */
public class SettingFragmentTest extends AppTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Decoded bodies of the finished category requests, in the order they finished.
     */
    private final List<String> sent = new ArrayList<>();
    private RequestQueue.RequestFinishedListener<Object> listener;

    @After
    public void removeListener() {
        // Without this, an earlier test's listener would keep adding to its own list from later
        // tests' requests.
        MyApplication.requestQueue.removeRequestFinishedListener(listener);
    }

    private View settingsTab() {
        agreed(MyApplication.versionCode);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A test may call settingsTab twice, and the listener must be added only once.
        if (listener == null) {
            listener = request -> {
                try {
                    // Decoding turns the encoded commas back, so checks can look for
                    // "category_list=sys,ser".
                    String body = URLDecoder.decode(new String(request.getBody(), StandardCharsets.UTF_8), "UTF-8");
                    if (body.contains("method=category")) sent.add(body);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            };
            MyApplication.requestQueue.addRequestFinishedListener(listener);
        }
        activity.findViewById(R.id.tab_setting).performClick();
        waitFor(() -> activity.settingFragment.isVisible());
        return activity.settingFragment.getView();
    }

    private String openedUrl(View tab, int row) {
        tab.findViewById(row).performClick();
        // Each info row must start WebViewActivity, and the page is read from its "url" extra.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    private void toggle(View tab, int id) {
        // Waits for one more recorded request, so it only suits clicks that send one.
        int before = sent.size();
        tab.findViewById(id).performClick();
        waitFor(() -> sent.size() > before);
    }

    @Test
    public void showsVersionPushStateAndOpensInfoPages() {
        View tab = settingsTab();
        assertEquals("설정", text(tab, R.id.action_bar_title));
        assertEquals("1.0", text(tab, R.id.tv_version));
        // By default push shows ON, the off-link and the log row are hidden, and all three
        // switches are checked.
        assertEquals("ON", text(tab, R.id.tv_push));
        assertEquals(View.GONE, tab.findViewById(R.id.tv_push_off).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.layout_log).getVisibility());
        for (int id : new int[] {R.id.sw_push_sys, R.id.sw_push_sch, R.id.sw_push_ser}) {
            assertTrue(((Switch) tab.findViewById(id)).isChecked());
        }

        assertEquals("https://www.app-service.example/", openedUrl(tab, R.id.layout_intro));
        assertEquals("https://www.app-service.example/support/rules/service/vm/app", openedUrl(tab, R.id.layout_rules));
        assertEquals("https://www.app-service.example/support/rules/privacy/vm/app", openedUrl(tab, R.id.layout_privacy));
        assertEquals("https://www.app-service.example/support/faq/main/vm/app", openedUrl(tab, R.id.layout_faq));
        // Opening the tab and the info pages sends no category request.
        assertTrue(sent.isEmpty());
    }

    @Test
    public void switchesStoreAndSendTheListInFixedOrder() {
        View tab = settingsTab();

        // Turning sch off leaves "sys,ser". The list keeps the order sys, sch, ser whatever the
        // click order, as the last toggle back to "sch" alone shows.
        toggle(tab, R.id.sw_push_sch);
        assertEquals("sys,ser", MyApplication.notiCategoryList);
        assertTrue(sent.get(0), sent.get(0).contains("category_list=sys,ser"));

        toggle(tab, R.id.sw_push_sys);
        assertTrue(sent.get(1).contains("category_list=ser"));
        toggle(tab, R.id.sw_push_ser);
        // With all three off, the list is the empty string.
        assertEquals("", MyApplication.notiCategoryList);
        toggle(tab, R.id.sw_push_sch);
        // The list is saved in prefs under category_list. A successful change shows neither a
        // toast nor a dialog.
        assertEquals("sch", MyApplication.pref.getString("category_list", null));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(dialog(activity));

        controller.pause().stop().destroy();
        // After the activity is gone, the list is reloaded from prefs. The new tab must then show
        // only sch checked.
        MyApplication.initNotiCategoryList();
        tab = settingsTab();
        assertFalse(((Switch) tab.findViewById(R.id.sw_push_sys)).isChecked());
        assertTrue(((Switch) tab.findViewById(R.id.sw_push_sch)).isChecked());
        assertFalse(((Switch) tab.findViewById(R.id.sw_push_ser)).isChecked());
    }

    @Test
    public void offlineKeepsTheListAndServerErrorShowsItsMessageWhileTheTabIsThere() {
        View tab = settingsTab();
        setOnline(false);
        // Offline, the click shows the connection toast and sends nothing. The local list still
        // drops ser, giving "sys,sch".
        tab.findViewById(R.id.sw_push_ser).performClick();
        assertEquals("인터넷에 연결할 수 없습니다.\n네트워크 연결 상태를 확인 후 이용하세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("sys,sch", MyApplication.notiCategoryList);
        assertTrue(sent.isEmpty());

        setOnline(true);
        // With the device id emptied, the request comes back as a failure. Its message is shown in
        // a dialog while the list keeps "sys,sch,ser".
        MyApplication.deviceId = "";
        toggle(tab, R.id.sw_push_ser);
        waitFor(() -> dialog(activity) != null && dialog(activity).getView() != null);
        assertEquals("기기 정보가 없습니다.", text(dialog(activity).getView(), R.id.dialog_message));
        assertEquals("sys,sch,ser", MyApplication.notiCategoryList);

        // The same answer, arriving after the activity and the tab are gone, is dropped.
        tab.findViewById(R.id.sw_push_ser).performClick();
        // The activity is destroyed right after the click. The test only waits for that second
        // request to finish, so the late failure must not touch the destroyed tab.
        controller.pause().stop().destroy();
        waitFor(() -> sent.size() == 2);
    }

    @Test
    public void pushPermissionOffDisablesSwitchesResendsAndLinksToAppSettings() {
        View tab = settingsTab();
        NotificationManager nm = (NotificationManager) MyApplication.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are turned off through the NotificationManager shadow. pause and resume
        // make the tab look again.
        shadowOf(nm).setNotificationsEnabled(false);
        controller.pause().resume();
        waitFor(() -> sent.size() == 1);
        // Losing permission sends one category request with device_active=0. Push shows OFF, and
        // the switches are disabled but keep their checked state.
        assertTrue(sent.get(0).contains("device_active=0"));
        assertEquals("OFF", text(tab, R.id.tv_push));
        assertFalse(tab.findViewById(R.id.sw_push_sch).isEnabled());
        assertTrue(((Switch) tab.findViewById(R.id.sw_push_sch)).isChecked());

        View link = tab.findViewById(R.id.tv_push_off);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The off-link opens the app details screen for this package.
        assertEquals("package:kr.telsaro.school", intent.getDataString());

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // A second resume with permission still off sends nothing new, even after the main looper
        // has run its queue.
        assertEquals(1, sent.size());
    }
}
