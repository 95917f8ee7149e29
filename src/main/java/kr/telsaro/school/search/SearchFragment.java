/*
 * Runs the school search tab: the user types a school name, a tap on the search button checks that
 * it has at least three characters, then posts it to the service endpoint and shows a loading
 * dialog until the reply arrives. A successful reply is parsed into SearchSchoolData, grouped by
 * area and school name, and drawn as one flat list in which each school header row is followed by
 * its service rows. Tapping a service row opens LoginActivity through a launcher registered in
 * onCreate. If the login result asks for the service tab, the fragment switches the host
 * MainActivity to that tab. Callbacks use the context and listener fields, which are cleared in
 * onDetach, so late replies are dropped.
 */
package kr.telsaro.school.search;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kr.telsaro.school.AppConstants;
import kr.telsaro.school.MainActivity;
import kr.telsaro.school.MyApplication;
import kr.telsaro.school.MyUtils;
import kr.telsaro.school.R;
import kr.telsaro.school.data.SearchSchoolData;
import kr.telsaro.school.data.ServiceData;
import kr.telsaro.school.login.LoginActivity;

public class SearchFragment extends Fragment {
    private static final String TAG = "SearchFragment";

    /**
     * Host activity, set only when the attached context is a MainActivity; every dialog in this
     * fragment is shown through it, and it is nulled again in onDetach.
     */
    private MainActivity listener;
    private Context context;
    private View rootView;

    private LinearLayout layoutEmpty, layoutList;

    private EditText editTextSchName;
    /**
     * Text read from the search box on the most recent button tap; validation and the request both
     * use this value.
     */
    private String sch_name;

    /**
     * Working group buffer shared by setSchoolList: it is replaced once per group while grouping
     * and reassigned per key while rendering, so row listeners take their own reference through
     * OnClickListenerService instead of reading this field later.
     */
    private ArrayList<ServiceData> list;

    /**
     * Created once in onCreate; each service row tap launches LoginActivity through it, and the
     * result goes to loginActivityResult.
     */
    private ActivityResultLauncher<Intent> loginActivityLauncher;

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

