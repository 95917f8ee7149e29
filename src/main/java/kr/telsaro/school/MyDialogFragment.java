/*
 * Shows a dialog whose layout, title, message and result routing all come from the fragment's
 * argument Bundle. onCreateView reads the arguments, picks a layout by name from dialog_type,
 * fills in the title and message, and wires the buttons. The confirm button packs the stored ids
 * into a result Bundle and posts it through the FragmentManager of the host, which onAttach
 * captures as a MyDialogListener. The cancel button only dismisses. Arguments are read only in
 * onCreateView, so they must be set before the view is created.
 */
package kr.telsaro.school;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.Field;

/**
 * [ 다이얼로그 ]
 */
public class MyDialogFragment extends DialogFragment {

    // 태그
    private static final String TAG = "MyDialogFragment";
    /**
     * 다이얼로그 리스너
     */
    public interface DialogClickListener {
        void onYesClick();
        void onNoClick();
    }
    /**
     * 다이얼로그 매니저 전달 인터페이스
     */
    public interface MyDialogListener {
        /**
         * Implemented by the host activity. Confirm results are posted on the manager it returns,
         * so result listeners for the keys used below must be registered on that same manager.
         */
        FragmentManager getMyDialogFragmentManager();
    }

    // 멤버변수
    private Context context;
    /**
     * Null when the host does not implement MyDialogListener, in which case confirm only
     * dismisses.
     */
    private MyDialogListener listener;
    private String dialog_type;
    private String rtn_type;
    /**
     * These ids stay 0 unless the matching argument branch reads them. Each is echoed back only in
     * the result Bundle of that same case.
     */
    private int cus_num = 0;
    private int service_user_num = 0;
    private int service_num = 0;
    private int mem_num = 0;
    private int mem_grp = 0;

