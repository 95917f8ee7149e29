/*
 * Shows the notification list kept in the shared MyApplication.notiList map, loads pages of it
 * from the server, and lets the user open, select and delete entries. getNotiList posts a list
 * request and merges the returned rows into the map by notification number. updateNotiList then
 * rebuilds every row view in descending number order and restores checkbox ticks from chkDataList.
 * chkNotiDel deletes one number or every ticked row, removes the numbers the server returns from
 * the map and the layout, then asks for enough rows to refill the page. While the refresh spinner
 * runs, the touch listeners swallow input, and a local "pushMessageId" broadcast triggers a
 * refresh of the top of the list.
 */
package kr.telsaro.school.notification;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kr.telsaro.school.AppConstants;
import kr.telsaro.school.MainActivity;
import kr.telsaro.school.MyApplication;
import kr.telsaro.school.MyUtils;
import kr.telsaro.school.R;
import kr.telsaro.school.data.NotiData;
import kr.telsaro.school.data.ResNotiDelData;
import kr.telsaro.school.data.ResNotiListData;
import kr.telsaro.school.notiView.NotiViewActivity;
import kr.telsaro.school.service.ServiceFragment;

public class NotificationFragment extends Fragment {
    private static final String TAG = "NotificationFragment";

    private Context context;
    private MainActivity listener;

    private LinearLayout layoutList;
    private LinearLayout layoutEmpty1, layoutEmpty2;
    private TextView txChkCnt;
    private Button btnCheck, btnDel;
    /**
     * True while selection mode is on; setBtnCheck keeps it in step with the button label, and the
     * btnCheck click toggles on it.
     */
    private boolean btnCheckEnable = false;
    /**
     * Row checkbox for each notification number currently on screen, in insertion order;
     * updateNotiList rebuilds it, and values are stored as Object so readers cast them back to
     * CheckBox.
     */
    private LinkedHashMap<Integer, Object> chkNotiItemList = null;
    /**
     * Ticked state per number, kept apart from the views so a rebuild in updateNotiList can
     * restore the ticks; cleared on view creation, after a delete, and when selection is
     * cancelled.
     */
    private HashMap<Integer, Boolean> chkDataList = null;
    private ImageButton ibDown;
    /**
     * The last flag from the most recent list response; when true, setLayoutType hides the
     * load-more button.
     */
    private boolean notiLast = false;
    /**
     * Wall-clock milliseconds of the latest getNotiList call; onResume compares against it to skip
     * refreshes within 30 seconds.
     */
    private long lastUpdateTime = 0;
    /**
     * Page size sent as display_count, and also the row count that a refill after deletion tops
     * the list back up to.
     */
    private int displayCount = 20;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ActivityResultLauncher<Intent> notiViewActivityLauncher;

    public NotificationFragment() {
        // Required empty public constructor
    }

