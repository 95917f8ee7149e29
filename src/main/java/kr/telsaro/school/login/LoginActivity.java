/*
 * Signs a user of one school service in and stores that user on the device. The screen is built
 * from a service and a list of services passed in the starting intent. Choosing a service tab
 * rebuilds the member-group tabs, and the member-group choice switches between a student form
 * (grade, optional course, class, number, name) and an ID form. The login button runs validation
 * and then a POST login request; on success the school and user records are written through the
 * DAOs and the activity finishes with a result. A temporary-password answer leads through a dialog
 * result to an OTP request and a web view for changing member data, while serviceData, selMemGrp
 * and the login_* values are shared across these steps.
 */
package kr.telsaro.school.login;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.telsaro.school.AppConstants;
import kr.telsaro.school.MyApplication;
import kr.telsaro.school.MyDialogFragment;
import kr.telsaro.school.MyUtils;
import kr.telsaro.school.R;
import kr.telsaro.school.WebViewActivity;
import kr.telsaro.school.data.CustomerDao;
import kr.telsaro.school.data.CustomerData;
import kr.telsaro.school.data.LoginUserData;
import kr.telsaro.school.data.OtpData;
import kr.telsaro.school.data.ServiceData;
import kr.telsaro.school.data.ServiceUserDao;
import kr.telsaro.school.data.ServiceUserData;

/**
 * Implements both dialog listener interfaces so StudentDialogFragment and MyDialogFragment can
 * call back into this activity, both for data and for selections.
 */
public class LoginActivity extends AppCompatActivity implements StudentDialogFragment.StudentDialogListener, MyDialogFragment.MyDialogListener {
    private static final String TAG = "LoginActivity";

    /**
     * Set to this activity in onCreate and used for toasts, dialogs, colors and drawables; it is
     * null before onCreate runs.
     */
    public Context context;
    private FragmentManager fragmentManager;

    private ActivityResultLauncher<Intent> memModifyWebViewActivityLauncher;

    /**
     * The currently selected service. The tab listener in setTabService replaces it, so every
     * later request, color and drawable lookup uses the tab shown at that moment.
     */
    private ServiceData serviceData;
    private ArrayList<ServiceData> serviceList;

    private ServiceUserData serviceUserData;
    /**
     * Member groups allowed by the current service, in tab order; tab position idx maps to
     * login_grp_list.get(idx).
     */
    private ArrayList<Integer> login_grp_list;
    private ArrayList<String> class_name_list;
    /**
     * Keys have the form course_N. An empty map hides the course field and skips its validation.
     */
    private LinkedHashMap<String, String> course_list;
    private CustomerData customerData;
    private LoginUserData loginUserData;

    private LinearLayout layout_student;
    private FrameLayout layout_teacher;

    private TabLayout tabMemGrp, tabService;
    /**
     * Filled from the form at validation time. login_pwd_hint holds the masked password only after
     * a successful login with the hint box checked.
     */
    private String login_name = "", login_id = "", login_password = "", login_pwd_hint = "";
    /**
     * Grade, course and class come from StudentDialogFragment selections, and the number comes
     * from parsing its text field; 0 means nothing chosen.
     */
    private int login_bunho = 0, login_grade = 0, login_course = 0, login_class = 0;
    /**
     * selMemGrp is the group of the selected tab, and 2 is treated as student throughout.
     * init_mem_grp stays -1 until a saved user supplies the group whose tab should be preselected.
     */
    private int selMemGrp, init_mem_grp = -1;
    private CheckBox pwdHintCheckBox;
    private EditText loginNameEditText, loginBunhoEditText, loginGradeEditText, loginCourseEditText, loginClassEditText, loginIdEditText, loginPasswordEditText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        println("onCreate()");

        MyApplication.checkOnCreate(TAG, LoginActivity.this, savedInstanceState);

        context = this;
        setContentView(R.layout.activity_login);

