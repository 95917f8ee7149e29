/*
 * Shows one notification passed in the starting intent: header text, its HTML body in a WebView,
 * and a box of link rows built from its JSON link data crossed with the cached service users.
 * onCreate sets up insets, the dialog result listener, the notiData extra and the back callback,
 * then init() fills the views. If the notification is still unread, setViewStatus() reports it
 * read and updates the badge count and the cached list. Tapping a link row calls goLinkPage(),
 * which asks the server for a one-time password and opens the link page, or shows a dialog on
 * error. Back, the back button, delete and the missing auto-login dialog each finish with a result
 * intent whose key tells the caller what happened.
 */
package kr.telsaro.school.notiView;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.telsaro.school.AppConstants;
import kr.telsaro.school.MyApplication;
import kr.telsaro.school.MyDialogFragment;
import kr.telsaro.school.MyUtils;
import kr.telsaro.school.R;
import kr.telsaro.school.data.NotiData;
import kr.telsaro.school.data.NotiLinkData;
import kr.telsaro.school.data.OtpData;
import kr.telsaro.school.data.ResNotiStatusData;
import kr.telsaro.school.data.ServiceUserData;

/**
 * The listener interface is met only by getMyDialogFragmentManager(), which gives dialogs the same
 * manager this activity uses to show them and to listen for their results.
 */
public class NotiViewActivity extends AppCompatActivity implements MyDialogFragment.MyDialogListener {
    private static final String TAG = "NotiViewActivity";

    public Context context;
    /**
     * Set once in onCreate from the "notiData" extra; later methods and listeners read it without
     * a null check, which holds because onCreate finishes and returns before init() when the extra
     * is missing.
     */
    private NotiData notiData;
    /**
     * Shared by the result listener, the OTP error dialog and showConfirmDialog, so dialog results
     * come back to the listener registered on this same manager.
     */
    private FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        setContentView(R.layout.activity_noti_view);

        println("onCreate()");

        // Receives the raw saved state, which carries the "checkOnCreateData" marker written in
        // onSaveInstanceState when the activity is being recreated.
        MyApplication.checkOnCreate(TAG, this, savedInstanceState);

