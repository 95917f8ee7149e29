/*
 * Tests MainActivity's service tab: the member list grouped by school, edit mode, password hints,
 * deleting, adding, and opening a member's site. add() first logs in with the same form
 * LoginActivity sends, through MyApplication.send, and stores the returned member number and
 * autologin key. store() then writes the school and the member to the local DAOs and reloads
 * MyApplication's member list. Each test starts MainActivity afterwards and reads the screen with
 * shown() and row(). Opening a site is checked through the ACTION_VIEW intent's URL, whose key1 is
 * the URL-safe Base64 of "service:member:group" as key1() builds it.
 */
package kr.telsaro.school.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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

/** The service tab: members by school, edit mode, hint, delete, add, opening a member's site. */
public class ServiceFragmentTest extends AppTest {

    /**
     * The opened URL must start with this prefix, followed by key1's value.
     */
    private static final String SITE = "https://www.schoolservice.example/app/spush/otp?key1=";

    @Before
    public void agree() {
        agreed(MyApplication.versionCode);
    }

    @Test
    public void listsMembersBySchoolAndOpensTheSite() throws Exception {
        // Two staff entries share one id on services 1001 and 1002 of school 101. The student is
        // on service 2001 of school 102.
        add(staff(1001, "teacher01", ""), "teach1234");
        add(staff(1002, "teacher01", ""), "teach1234");
        add(student(2001, "김민준", 2, 2, 1, 7), "5678");
        MainActivity main = start();

        // There are three member rows: staff on 1001, staff on 1002, then the student. The second
        // staff row adds only its service name to the shown texts.
        assertEquals(Arrays.asList("서울", "한빛초등학교", "teacher01", "교직원", "가정통신문", "학교알림",
                "부산", "한빛고등학교", "김민준", "2학년 자연계열 가반 7번", "가정통신문"), shown(list(main)));

        // Row 1 is the 1002 entry. Its member number 1101 comes from the login answer that add()
        // stored.
        row(main, 1).findViewById(R.id.ic_arrow).performClick();
        assertTrue(site(main).startsWith(SITE + key1("1002:1101:1") + "&key2="));
        // Clicking the service name opens a site too, and that URL ends with the row's service
        // number.
        row(main, 2).findViewById(R.id.service_code_).performClick();
        assertTrue(site(main).endsWith("&sn=2001"));
    }

