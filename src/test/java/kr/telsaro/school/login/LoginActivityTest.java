/*
 * Drives LoginActivity the way a user reaches it. openLogin searches a school in MainActivity,
 * taps a result row and builds LoginActivity from the intent main started. tab, type and pick work
 * the tab bars, text fields and StudentDialogFragment grid pickers. The tests check the order of
 * validation messages and what a successful login stores through the DAOs. A successful login also
 * finishes with RESULT_OK, and when that result goes back to main it switches to its service tab.
 * Server answers also covered: wrong password, temporary password with its otp page, and a notice
 * shown after re-registering the device.
 */
package kr.telsaro.school.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import kr.telsaro.school.AppTest;
import kr.telsaro.school.MainActivity;
import kr.telsaro.school.MyApplication;
import kr.telsaro.school.R;
import kr.telsaro.school.WebViewActivity;
import kr.telsaro.school.data.CustomerDao;
import kr.telsaro.school.data.ServiceUserDao;
import kr.telsaro.school.data.ServiceUserData;

/** Login from a search row: tabs, pickers, validation, method=login and what it stores, server errors, otp. */
public class LoginActivityTest extends AppTest {
    /**
     * Both are set by openLogin; loginIntent is kept so the login result can be delivered back to
     * main for the request that started it.
     */
    private MainActivity main;
    private Intent loginIntent;

    @Test
    public void studentLoginStoresSchoolAndMemberAndShowsServiceTab() throws Exception {
        // Row 1 of the search results for this name.
        LoginActivity login = openLogin("한빛고", 1);
        // Group tab 1 is the student form for this service; the default tab 0 shows the id field
        // instead.
        tab(login, R.id.tab_layout_grp, 1);
        // Grid positions 1, 1 and 0 are stored as grade 2, course 2 and class 1, one above the
        // position for this school's lists.
        pick(login, R.id.login_grade, 1);
        pick(login, R.id.login_course, 1);
        pick(login, R.id.login_class, 0);
        type(login, R.id.login_bunho, "7");
        type(login, R.id.login_name, "김민준");
        type(login, R.id.login_password, "5678");
        // With the hint box checked the stored hint masks all but the first and last characters:
        // 5678 becomes 5**8.
        login.findViewById(R.id.check_pwd_hint).performClick();
        login.findViewById(R.id.btn_login).performClick();
        // The login request answers asynchronously; the activity finishes only after the data is
        // stored.
        waitFor(login::isFinishing);

        assertEquals("한빛고등학교", new CustomerDao().getData(102).getCo_name());
        // The member is looked up by service 2001, member 2102 and group 2, numbers the form never
        // entered, so they come from the login answer.
        ServiceUserData member = new ServiceUserDao().getData(2001, 2102, 2);
        assertEquals(List.of(2, 2, 1, 7), List.of(member.getMem_grade(), member.getMem_course(), member.getMem_class(), member.getMem_bunho()));
        assertEquals("김민준", member.getMem_name());
        assertEquals("5**8", member.getPwd_hint());
        assertTrue(member.getAutologin_key().length() > 0);
        assertEquals("사용자가 추가되었습니다.", ShadowToast.getTextOfLatestToast());

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Hands main the login result; idling its looper lets the tab switch run before the
        // assertions.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        shadowOf(main.getMainLooper()).idle();
        assertEquals(R.id.tab_service, ((BottomNavigationView) main.findViewById(R.id.bottom_nav_view)).getSelectedItemId());
        assertTrue(main.serviceFragment.isVisible());
    }

    @Test
    public void staffLoginReRegistersTheDevice() throws Exception {
        // No group tab is clicked, so the default staff form with id and password is used.
        LoginActivity login = openLogin("새솔중", 1);
        type(login, R.id.login_id, "mteacher");
        type(login, R.id.login_password, "mpass01");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);

