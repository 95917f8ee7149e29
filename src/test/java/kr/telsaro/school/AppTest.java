package kr.telsaro.school;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.function.BooleanSupplier;

import stub.SpushServer;

/**
 * Base of the app's tests: the server stand-in runs, the device is online, and the main looper is
 * idled while the app waits for an answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServer() {
        SpushServer.start();
    }

    @Before
    public void goOnline() {
        setOnline(true);
    }

    /** Gives the active network INTERNET and VALIDATED, or takes both away. */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** Idles the main looper until done holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (i == 500) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Stores the privacy agreement as given in app version version. */
    public static void agreed(int version) {
        MyApplication.prefEditor.putString("agree_privacy", "true").putInt("old_version_code", version).commit();
        MyApplication.initOldVersionCode();
    }

    /** Starts MainActivity and returns it. */
    public static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts MainActivity with the agreement stored, opens the notices tab and idles until its first list came. */
    public static MainActivity startOnNoticesTab() {
        agreed(MyApplication.versionCode);
        MainActivity main = start();
        main.findViewById(R.id.tab_notification).performClick();
        SwipeRefreshLayout refresh = main.notificationFragment.requireView().findViewById(R.id.refresh_layout);
        waitFor(() -> !refresh.isRefreshing());
        return main;
    }

    /** Runs the request action and idles until Volley has delivered its answer. */
    public static void awaitRequest(Runnable action) {
        boolean[] finished = {false};
        RequestQueue.RequestEventListener listener = (request, event) -> finished[0] |= event == RequestQueue.RequestEvent.REQUEST_FINISHED;
        MyApplication.requestQueue.addRequestEventListener(listener);
        action.run();
        waitFor(() -> finished[0]);
        MyApplication.requestQueue.removeRequestEventListener(listener);
    }

    /** The text of the TextView id in parent, an Activity or a View. */
    public static String text(Object parent, int id) {
        View found = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) found).getText().toString();
    }

    /** The activity's MyDialogFragment, or null. */
    public static DialogFragment dialog(FragmentActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MyDialogFragment");
    }

    /** Idles the main looper once and returns the view id of the activity's MyDialogFragment. */
    public static View dialog(FragmentActivity activity, int id) {
        waitFor(() -> true);
        return ((MyDialogFragment) dialog(activity)).requireView().findViewById(id);
    }

    /** The message of the activity's MyDialogFragment, after one idle as in dialog(activity, id). */
    public static String message(FragmentActivity activity) {
        return ((TextView) dialog(activity, R.id.dialog_message)).getText().toString();
    }

    /** Waits for the activity's MyDialogFragment, reads the text of its view id, dismisses it and waits till it is gone. */
    public static String takeDialog(FragmentActivity activity, int id) {
        waitFor(() -> dialog(activity) != null);
        DialogFragment dialog = dialog(activity);
        String text = text(dialog.requireView(), id);
        dialog.dismiss();
        waitFor(() -> dialog(activity) == null);
        return text;
    }
}
