/*
 * Opens NotiViewActivity as the notices tab does. openNotice taps a row tagged noti_<num> in
 * main's notification fragment and builds the activity from the intent main started. It checks the
 * shown content, the member link rows with their otp pages, read status and badge, and the results
 * main acts on. viewController is kept so the view can be stopped and restarted. returnResult
 * passes the view's result code and intent back to main for the intent saved in open. addMember
 * stores a member and registers the device. login obtains a real autologin key with a method=login
 * request.
 */
package kr.telsaro.school.notiView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
import kr.telsaro.school.data.LoginUserData;
import kr.telsaro.school.data.ServiceData;
import kr.telsaro.school.data.ServiceUserDao;
import kr.telsaro.school.data.ServiceUserData;
import kr.telsaro.school.login.LoginActivity;

/** Notice view opened from the list: content, member link rows and otp, read status, back and delete results. */
public class NotiViewActivityTest extends AppTest {
    private MainActivity main;
    private View tab;
    private Intent open;
    private ActivityController<NotiViewActivity> viewController;

    @Test
    public void showsNoticeMarksItReadOpensLinkPageAndBackRecoloursRow() {
        // The student's key comes from a real login, so its link can open; the teacher's key is
        // made up.
        addMember(101, 1001, new ServiceUserData(0, 101, 1001, 1102, 1, "가정통신문", 2, login(), "", "홍길동", 3, 0, 2, 15, ""));
        addMember(101, 1001, new ServiceUserData(0, 101, 1001, 1101, 1, "가정통신문", 1, "made-up", "teacher01", "", 0, 0, 0, 0, ""));
        // Before reading, the row's date uses colorNotiDate1.
        TextView date = openTab().findViewWithTag("noti_send_date_23");
        assertEquals(ContextCompat.getColor(main, R.color.colorNotiDate1), date.getCurrentTextColor());

        NotiViewActivity view = openNotice(23);
        assertEquals("과학의 날 행사 안내", text(view, R.id.tv_subject));
        assertEquals("2024.05.12 17:29", text(view, R.id.tv_send_date));
        assertEquals("가정통신문", text(view, R.id.tv_service_name));
        assertEquals("한빛초등학교", text(view, R.id.tv_co_name));
        // The body is handed to the WebView through loadDataWithBaseURL.
        assertTrue(shadowOf((WebView) view.findViewById(R.id.wv_content)).getLastLoadDataWithBaseURL().data.contains("<p><b>과학의 날 행사 안내</b></p>"));
        ViewGroup links = view.findViewById(R.id.noti_box_link);
        assertEquals(2, links.getChildCount());
        View sin = links.getChildAt(0);
        assertEquals("참가 신청하기", text(sin, R.id.tv_link_title));
        assertEquals(View.VISIBLE, sin.findViewById(R.id.ib_sin).getVisibility());
        // Course 0 leaves an empty slot between grade and class, hence the two spaces.
        assertEquals("홍길동", text(sin, R.id.mem_info1));
        assertEquals("3학년  2반 15번", text(sin, R.id.mem_info2));
        assertEquals("설문 참여하기", text(links.getChildAt(1), R.id.tv_link_title));
        assertEquals(View.VISIBLE, links.getChildAt(1).findViewById(R.id.ib_sur).getVisibility());

        // Marking the notice read is asynchronous: its status in MyApplication.notiList becomes 2
        // and the unread count drops to 28.
        waitFor(() -> MyApplication.notiList.get(23).getRece_status() == 2);
        assertEquals(28, MyApplication.notiUnViewedCnt);

        // Tapping the member info fetches an otp, then opens a browser page for sin_form with the
        // push number, key1, a 16-digit hex key2 and the service number.
        sin.findViewById(R.id.layout_mem_info).performClick();
        waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent page = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString(), page.getDataString().matches(
                "https://www\\.notice-service\\.example/app/spush/otp\\?page=sin_form&push_num=23&key1=[\\w-]+&key2=[0-9a-f]{16}&sn=1001"));

