/*
 * Runs the settings tab: it shows the app version, opens the service's intro, rules, privacy and
 * FAQ pages, and manages three push-category switches named sys, sch and ser. The switches start
 * out from the comma-separated MyApplication.notiCategoryList. Any change rebuilds that list,
 * stores it through MyApplication and posts it to the server with the device id.
 * checkPushHasPermission shows the system push permission as ON or OFF and disables the switches
 * while it is off. It also resends the categories whenever the permission differs from the value
 * last seen, which is captured in onCreate and updated after each resend.
 */
package kr.telsaro.school.setting;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import kr.telsaro.school.MainActivity;
import kr.telsaro.school.MyApplication;
import kr.telsaro.school.MyUtils;
import kr.telsaro.school.R;
import kr.telsaro.school.data.CategoryData;

public class SettingFragment extends Fragment {
    private static final String TAG = "SettingFragment";

    private MainActivity listener;
    private Context context;
    private View rootView;

    /**
     * Last known value of MyApplication.pushHasPermission; it is set in onCreate and refreshed
     * only after a change has been sent through updateCategory.
     */
    private boolean oldPushHasPermission;

    private TextView tvPush, tvPushOff;
    private Switch swPushSys, swPushSch, swPushSer;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        println("onAttach()");

        this.context = context;

