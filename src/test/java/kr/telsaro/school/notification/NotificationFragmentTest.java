/*
 * Drives the notices tab of MainActivity. The list shows pages of 20 rows tagged noti_<num>, and
 * the down button appends an older page and hides itself after the last one. Also covered:
 * selection, deletion and refill, pull-to-refresh, push broadcasts and the two empty states.
 * addStudent stores a member and registers the device, so notices load; without it an online tab
 * shows the empty state noti_box_empty2. send posts a raw request, so server state changes without
 * the fragment knowing. The last test checks that answers arriving after the fragment is removed
 * show no dialog.
 */
package kr.telsaro.school.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.telsaro.school.AppTest;
import kr.telsaro.school.MainActivity;
import kr.telsaro.school.MyApplication;
import kr.telsaro.school.R;
import kr.telsaro.school.data.CustomerDao;
import kr.telsaro.school.data.CustomerData;
import kr.telsaro.school.data.NotiData;
import kr.telsaro.school.data.ServiceUserDao;
import kr.telsaro.school.data.ServiceUserData;
import kr.telsaro.school.notiView.NotiViewActivity;

/** Notices tab: pages, badge, selection, delete and refill, pull and push refresh, empty states. */
public class NotificationFragmentTest extends AppTest {
    private MainActivity main;
    private View tab;