        // Pads the root view by the status bar height at the top and the navigation bar height at
        // the bottom, so the content sits between the system bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.activity_login_view), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
            Insets naviBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());

            v.setPadding(0, systemBars.top, 0, naviBars.bottom);

            return insets;
        });

        Intent intent = getIntent();
        // A missing extra gives null, and the check below then ends the activity.
        serviceData = intent.hasExtra("serviceData") ? (ServiceData) intent.getSerializableExtra("serviceData") : null;
        if(intent.hasExtra("serviceList")) {
            Serializable tmpList = intent.getSerializableExtra("serviceList");

            // Only elements that are ServiceData are copied, so a list holding other objects ends
            // up empty instead of failing on a cast.
            if (tmpList instanceof ArrayList) {
                ArrayList<?> tmpArrList = (ArrayList<?>) tmpList;
                serviceList = new ArrayList<>();

                for (Object obj : tmpArrList) {
                    if (obj instanceof ServiceData) {
                        serviceList.add((ServiceData) obj);
                    }
                }
            }
        }

        // An empty list is treated like no list, since there would be no service tab to show.
        if(serviceList != null && serviceList.isEmpty()) {
            serviceList = null;
        }

        // init needs both the current service and the list; finish() and return keep it from
        // running on null data.
        if (serviceData == null || serviceList == null) {
            MyUtils.showToast(context, "서비스 정보가 올바르지 않습니다.", Toast.LENGTH_LONG);
            finish();

            println("onCreate() : 종료, serviceData=null, serviceList=null");
            return;
        }

        // A saved user, when present, fills the form in init and picks the member-group tab
        // through init_mem_grp.
        serviceUserData = intent.hasExtra("serviceUserData") ? (ServiceUserData) intent.getSerializableExtra("serviceUserData") : null;
        if(serviceUserData != null) {
            init_mem_grp = serviceUserData.getMem_grp();
        }

        fragmentManager = getSupportFragmentManager();

        // Runs goSite("modify") only when a result under this key carries dialog_type use_tmp_pwd,
        // which is the type login passes to the dialog for that error code.
        fragmentManager.setFragmentResultListener("useTmpPwdDialogResult", this, (requestKey, result) -> {
            String dialog_type = result.getString("dialog_type");

            println("useTmpPwdDialogResult : " + dialog_type);

            if (dialog_type != null && dialog_type.equals("use_tmp_pwd")) {
                goSite("modify");
            }
        });

        // Registered in onCreate because the result API needs registration before the activity
        // starts. goSite uses this launcher to open the member-modify web view.
        memModifyWebViewActivityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> memModifyWebViewActivityResult(result.getResultCode(), result.getData()));

        init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        println("onActivityResult()");
    }

    @Override
    protected void onResume() {
        super.onResume();

        println("onResume()");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        println("onNewIntent() : " + (uri == null ? "" : uri.toString()));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        println("onSaveInstanceState()");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        println("onRestoreInstanceState()");

        // Resets the numeric selections to 0 and clears the matching fields together, so the text
        // shown never disagrees with the values validation reads.
        login_grade = 0;
        login_course = 0;
        login_class = 0;

        loginGradeEditText.setText("");
        // init only looks up the course field when the service has courses, so it is touched only
        // in that case.
        if(!course_list.isEmpty() && loginCourseEditText != null) {
            loginCourseEditText.setText("");
        }
        loginClassEditText.setText("");

        loginBunhoEditText.setText("");
        loginNameEditText.setText("");

        loginIdEditText.setText("");
        loginPasswordEditText.setText("");
    }

    /**
     * Builds the screen for the passed service. The order matters: the member-group tab listener
     * must be attached before setTabService adds tabs.
     */
    private void init() {
        // CustomerData copies the school details from the service, and addUser stores it after a
        // successful login.
        customerData = new CustomerData(
                serviceData.getCus_num(),
                serviceData.getCo_name(),
                serviceData.getCo_area(),
                serviceData.getCo_area_(),
                serviceData.getHomepage(),
                serviceData.getCourse_list(),
                serviceData.getMax_grade(),
                serviceData.getMax_class(),
                serviceData.getMax_bunho(),
                serviceData.getClass_name_list()
        );

        ((TextView)findViewById(R.id.action_bar_co_area)).setText(serviceData.getCo_area_());
        ((TextView)findViewById(R.id.action_bar_co_name)).setText(serviceData.getCo_name());

        course_list = serviceData.getCourse_list();
        class_name_list = serviceData.getClass_name_list();

        layout_student = findViewById(R.id.layout_student);
        layout_teacher = findViewById(R.id.layout_teacher);
        FrameLayout layout_login_course = findViewById(R.id.layout_login_course);

        tabMemGrp = findViewById(R.id.tab_layout_grp);
        // When the first tab is added to an empty TabLayout it becomes selected and this listener
        // fires, so selMemGrp and the visible form are set as soon as setTabMemGrp runs.
        tabMemGrp.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int idx = tab.getPosition();
                // setTabMemGrp assigns login_grp_list before adding any tab, so idx always has a
                // matching entry here.
                selMemGrp = login_grp_list.get(idx);
                changeTabMemGrp(idx);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Runs after layout_student and layout_teacher are found, because it leads to
        // changeTabMemGrp, which toggles them.
        setTabService();

        loginIdEditText = findViewById(R.id.login_id);
        loginPasswordEditText = findViewById(R.id.login_password);
        loginNameEditText = findViewById(R.id.login_name);
        loginBunhoEditText = findViewById(R.id.login_bunho);
        pwdHintCheckBox = findViewById(R.id.check_pwd_hint);

        ImageButton backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Button loginButton = findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validation();
            }
        });

        ImageButton pwdHintButton = findViewById(R.id.btn_pwd_hint);
        pwdHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows an explanation only. Whether a hint is saved depends on pwdHintCheckBox at
                // login time.
                showConfirmDialog("비밀번호 힌트", "입력한 비밀번호의 첫 글자와 마지막 글자를 앱에 저장하여 확인할 수 있도록 합니다.");
            }
        });

        loginGradeEditText = findViewById(R.id.login_grade);
        loginGradeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStudentInfoDialog("grade");
            }
        });

        // Course selection exists only for services with a course list; otherwise
        // loginCourseEditText stays null.
        if(!course_list.isEmpty()) {
            layout_login_course.setVisibility(View.VISIBLE);

            loginCourseEditText = findViewById(R.id.login_course);
            loginCourseEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showStudentInfoDialog("course");
                }
            });
        } else {
            layout_login_course.setVisibility(View.GONE);
        }

        loginClassEditText = findViewById(R.id.login_class);
        loginClassEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showStudentInfoDialog("class");
            }
        });

        Button findPwButton = findViewById(R.id.btn_findpw);
        findPwButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSite("findpw");
            }
        });

        Button faqButton = findViewById(R.id.btn_faq);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSite("faq");
            }
        });

        // Prefills the form from a saved user: the student fields for group 2, otherwise the ID.
        // The password field is left for the user to type.
        if(serviceUserData != null) {
            if(serviceUserData.getMem_grp() == 2) {
                login_grade = serviceUserData.getMem_grade();
                loginGradeEditText.setText(getGradeText(serviceUserData.getMem_grade()));

                login_class = serviceUserData.getMem_class();
                loginClassEditText.setText(getClassText(serviceUserData.getMem_class()));

                login_bunho = serviceUserData.getMem_bunho();
                loginBunhoEditText.setText(Integer.toString(serviceUserData.getMem_bunho()));

                loginNameEditText.setText(serviceUserData.getMem_name());

                // The course list check comes first because the course field is only found when
                // that list is not empty.
                if(!course_list.isEmpty() && loginCourseEditText.getVisibility() == View.VISIBLE) {
                    login_course = serviceUserData.getMem_course();
                    loginCourseEditText.setText(getCourseText(serviceUserData.getMem_course()));
                }
            } else {
                loginIdEditText.setText(serviceUserData.getMem_id());
            }
        }
    }

    /**
     * Handles the web view's return. A toast asks for the new password only when the result is
     * RESULT_OK and the extras carry rtn_type member_modify; any other outcome is silent.
     */
    private void memModifyWebViewActivityResult(final int resultCode, final Intent intent) {
        println("memModifyWebViewActivityResult() : " + resultCode);

        if(resultCode == RESULT_OK) {
            if(intent != null) {
                String rtnType = "";
                // A failure reading the extras leaves rtnType empty, which falls through without a
                // toast.
                try {
                    Bundle bundle = intent.getExtras();

                    if (bundle != null) {
                        rtnType = bundle.getString("rtn_type");
                    }
                } catch (Exception e) {
                }

                if (rtnType != null && rtnType.equals("member_modify")) {
                    MyUtils.showToast(context, "변경된 비밀번호를 입력 후 등록하세요.", Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Checks the form in a fixed order and stops at the first problem. For students the order is
     * grade (1 to 99), course when the service has any, class (1 to 99), number (1 to 999) and
     * name; for other groups it is the ID; then the password for everyone. A message goes to a
     * dialog, otherwise login runs.
     */
    public void validation() {
        String msg = "";
        if(selMemGrp == 2) {
            if(login_grade < 1) {
                msg = "학년을 선택하세요.";
            } else if(login_grade > 99) {
                msg = "학년을 정확히 선택하세요.";
            }

            if(msg.isEmpty() && !course_list.isEmpty()) {
                if(login_course < 1) {
                    msg = "학과를 선택하세요.";
                }
            }

            if(msg.isEmpty()) {
                if(login_class < 1) {
                    msg = "반을 선택하세요.";
                } else if(login_class > 99) {
                    msg = "반을 정확히 선택하세요.";
                }
            }

            if(msg.isEmpty()) {
                try {
                    // Text that is not a whole number, such as "12a" or an empty field, becomes 0
                    // and gets the enter-number message. "1000" parses but exceeds 999 and gets
                    // the second message.
                    login_bunho = Integer.parseInt(loginBunhoEditText.getText().toString().trim());
                } catch (NumberFormatException nfe) {
                    login_bunho = 0;
                }

                if(login_bunho < 1) {
                    msg = "번호를 입력하세요.";
                } else if(login_bunho > 999) {
                    msg = "번호를 정확히 입력하세요.";
                }
            }

            if(msg.isEmpty()) {
                login_name = loginNameEditText.getText().toString().trim();

                if(login_name.isEmpty()) {
                    msg = "이름을 입력하세요.";
                }
            }
        } else {
            login_id = loginIdEditText.getText().toString().trim();

            if(login_id.isEmpty()) {
                msg = "아이디를 입력하세요.";
            }
        }

        if(msg.isEmpty()) {
            // Unlike the ID and name, the password is not trimmed, so leading or trailing spaces
            // are sent as typed.
            login_password = loginPasswordEditText.getText().toString();

            if(login_password.isEmpty()) {
                msg = "비밀번호를 입력하세요.";
            }
        }

        if (!msg.isEmpty()) {
            showConfirmDialog("알림", msg);
        } else {
            login();
        }
    }

    /**
     * Sends the login as a POST with the form values. The answer arrives in processResponse, which
     * closes the loading dialog first on every path.
     */
    private void login() {
        Map<String, String> param = new HashMap<>();

        param.put("method", "login");
        // Sent empty here. The key in the answer is what addUser stores and what the OTP request
        // in goSite uses.
        param.put("autologin_key", "");
        param.put("login_user_grp", Integer.toString(selMemGrp));
        param.put("service_num", Integer.toString(serviceData.getNum()));
        param.put("cus_num", Integer.toString(serviceData.getCus_num()));
        param.put("login_id", login_id);
        param.put("login_stu_name", login_name);

        try {
            // Percent-encodes the password with UTF-8 before it goes into the map. Java always
            // supports UTF-8, so the catch only covers the checked exception.
            param.put("login_passwd", URLEncoder.encode(login_password, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            println("login : " + e);

            showConfirmDialog("알림", "비밀번호를 정확히 입력해 주세요(인코딩 에러)");
            return;
        }

        // Zero is sent as an empty string. The student fields are sent for group 2 only.
        boolean student = selMemGrp == 2;
        param.put("login_stu_grade", student && login_grade > 0 ? Integer.toString(login_grade) : "");
        param.put("login_stu_course", student && login_course > 0 ? Integer.toString(login_course) : "");
        param.put("login_stu_class", student && login_class > 0 ? Integer.toString(login_class) : "");
        param.put("login_stu_bunho", student && login_bunho > 0 ? Integer.toString(login_bunho) : "");

        Dialog dialog = MyUtils.showLoadingDialog(context);
        String url = "https://www.app-service.example/app/spush";

        // REQ_LOGIN keeps this call apart from the REQ_OTP one-time password request.
        MyApplication.send(AppConstants.REQ_LOGIN, Request.Method.POST, url, param, new MyApplication.OnResponseListener() {
            @Override
            public void processResponse(final int request, final int responseCode, final String response) {
                MyUtils.hideLoadingDialog(dialog);

                // Only HTTP 200 is parsed. The JSON must map onto LoginUserData with an errors
                // object, because its message and code are read directly.
                if (responseCode == 200) {
                    Gson gson = new Gson();
                    loginUserData = gson.fromJson(response, LoginUserData.class);
                    boolean loginOk = loginUserData.getLoginOk();
                    String errMsg = loginUserData.getErrors().getMessage();
                    String errCode = loginUserData.getErrors().getCode();

                    // Success needs both the login flag and the absence of an error code.
                    if (loginOk && errCode == null) {
                        if(pwdHintCheckBox.isChecked() && login_password.length() > 2) {
                            // 첫 글자와 마지막 글자만 남기고 나머지는 '*'로 가림
                            login_pwd_hint = login_password.substring(0, 1);

                            // For "secret7" (length 7) the format is "%5s", which pads "" to five
                            // spaces that become "*****", giving "s*****7". Passwords of one or
                            // two characters get no hint.
                            login_pwd_hint += String.format("%" + (login_password.length()-2) + "s", "").replace(" ", "*");

                            login_pwd_hint += login_password.substring(login_password.length() - 1);
                        } else {
                            login_pwd_hint = "";
                        }

                        // Records are stored only after success, so a failed login leaves the
                        // device records unchanged.
                        addUser();
                    } else {
                        // This dialog carries dialog_type use_tmp_pwd, which the result listener
                        // in onCreate uses to start the OTP flow.
                        if(errCode != null && errCode.equals("use_tmp_pwd")) {
                            showConfirmDialog("임시 비밀번호 변경", errMsg, errCode);
                        } else {
                            // When no error code matches and the message is empty, nothing is
                            // shown.
                            if(!errMsg.isEmpty()) {
                                showConfirmDialog("알림", errMsg);
                            }
                        }
                    }
                } else {
                    // A response code of 0 shows the response text itself, with line breaks turned
                    // into <br /> for the dialog. Any other non-200 code shows a general retry
                    // message.
                    String errMsg = responseCode == 0 ? response.replace("\n", "<br />") : "서버 요청 중 오류가 발생하였습니다.<br />잠시 후 다시 시도해 보시기 바랍니다.";
                    showConfirmDialog("알림", errMsg);
                }
            }
        });
    }

    /**
     * Writes the school record, then the user record, and stops with a dialog if either add
     * returns less than 1. After both succeed it refreshes the app's user list and device info,
     * then returns RESULT_OK with change_tab set to serviceFragment.
     */
    public void addUser() {
        CustomerDao customerDao = new CustomerDao();
        if(customerDao.add(customerData) < 1) {
            showConfirmDialog("알림", "학교 정보 등록 중 오류가 발생하였습니다.<br />잠시 후 다시 시도해 보시기 바랍니다.");
            return;
        }

        // The first argument is 0, and the school number is read back from customerData after it
        // was added. Student fields are stored only for group 2; other groups get 0.
        ServiceUserData serviceUserData = new ServiceUserData(
                0,
                customerData.getNum(),
                serviceData.getNum(),
                loginUserData.getMem_num(),
                serviceData.getService_code(),
                serviceData.getService_code_(),
                selMemGrp,
                loginUserData.getAutologin_key(),
                login_id,
                login_name,
                selMemGrp == 2 ? login_grade : 0,
                selMemGrp == 2 ? login_course : 0,
                selMemGrp == 2 ? login_class : 0,
                selMemGrp == 2 ? login_bunho : 0,
                login_pwd_hint
        );

        ServiceUserDao serviceUserDao = new ServiceUserDao();

        if(serviceUserDao.add(serviceUserData) < 1) {
            showConfirmDialog("알림", "사용자 정보 등록 중 오류가 발생하였습니다.<br />잠시 후 다시 시도해 보시기 바랍니다.");
            return;
        }

        MyApplication.getServiceUserList();
        MyApplication.setDeviceInfo();

        MyUtils.showToast(context, "사용자가 추가되었습니다.", Toast.LENGTH_SHORT);

        Intent intent = new Intent();
        intent.putExtra("change_tab", "serviceFragment");
        setResult(RESULT_OK, intent);
        finish();
    }

    public void showConfirmDialog(String dialog_title, String dialog_message) {
        showConfirmDialog(dialog_title, dialog_message, null);
    }

    /**
     * A blank title falls back to the default notice title. A null dialog_type marks a plain
     * notice with no follow-up action.
     */
    public void showConfirmDialog(String dialog_title, String dialog_message, String dialog_type) {
        println("showConfirmDialog()");

        Bundle args = new Bundle();
        args.putString("dialog_title", dialog_title.isEmpty() ? "알림" : dialog_title);
        args.putString("dialog_message", dialog_message);
        args.putString("dialog_type", dialog_type);

        MyDialogFragment dialogFragment  = new MyDialogFragment();
        dialogFragment.setArguments(args);
        // Called from answers that may come after the activity has stopped, so state loss is allowed.
        fragmentManager.beginTransaction().add(dialogFragment, "MyDialogFragment").commitAllowingStateLoss();
    }

    @Override
    public FragmentManager getMyDialogFragmentManager() {
        println("getMyDialogFragmentManager()");
        return fragmentManager;
    }

    /**
     * Adds one tab per service and selects the one whose service_code equals the current
     * service's. With several matches the last one wins; with none, the first tab stays selected
     * and the index stays 0.
     */
    public void setTabService() {
        tabService = findViewById(R.id.tab_layout_service);

        int serviceSelIdx = 0;
        for(int i = 0; i < serviceList.size(); i++) {
            TabLayout.Tab tab = tabService.newTab();
            tab.setText(serviceList.get(i).getService_code_());
            tabService.addTab(tab);
            if (serviceData.getService_code() == serviceList.get(i).getService_code()) {
                tab.select();
                serviceSelIdx = i;
            }
        }

        // The listener is attached only after the tabs are built, so the initial selection does
        // not fire it. changeTabService is called here directly to style the tabs and build the
        // member groups.
        changeTabService(serviceSelIdx);

        tabService.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int idx = tab.getPosition();
                // Switching service replaces serviceData, so later requests, colors and member
                // groups follow the new tab.
                serviceData = serviceList.get(idx);
                changeTabService(idx);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }


    /**
     * Rebuilds the member-group tabs for the current service. Removing all tabs first means the
     * first added tab is selected anew and fires the listener set in init.
     */
    public void setTabMemGrp() {
        tabMemGrp.removeAllTabs();

        login_grp_list = serviceData.getLogin_grp_list();

        int size = login_grp_list.size();

        for(int i = 0; i < size; i++) {
            TabLayout.Tab tab = tabMemGrp.newTab();
            // The tab text is taken from AppConstants.MEM_GRP_LIST for the group value.
            tab.setText(AppConstants.MEM_GRP_LIST.get(login_grp_list.get(i)));
            tabMemGrp.addTab(tab);

            // Picks a shape by position. A single tab uses the one shape; otherwise the first tab
            // is left, the last is right and the rest are middle, so three groups give left,
            // middle, right.
            if (login_grp_list.size() == 1) {
                tab.view.setBackground(getMemGrpDrawable("one"));
            } else {
                if(i == 0) {
                    tab.view.setBackground(getMemGrpDrawable("left"));
                } else if(size == i+1) {
                    tab.view.setBackground(getMemGrpDrawable("right"));
                } else {
                    tab.view.setBackground(getMemGrpDrawable("middle"));
                }

            }

            // Moves the selection to the saved user's group when the service offers it, which
            // fires the listener and shows the matching form.
            if(init_mem_grp == login_grp_list.get(i)) {
                tabMemGrp.selectTab(tab);
            }
        }
    }

    /**
     * Service codes 1 to 3 each have their own drawable set, and every other code uses set 4. A
     * pos other than the four names leaves rtn at 0.
     */
    public Drawable getMemGrpDrawable(String pos) {
        int service_code = serviceData.getService_code();
        int rtn = 0;

        if(pos.equals("one")) {
            if(service_code == 1) {
                rtn = R.drawable.tab_mem_grp_sel1_one;
            } else if(service_code == 2) {
                rtn = R.drawable.tab_mem_grp_sel2_one;
            } else if(service_code == 3) {
                rtn = R.drawable.tab_mem_grp_sel3_one;
            } else {
                rtn = R.drawable.tab_mem_grp_sel4_one;
            }
        } else if(pos.equals("left")) {
            if(service_code == 1) {
                rtn = R.drawable.tab_mem_grp_sel1_left;
            } else if(service_code == 2) {
                rtn = R.drawable.tab_mem_grp_sel2_left;
            } else if(service_code == 3) {
                rtn = R.drawable.tab_mem_grp_sel3_left;
            } else {
                rtn = R.drawable.tab_mem_grp_sel4_left;
            }
        } else if(pos.equals("right")) {
            if(service_code == 1) {
                rtn = R.drawable.tab_mem_grp_sel1_right;
            } else if(service_code == 2) {
                rtn = R.drawable.tab_mem_grp_sel2_right;
            } else if(service_code == 3) {
                rtn = R.drawable.tab_mem_grp_sel3_right;
            } else {
                rtn = R.drawable.tab_mem_grp_sel4_right;
            }
        } else if(pos.equals("middle")) {
            if(service_code == 1) {
                rtn = R.drawable.tab_mem_grp_sel1_middle;
            } else if(service_code == 2) {
                rtn = R.drawable.tab_mem_grp_sel2_middle;
            } else if(service_code == 3) {
                rtn = R.drawable.tab_mem_grp_sel3_middle;
            } else {
                rtn = R.drawable.tab_mem_grp_sel4_middle;
            }
        }

        return ContextCompat.getDrawable(context, rtn);
    }

    /**
     * Colors follow the current serviceData, not idx: codes 1 to 4 have their own color and any
     * other code uses the second one. Member-group tab text uses the service color normally and
     * white when selected.
     */
    public void changeTabService(int idx) {
        hideSoftKeyboard();

        int colorId = R.color.colorService1;
        if(serviceData.getService_code() == 1) {
            colorId = R.color.colorService1;
        } else if(serviceData.getService_code() == 2) {
            colorId = R.color.colorService2;
        } else if(serviceData.getService_code() == 3) {
            colorId = R.color.colorService3;
        } else if(serviceData.getService_code() == 4) {
            colorId = R.color.colorService4;
        } else {
            colorId = R.color.colorService2;
        }

        tabService.setSelectedTabIndicatorColor(ContextCompat.getColor(context, colorId));

        tabService.setTabTextColors(ContextCompat.getColor(context, R.color.colorPrimaryGray1), ContextCompat.getColor(context, colorId));

        tabMemGrp.setTabTextColors(ContextCompat.getColor(context, colorId), ContextCompat.getColor(context, android.R.color.white));

        // Called last, so the new member-group tabs are built after the colors are set.
        setTabMemGrp();
    }

    /**
     * Only selMemGrp decides the form: 2 shows the student layout and anything else shows the ID
     * layout. idx appears only in the log line.
     */
    public void changeTabMemGrp(int idx) {
        println("changeTabMemGrp() : " + idx);

        hideSoftKeyboard();

        if(selMemGrp == 2) {
            layout_student.setVisibility(View.VISIBLE);
            layout_teacher.setVisibility(View.GONE);
        } else {
            layout_student.setVisibility(View.GONE);
            layout_teacher.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The dialog_type argument tells the dialog which list to show, and the choice comes back
     * through onStudentDialogComplete.
     */
    public void showStudentInfoDialog(String dialog_type) {
        Bundle args = new Bundle();
        args.putString("dialog_type", dialog_type);

        StudentDialogFragment dialogFragment  = new StudentDialogFragment();
        dialogFragment.setArguments(args);
        dialogFragment.show(fragmentManager, "MyDialogFragment");
    }

    /**
     * Ignores the result when sel_key is 0 or missing, which keeps the previous selection.
     * Otherwise the key is stored as the number and sel_value is shown as text.
     */
    @Override
    public void onStudentDialogComplete(Intent intent) {
        String dialog_type = intent.getStringExtra("dialog_type");
        String sel_value = intent.getStringExtra("sel_value");
        int sel_key = intent.getIntExtra("sel_key", 0);

        if(sel_key > 0 && dialog_type != null) {
            if(dialog_type.equals("grade")) {
                login_grade = sel_key;
                loginGradeEditText.setText(sel_value);
            } else if(dialog_type.equals("course")) {
                login_course = sel_key;
                loginCourseEditText.setText(sel_value);
            } else if(dialog_type.equals("class")) {
                login_class = sel_key;
                loginClassEditText.setText(sel_value);
            }
        }
    }

    /**
     * "modify" asks the server for a one-time password using the autologin key from the last login
     * answer, so it depends on login having set loginUserData. The other types open a page for the
     * current service number.
     */
    private void goSite(String type) {
        println("goSite() : " + type);

        if(type.equals("modify")) {
            Map<String, String> param = new HashMap<>();

            param.put("method", "otp");
            param.put("autologin_key", loginUserData.getAutologin_key());
            param.put("service_num", Integer.toString(serviceData.getNum()));

            Dialog dialog = MyUtils.showLoadingDialog(context);
            String url = "https://www.app-service.example/app/spush";

            MyApplication.send(AppConstants.REQ_OTP, Request.Method.POST, url, param, new MyApplication.OnResponseListener() {
                @Override
                public void processResponse(int request, int responseCode, String response) {
                    MyUtils.hideLoadingDialog(dialog);

                    if(responseCode == 200) {
                        // The request code is checked so that only the REQ_OTP answer is handled
                        // here.
                        if(request == AppConstants.REQ_OTP) {
                            Gson gson = new Gson();
                            OtpData otpData = gson.fromJson(response, OtpData.class);
                            String mem_data = otpData.getMem_data();
                            String one_time_passwd = otpData.getOne_time_passwd();

                            String errMsg = otpData.getErrors().getMessage();

                            // A non-empty error message takes precedence over any one-time
                            // password in the same answer.
                            if(!errMsg.isEmpty()) {
                                showConfirmDialog("알림", errMsg);
                            } else {
                                if(one_time_passwd != null && !one_time_passwd.isEmpty()) {
                                    // The member data, the one-time password and the service
                                    // number go into the query string as returned.
                                    String modify_url = "https://www.app-service.example/app/spush/otp?page=member_modify&key1=" + mem_data + "&key2=" + one_time_passwd + "&sn=" + serviceData.getNum();

                                    // Cleared because the user sets a new password in the web view
                                    // and must type it here afterwards.
                                    loginPasswordEditText.setText("");

                                    Intent intent = new Intent(context, WebViewActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    intent.putExtra("url", modify_url);

                                    // overridePendingTransition(0, 0), together with
                                    // FLAG_ACTIVITY_NO_ANIMATION, opens the web view without a
                                    // transition.
                                    overridePendingTransition(0, 0);
                                    memModifyWebViewActivityLauncher.launch(intent);
                                } else {
                                    showConfirmDialog("알림", "인증 정보를 확인할 수 없습니다.<br />잠시 후 다시 시도해 보시기 바랍니다.");
                                }
                            }
                        }
                    } else {
                        String errMsg = responseCode == 0 ? response.replace("\n", "<br />") : "서버 요청 중 오류가 발생하였습니다.<br />잠시 후 다시 시도해 보시기 바랍니다.";
                        showConfirmDialog("알림", errMsg);
                    }
                }
            });
        } else {
            String nextPage_url = "";

            if(type.equals("findpw")) {
                nextPage_url = "https://www.app-service.example/member/findpw/sn/";
            } else if(type.equals("faq")) {
                nextPage_url = "https://www.app-service.example/member/faq/sn/";
            }

            nextPage_url += serviceData.getNum();

            // MyApplication.useInAppBrowser chooses how MyUtils.goSite opens the page.
            MyUtils.goSite(context, nextPage_url, MyApplication.useInAppBrowser);
        }
    }

    @Override
    public LinkedHashMap<String, String> getCourseList() {
        // This and the following overridden getters and text builders answer the listener
        // interfaces, supplying the current service's limits and labels.
        return course_list;
    }

    @Override
    public Integer getMaxGrade() {
        return serviceData.getMax_grade();
    }

    @Override
    public Integer getMaxClass() {
        return serviceData.getMax_class();
    }

    @Override
    public String getGradeText(int grade) {
        // For grade 3 the text is "3학년".
        String rtn = grade + "학년";

        return rtn;
    }

    @Override
    public String getClassText(int idx) {
        String name = "";

        // Uses the class name list when idx is a valid index, otherwise the number itself. With
        // three names, idx 2 gives the third name plus 반, and idx 5 gives "5반".
        if(idx <= (class_name_list.size()-1)) {
            name = class_name_list.get(idx);
        } else {
            name = idx + "";
        }

        String rtn = name + "반";

        return rtn;
    }

    @Override
    public String getCourseText(int idx) {
        // Course number 3 is looked up under the key course_3; a number without an entry yields
        // null.
        String name = course_list.get("course_" + idx);

        return name;
    }

    /**
     * 현재 포커스를 가진 뷰에서 포커스를 제거하고 소프트 키보드를 닫음
     */
    public void hideSoftKeyboard() {
        // 현재 엑티비티에서 포커스를 가져옴
        View currentFocusedView = getCurrentFocus();
        println("hideSoftKeyboard() : " + currentFocusedView);

        // Nothing is done when no view has focus.
        if (currentFocusedView != null) {
            currentFocusedView.clearFocus(); // 포커스를 제거
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0); // 키보드 닫기
        }
    }

    @Override
    public ArrayList<String> getClassNameList() {
        return class_name_list;
    }

    public void println(String msg) {
        // Prefixes every log line with TAG through MyUtils.println.
        MyUtils.println(TAG, msg);
    }
}
