/*
 * Provides static helpers shared across the app: dp conversion, device strings, class-label and
 * course-name lookups, opening URLs, toasts, and a blocking loading dialog. showLoadingDialog
 * creates that dialog and hideLoadingDialog dismisses it. Callers keep the returned Dialog and
 * pass it back to hide it.
 */
package kr.telsaro.school;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MyUtils {

    private static final String TAG = "MyUtils";

    /**
     * dp => px
     */
    public static int dpToPx(Context context, int dp) {
        // A null context yields -1 as a sentinel instead of a size.
        if(context == null) return -1;

        float density = context.getResources().getDisplayMetrics().density;
        // The result is truncated toward zero; for example, 10 dp at density 2.625 gives 26.25 and
        // returns 26.
        return (int) (dp * density);
    }

    /**
     * android version 가져오기
     */
    public static String getDeviceVersionRelease() {
        // The release is prefixed with 'android:', so release 13 becomes 'android:13'.
        return "android:" + Build.VERSION.RELEASE;
    }

    /**
     * android device_model 가져오기
     */
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * 수업 반 정보 가져오기
     */
    public static ArrayList<String> getClassNameList(int course_cnt, ArrayList<String> className_list) {
        ArrayList<String> cn_list = new ArrayList<>();
        // Slot 0 is a placeholder so that class number i sits at index i.
        cn_list.add(0, "");

        // Names are read from index 1 upward, so className_list entry 0 is never used. A
        // course_cnt of 0 or less returns only the placeholder.
        int className_max_index = className_list.size() - 1;

        for(int i = 1; i <= course_cnt; i++) {
            String classNameText = "";
            // Past the supplied names, the number itself is used: course_cnt 3 with the list ["",
            // "A"] gives ["", "A반", "2반", "3반"].
            if(i <= className_max_index) {
                classNameText += className_list.get(i);
            } else {
                classNameText += i;
            }
            classNameText += "반";

            cn_list.add(i, classNameText);
        }

        return cn_list;
    }

    /**
     * 과정 이름 가져오기
     */
    public static String getCourseName(int cnum, LinkedHashMap<String, String> courses_linkedhashmap) {
        if(cnum < 1) {
            return "";
        }

        if(courses_linkedhashmap == null || courses_linkedhashmap.isEmpty()) {
            return "";
        }

        // Courses are keyed as 'course_<n>', so cnum 4 looks up 'course_4'. Every miss returns an
        // empty string rather than null.
        String cnum_key = "course_" + cnum;
        if(courses_linkedhashmap.containsKey(cnum_key)) {
            return courses_linkedhashmap.get(cnum_key);
        }

        return "";
    }

    /**
     * 사이트 열기
     */
    public static boolean goSite(Context context, String siteUrl, Boolean isInApp) {
        // context must be an Activity, because both branches cast it for
        // overridePendingTransition.
        if(isInApp) {
            // In-app mode opens WebViewActivity, passing the URL as the 'url' extra, with no
            // transition animation.
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("url", siteUrl);
            context.startActivity(intent); // 액티비티 띄우기
            ((Activity)context).overridePendingTransition(0, 0);

            return true;
        } else {
            // If no app can handle ACTION_VIEW, startActivity throws and a toast is shown instead.
            try {
                Uri uri = Uri.parse(siteUrl);
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                ((Activity)context).overridePendingTransition(0, 0);

                return true;
            } catch(Exception e) {
                showToast(context, "외부 브라우저 앱을 호출할 수 없습니다.", Toast.LENGTH_SHORT);
            }
        }

        // The result is true on every path, including after the toast.
        return true;
    }

    /**
     * showToast
     */
    public static void showToast(Context context, String msg, int toastStyle) {
        try {
            // Failures while building or showing the toast are logged and not rethrown.
            Toast.makeText(context, msg, toastStyle).show();
        } catch(Exception e) {
            println("showToast() 오류 : " + msg + "\n" + e);
        }
    }

    /**
     * showLoadingDialog
     */
    public static Dialog showLoadingDialog(Context context) {
        println("showLoadingDialog()");

        // context가 Activity 의 instance 인 경우에만 호출됨 (팝업 에러 방지)
        if(!(context instanceof Activity)) {
            println("showLoadingDialog() : Context must be an instance of Activity");
            // Callers must handle a null return.
            return null;
        }

        final Dialog dialog = new Dialog(context);

        dialog.setContentView(R.layout.loading_dialog_layout);

        Window window = dialog.getWindow();
        if(window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Back presses and outside taps do not close it; it closes through hideLoadingDialog or a
        // direct dismiss.
        dialog.setCancelable(false);

        // message
        TextView dialogMessageTextView = dialog.findViewById(R.id.loading_dialog_message);
        if(dialogMessageTextView != null) {
            dialogMessageTextView.setText("잠시만 기다리세요..");
        }

        // 액티비티 종료 중 dialog 출력 시 에러 발생 방지
        if(!((Activity)context).isFinishing()) dialog.show();

        // The dialog is returned even when it was not shown because the activity is finishing.
        // hideLoadingDialog then finds it not showing and does nothing.
        return dialog;
    }

    /**
     * hideLoadingDialog
     */
    public static void hideLoadingDialog(Dialog dialog) {
        println("hideLoadingDialog()");

        // Accepts null or an already dismissed dialog. Errors from dismiss are caught and logged.
        try {
            // dialog 가 null 인 경우 dialog.isShowing() 에서 에러 발생함, 예외처리
            if(dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch(Exception e) {
            println("hideLoadingDialog().error : " + e);
        }
    }

    // 로그 출력
    public static void println(String data) {
        // Forwards to the two-argument overload with this class's tag.
        MyUtils.println(TAG, data);
    }

    public static void println(String tag, String data) {
    }

}