    @Test
    public void showsFirstPageWithBadgeAndOpensTappedNotice() {
        addStudent();
        openTab();

        ViewGroup list = tab.findViewById(R.id.noti_box_list);
        assertEquals(20, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("여름방학 방과후 안내", text(first, R.id.tv_subject));
        assertEquals("가정통신문", text(first, R.id.tv_service_name));
        assertEquals("한빛초등학교", text(first, R.id.tv_co_name));
        // The first page runs from notice 46 down to notice 11 in its last row.
        assertEquals(row(11), list.getChildAt(19));
        assertTrue(((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).getBadge(R.id.tab_notification).isVisible());

        first.performClick();
        // Tapping a row starts NotiViewActivity with the tapped NotiData as an extra.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(NotiViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(46, ((NotiData) started.getSerializableExtra("notiData")).getNum());
    }

    @Test
    public void loadOlderAppendsOlderPageAndHidesButtonWhenLast() {
        addStudent();
        openTab();
        View down = tab.findViewById(R.id.ib_down);
        assertEquals(View.VISIBLE, down.getVisibility());

        down.performClick();
        // The older page is the last one: 5 more rows, ending at notice 1, with row 9 at index 20.
        waitFor(() -> row(1) != null);
        ViewGroup list = tab.findViewById(R.id.noti_box_list);
        assertEquals(25, list.getChildCount());
        assertEquals(row(9), list.getChildAt(20));
        assertEquals(View.GONE, down.getVisibility());
    }

    @Test
    public void selectAllClearAndDeleteDropOnlyServerDeletedRowsThenRefillMissingCount() {
        addStudent();
        openTab();
        View check = tab.findViewById(R.id.btn_check);
        View del = tab.findViewById(R.id.btn_del);

        check.performClick();
        // Select all checks every visible row (20), turns the button into cancel and shows delete.
        assertEquals("20", text(tab, R.id.tx_chk_cnt));
        assertEquals("취소", text(tab, R.id.btn_check));
        assertEquals(View.VISIBLE, del.getVisibility());
        // A second click clears the selection and hides delete again.
        check.performClick();
        assertEquals("", text(tab, R.id.tx_chk_cnt));
        assertEquals(View.GONE, del.getVisibility());

        row(46).findViewById(R.id.chk_noti_item).performClick();
        row(45).findViewById(R.id.chk_noti_item).performClick();
        assertEquals("2", text(tab, R.id.tx_chk_cnt));
        // Notice 45 is trashed directly on the server first, so the fragment's delete request
        // cannot remove it again.
        send("method", "del", "mode", "trash", "num", "45");

        // Only rows the server reports deleted go: 46 vanishes, 45 stays. The one missing row is
        // refilled with notice 9 but not 7, keeping the list at 20.
        del.performClick();
        waitFor(() -> row(9) != null);
        assertNull(row(46));
        assertNotNull(row(45));
        assertNull(row(7));
        assertEquals(20, ((ViewGroup) tab.findViewById(R.id.noti_box_list)).getChildCount());
        assertEquals("", text(tab, R.id.tx_chk_cnt));
        assertEquals(View.GONE, del.getVisibility());
    }

    @Test
    public void emptyStatesOfflineAndOnlineThenPullAndPushRefresh() {
        // Offline at start: the offline empty state and a toast, no list.
        setOnline(false);
        openTab();
        View offline = tab.findViewById(R.id.noti_box_empty1);
        View online = tab.findViewById(R.id.noti_box_empty2);
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.GONE, online.getVisibility());
        assertEquals("인터넷에 연결할 수 없습니다.\n네트워크 연결 상태를 확인 후 이용하세요.", ShadowToast.getTextOfLatestToast());

        setOnline(true);
        SwipeRefreshLayout refresh = tab.findViewById(R.id.refresh_layout);
        // A drag from y 0 to 1000 in steps of 100, then release, is the pull gesture that starts a
        // refresh.
        long t = SystemClock.uptimeMillis();
        for (int y = 0; y <= 1000; y += 100) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        // Nothing draws under Robolectric: the spinner's animation is ended and drawn here.
        refresh.getChildAt(1).getAnimation().cancel();
        // Two draws are needed before the refresh listener fires.
        refresh.draw(new Canvas());
        refresh.draw(new Canvas());
        // Online with no member stored, the refresh ends in the online empty state.
        waitFor(() -> online.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, offline.getVisibility());

        addStudent();
        // A push broadcast carrying a message id reloads the list and toasts, once a member
        // exists.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("pushMessageId").putExtra("message_id", "msg-0046"));
        waitFor(() -> row(46) != null);
        assertEquals("새로운 알림이 도착하였습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(20, ((ViewGroup) tab.findViewById(R.id.noti_box_list)).getChildCount());
        assertEquals(View.GONE, online.getVisibility());
    }

    @Test
    public void recreatedViewToastsOncePerPushAndErrorAnswersAfterRemovalAreDropped() {
        openTab();
        // Detaching and attaching recreates the fragment's view, so a receiver from the old view
        // could toast a second time.
        main.getSupportFragmentManager().beginTransaction().detach(main.notificationFragment).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(main.notificationFragment).commitNow();
        tab = main.notificationFragment.requireView();
        SwipeRefreshLayout refresh = tab.findViewById(R.id.refresh_layout);
        waitFor(() -> !refresh.isRefreshing());
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("pushMessageId").putExtra("message_id", "msg-0046"));
        waitFor(() -> !refresh.isRefreshing());
        // One push gives exactly one toast after the view was recreated.
        assertEquals(1, ShadowToast.shownToastCount());

        // The device id is cleared before the down and delete requests that follow.
        MyApplication.deviceId = "";
        int[] finished = {0};
        // Counts finished requests so the test knows when both answers have come back.
        RequestQueue.RequestEventListener count = (request, event) -> finished[0] += event == RequestQueue.RequestEvent.REQUEST_FINISHED ? 1 : 0;
        MyApplication.requestQueue.addRequestEventListener(count);
        tab.findViewById(R.id.ib_down).performClick();
        tab.findViewById(R.id.btn_del).performClick();
        // The fragment is removed while both requests are in flight; their answers arrive with no
        // view to update.
        main.getSupportFragmentManager().beginTransaction().remove(main.notificationFragment).commitNow();
        waitFor(() -> finished[0] == 2);
        MyApplication.requestQueue.removeRequestEventListener(count);
        // No dialog reached main for those late answers.
        assertNull(dialog(main));
    }

    private void openTab() {
        main = startOnNoticesTab();
        tab = main.notificationFragment.requireView();
    }

    private View row(int num) {
        return tab.findViewWithTag("noti_" + num);
    }

    /** Stores student 1102 of school 101 (service 1001, group 2) as a login does and registers the device. */
    private static void addStudent() {
        // Unlike the other test helpers, this customer has a homepage address and area set.
        new CustomerDao().add(new CustomerData(101, "한빛초등학교", 1, "서울", "https://hanbit-es.example/", new LinkedHashMap<>(), 6, 4, 35, new ArrayList<>()));
        new ServiceUserDao().add(new ServiceUserData(0, 101, 1001, 1102, 1, "가정통신문", 2, "", "", "홍길동", 3, 0, 2, 15, ""));
        MyApplication.getServiceUserList();
        awaitRequest(MyApplication::setDeviceInfo);
    }

    private static void send(String... fields) {
        Map<String, String> params = new HashMap<>();
        // Arguments are read as name, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) params.put(fields[i], fields[i + 1]);
        boolean[] done = {false};
        // The callback marks completion for any answer code, so failures are not detected here.
        MyApplication.send(0, 1, "https://api.example/app/spush", params, (request, code, body) -> done[0] = true);
        waitFor(() -> done[0]);
    }
}
