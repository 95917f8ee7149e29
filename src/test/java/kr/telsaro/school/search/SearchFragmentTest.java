/*
 * Drives MainActivity's search tab under Robolectric through the AppTest helpers. Each test types
 * a school name into sch_name, clicks btn_search and reads search_box_list back with rows(), which
 * gives one string per child. School headers and service rows therefore come out interleaved in
 * list order. The tests cover grouping by school, the hand-off to LoginActivity, the name checks,
 * offline use, and an answer that arrives after the tab is removed. startApp must run before each
 * test so that main and list are set.
 */
package kr.telsaro.school.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import kr.telsaro.school.AppTest;
import kr.telsaro.school.MainActivity;
import kr.telsaro.school.MyApplication;
import kr.telsaro.school.R;
import kr.telsaro.school.data.ServiceData;
import kr.telsaro.school.login.LoginActivity;

/** The search tab: name checks, method=search, rows grouped by school, a service row opens LoginActivity. */
public class SearchFragmentTest extends AppTest {
    private MainActivity main;
    private LinearLayout list;

    @Before
    public void startApp() {
        // agreed is called with the running version code before start(), so the activity comes up
        // with that agreement already recorded.
        agreed(MyApplication.versionCode);
        main = start();
        // The same LinearLayout is reused by every search in a test, so later reads through this
        // field see whatever the latest search left in it.
        list = main.findViewById(R.id.search_box_list);
    }

    @Test
    public void searchGroupsServicesBySchoolAndARowOpensLogin() {
        search("등학교");
        // The answer arrives asynchronously, so rows are read only once the list is shown.
        waitFor(() -> list.isShown());
        assertEquals(List.of("서울 한빛초등학교", "가정통신문", "학교알림", "부산 한빛고등학교", "가정통신문", "방과후학교"), rows());

        // Child 5 is the last service row: 0 and 3 are school headers, 1–2 and 4–5 are their
        // services. Clicking a service row starts LoginActivity.
        list.getChildAt(5).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        // serviceData is the clicked service, while serviceList carries every service of the same
        // school in list order, here 2001 then 2002.
        assertEquals(2002, ((ServiceData) started.getSerializableExtra("serviceData")).getNum());
        List<Integer> group = new ArrayList<>();
        for (Object s : (ArrayList<?>) started.getSerializableExtra("serviceList")) group.add(((ServiceData) s).getNum());
        assertEquals(List.of(2001, 2002), group);
    }

    @Test
    public void nameChecksServerAnswersAndNetworkErrors() {
        // An empty name is refused with a dialog, read through its dialog_message view.
        search("");
        assertEquals("학교명을 입력하세요.", takeDialog(main, R.id.dialog_message));

        search("새솔중");
        waitFor(() -> list.isShown());
        assertEquals(List.of("대구 새솔중학교", "학교알림"), rows());

        // Two characters are refused, while three ("새솔중") were accepted above. The list shown by
        // the previous search is hidden again.
        search("새솔");
        assertFalse(list.isShown());
        assertEquals("학교명을 3자 이상 입력하세요.", takeDialog(main, R.id.dialog_message));

        search("없는학교");
        waitFor(() -> list.isShown());
        // A name with no match still shows the list, with no children.
        assertEquals(List.of(), rows());

        // Offline, the search ends in the connection dialog and the list that the last search
        // showed is hidden.
        setOnline(false);
        search("등학교");
        assertEquals("인터넷에 연결할 수 없습니다.\n네트워크 연결 상태를 확인 후 이용하세요.", takeDialog(main, R.id.dialog_message));
        assertFalse(list.isShown());
    }

    @Test
    public void answerArrivingAfterTheTabIsRemovedIsDropped() {
        // The tab is removed with commitNow right after the click, inside the awaitRequest block,
        // so the answer comes back with no fragment attached and must not open a dialog.
        awaitRequest(() -> {
            search("등학교");
            main.getSupportFragmentManager().beginTransaction().remove(main.searchFragment).commitNow();
        });
        assertNull(dialog(main));
    }

    /**
     * Each call replaces the whole text of the name field before clicking search.
     */
    private void search(String name) {
        ((EditText) main.findViewById(R.id.sch_name)).setText(name);
        main.findViewById(R.id.btn_search).performClick();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Headers are plain TextViews, and service rows are layouts whose sch_co_name view
            // holds the text. A row with neither would give null here and throw.
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.sch_co_name);
            rows.add(text.getText().toString());
        }
        return rows;
    }
}
