package kr.telsaro.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kr.telsaro.school.data.CustomerDao;
import kr.telsaro.school.data.CustomerData;
import kr.telsaro.school.data.NotiData;
import kr.telsaro.school.data.ServiceUserDao;
import kr.telsaro.school.data.ServiceUserData;
import kr.telsaro.school.notiView.NotiViewActivity;

/** Device registration (method=registration) and push: new token, pushed message, start from a notification. */
public class PushTest extends AppTest {

    private static void storeMember(int cusNum, int serviceNum, int serviceCode, String serviceName, int memNum) {
        new CustomerDao().add(new CustomerData(cusNum, "학교" + cusNum, 1, "서울", "", new LinkedHashMap<>(), 6, 6, 30, new ArrayList<>()));
        ServiceUserData user = new ServiceUserData();
        user.setCus_num(cusNum);
        user.setService_num(serviceNum);
        user.setService_code(serviceCode);
        user.setService_code_(serviceName);
        user.setMem_num(memNum);
        user.setMem_grp(2);
        new ServiceUserDao().add(user);
        // Called after both adds, so the list MyApplication builds includes the rows just stored.
        MyApplication.getServiceUserList();
    }

    private static ViewGroup noticeRows(MainActivity activity) {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh_layout);
        // Counting rows while the refresh still runs could see an old or empty list.
        waitFor(() -> !refresh.isRefreshing());
        return activity.findViewById(R.id.noti_box_list);
    }

    @Test
    public void registrationRenamesStoredServicesAndShowsServerNotice() throws Exception {
        agreed(MyApplication.versionCode);
        storeMember(103, 3001, 4, "옛 알림", 3102);
        MainActivity activity = start();
        assertEquals(R.id.tab_service, activity.navView.getSelectedItemId());

        // Registration is triggered directly, and its answer opens a dialog carrying the server's
        // notice title and message.
        activity.setDeviceInfo();
        waitFor(() -> dialog(activity) != null);

        View notice = dialog(activity).requireView();
        assertEquals("새솔중학교 알림", text(notice, R.id.dialog_title));
        assertEquals("새솔중학교 알림 서비스가 새 학기부터 학교알림으로 바뀝니다.", text(notice, R.id.dialog_message));
        assertEquals("학교알림", new ServiceUserDao().getData(3001, 3102, 2).getService_code_());
        assertEquals("학교알림", MyApplication.getServiceName(3001));
    }

    @Test
    public void newTokenRegistersDeviceAndPushedMessageRefreshesNotices() {
        agreed(MyApplication.versionCode);
        storeMember(103, 3001, 4, "학교알림", 3102);
        MainActivity activity = start();
        // The member starts with no notice rows, so the later count of two comes from the pushed
        // message.
        assertEquals(0, noticeRows(activity).getChildCount());

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // awaitRequest waits until Volley finishes the registration that onNewToken sends. After
        // that, the token is stored as old_push_device_token and the server notice dialog is up.
        awaitRequest(() -> service.onNewToken("token-1"));
        assertEquals("token-1", MyApplication.pref.getString("old_push_device_token", ""));
        assertEquals("새솔중학교 알림", text(dialog(activity).requireView(), R.id.dialog_title));

        Bundle data = new Bundle();
        data.putString("message_id", "msg-0040");
        // Receives a data-only message carrying a message_id. After one idle it shows the arrival
        // toast, and the notices list reloads to two rows.
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("새로운 알림이 도착하였습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, noticeRows(activity).getChildCount());
    }

    @Test
    public void startFromNotificationOpensNoticesTabAndThatNotice() {
        storeMember(101, 1001, 1, "가정통신문", 1102);
        awaitRequest(MyApplication::setDeviceInfo);

        // A launch intent carrying message_id, as a notification tap delivers it, must select the
        // notices tab and then open that notice. This test expects num 46 for this id.
        Intent launch = new Intent(MyApplication.context, MainActivity.class).putExtra("message_id", "msg-0046");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        assertEquals(R.id.tab_notification, activity.navView.getSelectedItemId());
        assertTrue(activity.notificationFragment.isVisible());

        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(NotiViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(46, ((NotiData) opened.getSerializableExtra("notiData")).getNum());
        // notiViewMsgId is expected to be empty once the notice has been opened.
        assertEquals("", MyApplication.notiViewMsgId);

        activity.navView.findViewById(R.id.tab_search).performClick();
        // A second notification reaches the running activity through onNewIntent. Even after the
        // switch to the search tab, it selects notices again and opens notice 45.
        controller.pause().newIntent(new Intent(launch).putExtra("message_id", "msg-0045")).resume();
        assertEquals(R.id.tab_notification, activity.navView.getSelectedItemId());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(45, ((NotiData) shadowOf(activity).getNextStartedActivity().getSerializableExtra("notiData")).getNum());
    }
}