        view.findViewById(R.id.btn_back).performClick();
        // The back button's result, passed to main, recolours the row's date as read.
        returnResult(view);
        int read = ContextCompat.getColor(main, R.color.colorNotiDate2);
        assertEquals(read, date.getCurrentTextColor());
        // After loading the older page, notice 23 keeps its read colour.
        tab.findViewById(R.id.ib_down).performClick();
        waitFor(() -> tab.findViewWithTag("noti_9") != null);
        assertEquals(read, ((TextView) tab.findViewWithTag("noti_send_date_23")).getCurrentTextColor());
    }

    @Test
    public void deleteInViewRemovesRowFromList() {
        addMember(101, 1001, new ServiceUserData(0, 101, 1001, 1102, 1, "가정통신문", 2, "", "", "홍길동", 3, 0, 2, 15, ""));
        openTab();

        NotiViewActivity view = openNotice(46);
        // The delete result, passed to main, removes row 46; the list refills to 20 rows, with
        // notice 9 arriving last.
        view.findViewById(R.id.btn_del).performClick();
        returnResult(view);
        waitFor(() -> tab.findViewWithTag("noti_9") != null);
        assertNull(tab.findViewWithTag("noti_46"));
        assertEquals(20, ((ViewGroup) tab.findViewById(R.id.noti_box_list)).getChildCount());
    }

    @Test
    public void readingLastUnreadHidesBadgeAndLinkErrorsShowDialogsOrLeadToServiceTab() {
        // A lecturer of school 102 with a made-up key, so the otp request for its link is refused.
        addMember(102, 2002, new ServiceUserData(0, 102, 2002, 2103, 3, "방과후학교", 5, "made-up", "hlecturer", "", 0, 0, 0, 0, ""));
        openTab();
        BottomNavigationView nav = main.findViewById(R.id.bottom_nav_view);
        assertTrue(nav.getBadge(R.id.tab_notification).isVisible());

        NotiViewActivity view = openNotice(32);
        // Notice 32 is the last unread one, so opening it hides the badge on the notices tab.
        waitFor(() -> !nav.getBadge(R.id.tab_notification).isVisible());
        View link = ((ViewGroup) view.findViewById(R.id.noti_box_link)).getChildAt(0);
        assertEquals("hlecturer", text(link, R.id.mem_info1));
        // Lecturers show their id and the label 강사 instead of grade and class.
        assertEquals("강사", text(link, R.id.mem_info2));

        setOnline(false);
        // Offline, the link shows the network dialog without a request.
        link.findViewById(R.id.layout_mem_info).performClick();
        assertEquals("인터넷에 연결할 수 없습니다.\n네트워크 연결 상태를 확인 후 이용하세요.", message(view));
        dialog(view).dismiss();

        setOnline(true);
        // The view is stopped before the tap so the expired-key answer arrives while it is
        // stopped; the dialog is still shown after restart and resume.
        viewController.pause().stop();
        link.findViewById(R.id.layout_mem_info).performClick();
        waitFor(() -> dialog(view) != null);
        viewController.restart().resume();
        assertEquals("사용자 인증 정보가 만료되었습니다.\n사용자를 다시 등록하시겠습니까?", message(view));
        // Confirming re-registration finishes the view with a result. main then starts
        // LoginActivity for service 2002 and switches to its service tab.
        dialog(view, R.id.dialog_btn_confirm).performClick();
        assertTrue(view.isFinishing());
        returnResult(view);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(2002, ((ServiceData) login.getSerializableExtra("serviceData")).getNum());
        assertEquals(R.id.tab_service, nav.getSelectedItemId());
        assertFalse(main.serviceFragment.isHidden());
    }

    private View openTab() {
        main = startOnNoticesTab();
        tab = main.notificationFragment.requireView();
        return tab;
    }

    private NotiViewActivity openNotice(int num) {
        tab.findViewWithTag("noti_" + num).performClick();
        open = shadowOf(main).getNextStartedActivity();
        viewController = Robolectric.buildActivity(NotiViewActivity.class, open).setup();
        return viewController.get();
    }

    private void returnResult(Activity view) {
        // Uses the intent main started in openNotice so main treats this as the notice view's
        // result.
        shadowOf(main).receiveResult(open, shadowOf(view).getResultCode(), shadowOf(view).getResultIntent());
    }

    /** Stores a member of school 101 or 102 as a login does and registers the device. */
    private static void addMember(int cusNum, int serviceNum, ServiceUserData member) {
        // The school name depends on the number, 101 or 102; all other customer fields are fixed.
        new CustomerDao().add(new CustomerData(cusNum, cusNum == 101 ? "한빛초등학교" : "한빛고등학교", 1, "", "", new LinkedHashMap<>(), 6, 5, 35, new ArrayList<>()));
        new ServiceUserDao().add(member);
        // Called before setDeviceInfo so the registration that follows sees the member just
        // stored.
        MyApplication.getServiceUserList();
        awaitRequest(MyApplication::setDeviceInfo);
    }

    /** Logs student 1102 in as LoginActivity does and returns the autologin key. */
    private static String login() {
        // The same fields the student form sends: group 2, service 1001, school 101, and name,
        // password, grade, class and number.
        Map<String, String> params = new HashMap<>();
        params.put("method", "login");
        params.put("login_user_grp", "2");
        params.put("service_num", "1001");
        params.put("cus_num", "101");
        params.put("login_stu_name", "홍길동");
        params.put("login_passwd", "1234");
        params.put("login_stu_grade", "3");
        params.put("login_stu_class", "2");
        params.put("login_stu_bunho", "15");
        // A one-element array lets the callback hand the answer body back to the waiting test.
        String[] body = {null};
        MyApplication.send(102, 1, "https://www.app-service.example/app/spush", params, (request, code, answer) -> body[0] = answer);
        waitFor(() -> body[0] != null);
        // The answer is parsed as LoginUserData; only its autologin key is used.
        return new Gson().fromJson(body[0], LoginUserData.class).getAutologin_key();
    }
}