        // 스테이터스바 영역 침범인 이슈 대응
        View rootView = findViewById(R.id.activity_noti_view); // rootView 생성
        // rootView에 대한 인셋 리스너 설정...
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {
            // 스테이터스바, 내비게이션바 영역 대응
            Insets statusBarInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
            // Only top and bottom are padded, by the status bar and navigation bar heights, so
            // content sits between the bars; the insets are returned unchanged rather than
            // consumed.
            Insets navigationBarInset = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            // 적용을 위해 해당 inset 값을 패딩 값으로 설정
            // 현재는 시스템 바 영역, 즉 각 바의 위 아래 값에 대한 상하 패딩만 적용
            view.setPadding(0, statusBarInset.top,
                            0,
                    navigationBarInset.bottom);
            // WindowInsetsCompat 객체를 반환
            return windowInsets;
        });

        // 전송 파라미터를 받는다.
        Intent intent = getIntent();

        // 응답 리스너를 설정
        fragmentManager = getSupportFragmentManager();
        // Registered before notiData is checked; its lambda reads notiData only when a
        // "no_autologin_key" result arrives, and the only dialog of that type here is added by
        // goLinkPage after notiData is set.
        fragmentManager.setFragmentResultListener("notiViewActivityDialogResult", this, (requestKey, bundle) -> {

            // 다이얼로그에서 전달받은 결과를 바탕으로 처리.
            String dialogType = bundle.getString("dialog_type");
            // A missing dialog_type becomes an empty string so the equals check below cannot throw
            // and simply matches nothing.
            if(dialogType == null ) {  dialogType = "";  }

            String rtnType = bundle.getString("rtn_type");  // 반환된 데이터

            println("notiViewActivityDialogResult : " + dialogType + ", " + (rtnType == null ? "" : rtnType));

            // 자동 로그인 키가 없을 때의 다이얼로그 결과
            if (dialogType.equals("no_autologin_key")) {
                // 결과 활동으로 인탠트를 보낸다.
                int cus_num = bundle.getInt("cus_num", 0);
                int service_user_num = bundle.getInt("service_user_num", 0);
                // The result asks the caller to switch to the service tab for this customer and
                // service user, each defaulting to 0 if the dialog did not return it, and still
                // carries notiNum.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("notiNum", notiData.getNum());
                resultIntent.putExtra("change_tab", "serviceFragment");
                resultIntent.putExtra("cus_num", cus_num);
                resultIntent.putExtra("service_user_num", service_user_num);

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        // getSerializableExtra returns null when the extra is absent; that case is handled by a
        // toast and finish().
        notiData = (NotiData) intent.getSerializableExtra("notiData");
        if(notiData == null) {
            MyUtils.showToast(context, "알림 정보가 올바르지 않습니다.", Toast.LENGTH_LONG);
            finish();
            // The return matters: without it init() would run and dereference the null notiData.
            return;
        }

        // 뒤로가기 콜백 설정(getOnBackPressedDispatcher()를 이용한다.)
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // 결과를 호출한 액티비티로 전달한다.
                Intent intent = new Intent();
                intent.putExtra("notiNum", notiData.getNum());
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        // Registered with this activity as owner, so it replaces the default back behaviour and
        // the caller always gets RESULT_OK with notiNum instead of a plain finish.
        this.getOnBackPressedDispatcher().addCallback(this, callback);

        // 초기화
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        println("onResume()");
    }

    /**
     * -----------------------------------------------------------------
     * onSaveInstanceState() 메소드
     * 액티비티가 다시 생성될 때 확인할 수 있도록 재시작 표시 값을 저장한다.
     * -----------------------------------------------------------------
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a marker is saved; notiData is read again from getIntent(), which returns the same
        // intent when the activity is recreated.
        savedInstanceState.putString("checkOnCreateData", "restart");
    }

    /**
     * -----------------------------------------------------------------
     * onRestoreInstanceState() 메소드
     * 저장된 상태를 복원한다.
     * -----------------------------------------------------------------
     */
    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        println("onRestoreInstanceState()");
    }

    private void init() {

        LinearLayout linkBox = findViewById(R.id.noti_box_link);  //링크 박스

        // 버튼 클릭 설정
        Button btnBack = findViewById(R.id.btn_back);
        // Gives the same result as system back: notiNum under RESULT_OK.
        btnBack.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 결과를 호출한 액티비티로 전달한다.
                Intent intent = new Intent();
                intent.putExtra("notiNum", notiData.getNum());
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        Button btnDel = findViewById(R.id.btn_del);
        btnDel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 결과를 호출한 액티비티로 전달한다.
                Intent intent = new Intent();
                // The different key, delNotiNum, lets the caller tell a delete request from a
                // plain view; this activity deletes nothing itself.
                intent.putExtra("delNotiNum", notiData.getNum());
                setResult(RESULT_OK, intent);

                finish();
            }
        });

        // 정보 설정
        TextView tvServiceName = findViewById(R.id.tv_service_name);
        tvServiceName.setText(MyApplication.getServiceName(notiData.getService_num()));
        TextView tvCoName = findViewById(R.id.tv_co_name);
        tvCoName.setText(MyApplication.getCoName(notiData.getCus_num()));
        TextView tvSubject = findViewById(R.id.tv_subject);
        tvSubject.setText(notiData.getSubject());
        TextView tvSendDate = findViewById(R.id.tv_send_date);

        // Keeps the first 16 characters and turns dashes into dots, so a value shaped "yyyy-MM-dd
        // HH:mm:ss" shows as "yyyy.MM.dd HH:mm"; send_date needs at least 16 characters or
        // substring throws.
        String sendDate = notiData.getSend_date().substring(0, 16).replace("-", ".");
        tvSendDate.setText(sendDate);

        // The body is wrapped in a full page with a UTF-8 charset, a device-width viewport and
        // zero body margin, so the server's HTML fits the screen width with no extra spacing.
        String content = "<html lang=\"ko\"><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"></head><body style=\"margin:0px; padding:0px; \">"
                + notiData.getContent()
                + "</body></html>";

        WebView wvContent = findViewById(R.id.wv_content);
        wvContent.getSettings().setJavaScriptEnabled(false);                // 자바스크립트 실행 방지
        wvContent.setHorizontalScrollBarEnabled(false);
        wvContent.setVerticalScrollBarEnabled(false);
        // With a null base URL the page is loaded as about:blank; UTF-8 is given both in the MIME
        // type and as the encoding so non-ASCII text decodes correctly.
        wvContent.loadDataWithBaseURL(null, content, "text/html; charset=UTF-8", "UTF-8", null);

        // 웹뷰에서 하이퍼링크 연결시 외부 인터넷 브라우저가 뜨게 하려고 한다.
        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                println("wvContent.shouldOverrideUrlLoading() : " + url);

                MyUtils.goSite(context, url, false);

                // Returning true stops the WebView from following the link itself; each tapped URL
                // goes to goSite with false, unlike goLinkPage, which passes
                // MyApplication.useInAppBrowser.
                return true;
            }
        });
        // Transparent so the layout's own background shows behind the page.
        wvContent.setBackgroundColor(Color.TRANSPARENT); // 투명색으로 적용.



        // 링크 정보 설정
        String linkData = this.notiData.getLink_data();