        // Clearing context here is what lets processResponse in searchSchool detect a reply that
        // arrives after the fragment has left and return early.
        if(this.context != null) {

            this.context = null;
            this.listener = null;
            this.rootView = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launcher is registered in onCreate because registerForActivityResult must be called
        // before the fragment reaches the started state.
        super.onCreate(savedInstanceState);

        // 로그인 화면의 결과 처리
        loginActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            loginActivityResult(result.getResultCode(), result.getData());
        });

        println("onCreate()");
    }

    @Override
    public void onResume() {
        super.onResume();
        println("onResume()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        println("onCreateView()");

        rootView = inflater.inflate(R.layout.fragment_tab_search, container, false);

        layoutEmpty = rootView.findViewById(R.id.search_box_empty);
        layoutList = rootView.findViewById(R.id.search_box_list);

        // A freshly created view shows the empty-state box, and the list stays hidden until a
        // search succeeds.
        setLayoutType(0);

        initUI();

        return rootView;
    }

    /**
     * Acts only on RESULT_OK with a non-null intent; any other result, or a change_tab extra other
     * than "serviceFragment", leaves the current tab unchanged.
     */
    private void loginActivityResult(int result, Intent intent) {
        println("loginActivityResult() : " + result);

        if(result == Activity.RESULT_OK && intent != null) {
            String change_tab = "";

            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    change_tab = extras.getString("change_tab");
                }
            } catch(Exception e) {

            }

            // getString returns null when the extras lack the change_tab key, so the null check
            // comes before equals.
            if(change_tab != null && change_tab.equals("serviceFragment")) {
                Activity activity = getActivity();
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).changeTab(AppConstants.SERVICE_FRAGMENT, true);
                }
            }
        }
    }

    private void initUI() {
        TextView actionbar_title = rootView.findViewById(R.id.action_bar_title);
        actionbar_title.setText(R.string.tab_search);

        editTextSchName = rootView.findViewById(R.id.sch_name);
        Button button = rootView.findViewById(R.id.btn_search);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Earlier results are hidden at the start of every tap, so a failed validation or
                // a failed request leaves the empty-state box showing.
                setLayoutType(0);

                sch_name = editTextSchName.getText().toString();

                Bundle args = new Bundle();
                args.putString("dialog_title", "알림");

                String dialog_message = "";
                // An empty box gets one message and a length of one or two gets the other; for
                // example "ab" (length 2) stops here, while "abc" passes on to the search.
                if(sch_name.isEmpty()) {
                    dialog_message = "학교명을 입력하세요.";
                } else if(sch_name.length() < 3) {
                    dialog_message = "학교명을 3자 이상 입력하세요.";
                }

                // A non-empty message means validation failed, so the dialog is shown and no
                // request is sent.
                if(!dialog_message.isEmpty()) {
                    args.putString("dialog_message", dialog_message);
                    args.putString("dialog_type", "");

                    listener.showDialog(SearchFragment.this, args);
                    return;
                }

                // Focus is cleared and the soft keyboard hidden before the request, so the
                // keyboard does not cover the loading dialog or the results.
                editTextSchName.clearFocus();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextSchName.getWindowToken(), 0);

                searchSchool(sch_name);
            }
        });
    }

    /**
     * Posts a "search" request under the REQ_SEARCH_SCHOOL code. The reply is handled in
     * processResponse, which always hides the loading dialog first, whatever the outcome.
     */
    private void searchSchool(String sch_name) {
        Map<String, String> params = new HashMap<>();
        params.put("method", "search");
        params.put("sch_name", sch_name);
        // The customer and service numbers go out empty because this request searches by name
        // only.
        params.put("cus_num", "");
        params.put("service_num", "");

        Dialog dialog = MyUtils.showLoadingDialog(getActivity());

        MyApplication.send(AppConstants.REQ_SEARCH_SCHOOL, Request.Method.POST, "https://www.app-service.example/app/spush", params, new MyApplication.OnResponseListener() {
            @Override
            public void processResponse(int requestCode, int responseCode, String response) {
                MyUtils.hideLoadingDialog(dialog);
                // A null context means onDetach has run, so the view must not be touched; the
                // dialog has already been hidden on the line above.
                if(context == null) return;

                if(responseCode == 200) {
                    Gson gson = new Gson();
                    SearchSchoolData data = gson.fromJson(response, SearchSchoolData.class);
                    String message = data.getErrors().getMessage();

                    // With HTTP 200 the server can still report an error as a non-empty
                    // errors.message; that text is shown and the current list is left as it is.
                    if(!message.isEmpty()) {
                        listener.showConfirmDialog(SearchFragment.this, "", message);
                        return;
                    }

                    setSchoolList(data);

                    setLayoutType(1);
                } else {
                    String message;

                    // When the response code is 0, the response string itself is used as the
                    // message, with newlines turned into <br /> to match the line breaks in the
                    // fallback message.
                    if(responseCode == 0) {
                        message = response.replace("\n", "<br />");
                    } else {
                        message = "학교 검색 중 오류가 발생하였습니다.<br />잠시 후 다시 시도해 보시기 바랍니다.";
                    }

                    listener.showConfirmDialog(SearchFragment.this,"", message);
                    return;
                }
            }
        });
    }

    /**
     * Type 0 shows the empty-state box and type 1 shows the result list; any other value leaves
     * visibility unchanged.
     */
    public void setLayoutType(int type) {
        if(type == 0) {
            layoutEmpty.setVisibility(View.VISIBLE);
            layoutList.setVisibility(View.GONE);
        } else if(type == 1) {
            layoutEmpty.setVisibility(View.GONE);
            layoutList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the result list from scratch. Entries are first gathered into groups keyed by area
     * and school name, then each key in sorted order gets one header view followed by one view per
     * service.
     */
    public void setSchoolList(SearchSchoolData data) {
        layoutList.removeAllViews();

        String map_key = "";
        String map_key_old = "";
        TreeMap<String, ArrayList<ServiceData>> items = new TreeMap<>();

        for(int i = 0; i < data.getList().size(); i++) {

            int cus_num = data.getList().get(i).getCus_num();
            int co_area = data.getList().get(i).getCo_area();
            int num = data.getList().get(i).getNum();
            String co_area_ = data.getList().get(i).getCo_area_();

            String co_name = data.getList().get(i).getCo_name();
            int co_div = data.getList().get(i).getCo_div();
            String homepage = data.getList().get(i).getHomepage();

            int service_code = data.getList().get(i).getService_code();
            String service_code_ = data.getList().get(i).getService_code_();
            LinkedHashMap<String, String> course_list = data.getList().get(i).getCourse_list();

            int max_grade = data.getList().get(i).getMax_grade();
            int max_class = data.getList().get(i).getMax_class();
            int max_bunho = data.getList().get(i).getMax_bunho();

            ArrayList<String> class_name_list = data.getList().get(i).getClass_name_list();
            ArrayList<Integer> login_grp_list = data.getList().get(i).getLogin_grp_list();

            // The area is zero-padded to three digits so that string order in the TreeMap follows
            // numeric area order; for example, area 7 and school name S give "007_S", which sorts
            // before "012_S".
            map_key = String.format("%03d", co_area) + "_" + co_name;

            // Grouping works on runs of consecutive entries: when the key changes, the finished
            // run is stored under the previous key and a new list is started. The key check on the
            // next line skips storing anything before the first entry.
            if(!map_key.equals(map_key_old)) {
                if(!map_key_old.isEmpty()){
                    items.put(map_key_old, list);
                }

                list = new ArrayList<>();
                map_key_old = map_key;
            }

            list.add(new ServiceData(i, cus_num, co_area, co_area_, co_name, homepage, co_div, num, service_code, service_code_, course_list, login_grp_list, max_grade, max_class, max_bunho, class_name_list));
        }

        // If the reply list is empty, map_key stays "", nothing is stored and nothing is drawn, so
        // layoutList stays empty after removeAllViews.
        if(!map_key.isEmpty()) {
            items.put(map_key, list);

            int index = 0;
            // TreeMap iterates its keys in ascending order, so schools appear sorted by padded
            // area code and then by name, whatever order the server used.
            for (Iterator<String> iter = items.keySet().iterator(); iter.hasNext(); ) {
                String key = iter.next();

                list = items.get(key);

                LayoutInflater layoutInflater = LayoutInflater.from(context);
                View schoolView = layoutInflater.inflate(R.layout.search_school_item, layoutList, false);

                View layout_split1 = schoolView.findViewById(R.id.layout_school_split1);
                View layout_split2 = schoolView.findViewById(R.id.layout_school_split2);

                // The first header shows the split1 separator and every later header shows split2
                // instead.
                if(index > 0) {
                    layout_split1.setVisibility(View.GONE);
                    layout_split2.setVisibility(View.VISIBLE);
                } else {
                    layout_split2.setVisibility(View.GONE);
                    layout_split1.setVisibility(View.VISIBLE);
                }

                layoutList.addView(schoolView);

                TextView txt_co_name = schoolView.findViewById(R.id.sch_co_name);
                // Every entry in a group has the same area and name, so the header takes them from
                // the first entry, with the area name in smaller grey text.
                txt_co_name.setText(Html.fromHtml("<span style=\"color:#858585;\"><small>" + list.get(0).getCo_area_() + "</small></span> " + list.get(0).getCo_name()));

                for(int j = 0; j < list.size(); j++) {
                    LayoutInflater service_inflater = LayoutInflater.from(context);
                    // Service rows are added directly to layoutList right after their header, giving
                    // one flat list.
                    View service_view = service_inflater.inflate(R.layout.search_service_item, layoutList, false);

                    layoutList.addView(service_view);

                    TextView txt_service_code_ = service_view.findViewById(R.id.service_code_);
                    txt_service_code_.setText(list.get(j).getService_code_());

                    // The group list and the row's own entry are passed into the constructor here,
                    // because the list field is reassigned on the next key and a plain inner
                    // listener would read whichever group was built last.
                    service_view.setOnClickListener(new OnClickListenerService(list, list.get(j)) {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            intent.putExtra("serviceData", serviceData);
                            intent.putExtra("serviceList", serviceList);

                            Activity activity = getActivity();

                            if (activity instanceof MainActivity) {
                                // Animations are turned off both by the intent flag and by
                                // overridePendingTransition(0, 0), which is applied only when the
                                // host is a MainActivity.
                                activity.overridePendingTransition(0, 0);
                            }

                            loginActivityLauncher.launch(intent);
                        }
                    });
                }

                index++;
            }
        }
    }

    public void println(String data) {
        MyUtils.println(TAG, data);
    }

    /**
     * Abstract click listener that holds the service list and the selected entry from the moment
     * it is created; subclasses supply onClick and read both fields from it.
     */
    public abstract class OnClickListenerService implements View.OnClickListener {
        protected ArrayList<ServiceData> serviceList;
        protected ServiceData serviceData;

        public OnClickListenerService(ArrayList<ServiceData> serviceList, ServiceData serviceData) {
            this.serviceList = serviceList;
            this.serviceData = serviceData;
        }
    }

}