        if (context instanceof MainActivity) {
            listener = (MainActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // With context nulled, processResponse in updateCategory returns early for replies that
        // arrive after detach.
        if(this.context != null) {

            this.context = null;
            this.listener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        println("onResume() : " + isVisible());

        // getPushHasPermission is called, and its return value ignored, before
        // checkPushHasPermission reads the static pushHasPermission field. Returning from the
        // system settings screen therefore updates the ON/OFF state.
        MyApplication.getPushHasPermission();
        checkPushHasPermission();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Taking the snapshot before onCreateView means that the checkPushHasPermission call in
        // initUI only resends categories if the permission changed in between.
        oldPushHasPermission = MyApplication.pushHasPermission;

        println("onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        println("onCreateView()");

        rootView = inflater.inflate(R.layout.fragment_tab_setting, container, false);

        initUI();

        return rootView;
    }

    private void initUI() {
        TextView actionbar_title = rootView.findViewById(R.id.action_bar_title);
        actionbar_title.setText(R.string.tab_setting);

        TextView tv_version = rootView.findViewById(R.id.tv_version);
        tv_version.setText(MyApplication.versionName);

        LinearLayout layout_intro = rootView.findViewById(R.id.layout_intro);
        layout_intro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyUtils.goSite(context, "https://www.app-service.example/", true);
            }
        });

        LinearLayout layout_rules = rootView.findViewById(R.id.layout_rules);
        layout_rules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyUtils.goSite(context, "https://www.app-service.example/support/rules/service/vm/app", true);
            }
        });

        LinearLayout layout_privacy = rootView.findViewById(R.id.layout_privacy);
        layout_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyUtils.goSite(context, "https://www.app-service.example/support/rules/privacy/vm/app", true);
            }
        });

        LinearLayout layout_faq = rootView.findViewById(R.id.layout_faq);
        layout_faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyUtils.goSite(context, "https://www.app-service.example/support/faq/main/vm/app", true);
            }
        });

        LinearLayout layout_log = rootView.findViewById(R.id.layout_log);
        // The log row starts hidden, so its listener, which shows MyApplication.logData in a
        // confirm dialog, only runs if the row is made visible elsewhere.
        layout_log.setVisibility(View.GONE);
        layout_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showConfirmDialog(SettingFragment.this, "Log data ..", MyApplication.logData, "log");
            }
        });

        // Commas are added at both ends so that each category can be matched as a whole item. For
        // example, "sys,ser" becomes ",sys,ser,", which contains ",sys," and ",ser," but not
        // ",sch,"; an empty list becomes ",," and turns all three switches off.
        String pushCategory = "," + MyApplication.notiCategoryList + ",";

        swPushSys = rootView.findViewById(R.id.sw_push_sys);
        if(!pushCategory.contains(",sys,")) {
            swPushSys.setChecked(false);
        } else {
            swPushSys.setChecked(true);
        }
        // Each listener is attached only after the initial setChecked, so filling in the saved
        // state does not trigger updateCategory or a network request.
        swPushSys.setOnCheckedChangeListener(new swPushSysListener());

        swPushSch = rootView.findViewById(R.id.sw_push_sch);
        if(!pushCategory.contains(",sch,")) {
            swPushSch.setChecked(false);
        } else {
            swPushSch.setChecked(true);
        }
        swPushSch.setOnCheckedChangeListener(new swPushSchListener());

        swPushSer = rootView.findViewById(R.id.sw_push_ser);
        if(!pushCategory.contains(",ser,")) {
            swPushSer.setChecked(false);
        } else {
            swPushSer.setChecked(true);
        }
        swPushSer.setOnCheckedChangeListener(new swPushSerListener());

        tvPush = rootView.findViewById(R.id.tv_push);
        tvPushOff = rootView.findViewById(R.id.tv_push_off);
        tvPushOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the system app-details screen for this package, where the user can turn
                // push permission back on. NEW_TASK is added to the intent before it is started.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:" + context.getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        checkPushHasPermission();
    }

    // 푸시 설정 권한 인식
    private void checkPushHasPermission() {
        // Push 사용 여부(푸시 수신 동의 여부)
        if(MyApplication.pushHasPermission) {
            tvPush.setText("ON");
        } else {
            tvPush.setText("OFF");
        }

        // While permission is off, the explanation row is shown and all three switches are
        // disabled, so no category change can be sent until permission returns.
        if(!MyApplication.pushHasPermission) {
            tvPushOff.setVisibility(View.VISIBLE);
            swPushSys.setEnabled(false);
            swPushSch.setEnabled(false);
            swPushSer.setEnabled(false);
        } else {
            tvPushOff.setVisibility(View.GONE);
            swPushSys.setEnabled(true);
            swPushSch.setEnabled(true);
            swPushSer.setEnabled(true);
        }

        // A change in permission since the last check resends the current switch state once.
        // Updating the snapshot afterwards keeps later onResume calls from resending it again.
        if(oldPushHasPermission != MyApplication.pushHasPermission) {

            println("checkPushHasPermission() : " + oldPushHasPermission + " != " + MyApplication.pushHasPermission);

            updateCategory();
            oldPushHasPermission = MyApplication.pushHasPermission;
        }
    }

    /**
     * Each of the three switch listeners ignores the new checked value and calls updateCategory,
     * which reads all three switches, so it does not matter which one fired.
     */
    class swPushSysListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            updateCategory();
        }
    }

    class swPushSchListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            updateCategory();
        }
    }

    class swPushSerListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            updateCategory();
        }
    }

    // 푸시 카테고리 업데이트
    private void updateCategory() {
        // The list is built in the fixed order sys, sch, ser, with commas only between items. For
        // example, sys off with sch and ser on gives "sch,ser"; all three off gives "".
        String pushCategoryList = "";

        if(swPushSys.isChecked()) pushCategoryList += "sys";
        if(swPushSch.isChecked()) {
            if(!pushCategoryList.isEmpty()) pushCategoryList += ",";
            pushCategoryList += "sch";
        }
        if(swPushSer.isChecked()) {
            if(!pushCategoryList.isEmpty()) pushCategoryList += ",";
            pushCategoryList += "ser";
        }

        MyApplication.setNotiCategoryList(pushCategoryList);

        String device_id = MyApplication.deviceId;
        Map<String, String> params = new HashMap<>();
        params.put("method", "category");
        params.put("device_id", device_id);
        // The category list is read back from MyApplication after setNotiCategoryList rather than
        // from the local string.
        params.put("category_list", MyApplication.notiCategoryList);
        params.put("device_active", "1");

        Dialog loadingDialog = MyUtils.showLoadingDialog(getActivity());

        // A successful reply with an empty errors.message shows nothing; only errors produce a
        // dialog or a toast.
        MyApplication.send(101, Request.Method.POST, "https://www.app-service.example/app/spush", params, new MyApplication.OnResponseListener() {
            @Override
            public void processResponse(int requestCode, int responseCode, String response) {
                MyUtils.hideLoadingDialog(loadingDialog);
                // A null context means the fragment is detached, so neither the toast nor the
                // dialog is shown; the loading dialog has already been hidden.
                if(context == null) return;

                if(responseCode == 200) {
                    Gson gson = new Gson();
                    CategoryData data = gson.fromJson(response, CategoryData.class);
                    String message = data.getErrors().getMessage();

                    if(!message.isEmpty()) {
                        listener.showConfirmDialog(SettingFragment.this, "", message);
                        return;
                    }
                } else {

                    String message = "";

                    // A response code of 0 toasts the response text as it is; any other non-200
                    // code gets the fixed error message, which uses \n because a toast takes plain
                    // text.
                    if(responseCode == 0) {
                        message = response;
                    } else {
                        message = "설정 업데이트 중 오류가 발생하였습니다.\n잠시 후 다시 시도해 보시기 바랍니다.";
                    }

                    MyUtils.showToast(context, message, Toast.LENGTH_SHORT);

                    return;
                }
            }
        });
    }

    /**
     * Stores the switch's checked state as the in-app browser setting through
     * MyApplication.setUseInAppBrowser.
     */
    class swInAppBrowserListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            MyApplication.setUseInAppBrowser(b);
        }
    }

    public void println(String data) {
        MyUtils.println(TAG, data);
    }
}