        assertEquals("mteacher", new ServiceUserDao().getData(3001, 3101, 1).getMem_id());
        // After the login the in-memory member list holds just this one member.
        assertEquals(1, MyApplication.serviceUserList.size());
        // The message is read from a dialog on main, not on the finished login screen.
        assertEquals("새솔중학교 알림 서비스가 새 학기부터 학교알림으로 바뀝니다.", takeDialog(main, R.id.dialog_message));
    }

    @Test
    public void messagesFollowTheFormOrderAndPickersShowTheSchoolsChoices() {
        LoginActivity login = openLogin("한빛고", 1);
        // Before any tab click the student fields are hidden.
        assertEquals(View.GONE, login.findViewById(R.id.layout_student).getVisibility());
        login.findViewById(R.id.btn_login).performClick();
        // Empty form: the id is checked first, then the password on the next click.
        assertEquals("아이디를 입력하세요.", takeDialog(login, R.id.dialog_message));
        type(login, R.id.login_id, "hteacher");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("비밀번호를 입력하세요.", takeDialog(login, R.id.dialog_message));

        tab(login, R.id.tab_layout_grp, 1);
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_student).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.layout_teacher).getVisibility());
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("학년을 선택하세요.", takeDialog(login, R.id.dialog_message));
        // pick returns the grid labels; this school offers three grades, and position 2 selects
        // the third.
        assertEquals(List.of("1학년", "2학년", "3학년"), pick(login, R.id.login_grade, 2));
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("학과를 선택하세요.", takeDialog(login, R.id.dialog_message));
        assertEquals(List.of("인문계열", "자연계열"), pick(login, R.id.login_course, 0));
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("반을 선택하세요.", takeDialog(login, R.id.dialog_message));
        // The class labels mix named classes with numbered ones; position 1 picks 나반.
        assertEquals(List.of("가반", "나반", "다반", "4반", "5반"), pick(login, R.id.login_class, 1));
        // Each confirmed pick writes its label into its field, read back here in form order.
        assertEquals("3학년 인문계열 나반", text(login, R.id.login_grade) + " " + text(login, R.id.login_course) + " " + text(login, R.id.login_class));
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("번호를 입력하세요.", takeDialog(login, R.id.dialog_message));
        type(login, R.id.login_bunho, "7");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("이름을 입력하세요.", takeDialog(login, R.id.dialog_message));
        type(login, R.id.login_name, "김민준");
        login.findViewById(R.id.btn_login).performClick();
        // On the student form the password is checked last, after number and name.
        assertEquals("비밀번호를 입력하세요.", takeDialog(login, R.id.dialog_message));
    }

    @Test
    public void serverErrorsTemporaryPasswordAndAnEncodedPassword() throws Exception {
        LoginActivity login = openLogin("한빛초", 1);
        type(login, R.id.login_id, "teacher02");
        // Spaces, plus, ampersand and at sign must survive request encoding: the server refuses
        // this password at 242 and accepts it with a trailing 1 at 273.
        type(login, R.id.login_password, "p@ss w+rd&");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("비밀번호가 일치하지 않습니다.", takeDialog(login, R.id.dialog_message));
        // Offline, the network dialog appears instead of a server answer.
        setOnline(false);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("인터넷에 연결할 수 없습니다.\n네트워크 연결 상태를 확인 후 이용하세요.", takeDialog(login, R.id.dialog_message));
        setOnline(true);

        tab(login, R.id.tab_layout_grp, 1);
        // Only grade and class are picked; no course choice is needed for this school before
        // number and name.
        pick(login, R.id.login_grade, 0);
        pick(login, R.id.login_class, 0);
        type(login, R.id.login_bunho, "3");
        type(login, R.id.login_name, "임시우");
        type(login, R.id.login_password, "temp5678");
        login.findViewById(R.id.btn_login).performClick();
        // A temporary-password answer opens a change dialog and stores no member, as the null
        // lookup shows.
        waitFor(() -> dialog(login) != null);
        View dialog = dialog(login).requireView();
        assertEquals("임시 비밀번호 변경", text(dialog, R.id.dialog_title));
        assertNull(new ServiceUserDao().getData(1001, 1104, 2));

        dialog.findViewById(R.id.dialog_btn_confirm).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // key1 is URL-safe Base64 without padding or line breaks of service, member and group
        // joined by colons, here 1001:1104:2.
        String key1 = Base64.encodeToString("1001:1104:2".getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        assertTrue(page.getStringExtra("url"), page.getStringExtra("url").matches(
                "https://www\\.app-service\\.example/app/spush/otp\\?page=member_modify&key1=" + key1 + "&key2=[0-9a-f]+&sn=1001"));
        // Confirming the dialog clears the password field so the changed password is typed fresh.
        assertEquals("", text(login, R.id.login_password));

        // Returning rtn_type member_modify from the web page gives only a toast; the user must log
        // in again.
        shadowOf(login).receiveResult(page, Activity.RESULT_OK, new Intent().putExtra("rtn_type", "member_modify"));
        assertEquals("변경된 비밀번호를 입력 후 등록하세요.", ShadowToast.getTextOfLatestToast());

        // Back on the staff tab the new password logs in, and the member is stored as 1105 in
        // group 1, numbers taken from this later answer.
        tab(login, R.id.tab_layout_grp, 0);
        type(login, R.id.login_password, "p@ss w+rd&1");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        assertEquals("teacher02", new ServiceUserDao().getData(1001, 1105, 1).getMem_id());
    }

    @Test
    public void serviceTabsSetGroupsFormsAndPages() {
        // Row 2 opens with the second service tab already selected.
        LoginActivity login = openLogin("한빛고", 2);
        TabLayout services = login.findViewById(R.id.tab_layout_service);
        assertEquals(List.of("가정통신문", "방과후학교"), tabTexts(services));
        assertEquals(1, services.getSelectedTabPosition());
        // Group tabs depend on the service: the after-school service offers student and lecturer,
        // with the student form first.
        assertEquals(List.of("학생", "강사"), tabTexts(login.findViewById(R.id.tab_layout_grp)));
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_student).getVisibility());
        login.findViewById(R.id.btn_findpw).performClick();
        // Find-password opens a browser address ending in the selected service number, 2002.
        assertEquals("https://www.app-service.example/member/findpw/sn/2002", shadowOf(login).getNextStartedActivity().getDataString());

        tab(login, R.id.tab_layout_service, 0);
        // Switching to service 0 relabels the group tabs to staff and student and shows the staff
        // form.
        assertEquals(List.of("교직원", "학생"), tabTexts(login.findViewById(R.id.tab_layout_grp)));
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_teacher).getVisibility());
        login.findViewById(R.id.btn_faq).performClick();
        assertEquals("https://www.app-service.example/member/faq/sn/2001", shadowOf(login).getNextStartedActivity().getDataString());

        login.findViewById(R.id.btn_pwd_hint).performClick();
        assertEquals("비밀번호 힌트", takeDialog(login, R.id.dialog_title));
    }

    private LoginActivity openLogin(String school, int row) {
        // Called with the current version code before start, so main opens ready to search.
        agreed(MyApplication.versionCode);
        main = start();
        ((EditText) main.findViewById(R.id.sch_name)).setText(school);
        main.findViewById(R.id.btn_search).performClick();
        LinearLayout list = main.findViewById(R.id.search_box_list);
        // The search answers asynchronously; the list is tapped only once it is shown.
        waitFor(list::isShown);
        list.getChildAt(row).performClick();
        loginIntent = shadowOf(main).getNextStartedActivity();
        // setup takes the activity through create, start and resume so its views are ready.
        return Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
    }

    private static void tab(Activity a, int tabs, int index) {
        ((TabLayout) a.findViewById(tabs)).getTabAt(index).view.performClick();
    }

    private static void type(Activity a, int field, String value) {
        ((EditText) a.findViewById(field)).setText(value);
    }

    private static List<String> tabTexts(TabLayout tabs) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) texts.add(tabs.getTabAt(i).getText().toString());
        return texts;
    }

    /** Opens a field's picker, taps one cell and confirms; returns the cell labels. */
    private static List<String> pick(FragmentActivity a, int field, int position) {
        // The field itself opens the picker dialog.
        a.findViewById(field).performClick();
        // Waits for the dialog to be a StudentDialogFragment and for its grid to have child views,
        // since cells exist only after the grid is laid out.
        waitFor(() -> dialog(a) instanceof StudentDialogFragment && ((GridView) dialog(a).requireView().findViewById(R.id.grid_view)).getChildCount() > 0);
        View dialog = dialog(a).requireView();
        GridView grid = dialog.findViewById(R.id.grid_view);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.grid_item_label)).getText().toString());
        // performItemClick selects a cell by position; the confirm button then copies the choice
        // into the field.
        grid.performItemClick(grid.getChildAt(position), position, position);
        dialog.findViewById(R.id.dialog_btn_confirm).performClick();
        // Waiting for dismissal keeps the next pick from finding this dialog.
        waitFor(() -> dialog(a) == null);
        return labels;
    }
}