    /**
     * onAttach
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if(context instanceof Activity){
            println("context instanceof Activity : true");
        } else {
            println("context instanceof Activity : false");
        }

        // A host that does not implement MyDialogListener makes the cast throw. The exception is
        // swallowed and listener stays null.
        try {
            listener = (MyDialogListener) context;
        } catch (ClassCastException e) {
        }
    }

    /**
     * onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        println("onCreateView()");

        // 변수 선언
        dialog_type = "";
        String dialog_title = "";
        String dialog_message = "";

        // dialog_type, dialog_title, dialog_message 처리
        try {
            // 번들
            Bundle bundle = this.getArguments();
            if (bundle == null) {
                // Thrown only to skip the reads. The empty catch absorbs it, and dialog_type,
                // already reset to empty, falls to the 'confirm' default below.
                throw new Exception("bundle null");
            }

            dialog_type = bundle.getString("dialog_type");
            rtn_type = bundle.getString("rtn_type");
            dialog_title = bundle.getString("dialog_title");
            dialog_message = bundle.getString("dialog_message");

            // rtn_type is tested first, so a 'user_del' return reads member ids even if
            // dialog_type is 'no_autologin_key'. Only one of the two id sets is ever loaded.
            if ("user_del".equals(rtn_type)) {
                service_num = bundle.getInt("service_num");
                mem_num = bundle.getInt("mem_num");
                mem_grp = bundle.getInt("mem_grp");
            } else if (dialog_type.equals("no_autologin_key")) {
                cus_num = bundle.getInt("cus_num");
                service_user_num = bundle.getInt("service_user_num");
            }

        } catch (Exception e) {
        }

        // dialog_type 예외처리
        if(dialog_type == null || dialog_type.isEmpty()) {
            // An empty or absent type falls back to the plain confirm layout, which also means the
            // cancel button is not wired.
            dialog_type = "confirm";
        }

        // rtn_type 예외처리
        if(rtn_type == null) {
            // Made non-null so the equals calls on rtn_type in the click handler cannot throw.
            rtn_type = "";
        }

        // 레이아웃 리소스 가져오기 (fragment_dialog_ + dialog_type)
        int dialog_layout = 0;
        try {
            // Resolves R.layout.fragment_dialog_<type> by reflection; for example, type 'privacy'
            // looks up the field fragment_dialog_privacy. An unknown type leaves dialog_layout at
            // 0.
            Field field = R.layout.class.getField("fragment_dialog_" + dialog_type);
            dialog_layout = field.getInt(null);
        } catch (Exception e) {
        }
        // With no matching layout, no view is returned and no buttons are wired.
        if (dialog_layout < 1) return null;

        // requestFeature has to run before the dialog's content is set, which is why the window is
        // adjusted here, before the inflated view is returned.
        if(getDialog() != null && getDialog().getWindow() != null) {
            // 배경 색상 투명하게
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 타이틀 바 숨기기
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // view inflate
        View view = inflater.inflate(dialog_layout, container, false);

        // title
        TextView dialogTitleTextView = view.findViewById(R.id.dialog_title);
        // A layout may omit the title or message view. Missing views are skipped.
        if (dialogTitleTextView != null) {
            dialogTitleTextView.setText(dialog_title);
        }

        // message
        TextView dialogMessageTextView = view.findViewById(R.id.dialog_message);
        if (dialogMessageTextView != null) {
            // 'log' messages are shown as literal text. Every other type is parsed as HTML, with
            // tappable links.
            if(dialog_type.equals("log")) {
                dialogMessageTextView.setText(dialog_message);
            } else {
                dialogMessageTextView.setText(Html.fromHtml(dialog_message));
                dialogMessageTextView.setLinksClickable(true);
                dialogMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        // btn_confirm
        Button btn_confirm = view.findViewById(R.id.dialog_btn_confirm);
        // dialog_btn_confirm is used without a null check, so every fragment_dialog_* layout must
        // contain it.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                println("btn_confirm.setOnClickListener : " + dialog_type + ", " + rtn_type);
                if(listener != null){
                    FragmentManager fragmentManager = listener.getMyDialogFragmentManager();
                    // Branches are checked in order, so dialog_type takes precedence over
                    // rtn_type: a 'privacy' dialog with rtn_type 'user_del' posts to
                    // agreePrivacyDialogResult. A type matching no branch posts nothing and only
                    // dismisses.
                    if(fragmentManager != null) {
                        // fragment result로 값 전달
                        if (dialog_type.equals("use_tmp_pwd")) {
                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("dialog_type", dialog_type);
                            fragmentManager.setFragmentResult("useTmpPwdDialogResult", resultBundle);
                        } else if (dialog_type.equals("privacy")) {
                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("dialog_type", dialog_type);
                            fragmentManager.setFragmentResult("agreePrivacyDialogResult", resultBundle);
                        } else if (dialog_type.equals("no_autologin_key")) {
                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("dialog_type", dialog_type);
                            resultBundle.putString("rtn_type", rtn_type);
                            resultBundle.putInt("cus_num", cus_num);
                            resultBundle.putInt("service_user_num", service_user_num);
                            // 'user_add1' goes to notiViewActivityDialogResult. Any other
                            // rtn_type, including the empty default, goes to
                            // serviceFragmentDialogResult.
                            if (rtn_type.equals("user_add1")) {
                                fragmentManager.setFragmentResult("notiViewActivityDialogResult", resultBundle);
                            } else {
                                fragmentManager.setFragmentResult("serviceFragmentDialogResult", resultBundle);
                            }
                        } else if (rtn_type.equals("user_del")) {
                            // This shares serviceFragmentDialogResult with no_autologin_key. The
                            // Bundle carries dialog_type and rtn_type so the two cases can be told
                            // apart.
                            Bundle resultBundle = new Bundle();
                            resultBundle.putString("dialog_type", dialog_type);
                            resultBundle.putString("rtn_type", rtn_type);
                            resultBundle.putInt("service_num", service_num);
                            resultBundle.putInt("mem_num", mem_num);
                            resultBundle.putInt("mem_grp", mem_grp);
                            fragmentManager.setFragmentResult("serviceFragmentDialogResult", resultBundle);
                        }
                    }
                }

                // Dismissal happens whether or not a result was posted.
                if(getDialog() != null) getDialog().dismiss();
            }
        });

        // Plain confirm dialogs get no cancel handling. Other types wire the cancel button if
        // their layout has one.
        if(!dialog_type.equals("confirm")) {
            // btn_cancel
            Button btn_cancel = view.findViewById(R.id.dialog_btn_cancel);
            if(btn_cancel != null){
                btn_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel dismisses without posting any fragment result.
                        if(getDialog() != null) getDialog().dismiss();
                    }
                });
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        println("onResume()");
    }

    // 로그 출력
    public void println(String data) {
        // Logging goes through MyUtils with this class's tag.
        MyUtils.println(TAG, data);
    }
}