    @Test
    public void editModeShowsHintsAndDeletesAfterConfirmation() throws Exception {
        add(staff(1001, "teacher01", "t*******4"), "teach1234");
        add(student(2001, "김민준", 2, 2, 1, 7), "5678");
        MainActivity main = start();
        TextView edit = main.findViewById(R.id.btn_edit);

        // Edit mode renames the button, hides the arrow and shows the hint button in place of the
        // second service name.
        edit.performClick();
        assertEquals("완료", edit.getText().toString());
        assertEquals(Arrays.asList("서울", "한빛초등학교", "teacher01", "교직원", "가정통신문", "비밀번호 힌트",
                "부산", "한빛고등학교", "김민준", "2학년 자연계열 가반 7번", "가정통신문"), shown(list(main)));
        assertEquals(View.GONE, row(main, 0).findViewById(R.id.ic_arrow).getVisibility());

        row(main, 0).findViewById(R.id.btn_pwd_hint).performClick();
        // The hint dialog shows the stored hint followed by a fixed explanation line.
        assertEquals("t*******4\n(등록시 저장된 비밀번호 맨 앞, 뒤 정보입니다)", message(main));
        dialog(main, R.id.dialog_btn_confirm).performClick();

        row(main, 1).findViewById(R.id.btn_del).performClick();
        assertEquals("사용자를 삭제하시겠습니까?", message(main));
        dialog(main, R.id.dialog_btn_cancel).performClick();
        waitFor(() -> true);
        // The count is taken after the cancel, so a cancelled dialog must leave both members in
        // MyApplication.serviceUserList.
        assertEquals(2, MyApplication.serviceUserList.size());

        row(main, 1).findViewById(R.id.btn_del).performClick();
        dialog(main, R.id.dialog_btn_confirm).performClick();
        waitFor(() -> true);
        assertEquals("사용자가 삭제되었습니다.", ShadowToast.getTextOfLatestToast());
        // The confirmed delete removes the student (service 2001, member 2102, group 2) from
        // storage, leaving only school 101's block on screen.
        assertEquals(0, new ServiceUserDao().checkExist(2001, 2102, 2));
        assertEquals(Arrays.asList("서울", "한빛초등학교", "teacher01", "교직원", "가정통신문", "비밀번호 힌트"), shown(list(main)));
        // notices() asks again with the current category list until the device's notice numbers
        // are just these, so the deleted member's notices are gone.
        waitFor(() -> notices().equals(Arrays.asList(8, 6, 4, 2)));

        // Deleting the last member leaves edit mode, shows the empty box and hides the list. The
        // empty box's search button switches to the search tab.
        row(main, 0).findViewById(R.id.btn_del).performClick();
        dialog(main, R.id.dialog_btn_confirm).performClick();
        waitFor(() -> true);
        assertEquals("편집", edit.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.service_box_empty).getVisibility());
        assertEquals(View.GONE, list(main).getVisibility());
        main.serviceFragment.requireView().findViewById(R.id.btn_search).performClick();
        waitFor(() -> main.searchFragment.isVisible() && !main.serviceFragment.isVisible());
    }

    @Test
    public void addSearchesTheSchoolAndTheLoginShowsTheNewMember() throws Exception {
        add(staff(1001, "teacher01", ""), "teach1234");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();

        // Child 0 is the school header. Its add button starts LoginActivity with the school's
        // first service and both of its services, and no serviceUserData, since this is a new
        // member.
        list(main).getChildAt(0).findViewById(R.id.btn_add).performClick();
        Intent login = started(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1001, ((ServiceData) login.getSerializableExtra("serviceData")).getNum());
        assertEquals(2, ((List<?>) login.getSerializableExtra("serviceList")).size());
        assertNull(login.getSerializableExtra("serviceUserData"));

        // MainActivity is stopped while LoginActivity runs. Its result is then handed over by hand
        // with receiveResult, because each controller drives only its own activity.
        controller.pause().stop();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) activity.findViewById(R.id.login_id)).setText("teacher02");
        ((EditText) activity.findViewById(R.id.login_password)).setText("p@ss w+rd&1");
        // The password holds a space, a plus sign and an ampersand, which all need encoding in the
        // form. The login must still succeed and finish the activity.
        activity.findViewById(R.id.btn_login).performClick();
        waitFor(activity::isFinishing);
        shadowOf(main).receiveResult(login, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        controller.restart().resume();
        waitFor(() -> true);

        assertEquals(Arrays.asList("서울", "한빛초등학교", "teacher01", "교직원", "가정통신문", "teacher02", "교직원", "가정통신문"),
                shown(list(main)));

        // A school search answer that arrives after the activity is gone is dropped.
        list(main).getChildAt(0).findViewById(R.id.btn_add).performClick();
        // The loading dialog is taken before the activity is destroyed. The test ends once it is
        // no longer showing, with no failure from the late answer.
        Dialog loading = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        waitFor(() -> !loading.isShowing());
    }

    @Test
    public void changedMemberDataIsWrittenBackBeforeTheSiteOpens() throws Exception {
        ServiceUserData staff = staff(1002, "teacher01", "");
        ServiceUserData student = student(1001, "홍길동", 3, 0, 2, 15);
        // Both members log in first, and their local copies are changed afterwards. The stored id,
        // name and number therefore differ from what the server returns for them.
        login(staff, "teach1234");
        login(student, "1234");
        staff.setMem_id("teacher99");
        student.setMem_name("홍길순");
        student.setMem_bunho(14);
        store(staff);
        store(student);
        MainActivity main = start();

        // For the changed student, the click writes the server's values back and shows a dialog
        // instead of opening the site.
        row(main, 1).findViewById(R.id.ic_arrow).performClick();
        waitFor(() -> dialog(main) != null);
        assertEquals("학교 관리자에 의해 변경된 사용자 정보를 업데이트 했습니다.\n확인 후 이동하시기 바랍니다.",
                message(main));
        assertNull(shadowOf(main).getNextStartedActivity());
        ServiceUserData stored = new ServiceUserDao().getData(1001, 1102, 2);
        assertEquals("홍길동", stored.getMem_name());
        assertEquals(15, stored.getMem_bunho());
        // The double space is where a course name would go, since school 101 has an empty course
        // map.
        assertEquals(Arrays.asList("홍길동", "3학년  2반 15번"), shown(row(main, 1)).subList(0, 2));

        dialog(main, R.id.dialog_btn_confirm).performClick();
        // With the data now matching, the same click opens the site.
        row(main, 1).findViewById(R.id.ic_arrow).performClick();
        assertTrue(site(main).startsWith(SITE + key1("1001:1102:2") + "&key2="));

        row(main, 0).findViewById(R.id.ic_arrow).performClick();
        // The staff id is written back too. The test waits until the in-memory list no longer
        // holds the changed id, then checks storage.
        waitFor(() -> !"teacher99".equals(MyApplication.serviceUserList.get(0).getMem_id()));
        stored = new ServiceUserDao().getData(1002, 1101, 1);
        assertEquals("teacher01", stored.getMem_id());
        assertEquals("김교사", stored.getMem_name());
    }

    @Test
    public void unknownKeyOffersTheLoginForThatMember() throws Exception {
        // This member gets group 4, member 1103 and an autologin key the server never issued, and
        // is stored without logging in.
        ServiceUserData lecturer = staff(1002, "lecturer01", "");
        lecturer.setMem_grp(4);
        lecturer.setMem_num(1103);
        lecturer.setAutologin_key("made-up-key");
        store(lecturer);
        MainActivity main = start();

        row(main, 0).findViewById(R.id.ic_arrow).performClick();
        waitFor(() -> dialog(main) != null);
        assertEquals("사용자 인증 정보가 만료되었습니다.\n사용자를 다시 등록하시겠습니까?", message(main));
        dialog(main, R.id.dialog_btn_confirm).performClick();

        Intent login = started(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1002, ((ServiceData) login.getSerializableExtra("serviceData")).getNum());
        ServiceUserData member = (ServiceUserData) login.getSerializableExtra("serviceUserData");
        // The LoginActivity extra carries the same record as the first listed member, so the new
        // login can replace it.
        assertEquals(MyApplication.serviceUserList.get(0).getNum(), member.getNum());
        assertEquals(4, member.getMem_grp());
    }

    @Test
    public void expiredKeyDialogWithoutReturnTypeStillCarriesTheSchool() {
        MainActivity main = start();
        Bundle args = new Bundle();
        args.putString("dialog_type", "no_autologin_key");
        args.putString("dialog_message", "");
        args.putInt("cus_num", 101);
        // The dialog is opened directly, with a no_autologin_key type, no return type and only a
        // school number. Confirming must still pass school 101 on in serviceData.
        main.showDialog(null, args);
        dialog(main, R.id.dialog_btn_confirm).performClick();
        assertEquals(101, ((ServiceData) started(main).getSerializableExtra("serviceData")).getCus_num());
    }

    @Test
    public void failuresAreShownAsDialogs() throws Exception {
        add(staff(1001, "teacher01", ""), "teach1234");
        // School 999 is stored here, because store() only creates schools 101 and 102.
        new CustomerDao().add(new CustomerData(999, "가상학교", 9, "제주", "", new LinkedHashMap<>(), 6, 4, 30, new ArrayList<>()));
        ServiceUserData unknown = staff(1001, "ghost", "");
        unknown.setCus_num(999);
        unknown.setMem_num(9999);
        store(unknown);
        MainActivity main = start();

        // Child 2 is expected to be school 999's header. No registrable service comes back for it,
        // so the add click ends in a dialog.
        list(main).getChildAt(2).findViewById(R.id.btn_add).performClick();
        waitFor(() -> dialog(main) != null);
        assertEquals("등록 가능한 서비스가 없습니다.", message(main));
        dialog(main, R.id.dialog_btn_confirm).performClick();
        waitFor(() -> dialog(main) == null);

        setOnline(false);
        // Offline, the site click shows the connection dialog and starts nothing.
        row(main, 0).findViewById(R.id.ic_arrow).performClick();
        waitFor(() -> true);
        assertEquals("인터넷에 연결할 수 없습니다.\n네트워크 연결 상태를 확인 후 이용하세요.", message(main));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static ServiceUserData staff(int service, String id, String hint) {
        // The school is 100 plus the thousands digit, and the group is always 1. A number ending
        // in 001 gets service code 1 and the first service name; any other gets code 2. For
        // example, 1002 gives school 101, code 2, group 1.
        return new ServiceUserData(0, 100 + service / 1000, service, 0, service % 1000 == 1 ? 1 : 2,
                service % 1000 == 1 ? "가정통신문" : "학교알림", 1, "", id, "", 0, 0, 0, 0, hint);
    }

    private static ServiceUserData student(int service, String name, int grade, int course, int cls, int bunho) {
        // The student is always on code 1 in group 2, and 2001 gives school 102.
        return new ServiceUserData(0, 100 + service / 1000, service, 0, 1, "가정통신문", 2, "", "", name, grade, course, cls, bunho, "");
    }

    /** Logs in as LoginActivity does and stores the school and the member as its addUser does. */
    private static void add(ServiceUserData user, String password) throws Exception {
        login(user, password);
        store(user);
    }

    /**
     * Fills the login form and writes the answer's member number and autologin key back into user,
     * where store() later saves them.
     */
    private static void login(ServiceUserData user, String password) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("method", "login");
        form.put("autologin_key", "");
        form.put("login_user_grp", Integer.toString(user.getMem_grp()));
        form.put("service_num", Integer.toString(user.getService_num()));
        form.put("cus_num", Integer.toString(user.getCus_num()));
        form.put("login_id", user.getMem_id());
        form.put("login_stu_name", user.getMem_name());
        // The password is URL-encoded here, before MyApplication.send encodes the form as a whole.
        form.put("login_passwd", URLEncoder.encode(password, "UTF-8"));
        // Zero fields go out empty, so a staff login sends all four student fields empty.
        form.put("login_stu_grade", user.getMem_grade() > 0 ? Integer.toString(user.getMem_grade()) : "");
        form.put("login_stu_course", user.getMem_course() > 0 ? Integer.toString(user.getMem_course()) : "");
        form.put("login_stu_class", user.getMem_class() > 0 ? Integer.toString(user.getMem_class()) : "");
        form.put("login_stu_bunho", user.getMem_bunho() > 0 ? Integer.toString(user.getMem_bunho()) : "");
        LoginUserData answer = new Gson().fromJson(request(form), LoginUserData.class);
        assertTrue(answer.getLoginOk());
        user.setMem_num(answer.getMem_num());
        user.setAutologin_key(answer.getAutologin_key());
    }

    private static void store(ServiceUserData user) {
        // Only schools 101 and 102 are created here. A member of any other school needs its
        // CustomerData stored beforehand.
        if (user.getCus_num() == 101) {
            new CustomerDao().add(new CustomerData(101, "한빛초등학교", 1, "서울", "https://hanbit-es.example/",
                    new LinkedHashMap<>(), 6, 4, 35, new ArrayList<>()));
        } else if (user.getCus_num() == 102) {
            LinkedHashMap<String, String> courses = new LinkedHashMap<>();
            courses.put("course_1", "인문계열");
            courses.put("course_2", "자연계열");
            // Class names are indexed by class number, and index 0 is empty. Class 1 and course_2
            // therefore read as "가반" and "자연계열" in the row text.
            new CustomerDao().add(new CustomerData(102, "한빛고등학교", 2, "부산", "https://hanbit-hs.example/",
                    courses, 3, 5, 40, new ArrayList<>(Arrays.asList("", "가", "나", "다"))));
        }
        assertTrue(new ServiceUserDao().add(user) > 0);
        // This reloads MyApplication.serviceUserList from storage, so start() and the later checks
        // see the new member.
        MyApplication.getServiceUserList();
    }

    private static String request(Map<String, String> form) {
        // The one-element array lets the callback hand its response back. waitFor returns once the
        // callback has set it.
        String[] answer = new String[1];
        MyApplication.send(1, 1, "https://www.app-service.example/app/spush", form, (code, status, response) -> answer[0] = response);
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    private static List<Integer> notices() {
        Map<String, String> form = new HashMap<>();
        form.put("method", "lists");
        form.put("mode", "");
        form.put("display_count", "20");
        // The app's current category list is sent, and the list request carries it.
        form.put("category_list", MyApplication.notiCategoryList);
        List<Integer> nums = new ArrayList<>();
        try {
            JSONArray rows = new JSONObject(request(form)).getJSONArray("lists");
            for (int i = 0; i < rows.length(); i++) nums.add(rows.getJSONObject(i).getInt("num"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return nums;
    }

    private static String key1(String memData) {
        // "1002:1101:1" is UTF-8 encoded to URL-safe Base64 without padding, as the site URL's
        // key1 must be.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(memData.getBytes(StandardCharsets.UTF_8));
    }

    private static ViewGroup list(MainActivity main) {
        return main.findViewById(R.id.service_box_list);
    }

    /** The member rows of the list, in order, without the school headers. */
    private static View row(MainActivity main, int index) {
        ViewGroup list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            // index counts down only on member rows, those with a service_code_ view. So row(main,
            // 1) is the second member row, with school headers skipped.
            if (list.getChildAt(i).findViewById(R.id.service_code_) != null && index-- == 0) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + index);
    }

    private static List<String> shown(View view) {
        List<String> texts = new ArrayList<>();
        // The walk is depth-first in child order. Hidden subtrees and empty texts add nothing.
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private static Intent started(MainActivity main) {
        // The started intent is waited for and then consumed, so each call takes the next
        // activity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static String site(MainActivity main) {
        Intent intent = started(main);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }
}