    /**
     * Keeps the context for inflating rows and toasts, and keeps a listener only when the host is
     * MainActivity; the listener shows server error dialogs and finds the service fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        println("onAttach()");
        this.context = context;
        if (context instanceof MainActivity) listener = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        // Clearing the context makes a network callback that arrives after detach stop early in
        // updateNotiList instead of touching views.
        super.onDetach();
        if (this.context != null) {
            this.context = null;
            listener = null;
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
            localBroadcastManager.unregisterReceiver(newNotiBroadcastReceiver);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        println("onCreate()");

        // Registered in onCreate because the Activity Result API needs registration before the
        // fragment starts; each result is passed to notiViewActivityResult.
        notiViewActivityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    notiViewActivityResult(result.getResultCode(), result.getData());
                });

        // Both maps are created once per fragment instance and so outlive view recreation;
        // onCreateView clears only chkDataList.
        chkDataList = new HashMap<>();
        chkNotiItemList = new LinkedHashMap<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // swipeRefreshLayout is assigned in initUI during onCreateView, so this relies on the view
        // already existing when the fragment resumes.
        println("onResume() : " + isVisible() + ", " + swipeRefreshLayout.isRefreshing());

        // Nothing is requested while a request is still pending, which avoids two overlapping list
        // loads.
        if (!swipeRefreshLayout.isRefreshing()) {
            // A pending message id forces a refresh so that updateNotiList can find that message
            // in the list and open it.
            if (!MyApplication.notiViewMsgId.isEmpty()) {
                getNotiList("top");
            } else {
                // For example, a last update 45,000 ms ago gives 45000 > 30000 and a refresh; one
                // 12,000 ms ago sends no request.
                long diffTime = System.currentTimeMillis() - lastUpdateTime;
                if (diffTime > 30000) getNotiList("top");
            }
        }
    }

    private void notiViewActivityResult(int resultCode, Intent data) {
        // Missing extras read as 0 or null, so each follow-up step below runs only when the view
        // screen supplied its value.
        if (resultCode == Activity.RESULT_OK && data != null) {
            int delNotiNum = 0;
            int notiNum = 0;
            String changeTab = "";
            int cus_num = 0;
            int service_user_num = 0;
            try {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    delNotiNum = extras.getInt("delNotiNum");
                    notiNum = extras.getInt("notiNum");
                    changeTab = extras.getString("change_tab");
                    cus_num = extras.getInt("cus_num", 0);
                    service_user_num = extras.getInt("service_user_num", 0);
                }
            } catch (Exception e) {
            }



            // Reuses the delete request with a single number instead of the ticked rows.
            if (delNotiNum > 0) chkNotiDel(delNotiNum);
            if (notiNum > 0) {
                // Only the date text of the existing row, found by its tag, is recolored, and only
                // when the stored status is 2; the list is not rebuilt.
                if (MyApplication.notiList.containsKey(notiNum)) {
                    NotiData notiData = MyApplication.notiList.get(notiNum);
                    if (notiData != null && notiData.getRece_status() == 2) {
                        TextView tvSendDate = layoutList.findViewWithTag("noti_send_date_" + notiNum);
                        if (tvSendDate != null && getActivity() != null) {
                            tvSendDate.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorNotiDate2));
                        }
                    }
                }
            }

            // Switches to the service tab, and when both numbers are positive hands them to the
            // service fragment's goAdd.
            if (changeTab != null && changeTab.equals("serviceFragment")) {
                FragmentActivity activity = getActivity();
                if (activity != null) ((MainActivity) activity).changeTab(AppConstants.SERVICE_FRAGMENT, true);
                if (cus_num > 0 && service_user_num > 0) {
                    ServiceFragment serviceFragment = (ServiceFragment) listener.getSupportFragmentManager().findFragmentByTag(AppConstants.SERVICE_FRAGMENT);
                    if (serviceFragment != null) serviceFragment.goAdd(cus_num, service_user_num);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        println("onCreateView()");

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_tab_notification, container, false);

        layoutEmpty1 = rootView.findViewById(R.id.noti_box_empty1);
        layoutEmpty2 = rootView.findViewById(R.id.noti_box_empty2);
        layoutList = rootView.findViewById(R.id.noti_box_list);
        txChkCnt = rootView.findViewById(R.id.tx_chk_cnt);

        btnDel = rootView.findViewById(R.id.btn_del);
        // Each touch listener returns checkTouchEvent's result; returning true consumes the touch,
        // so the click never fires while a refresh is running.
        btnDel.setOnTouchListener((view, motionEvent) -> checkTouchEvent());
        btnDel.setOnClickListener(view -> {
            println("btnDel.onClick()");
            chkNotiDel(0);
        });

        btnCheckEnable = false;
        btnCheck = rootView.findViewById(R.id.btn_check);
        // One button toggles between ticking every row (entering selection) and unticking all
        // (leaving it).
        btnCheck.setOnClickListener(view -> {
            if (!btnCheckEnable) {
                setBtnCheck(true);
                updateCheck(true);
            } else {
                setBtnCheck(false);
                updateCheck(false);
            }
        });
        btnCheck.setOnTouchListener((view, motionEvent) -> checkTouchEvent());

        ibDown = rootView.findViewById(R.id.ib_down);
        ibDown.setOnClickListener(view -> {
            println("ibDown.onClick()");
            getNotiList("bottom");
        });
        ibDown.setOnTouchListener((view, motionEvent) -> checkTouchEvent());

        // Ticks from an earlier view are not carried into a freshly created one.
        chkDataList.clear();

        // initUI must run before getNotiList, since getNotiList calls setRefreshing on the swipe
        // layout that initUI looks up.
        initUI(rootView);

        // The empty mode is neither "top" nor "bottom", so its response replaces the whole map
        // instead of merging.
        getNotiList("");

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The receiver is registered with each view creation and unregistered in onDestroyView.
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(activity);
            localBroadcastManager.registerReceiver(newNotiBroadcastReceiver, new IntentFilter("pushMessageId"));
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(newNotiBroadcastReceiver);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        // Re-evaluates which of the list and empty layouts to show each time focus is gained.
        if (hasFocus) setLayoutType();
    }

    private void initUI(View rootView) {
        // Selection starts empty, so the count text is blank and the delete button hidden.
        TextView actionBarTitle = rootView.findViewById(R.id.action_bar_title);
        actionBarTitle.setText(R.string.tab_notification);
        txChkCnt.setText("");
        btnDel.setVisibility(View.GONE);

        swipeRefreshLayout = rootView.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getNotiList("top");
            }
        });
        if (getActivity() != null) swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
    }

    // 리스트에 표시될 항목이 있으면 레이아웃을 전환한다.
    public void setLayoutType() {
        // Three states: empty with a network connection, empty without one, or rows to show;
        // netConn only chooses between the two empty panels.
        if (MyApplication.notiList == null || MyApplication.notiList.isEmpty()) {
            if (MyApplication.netConn) {
                layoutEmpty2.setVisibility(View.VISIBLE);
                layoutEmpty1.setVisibility(View.GONE);
            } else { // 네트워크 연결 실패...
                layoutEmpty1.setVisibility(View.VISIBLE);
                layoutEmpty2.setVisibility(View.GONE);
            }
            layoutList.setVisibility(View.GONE);

        } else {
            layoutEmpty1.setVisibility(View.GONE);
            layoutEmpty2.setVisibility(View.GONE);
            layoutList.setVisibility(View.VISIBLE);
        }
        // The load-more button stays visible until a response reports the last page.
        if (notiLast) ibDown.setVisibility(View.GONE);
        else ibDown.setVisibility(View.VISIBLE);
    }

    //////////////////////////////////////////////////////////////////////////////////////
    /////   리스트 갱신
    //////////////////////////////////////////////////////////////////////////////////////
    private void getNotiList(String mode) {
        // The time is stamped before the early return below, so even a skipped refill counts as an
        // update for onResume's 30-second check.
        lastUpdateTime = System.currentTimeMillis();
        println("getNotiList() : " + lastUpdateTime + "," + mode);

        int display_count = displayCount;
        // Refill after deletion: with 20 as the page size and 17 rows left, 3 more are requested
        // in "bottom" mode; with 20 or more rows left nothing is requested.
        if (mode.equals("bottom1")) { // 삭제후 재실행됨...
            int notiSize = MyApplication.notiList.size();
            if (notiSize >= display_count) return;
            display_count = display_count - notiSize;
            mode = "bottom";
        }

        final String finalMode = mode;

        Map<String, String> params = new HashMap<>();
        params.put("method", "lists");
        params.put("mode", finalMode);
        params.put("display_count", Integer.toString(display_count));
        params.put("category_list", MyApplication.notiCategoryList);

        // The keys are sorted descending so the first is the highest and the last the lowest; keys
        // {98, 120, 105} give top 120 and bot 98, and an empty map sends 0 for both.
        int top = 0, bot = 0;
        if (MyApplication.notiList != null && !MyApplication.notiList.isEmpty()) {
            Object[] mapKey = MyApplication.notiList.keySet().toArray();
            Arrays.sort(mapKey, Collections.reverseOrder());
            top = (int) mapKey[0];
            bot = (int) mapKey[mapKey.length-1];
        }
        params.put("tnum", Integer.toString(top));
        params.put("bnum", Integer.toString(bot));

        // The spinner also makes checkTouchEvent block input until the response arrives.
        swipeRefreshLayout.setRefreshing(true);

        MyApplication.send(AppConstants.REQ_NOTI_LIST, Request.Method.POST, "https://api.example/app/spush", params, new MyApplication.OnResponseListener() {
            @Override
            public void processResponse(int requestCode, int responseCode, String responseBody) {
                swipeRefreshLayout.setRefreshing(false);

                if (responseCode == 200) { // 성공.
                    Gson gson = new Gson();
                    ResNotiListData data = gson.fromJson(responseBody, ResNotiListData.class);

                    // A non-empty error message shows a dialog and returns with the list left
                    // unchanged; the spinner was already stopped above.
                    String message = data.getErrors().getMessage();
                    if (!message.isEmpty()) {
                        if (listener != null) listener.showConfirmDialog(NotificationFragment.this, "", message);
                        return;
                    }

                    MyApplication.notiUnViewedCnt = data.getUnviewed_cnt();

                    if (getActivity() != null) ((MainActivity) getActivity()).setNotiBadge();

                    // Only "top" and "bottom" merge into the existing map; any other mode, such as
                    // the initial empty one, replaces it.
                    if (!finalMode.equals("top") && !finalMode.equals("bottom")) MyApplication.notiList.clear();

                    int dataSize = data.getLists().size();
                    if (dataSize > 0) {
                        for (int i = 0; i < dataSize; i++) {
                            NotiData notiData = data.getLists().get(i);
                            int noti_num = notiData.getNum();
                            // Entries are put by number, so a row already in the map is
                            // overwritten rather than duplicated.
                            MyApplication.notiList.put(noti_num, notiData);
                        }
                    }

                    notiLast = data.getLast();

                    updateNotiList();
                } else {
                    setLayoutType();
                    // With responseCode 0 the body text itself is shown as the toast; any other
                    // failure code shows a fixed message.
                    if (responseCode != 0) responseBody = "알림 조회 중 오류가 발생하였습니다.\n잠시 후 다시 시도해 보시기 바랍니다.";
                    MyUtils.showToast(context, responseBody, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    private void updateNotiList() {
        println("updateNotiList()");

        // After onDetach the context is null and no view work is done.
        if (this.context == null) return;

        // Every row is rebuilt from scratch, so the old checkbox references are dropped and
        // re-collected below.
        layoutList.removeAllViews();
        chkNotiItemList.clear();

        // One formatter per rebuild parses each send_date in the fixed "yyyy-MM-dd HH:mm:ss"
        // pattern.
        final SimpleDateFormat notiDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View lineView;

        NotiData rowNotiData = null;
        if (MyApplication.notiList == null || MyApplication.notiList.isEmpty()) {
        } else {
            Object[] mapKey = MyApplication.notiList.keySet().toArray();
            // Descending key order puts the highest notification number at the top of the list.
            Arrays.sort(mapKey, Collections.reverseOrder());

            FragmentActivity activity = getActivity();
            for (Object num : mapKey) {
                int noti_num = (int) num;
                NotiData notiData = MyApplication.notiList.get(noti_num);

                if (notiData != null) {
                    int service_num = notiData.getService_num();
                    int cus_num = notiData.getCus_num();
                    int rece_status = notiData.getRece_status();
                    String subject = notiData.getSubject();
                    String send_date = notiData.getSend_date();

                    lineView = layoutInflater.inflate(R.layout.noti_list_item, layoutList, false);
                    lineView.setTag("noti_" + noti_num);

                    // The row's data is held in the listener's own field, and the click opens the
                    // view screen for it.
                    lineView.setOnClickListener(new NotiItemOnClickListener(notiData) {
                        @Override
                        public void onClick(View view) {
                            goNotiView(notiData);
                        }
                    });
                    lineView.setOnTouchListener((view, motionEvent) -> checkTouchEvent());

                    TextView tvServiceName = lineView.findViewById(R.id.tv_service_name);
                    tvServiceName.setText(MyApplication.getServiceName(service_num));

                    TextView tvCoName = lineView.findViewById(R.id.tv_co_name);
                    tvCoName.setText(MyApplication.getCoName(cus_num));

                    TextView tvSubject = lineView.findViewById(R.id.tv_subject);
                    tvSubject.setText(subject);

                    String send_date_str;
                    try {
                        // The date is shown relative to now in abbreviated form; a null parse
                        // result or a ParseException shows ".." instead.
                        Date parsedDate = notiDateFormat.parse(send_date);
                        if (parsedDate != null) {
                            long currentTime = System.currentTimeMillis();
                            send_date_str = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), currentTime, 0, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                        } else {
                            send_date_str = "..";
                        }
                    } catch (ParseException e) {
                        send_date_str = "..";
                    }

                    TextView tvSendDate = lineView.findViewById(R.id.tv_send_date);
                    // The tag lets notiViewActivityResult find and recolor this date later without
                    // a rebuild.
                    tvSendDate.setTag("noti_send_date_" + noti_num);
                    tvSendDate.setText(send_date_str);
                    if (activity != null) {
                        // Status 2 uses the second date color; every other status uses the first.
                        if (rece_status != 2)
                            tvSendDate.setTextColor(ContextCompat.getColor(activity, R.color.colorNotiDate1));
                        else
                            tvSendDate.setTextColor(ContextCompat.getColor(activity, R.color.colorNotiDate2));
                    }

                    CheckBox chkNotiItem = lineView.findViewById(R.id.chk_noti_item);
                    chkNotiItemList.put(noti_num, chkNotiItem);

                    // Restores the tick from chkDataList; a number with no entry there starts
                    // unticked.
                    Boolean chkNotiItemBool = chkDataList.get(noti_num);
                    if (chkNotiItemBool != null && chkNotiItemBool) chkNotiItem.setChecked(true);
                    else chkNotiItem.setChecked(false);
                    chkNotiItem.setOnClickListener(new ChkNotiItemOnClickListener(noti_num) {
                        @Override
                        public void onClick(View view) {
                            CheckBox clickedBox = (CheckBox) view;
                            // Records the new state and recounts, and the count then drives the
                            // delete button and selection mode.
                            if (clickedBox.isChecked()) chkDataList.put(noti_num, true);
                            else chkDataList.put(noti_num, false);
                            updateChkDataCnt(false);
                        }
                    });
                    chkNotiItem.setOnTouchListener((view, motionEvent) -> checkTouchEvent());

                    layoutList.addView(lineView);

                    // Remembers the row whose message id matches the pending one, to be opened
                    // after the list is built.
                    if (!MyApplication.notiViewMsgId.isEmpty() &&
                            MyApplication.notiViewMsgId.equals(notiData.getMessage_id())) {
                        rowNotiData = notiData;
                    }
                }
            }
        }

        setLayoutType();

        updateChkDataCnt(false);

        // The shared flag is cleared once the list views reflect the map.
        MyApplication.notiListChanged = false;

        // 알림으로 진입한 메시지가 목록에 있고 아직 열람 전이면 바로 연다.
        if (!MyApplication.notiViewMsgId.isEmpty() && rowNotiData != null) {
            // The id is cleared only when its row was found; otherwise it stays set and onResume
            // keeps forcing refreshes. Only a row with status 1 is opened.
            MyApplication.notiViewMsgId = "";
            if (rowNotiData.getRece_status() == 1) {
                goNotiView(rowNotiData);
            }
        }
    }

    // 알림 뷰 화면으로 전환(항목 클릭)
    public void goNotiView(NotiData notiData) {
        println("goNotiView()");

        Intent nextIntent = new Intent(context, NotiViewActivity.class);
        // The no-animation flag plus overridePendingTransition(0, 0) suppress the transition into
        // the view screen.
        nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        nextIntent.putExtra("notiData",notiData);
        if (getActivity() instanceof MainActivity) getActivity().overridePendingTransition(0, 0);
        notiViewActivityLauncher.launch(nextIntent);
    }

    // 알림 삭제
    public void chkNotiDel(int noti_num) {
        println("chkNotiDel()");

        String numList = "";

        // A positive number deletes just that entry; otherwise the ticked rows are joined with
        // commas, so ticks on 12 and 15 give "12,15".
        if (noti_num > 0) {
            numList = Integer.toString(noti_num);
        } else {
            StringBuilder numBuf = new StringBuilder();
            if (chkNotiItemList != null && !chkNotiItemList.isEmpty()) {
                for (Object num : chkNotiItemList.keySet()) {
                    int itemNum = (int) num;
                    CheckBox chkNotiItem = (CheckBox) chkNotiItemList.get(itemNum);
                    if (chkNotiItem != null && chkNotiItem.isChecked()) {
                        if (numBuf.length() > 0) numBuf.append(",");
                        numBuf.append(itemNum);
                    }
                }
                numList = numBuf.toString();
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("method", "del");
        params.put("mode", "trash");
        // The fixed "num" of 0 leaves the numbers to num_list.
        params.put("num", "0");
        params.put("num_list", numList);
        println("chkNotiDel().numList : " + numList);

        // The loading dialog blocks input until the callback hides it as its first step.
        final Dialog dialog = MyUtils.showLoadingDialog(getActivity());

        MyApplication.send(AppConstants.REQ_NOTI_DEL, Request.Method.POST, "https://api.example/app/spush", params, new MyApplication.OnResponseListener() {
            @Override
            public void processResponse(int requestCode, int responseCode, String responseBody) { // 삭제후 호출됨...
                MyUtils.hideLoadingDialog(dialog);

                if (responseCode == 200) { // 성공
                    Gson gson = new Gson();
                    ResNotiDelData data = gson.fromJson(responseBody, ResNotiDelData.class);

                    String message = data.getErrors().getMessage();
                    if (!message.isEmpty()) {
                        if (listener != null) listener.showConfirmDialog(NotificationFragment.this, "", message);
                        return;
                    }

                    MyApplication.notiUnViewedCnt = data.getUnviewed_cnt();

                    if (getActivity() != null) ((MainActivity) getActivity()).setNotiBadge();

                    int delSize = 0;

                    // The numbers the server returns decide what is removed, not the local ticks;
                    // delSize counts each returned number, even one not in the map.
                    if (!MyApplication.notiList.isEmpty() && !data.getNum_list().isEmpty()) {
                        for (int i = 0; i < data.getNum_list().size(); i++) {
                            int delNum = data.getNum_list().get(i);
                            MyApplication.notiList.remove(delNum);
                            chkNotiItemList.remove(delNum);
                            delSize++;

                            View delRowView = layoutList.findViewWithTag("noti_" + delNum);
                            if (delRowView != null) {
                                layoutList.removeView(delRowView);
                            }
                        }
                    }

                    // All selections are dropped and the remaining boxes unticked; with dataReset
                    // true the count stays 0, so delete is hidden and selection mode turned off.
                    chkDataList.clear();
                    updateChkDataCnt(true);

                    if (delSize > 0) {
                        // Tops the page back up: 20 rows shown and 3 deleted leaves 17, so 3 more
                        // are requested.
                        getNotiList("bottom1");
                    }

                } else { // 에러 표시...
                    if (responseCode != 0) responseBody = "알림 삭제 중 오류가 발생하였습니다.\n잠시 후 다시 시도해 보시기 바랍니다.";
                    MyUtils.showToast(context, responseBody, Toast.LENGTH_SHORT);
                }
            }
        });
    }

    // 선택을 활성화/비활성화 처리.
    public void setBtnCheck(boolean btnCheckEnable) {
        // Changes only the flag, label and color; checkbox states are left to updateCheck and
        // updateChkDataCnt.
        println("setBtnCheck() : " + btnCheckEnable);
        this.btnCheckEnable = btnCheckEnable;
        FragmentActivity activity =  getActivity();
        if (btnCheckEnable) {
            btnCheck.setText("취소");
            if (activity != null) btnCheck.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
        } else {
            btnCheck.setText("선택");
            if (activity != null) btnCheck.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimaryGray1));
        }
    }

    // 선택(전체 체크 / 전체 해제)
    public void updateCheck(boolean btnCheckEnable) {
        println("updateChecked() : " + btnCheckEnable);

        // Ticking all also writes true into chkDataList for each number so the ticks survive a
        // rebuild; cancelling clears the map and unticks every box.
        if (btnCheckEnable) {
            if (chkNotiItemList != null && !chkNotiItemList.isEmpty()) {
                for (Object num : chkNotiItemList.keySet()) {
                    int noti_num = (int) num;
                    CheckBox chkNotiItem = (CheckBox) chkNotiItemList.get(noti_num);
                    if (chkNotiItem != null) {
                        chkNotiItem.setChecked(true);
                    }
                    chkDataList.put(noti_num, true);
                }
            }

            updateChkDataCnt(false);

        } else {
            chkDataList.clear();
            updateChkDataCnt(true);
        }
    }

    public void updateChkDataCnt(boolean dataReset) {
        // The count comes from the checkbox widgets, not from chkDataList; for example 3 ticked
        // boxes show "3" and reveal the delete button.
        println("updateChkDataCnt() : " + dataReset);
        int chkDataCnt = 0;
        if (chkNotiItemList != null && !chkNotiItemList.isEmpty()) {
            for (Object num : chkNotiItemList.keySet()) {
                int itemNum = (int) num;
                CheckBox chkNotiItem = (CheckBox) chkNotiItemList.get(itemNum);
                if (chkNotiItem != null) {
                    // In reset mode boxes are unticked and never counted, so the count ends at 0.
                    if (dataReset) {
                        chkNotiItem.setChecked(false);
                    } else {
                        if (chkNotiItem.isChecked()) chkDataCnt++;
                    }
                }
            }
        }

        println("updateChkDataCnt() : " + chkDataCnt);

        if (chkDataCnt > 0) {
            txChkCnt.setText(Integer.toString(chkDataCnt));
            btnDel.setVisibility(View.VISIBLE);
            // Selection mode follows the count: ticking one row turns it on, and unticking the
            // last turns it off.
            setBtnCheck(true);
        } else {
            txChkCnt.setText("");
            btnDel.setVisibility(View.GONE);
            setBtnCheck(false);
        }
    }

    public boolean checkTouchEvent() {
        println("checkTouchEvent()");
        // Returning true consumes the touch; false lets the normal click handling run.
        if (swipeRefreshLayout.isRefreshing()) return true;
        return false;
    }

    // App 내부 로그 함수
    public void println(String text) { MyUtils.println(TAG, text); }
    public abstract class NotiItemOnClickListener implements View.OnClickListener {
        /**
         * Holds the data passed at construction; the anonymous subclass's onClick reads this
         * field.
         */
        protected NotiData notiData;
        public NotiItemOnClickListener(NotiData notiData) {
            this.notiData = notiData;
        }
    }
    public abstract class ChkNotiItemOnClickListener implements View.OnClickListener {
        /**
         * Holds the number the row was built for, so the click handler writes the tick under the
         * right key.
         */
        protected int noti_num;
        public ChkNotiItemOnClickListener(int noti_num) {
            this.noti_num = noti_num;
        }
    }
    
    // 새 알림 수신 시 목록 상단 갱신
    private final BroadcastReceiver newNotiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            println("newNotiBroadcastReceiver.onReceive()");

            Bundle extras = intent.getExtras();
            // Only broadcasts carrying a message_id are acted on; the toast is always shown, but
            // the list is refreshed only when no request is already running.
            if (extras != null && extras.containsKey("message_id")) {
                MyUtils.showToast(context, "새로운 알림이 도착하였습니다.", Toast.LENGTH_LONG);
                if (!swipeRefreshLayout.isRefreshing()) getNotiList("top");
            }
        }
    };
}
