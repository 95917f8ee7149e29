package kr.telsaro.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Start, the four tabs, back through the tabs and the two-press exit, the privacy gate, no network. */
public class MainActivityTest extends AppTest {

    /**
     * The idle lets any work posted by the tab switch, such as a fragment transaction, run before
     * hidden states are read.
     */
    private static void click(MainActivity activity, int tab) {
        activity.navView.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(MainActivity activity) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each of the four fragments must be hidden exactly when it is not the shown one. For example,
     * shown = serviceFragment expects hidden flags true, false, true, true in array order.
     */
    private static void assertShown(MainActivity activity, Fragment shown, int tab) {
        for (Fragment f : new Fragment[]{activity.searchFragment, activity.serviceFragment, activity.notificationFragment, activity.settingFragment}) {
            assertEquals(f != shown, f.isHidden());
        }
        assertEquals(tab, activity.navView.getSelectedItemId());
    }

    @Test
    public void firstStartShowsSearchTabAndAsksPrivacyAgreement() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertFalse(MyApplication.deviceId.isEmpty());
        assertEquals(MyApplication.deviceId, MyApplication.pref.getString("device_id", ""));
        assertEquals(4, activity.navView.getMenu().size());
        assertShown(activity, activity.searchFragment, R.id.tab_search);

        // The privacy dialog must appear on first start and survive recreate. The test looks it up
        // again on the new activity rather than keeping the old reference.
        assertTrue(dialog(activity).getDialog().isShowing());
        activity = controller.recreate().get();
        DialogFragment privacy = dialog(activity);
        assertTrue(privacy.getDialog().isShowing());
        // Confirming stores the agreement and the current version code, then requests the
        // notification permission.
        privacy.requireView().findViewById(R.id.dialog_btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(dialog(activity));
        assertEquals("true", MyApplication.pref.getString("agree_privacy", ""));
        assertEquals(MyApplication.versionCode, MyApplication.pref.getInt("old_version_code", 0));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void privacyAgreementAskedAgainOnlyForNewerVersion() {
        // Stores an agreement made in the previous version code, so the gate sees a newer app and
        // asks again.
        agreed(MyApplication.versionCode - 1);
        MainActivity older = start();
        // Cancel closes the dialog without updating old_version_code and without requesting any
        // permission.
        dialog(older).requireView().findViewById(R.id.dialog_btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(older));
        assertEquals(MyApplication.versionCode - 1, MyApplication.pref.getInt("old_version_code", 0));
        assertNull(shadowOf(older).getLastRequestedPermission());

        agreed(MyApplication.versionCode);
        // With the current version code stored, no dialog appears at start.
        assertNull(dialog(start()));
    }

    @Test
    public void backReturnsToEarlierTabsThenExitsOnSecondPressWithinTwoSeconds() throws Exception {
        agreed(MyApplication.versionCode);
        MainActivity activity = start();
        click(activity, R.id.tab_service);
        click(activity, R.id.tab_notification);
        assertShown(activity, activity.notificationFragment, R.id.tab_notification);

        back(activity);
        assertShown(activity, activity.serviceFragment, R.id.tab_service);
        back(activity);
        assertShown(activity, activity.searchFragment, R.id.tab_search);

        // On the first tab, a first back press only shows the toast and does not finish.
        back(activity);
        assertEquals("'뒤로'버튼을 한 번 더 누르면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        // Sleeps past the two-second window, so the next press counts as a new first press. It
        // shows a second toast, and the activity does not finish.
        Thread.sleep(2100);
        back(activity);
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // This press comes within two seconds of the previous one, so the activity finishes.
        back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineRequestAnswersNoConnectionMessage() {
        // With the network taken away before start, the request made while starting ends in the
        // no-connection toast.
        setOnline(false);
        start();
        assertEquals("인터넷에 연결할 수 없습니다.\n네트워크 연결 상태를 확인 후 이용하세요.", ShadowToast.getTextOfLatestToast());
    }
}
