package kr.telsaro.school;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start in its host: launches the manifest's launcher intent under Robolectric with the
 * server stand-in running and the device online, lets the main looper settle, and prints the texts
 * the screen shows. Run by the README's start command; it asserts nothing, so the test run leaves
 * it out.
 */
public class AppStart extends AppTest {

    @Test
    public void launch() throws Exception {
        Intent launch = MyApplication.context.getPackageManager().getLaunchIntentForPackage(MyApplication.context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        SwipeRefreshLayout notices = activity.findViewById(R.id.refresh_layout);
        waitFor(() -> !notices.isRefreshing());

        System.out.println("== screen ==");
        print(activity.getWindow().getDecorView());
        DialogFragment dialog = dialog((FragmentActivity) activity);
        if (dialog != null && dialog.getDialog() != null) {
            System.out.println("== dialog ==");
            print(dialog.getDialog().getWindow().getDecorView());
        }
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