//        {
//            "subject": "상담신청서",
//            "url": "https://www.google.co.kr/?ko",
//            "page": "sin",
//            "title": "상담신청하기"
//        }

        // 문자를 JSON 객체로 변환
        Type listType = new TypeToken<ArrayList<NotiLinkData>>(){}.getType();
        // Gson returns null for null or empty input, which the check below treats like an empty
        // array; malformed JSON throws instead.
        ArrayList<NotiLinkData> linkDataList = new Gson().fromJson(linkData, listType);

        // 링크데이터가 있을 경우만
        if(linkDataList != null && !linkDataList.isEmpty()) {

            // 링크 박스에 링크 개체를 넣는다.
            String beforeGubun = "";

            // 서비스 사용자 정보를 읽는다.
            for (NotiLinkData ld : linkDataList) {

                // Without cached service users no rows are built, but the box below is still made
                // visible, empty.
                if(MyApplication.serviceUserList == null) {
                    continue;
                }

                // Each link gets one row per cached user of the notification's service whose
                // permission group equals its mem_grp, so one link can appear once per matching
                // user.
                for (ServiceUserData su : MyApplication.serviceUserList) {
                    // 사용자 확인
                    int userMemGrp = su.getMem_grp();
                    if(su.getService_num() != notiData.getService_num()) {
                        continue;
                    }
                    // 사용자의 권한그룹하고 푸시메시지의 mem_grp 값이 일치할때만 진행한다.
                    if(userMemGrp != notiData.getMem_grp()) {
                        continue;
                    }

                    // Inflated with linkBox only for layout params and not attached; addView at
                    // the end of the loop attaches it.
                    View view = LayoutInflater.from(context).inflate(R.layout.noti_link_item, linkBox, false);

                    LinearLayout linkInfoLayout = view.findViewById(R.id.layout_link_info);

                    LinearLayout memInfoLayout = view.findViewById(R.id.layout_mem_info);

                    String info1 = "";
                    String info2 = "";
                    // For group 2, grade 3, number 12 and the looked-up course and class names
                    // give "3학년 <course> <class> 12번" under the member name; other groups show the
                    // member id and the group's label from MEM_GRP_LIST.
                    if (userMemGrp == 2) { // 학생 권한그룹일 경우는 아래와 같이 만든다.

                        LinkedHashMap<String, String> courseList = su.getCourse_list();
                        ArrayList<String> classList = su.getClass_name_list();
                        // getMem_class() is used directly as an index into the list built from
                        // max_class and the class names, so it must lie within that list's range.
                        ArrayList<String> classNameList = MyUtils.getClassNameList(su.getMax_class(), classList);
                        info1 = su.getMem_name();
                        info2 = su.getMem_grade()
                                + "학년 "
                                + MyUtils.getCourseName(su.getMem_course(), courseList)
                                + " "
                                + classNameList.get( su.getMem_class())
                                + " "
                                + su.getMem_bunho()
                                + "번"
                        ;
                    } else { // 사용자 아이디를 나타내야 하는 사용자 권한그룹이다.
                        // 선생님 등은 아래와 같이 만든다.
                        info1 = su.getMem_id();
                        info2 = AppConstants.MEM_GRP_LIST.get(userMemGrp);
                    }
                    ((TextView) view.findViewById(R.id.mem_info1)).setText(info1);
                    ((TextView) view.findViewById(R.id.mem_info2)).setText(info2);

                    // Only the first row of each run of equal gubun values shows the title and
                    // icon: links [sin, sin, sur] with two matching users build six rows, and only
                    // rows 1 and 5 show link info, because beforeGubun changes only when gubun
                    // changes and carries over between users and links.
                    if (!beforeGubun.equals(ld.getGubun())) {
                        ((TextView) view.findViewById(R.id.tv_link_title)).setText(ld.getTitle());

                        ImageButton ibSur = view.findViewById(R.id.ib_sur);
                        ImageButton ibSin = view.findViewById(R.id.ib_sin);

                        // Only "sin" and "sur" pick an icon; any other gubun leaves both buttons
                        // as the layout defines them.
                        if (ld.getGubun().equals("sin")) {
                            ibSin.setVisibility(View.VISIBLE);
                            ibSur.setVisibility(View.GONE);
                        } else if (ld.getGubun().equals("sur")) {
                            ibSin.setVisibility(View.GONE);
                            ibSur.setVisibility(View.VISIBLE);
                        }
                        linkInfoLayout.setVisibility(View.VISIBLE);
                        beforeGubun = ld.getGubun();
                    } else {
                        linkInfoLayout.setVisibility(View.GONE);
                    }

                    // 클릭 이벤트 설정
                    memInfoLayout.setOnClickListener(new LinkOnClickListener(ld, su) {
                        @Override
                        public void onClick(View view) {
                            goLinkPage(notiLinkData, serviceUserData);
                        }
                    });
                    linkBox.addView(view);
                }
            }

            // Shown whenever the parsed list has items, even when no user matched and no row was
            // added.
            linkBox.setVisibility(View.VISIBLE);
        }  else {
            linkBox.setVisibility(View.GONE); // linkBox UI를 감춘다.
        }

        // 읽음 처리 한다.
        if(notiData.getRece_status() == 1) {
            setViewStatus();
        }
    }

    /**
     * Non-static inner class holding one row's link and user; its anonymous subclasses can call
     * goLinkPage on this activity.
     */
    public abstract class LinkOnClickListener implements View.OnClickListener {

        protected NotiLinkData notiLinkData;
        protected ServiceUserData serviceUserData;

        public LinkOnClickListener(NotiLinkData notiLinkData, ServiceUserData serviceUserData) {
            this.notiLinkData = notiLinkData;
            this.serviceUserData = serviceUserData;
        }
    }


    /**
     * Reports this notification as read (method=status, REQ_NOTI_STATUS). It updates the unread
     * count and the cached list.
     */
    public void setViewStatus() {
        println("setViewStatus()");

        // 정보 요청
        Map<String, String > params = new HashMap<>();
        params.put("method", "status");
        // Only the method and notification number are sent; the reply carries the number and the
        // new unread count.
        params.put("num", Integer.toString(notiData.getNum()));

        // 서버에서 응답을 받으면 processResponse 내부가 실행된다.
        MyApplication.send(AppConstants.REQ_NOTI_STATUS, Request.Method.POST, "https://www.notice-service.example/app/spush", params, new MyApplication.OnResponseListener() {
            @Override
            public void processResponse(int requestCode, int responseCode, String response) {

                // 오류를 처리
                if(responseCode != 200) {
                    String message = "";
                    // With code 0 the response text itself is shown, otherwise a fixed failure
                    // text; either way nothing local changes and the cached notification stays
                    // unread.
                    if(responseCode == 0) { message = response; }
                    else { message = "알림 상태 변경에 실패하였습니다."; }

                    MyUtils.showToast(context, message, Toast.LENGTH_SHORT);
                    return;
                }

                // A reply whose request code is not REQ_NOTI_STATUS is ignored.
                if(requestCode == AppConstants.REQ_NOTI_STATUS) { // 알림 상태

                    //{"result":"success","num":"3","unviewed_cnt":"0","errors":{"code":"","message":""}}
                    ResNotiStatusData nsData = new Gson().fromJson(response, ResNotiStatusData.class);
                    // The number from the reply, not notiData, selects the cached entry to update.
                    int num = nsData.getNum();

                    String message = nsData.getErrors().getMessage();

                    // 미확인 카운트 개수 설정
                    MyApplication.notiUnViewedCnt = nsData.getUnviewed_cnt();

                    // 액션 바의 미확인 수를 나타내기 위한 리시버로 전송한다.
                    Intent intent = new Intent("notiBadge");
                    // The broadcast has no extras; receivers read MyApplication.notiUnViewedCnt,
                    // which is set just before it.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                    // 알림 리스트 변경 처리 : 상태를 미확인 -> 읽음 변경한다.
                    if (MyApplication.notiList.containsKey(num)) {
                        NotiData nd = MyApplication.notiList.get(num);

                        if(nd != null) {
                            // Only an entry still at 1 moves to 2, so a repeated reply or another
                            // status is left alone.
                            if(nd.getRece_status() == 1) {
                                nd.setRece_status(2); // 읽음 처리
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Requests a one-time password for this service user (REQ_OTP), then opens the link
     * page with it. A loading dialog stays up until the response arrives.
     */
    public void goLinkPage(NotiLinkData notiLinkData, ServiceUserData serviceUserData) {
        println("goLinkPage()");

        // 정보 요청
        Map<String, String > params = new HashMap<>();
        params.put("method", "otp");
        params.put("autologin_key", serviceUserData.getAutologin_key());
        params.put("service_num", Integer.toString(serviceUserData.getService_num()));

        // Hidden first thing in the response listener, on success and failure alike.
        Dialog loadingDialog = MyUtils.showLoadingDialog(context);

        // Copied into locals so the listener can put them in the no_autologin_key dialog
        // arguments, which the result listener in onCreate reads back.
        int service_user_num = serviceUserData.getNum();
        int cus_num = serviceUserData.getCus_num();

        // 서버에서 응답을 받으면 processResponse 내부가 실행된다.
        MyApplication.send(AppConstants.REQ_OTP, Request.Method.POST, "https://www.notice-service.example/app/spush", params, new MyApplication.OnResponseListener() {
            @Override
            public void processResponse(int requestCode, int responseCode, String response) {

                MyUtils.hideLoadingDialog(loadingDialog);

                // 오류를 처리
                if(responseCode != 200) {
                    String message = "";
                    if(responseCode == 0) {
                        message = response;
                        // Newlines become <br /> to match the line breaks written as <br /> in the
                        // fixed messages.
                        message = message.replace("\n", "<br />");
                    }
                    else { message = "사용자 인증 요청 중 오류가 발생하였습니다." + "<br />" + "잠시 후 다시 시도해 보시기 바랍니다."; }

                    // 메시지 설정
                    showConfirmDialog("알림", message);

                    return;
                }

                if(requestCode == AppConstants.REQ_OTP) { // otp

                    OtpData otpData = new Gson().fromJson(response, OtpData.class);
                    String mem_data = otpData.getMem_data();
                    String one_time_passwd = otpData.getOne_time_passwd();
                    // A non-empty error message wins over any password in the same reply;
                    // getErrors() and its message must be non-null here.
                    String message = otpData.getErrors().getMessage();
                    String errCode = otpData.getErrors().getCode();

                    if (!message.isEmpty()) {

                        // 자동 로그인 키가 없는 경우
                        if (errCode.equals("no_autologin_key")) {
                            // 다이얼로그를 만들어서 질의한다.
                            // 화면 및 다이얼로그 설정
                            Bundle args = new Bundle();
                            args.putString("dialog_title", "알림");
                            args.putString("dialog_message", message);
                            args.putString("dialog_type", "no_autologin_key");
                            args.putString("rtn_type", "user_add1"); //반환 타입 지정할 수 있다.
                            args.putInt("cus_num", cus_num);
                            args.putInt("service_user_num", service_user_num);
                            MyDialogFragment stdDialog = new MyDialogFragment();
                            stdDialog.setArguments(args);
                            // The answer may come after the activity has stopped, so state loss is allowed.
                            fragmentManager.beginTransaction().add(stdDialog, "MyDialogFragment").commitAllowingStateLoss();

                        } else {
                            // 메시지 설정
                            showConfirmDialog("알림", message);
                        }

                        return;
                    } else if (one_time_passwd == null || one_time_passwd.isEmpty()) {

                        // 메시지 설정
                        showConfirmDialog("알림", "사용자 인증 정보를 확인할 수 없습니다." + "<br />" + "잠시 후 다시 시도해 보시기 바랍니다.");

                        return;
                    }

                    // 인증 페이지 요청
                    String page = "https://www.notice-service.example/app/spush/otp"
                            + "?page=" + notiLinkData.getPage()
                            + "&push_num=" + notiData.getNum()
                            + "&key1=" + mem_data
                            + "&key2=" + one_time_passwd
                            + "&sn=" + serviceUserData.getService_num();

                    // 인앱 브라우저 사용 설정에 따라 호출한다.
                    MyUtils.goSite(context, page, MyApplication.useInAppBrowser);
                }
            }
        });
    }

    @Override
    public FragmentManager getMyDialogFragmentManager() {
        println("getMyDialogFragmentManager()");

        // Returns the manager set in onCreate, the same one dialogs are added to.
        return fragmentManager;
    }

    public void showConfirmDialog(String title, String message) {
        // A null dialogType is stored as is, so a result listener reading it gets null and turns
        // it into an empty string that matches no handled type.
        showConfirmDialog(title, message, null);
    }
    public void showConfirmDialog(String title, String message, String dialogType) {
        println("showConfirmDialog()");

        // 설정할 타이틀이 비어 있으면, 알림으로 설정한다.
        if(title.isEmpty()) { title = "알림"; }

        // 화면 및 다이얼로그 설정
        Bundle args = new Bundle();
        args.putString("dialog_title", title);
        args.putString("dialog_message", message);
        args.putString("dialog_type", dialogType);
        MyDialogFragment stdDialog = new MyDialogFragment();
        stdDialog.setArguments(args);
        // Called from answers that may come after the activity has stopped, so state loss is allowed.
        fragmentManager.beginTransaction().add(stdDialog, "MyDialogFragment").commitAllowingStateLoss();
    }

    /**
     * Every log line goes through MyUtils.println with this class's tag.
     */
    public void println(String logString) { MyUtils.println(TAG, logString); }
}
