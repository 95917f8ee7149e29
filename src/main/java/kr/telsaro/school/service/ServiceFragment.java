/*
 * Shows the list of registered school-service accounts as rows grouped under school headers, and
 * lets the user open a service site, add an account or delete one. updateServiceUserList rebuilds
 * every view from the shared MyApplication.serviceUserList and fills two parallel lists, edit
 * panels and arrow icons, which showEditViews toggles from the edit flag. Tapping a row runs
 * goSite, which posts an OTP request and then opens the site, writes changed member details to the
 * local store, or shows a dialog. A missing autologin key and a delete confirmation both go
 * through a dialog whose fragment result the listener registered in onCreate turns into goAdd or
 * userDel; goAdd searches the school's services and goLogin hands them to LoginActivity.
 */
package kr.telsaro.school.service;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.telsaro.school.AppConstants;
import kr.telsaro.school.MainActivity;
import kr.telsaro.school.MyApplication;
import kr.telsaro.school.MyDialogFragment;
import kr.telsaro.school.MyUtils;
import kr.telsaro.school.R;
import kr.telsaro.school.data.OtpData;
import kr.telsaro.school.data.SearchSchoolData;
import kr.telsaro.school.data.ServiceData;
import kr.telsaro.school.data.ServiceUserDao;
import kr.telsaro.school.data.ServiceUserData;
import kr.telsaro.school.login.LoginActivity;

public class ServiceFragment extends Fragment
{
	/**
	 * Log tag passed by println to MyUtils.println.
	 */
	final static private String TAG = "ServiceFragment";

	/**
	 * Set in onAttach and cleared in onDetach; the network callbacks in goAdd and goSite test it
	 * for null so a reply that arrives after detach is dropped.
	 */
	private Context context;
	/**
	 * Same object as context, set only when the host activity is a MainActivity; used to show
	 * dialogs and to reach the activity's fragment manager.
	 */
	private MainActivity listener;
	/**
	 * Registered in onCreate, before the fragment starts, as registerForActivityResult requires;
	 * goLogin launches LoginActivity through it.
	 */
	private ActivityResultLauncher<Intent> loginActivityLauncher;
	/**
	 * Parent fragment manager cached in onCreate; it holds the dialog-result listener and is where
	 * goSite adds the no_autologin_key dialog.
	 */
	private FragmentManager fragmentManager;

	private LinearLayout layoutEmpty;
	private LinearLayout layoutList;
	private Button btnEdit;
	/**
	 * Edit mode flag: true shows the password-hint and delete panel on every row and hides the
	 * arrows. It is read while rows are built and by showEditViews.
	 */
	private boolean btnEditEnable = false;
	/**
	 * Filled in step with icArrowImageViewList, one entry per user row, so index i in both lists
	 * refers to the same row; showEditViews depends on this.
	 */
	private ArrayList<LinearLayout> editUserLayoutList;
	private ArrayList<ImageView> icArrowImageViewList;
	
	public ServiceFragment()
	{
		// Required empty public constructor
	}
	
	/**
	 * Keeps the context for inflating, colours and toasts, and keeps it as listener when the host
	 * is MainActivity.
	 */
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		println("onAttach()");

		this.context = context;
		if(context instanceof MainActivity)
			listener = (MainActivity)context;
	}

	/**
	 * Drops both references so late network replies see context == null and return early.
	 */
	@Override
	public void onDetach()
	{
		super.onDetach();
	 	
		if(context != null)
		{
			context = null;
			listener = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		println("onCreate()");

		fragmentManager = getParentFragmentManager();
		// Handles answers from dialogs that report under this key, for as long as this fragment's
		// lifecycle is active. Missing strings become "" so the equals checks below do not throw.
		fragmentManager.setFragmentResultListener("serviceFragmentDialogResult", this, (requestKey, bundle) ->
		{
			String dialog_type = bundle.getString("dialog_type") == null ? "" : bundle.getString("dialog_type");
			String rtn_type = bundle.getString("rtn_type") == null ? "" : bundle.getString("rtn_type");
			println("serviceFragmentDialogResult : " + dialog_type + ", " + rtn_type);
			
			// A user_del answer is handled first whatever the dialog type; absent ids default to 0
			// before reaching userDel.
			if(rtn_type.equals("user_del"))
			{
				userDel(bundle.getInt("service_num", 0), bundle.getInt("mem_num", 0), bundle.getInt("mem_grp", 0));
				return;
			}

			// Answer from the dialog goSite shows when the server reports no autologin key; goAdd
			// gets the school and that account's number, so the login screen can preselect the
			// account's service.
			if(dialog_type.equals("no_autologin_key"))
			{
				int cus_num = bundle.getInt("cus_num", 0);
				int service_user_num = bundle.getInt("service_user_num", 0);
				goAdd(cus_num, service_user_num);
			}
		});

		// result launcher : 로그인
		loginActivityLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> loginActivityResult(result.getResultCode(), result.getData()));
	}

	/**
	 * Rebuilds only when the fragment is visible and the shared changed flag is set;
	 * updateServiceUserList clears that flag, so an unchanged list is not inflated again on every
	 * resume.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		println("onResume() : " + isVisible());
		if(isVisible())
		{
			if(MyApplication.serviceUserChanged)
				updateServiceUserList();
		}
	}

	/**
	 * layoutEmpty and layoutList are looked up before initUI and updateServiceUserList run,
	 * because the rebuild writes rows into layoutList and setLayoutType toggles both.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		println("onCreateView()");
		View rootView = inflater.inflate(R.layout.fragment_tab_service, container, false);
		
		layoutEmpty = rootView.findViewById(R.id.service_box_empty);
		layoutList = rootView.findViewById(R.id.service_box_list);
		
		initUI(rootView);
		updateServiceUserList();
		
		return rootView;
	}

	private void initUI(View view)
	{
		TextView titleText = view.findViewById(R.id.action_bar_title);
		titleText.setText(R.string.tab_service);
		// Each new view starts outside edit mode, even if the fragment was editing before its view
		// was destroyed.
		btnEditEnable = false;
		
		btnEdit = view.findViewById(R.id.btn_edit);
		btnEdit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both branches flip the mode with setBtnEdit, which changes the label and colour,
				// and then reapply row visibility with showEditViews.
				if(btnEditEnable == false)
				{
					setBtnEdit(true);
					showEditViews();
				}
				else
				{
					setBtnEdit(false);
					showEditViews();
				}
			}
		});
		Button btnSearch = view.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Switches MainActivity to the search tab; when the host is another activity the
				// tap does nothing.
				FragmentActivity mainActivity = getActivity();
				if(mainActivity instanceof MainActivity)
				{
					((MainActivity)mainActivity).changeTab(AppConstants.SEARCH_FRAGMENT, true);
				}
			}
		});
	}

	/**
	 * Only logs the result code and does not rebuild the list; a rebuild happens later through
	 * onResume when MyApplication.serviceUserChanged is set.
	 */
	private void loginActivityResult(int result, Intent intent)
	{
		println("loginActivityResult() : " + result);

	}

	/**
	 * Rebuilds all rows from MyApplication.serviceUserList in list order, inserting a school
	 * header each time the school key differs from the previous row's. Grouping therefore relies
	 * on the list being ordered by school: a school whose rows are not adjacent gets a second
	 * header.
	 */
	private void updateServiceUserList()
	{
		println("updateServiceUserList()");
		// Fresh lists on each rebuild, so the edit panels and arrows of removed rows are not
		// toggled later.
		editUserLayoutList = new ArrayList<>();
		icArrowImageViewList = new ArrayList<>();
		LayoutInflater inflater = LayoutInflater.from(context);

		// Recomputed at each school header and used to name the class of every member row under
		// that header.
		ArrayList<String> classNameList = new ArrayList<>();
		layoutList.removeAllViews();

		if(MyApplication.serviceUserList != null)
		{
			String prevSchoolKey = "";
			int prevMemNum = 0;
			for(ServiceUserData sData : MyApplication.serviceUserList)
			{
				int cus_num = sData.getCus_num();
				int co_area = sData.getCo_area();
				String co_area_ = sData.getCo_area_();
				String co_name = sData.getCo_name();
				int service_num = sData.getService_num();
				String service_code_ = sData.getService_code_();
				String pwd_hint = sData.getPwd_hint();
				String mem_id = sData.getMem_id();
				String mem_name = sData.getMem_name();
				int mem_num = sData.getMem_num();
				int mem_grp = sData.getMem_grp();
				int mem_grade = sData.getMem_grade();
				int mem_course = sData.getMem_course();
				int mem_class = sData.getMem_class();
				int mem_bunho = sData.getMem_bunho();
				LinkedHashMap<String, String> courseList = sData.getCourse_list();
				ArrayList<String> dbClassList = sData.getClass_name_list();

				// Area number zero-padded to three digits plus the school name, e.g. co_area 7 and
				// co_name "A" give "007_A"; two rows share a header only when both parts match.
				String schoolKey = String.format("%03d", co_area) + "_" + co_name;
				if(!schoolKey.equals(prevSchoolKey))
				{
					View schoolView = inflater.inflate(R.layout.service_school_item, layoutList, false);
					layoutList.addView(schoolView);
					View split1Layout = schoolView.findViewById(R.id.layout_school_split1);
					View split2Layout = schoolView.findViewById(R.id.layout_school_split2);
					// prevSchoolKey is still empty only for the first header, which gets split1;
					// every later header gets split2.
					if(prevSchoolKey.isEmpty())
					{
						split1Layout.setVisibility(View.VISIBLE);
						split2Layout.setVisibility(View.GONE);
					}
					else
					{
						split1Layout.setVisibility(View.GONE);
						split2Layout.setVisibility(View.VISIBLE);
					}

					((TextView)schoolView.findViewById(R.id.sch_co_area)).setText(co_area_);
					((TextView)schoolView.findViewById(R.id.sch_co_name)).setText(co_name);
					ImageButton btn_add = schoolView.findViewById(R.id.btn_add);
					// The handler reads the captured local cus_num, which equals the value stored
					// in the base class; service_user_num 0 makes goLogin preselect the first
					// service found.
					btn_add.setOnClickListener(new BtnAddOnClickListener(cus_num)
					{
						public void onClick(View view)
						{
							println("로그인 페이지 이동 : " + cus_num);
							goAdd(cus_num, 0);
						}
					});

					// Class names for this school, built from its maximum class count and stored
					// names; mem_class indexes this list when member rows are labelled.
					classNameList = MyUtils.getClassNameList(sData.getMax_class(), dbClassList);
					prevSchoolKey = schoolKey;
					// Reset so the first member row of a new school always shows its info, even
					// when its mem_num equals the last row of the previous school.
					prevMemNum = 0;
				}

				View userView = inflater.inflate(R.layout.service_user_item, layoutList, false);

				LinearLayout userInfoLayout = userView.findViewById(R.id.layout_mem_info);
				// Member info is shown only on the first of consecutive rows with the same
				// mem_num; later rows for that member hide it. prevMemNum is reset to 0 when the
				// school changes.
				if(prevMemNum != mem_num)
				{
					ImageButton btnMemGrp = userView.findViewById(R.id.ic_mem_grp);
					// Group 1 colour is the default, so any mem_grp other than 1, 2, 4 or 5 is
					// drawn in group 1's colour.
					int color = R.color.colorMemGrp1;
					switch(mem_grp)
					{
						case 1: color = R.color.colorMemGrp1; break;
						case 2: color = R.color.colorMemGrp2; break;
						case 4: color = R.color.colorMemGrp4; break;
						case 5: color = R.color.colorMemGrp5; break;
					}
					int colorInt = ContextCompat.getColor(context, color);
					btnMemGrp.setColorFilter(colorInt);

					// Rows outside group 2 show the member id and the group label from
					// MEM_GRP_LIST. Group 2 shows the name and a line built from grade, course
					// name, class name and number, e.g. grade 3 and number 12 give "3학년 <course>
					// <class> 12번".
					String info1 = mem_id;
					String info2 = AppConstants.MEM_GRP_LIST.get(mem_grp);
					if(mem_grp == 2)
					{
						info1 = mem_name;
						info2 = mem_grade + "학년 " + MyUtils.getCourseName(mem_course, courseList) + " " + classNameList.get(mem_class) + " " + mem_bunho + "번";
					}

					((TextView)userView.findViewById(R.id.mem_info1)).setText(info1);
					((TextView)userView.findViewById(R.id.mem_info2)).setText(info2);

					userInfoLayout.setVisibility(View.VISIBLE);
					prevMemNum = mem_num;
				}
				else
				{
					userInfoLayout.setVisibility(View.GONE);
				}

				LinearLayout editLayout = userView.findViewById(R.id.layout_edit_user);

				Button btn_pwd_hint = editLayout.findViewById(R.id.btn_pwd_hint);
				// An empty hint hides the button; otherwise the hint is shown in a confirm dialog
				// followed by a note on what it contains.
				if(!pwd_hint.isEmpty())
				{
					btn_pwd_hint.setOnClickListener(new BtnPwdHintOnClickListener(pwd_hint)
					{
						public void onClick(View view)
						{
							listener.showConfirmDialog(ServiceFragment.this, "비밀번호 힌트", pwd_hint + "<br />(등록시 저장된 비밀번호 맨 앞, 뒤 정보입니다)");
						}
					});
				}
				else
				{
					btn_pwd_hint.setVisibility(View.GONE);
				}

				ImageButton btn_del = editLayout.findViewById(R.id.btn_del);
				// Deletion is not done here: chkUserDel asks for confirmation and the dialog
				// result listener calls userDel with the same three ids.
				btn_del.setOnClickListener(new BtnUserDelOnClickListener(service_num, mem_num, mem_grp)
				{
					public void onClick(View view)
					{
						chkUserDel(service_num, mem_num, mem_grp);
					}
				});
				
				// Initial state of the panel; showEditViews at the end of the rebuild sets it
				// again from the same flag.
				if(btnEditEnable)
					editLayout.setVisibility(View.VISIBLE);
				else
					editLayout.setVisibility(View.GONE);
				editUserLayoutList.add(editLayout);

				// The arrow and the service-code text both call goSite with this row's
				// ServiceUserData, captured in the listener instance.
				ImageView ic_arrow = userView.findViewById(R.id.ic_arrow);
				icArrowImageViewList.add(ic_arrow);
				ic_arrow.setOnClickListener(new UserOnClickListener(sData)
				{
					public void onClick(View view)
					{
						goSite(serviceUserData);
					}
				});
				
				TextView serviceCodeText = userView.findViewById(R.id.service_code_);
				serviceCodeText.setText(service_code_);
				serviceCodeText.setOnClickListener(new UserOnClickListener(sData)
				{
					public void onClick(View view)
					{
						goSite(serviceUserData);
					}
				});
				layoutList.addView(userView);
			}
		}
		// Cleared even when the shared list is null, so onResume does not rebuild again until
		// another change sets the flag.
		MyApplication.serviceUserChanged = false;
		
		// setLayoutType runs first because for an empty list it turns edit mode off, and
		// showEditViews must then see the final flag.
		setLayoutType();
		showEditViews();
	}

	// 버튼 관리
	public void setBtnEdit(boolean enable)
	{
		// Changes only the flag and the button's label and colour; callers must run showEditViews
		// afterwards to update the rows.
		btnEditEnable = enable;

		if(btnEditEnable)
		{
			btnEdit.setText("완료");
			btnEdit.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
		}
		else
		{
			btnEdit.setText("편집");
			btnEdit.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryGray1));
		}
	}
	
	// 편집 모드에 따라 편집뷰와 화살표 표시 전환
	public void showEditViews()
	{
		// Uses the same index in both lists; they are filled together per row in
		// updateServiceUserList, so their sizes match.
		for(int i = 0; i < editUserLayoutList.size(); i++)
		{
			if(btnEditEnable)
			{
				editUserLayoutList.get(i).setVisibility(View.VISIBLE);
				icArrowImageViewList.get(i).setVisibility(View.GONE);
			}
			else
			{
				editUserLayoutList.get(i).setVisibility(View.GONE);
				icArrowImageViewList.get(i).setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * A null or empty shared list shows the empty box and also leaves edit mode, so the button
	 * does not keep its done label with no rows to edit.
	 */
	public void setLayoutType()
	{
		if(MyApplication.serviceUserList == null || MyApplication.serviceUserList.isEmpty())
		{
			layoutEmpty.setVisibility(View.VISIBLE);
			layoutList.setVisibility(View.GONE);
			
			setBtnEdit(false);
		}
		else
		{
			layoutEmpty.setVisibility(View.GONE);
			layoutList.setVisibility(View.VISIBLE);
		}
	}

	// 사용자 삭제 확인
	private void chkUserDel(int service_num, int mem_num, int mem_grp)
	{
		// The ids travel in the dialog arguments together with rtn_type user_del, the keys the
		// result listener in onCreate reads back before calling userDel.
		println("chkUserDel()");

		Bundle args = new Bundle();
		args.putString("dialog_title", "알림");
		args.putString("dialog_message", "사용자를 삭제하시겠습니까?");
		args.putString("dialog_type", "cancel_ok");
		args.putString("rtn_type", "user_del");
		args.putInt("service_num", service_num);
		args.putInt("mem_num", mem_num);
		args.putInt("mem_grp", mem_grp);

		MyDialogFragment dialogFragment = new MyDialogFragment();
		dialogFragment.setArguments(args);
		// Shown on the host activity's fragment manager, not on the cached parent manager.
		dialogFragment.show(listener.getSupportFragmentManager(), "MyDialogFragment");
	}
	// 사용자 정보 삭제
	private void userDel(int service_num, int mem_num, int mem_grp)
	{
		println("userDel()");

		ServiceUserDao serviceUserDao = new ServiceUserDao();
		// del returning -1 is the only failure case; any other value counts as success.
		int resultInt = serviceUserDao.del(service_num, mem_num, mem_grp);
		if(resultInt == -1)
		{
			String message = "사용자 정보 삭제 중 오류가 발생하였습니다.<br />잠시 후 다시 시도해 보시기 바랍니다.";
			listener.showConfirmDialog(this, "", message);
		}
		else
		{
			MyUtils.showToast(context, "사용자가 삭제되었습니다.", Toast.LENGTH_SHORT);
			// After a successful delete the shared list is reloaded and device info is updated,
			// and only then are the rows rebuilt, so the removed account disappears.
			MyApplication.getServiceUserList();
			MyApplication.setDeviceInfo();
			updateServiceUserList();
		}
	}
	
	// 학교 서비스 검색 후 사용자 추가
	public void goAdd(int cus_num, int service_user_num)
	{
		// 학교 리스트
		Map<String, String> postMap = new HashMap<>();
		// A search request with empty school name and service number, narrowed to one school by
		// cus_num.
		postMap.put("method", "search");
		postMap.put("sch_name", "");
		postMap.put("cus_num", Integer.toString(cus_num));
		postMap.put("service_num", "");

		// Hidden at the start of the callback, so the spinner goes away on success and on every
		// error path.
		Dialog loadingDialog = MyUtils.showLoadingDialog(getActivity());
		MyApplication.send(AppConstants.REQ_SEARCH_SCHOOL, Request.Method.POST, "https://www.schoolservice.example/app/spush", postMap, new MyApplication.OnResponseListener()
				{
					@Override
					public void processResponse(int request_code, int resultCode, String resultData)
					{
						MyUtils.hideLoadingDialog(loadingDialog);
						// Context is null once the fragment has detached; the reply is then
						// dropped without touching views or dialogs.
						if(context == null) return;

						if(resultCode == 200)
						{
							Gson gson = new Gson();

							SearchSchoolData searchSchoolData = gson.fromJson(resultData, SearchSchoolData.class);
							String err_message = searchSchoolData.getErrors().getMessage();

							// A non-empty error message from the server is shown and ends the
							// flow.
							if(!err_message.isEmpty())
							{
								listener.showConfirmDialog(ServiceFragment.this, "", err_message);
								return;
							}

							ArrayList<ServiceData> listData = new ArrayList<>();
							// Each service entry from the reply becomes a ServiceData, with its
							// list position i passed as the first argument.
							for(int i = 0; i < searchSchoolData.getList().size(); i++)
							{
								int cus_num = searchSchoolData.getList().get(i).getCus_num();
								int service_num = searchSchoolData.getList().get(i).getNum();
								int co_area = searchSchoolData.getList().get(i).getCo_area();
								String co_area_ = searchSchoolData.getList().get(i).getCo_area_();
								String co_name = searchSchoolData.getList().get(i).getCo_name();
								String homepage = searchSchoolData.getList().get(i).getHomepage();
								int co_div = searchSchoolData.getList().get(i).getCo_div();
								int service_code = searchSchoolData.getList().get(i).getService_code();
								String service_code_ = searchSchoolData.getList().get(i).getService_code_();
								int max_grade = searchSchoolData.getList().get(i).getMax_grade();
								int max_class = searchSchoolData.getList().get(i).getMax_class();
								int max_bunho = searchSchoolData.getList().get(i).getMax_bunho();

								// 교육과정 리스트
								LinkedHashMap<String, String> course_list = searchSchoolData.getList().get(i).getCourse_list();
								// 반 리스트
								ArrayList<String> class_name_list = searchSchoolData.getList().get(i).getClass_name_list();
								// 가능 사용자 그룹
								ArrayList<Integer> login_grp_list = searchSchoolData.getList().get(i).getLogin_grp_list();

								ServiceData sData = new ServiceData(i, cus_num, co_area, co_area_, co_name, homepage, co_div, service_num, service_code, service_code_, course_list, login_grp_list, max_grade, max_class, max_bunho, class_name_list);
								listData.add(sData);
							}

							// goLogin reads listData.get(0) as a fallback, so it is called only
							// with a non-empty list.
							if(!listData.isEmpty())
							{
								// 로그인 페이지 이동
								goLogin(listData, service_user_num);
							}
							else
							{
								listener.showConfirmDialog(ServiceFragment.this, "", "등록 가능한 서비스가 없습니다.");
							}
						}
						else
						{
							// resultCode 0 carries a readable message whose newlines become <br />
							// for the HTML dialog; any other non-200 code gets a fixed retry
							// message.
							if(resultCode == 0)
								resultData = resultData.replace("\n", "<br />");
							else
								resultData = "학교 검색 중 오류가 발생하였습니다.<br />잠시 후 다시 시도해 보시기 바랍니다.";

							listener.showConfirmDialog(ServiceFragment.this, "", resultData);
						}
					}
				});
	}
	
	// 로그인 페이지 이동
	public void goLogin(ArrayList<ServiceData> listData, int service_user_num)
	{
		println("goLogin()");

		// Both stay null unless a saved account is found; sDataTmp is still sent to LoginActivity
		// as null in that case.
		ServiceUserData sDataTmp = null;
		ServiceData sData = null;

		// Preselects the service of the saved account. For example, account 5 with service_num 30
		// matches the entry whose getNum() is 30; with no match, or service_user_num 0, the first
		// entry is used.
		if(service_user_num > 0)
		{
			sDataTmp = MyApplication.getServiceUserData(service_user_num);
			if(sDataTmp != null)
			{
				for(int i = 0; i < listData.size(); i++)
				{
					if(listData.get(i).getNum() == sDataTmp.getService_num())
					{
						sData = listData.get(i);
						break;
					}
				}
			}
		}

		if(sData == null)
			sData = listData.get(0);

		// LoginActivity receives the preselected service, the full service list and the saved
		// account, if any.
		Intent intent = new Intent(context, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);   // 시작시 애니메이션 없다고 지정
		intent.putExtra("serviceData", sData);
		intent.putExtra("serviceList", listData);
		intent.putExtra("serviceUserData", sDataTmp);
		// Together with the NO_ANIMATION flag, this turns off the transition animation when the
		// login screen opens.
		if(getActivity() instanceof MainActivity)
			getActivity().overridePendingTransition(0, 0);
		loginActivityLauncher.launch(intent);
	}

	// OTP 요청 후 사이트 이동
	public void goSite(ServiceUserData sData)
	{
		println("goSite()");

		// 사용자 인증 정보 확인
		Map<String, String> postMap = new HashMap<>();
		// Asks the server for a one-time password using the account's stored autologin key and its
		// service number.
		postMap.put("method", "otp");
		postMap.put("autologin_key", sData.getAutologin_key());
		postMap.put("service_num", Integer.toString(sData.getService_num()));

		Dialog loadingDialog = MyUtils.showLoadingDialog(getActivity());
		MyApplication.send(AppConstants.REQ_OTP, Request.Method.POST, "https://www.schoolservice.example/app/spush", postMap, new MyApplication.OnResponseListener()
				{
					@Override
					public void processResponse(int request_code, int resultCode, String resultData)
					{
						MyUtils.hideLoadingDialog(loadingDialog);
						// Stops if the fragment detached while the request was in flight.
						if(context == null) return;

						if(resultCode == 200)
						{
							// REQ_OTP is the request code passed to send above.
							if(request_code == AppConstants.REQ_OTP)
							{
								try
								{
									Gson gson = new Gson();

									OtpData otpData = gson.fromJson(resultData, OtpData.class);
									String result = otpData.getResult();
									String mem_data = otpData.getMem_data();
									String one_time_passwd = otpData.getOne_time_passwd();
									String err_message = otpData.getErrors().getMessage();
									String err_code = otpData.getErrors().getCode();
									LinkedHashMap<String, String> chk_mem_data = otpData.getChk_mem_data();

									println("OtpData.result : " + result + ", " + "," + chk_mem_data + ", " + mem_data + ", err_message=" + err_message + ", err_code=" + err_code);

									// A server error ends the flow here, either through the
									// re-register dialog or through a plain message.
									if(!err_message.isEmpty())
									{
										// Missing autologin key: the dialog is added to the parent
										// fragment manager with cus_num and this account's number,
										// and the result listener in onCreate passes them to goAdd
										// to register again.
										if(err_code.equals("no_autologin_key"))
										{
											Bundle args = new Bundle();
											args.putString("dialog_title", "알림");
											args.putString("dialog_message", err_message);
											args.putString("dialog_type", "no_autologin_key");
											args.putString("rtn_type", "user_add");
											args.putInt("cus_num", sData.getCus_num());
											args.putInt("service_user_num", sData.getNum());

											MyDialogFragment dialogFragment = new MyDialogFragment();
											dialogFragment.setArguments(args);
											// The answer may come after the activity has stopped, so state loss is allowed.
											fragmentManager.beginTransaction().add(dialogFragment, "MyDialogFragment").commitAllowingStateLoss();
										}
										else
										{
											listener.showConfirmDialog(ServiceFragment.this, "알림", err_message);
										}

										return;
									}

									// The site is opened only with a non-empty one-time password;
									// otherwise a generic message is shown.
									if(one_time_passwd != null && !one_time_passwd.isEmpty())
									{
										// 사용자 정보 변경 확인
										boolean chkUpdate = false;
										int mem_grade = 0;
										int mem_course = 0;
										int mem_class = 0;
										int mem_bunho = 0;

										try
										{
											// Details are compared only when the server returns
											// all six member keys. Group 2 compares name, grade,
											// course, class and number; other groups compare only
											// the id. A parse error is logged and keeps whatever
											// chkUpdate was already set to.
											if(!chk_mem_data.isEmpty() && chk_mem_data.containsKey("mem_name") && chk_mem_data.containsKey("mem_id") && chk_mem_data.containsKey("mem_grade") && chk_mem_data.containsKey("mem_course") && chk_mem_data.containsKey("mem_class") && chk_mem_data.containsKey("mem_bunho"))
											{
												if(sData.getMem_grp() == 2)
												{
													String mem_name = chk_mem_data.get("mem_name");
													if(!sData.getMem_name().equals(mem_name))
													{
														chkUpdate = true;
														println("changed_mem_info(mem_name) : " + mem_name + " != " + sData.getMem_name());
													}
													// get_chk_mem_data turns a value into an int; an
													// absent key gives 0, and a non-numeric value throws
													// and is caught below.
													mem_grade = get_chk_mem_data(chk_mem_data, "mem_grade");
													if(mem_grade != sData.getMem_grade())
													{
														chkUpdate = true;
														println("changed_mem_info(mem_grade) : " + mem_grade + " != " + sData.getMem_grade());
													}
													mem_course = get_chk_mem_data(chk_mem_data, "mem_course");
													if(mem_course != sData.getMem_course())
													{
														chkUpdate = true;
														println("changed_mem_info(mem_course) : " + mem_course + " != " + sData.getMem_course());
													}
													mem_class = get_chk_mem_data(chk_mem_data, "mem_class");
													if(mem_class != sData.getMem_class())
													{
														chkUpdate = true;
														println("changed_mem_info(mem_class) : " + mem_class + " != " + sData.getMem_class());
													}
													mem_bunho = get_chk_mem_data(chk_mem_data, "mem_bunho");
													if(mem_bunho != sData.getMem_bunho())
													{
														chkUpdate = true;
														println("changed_mem_info(mem_bunho) : " + mem_bunho + " != " + sData.getMem_bunho());
													}
												}
												else
												{
													String mem_id = chk_mem_data.get("mem_id");
													if(!sData.getMem_id().equals(mem_id))
													{
														chkUpdate = true;
														println("changed_mem_info(mem_id) : " + mem_id + " != " + sData.getMem_id());
													}
												}
											}
										}
										catch(Exception e)
										{
											println("사용자 정보 변경 확인 오류 : " + e);
										}

										// Server values replace the local copy of the account; if
										// updateData returns -1 the change is treated as not
										// applied and the site opens anyway.
										if(chkUpdate)
										{
											// 업데이트 하기
											ContentValues values = new ContentValues();
											if(sData.getMem_grp() == 2)
											{
												values.put("mem_name", chk_mem_data.get("mem_name"));
												values.put("mem_grade", mem_grade);
												values.put("mem_course", mem_course);
												values.put("mem_class", mem_class);
												values.put("mem_bunho", mem_bunho);
											}
											else
											{
												values.put("mem_id", chk_mem_data.get("mem_id"));
												values.put("mem_name", chk_mem_data.get("mem_name"));
											}
											ServiceUserDao serviceUserDao = new ServiceUserDao();
											int resultInt = serviceUserDao.updateData(sData.getService_num(), sData.getMem_num(), sData.getMem_grp(), values);
											if(resultInt == -1)
												chkUpdate = false;
										}

										// The link carries mem_data, the one-time password and the
										// service number as query parameters; MyUtils.goSite opens
										// it in the in-app browser or not, depending on
										// MyApplication.useInAppBrowser.
										if(!chkUpdate)
										{
											// 사이트로 이동
											String url = "https://www.schoolservice.example/app/spush/otp" + "?key1=" + mem_data + "&key2=" + one_time_passwd + "&sn=" + sData.getService_num();
											MyUtils.goSite(context, url, MyApplication.useInAppBrowser);
										}
										else
										{
											// After a local update the list is reloaded and
											// rebuilt, and a notice is shown instead of opening
											// the site, so the user opens it with a second tap.
											MyApplication.getServiceUserList();
											updateServiceUserList();

											Bundle args = new Bundle();
											args.putString("dialog_title", "알림");
											args.putString("dialog_message", "학교 관리자에 의해 변경된 사용자 정보를 업데이트 했습니다.<br />확인 후 이동하시기 바랍니다.");
											args.putString("dialog_type", "");
											listener.showDialog(ServiceFragment.this, args);
										}
									}
									else
									{
										listener.showConfirmDialog(ServiceFragment.this, "알림", "사용자 인증 정보를 확인할 수 없습니다.<br />잠시 후 다시 시도해 보시기 바랍니다.");
									}
								}
								catch(Exception e)
								{
									println("REQ_OTP 결과 변환 오류 : " + e);
									listener.showConfirmDialog(ServiceFragment.this, "알림", "사용자 인증 요청 중 오류가 발생하였습니다.<br />잠시 후 다시 시도해 보시기 바랍니다.");
								}
							}
						}
						else
						{
							// Same split as in goAdd: code 0 shows the server text with line
							// breaks, other codes show a fixed message.
							if(resultCode == 0)
								resultData = resultData.replace("\n", "<br />");
							else
								resultData = "사용자 인증 요청 중 오류가 발생하였습니다.<br />잠시 후 다시 시도해 보시기 바랍니다.";

							listener.showConfirmDialog(ServiceFragment.this, "알림", resultData);
						}
					}
				});
	}

	/**
	 * Integer value of a member field, e.g. "3" gives 3; an absent key gives 0, and a non-numeric
	 * value throws NumberFormatException to the caller.
	 */
	private int get_chk_mem_data(LinkedHashMap<String, String> data, String key)
	{
		int re = 0;

		String value = data.get(key);
		if(value != null)
			re = Integer.parseInt(value);

		return re;
	}
	
	// 외부 브라우저 사용해서 홈페이지 열기
	public void goHomepage(String homepage)
	{
		// Opens the link with the in-app browser turned off.
		MyUtils.goSite(context, homepage, false);
	}

	public void println(String msg)
	{
		// Every log line of this fragment goes out under TAG.
		MyUtils.println(TAG, msg);
	}

	// 버튼 리스너
	public abstract class BtnUserDelOnClickListener implements View.OnClickListener
	{
		/**
		 * Ids copied at construction, so each row's handler keeps its own account; the handler
		 * created in updateServiceUserList reads captured locals with the same values.
		 */
		protected int service_num;
		protected int mem_num;
		protected int mem_grp;

		public BtnUserDelOnClickListener(int service_num, int mem_num, int mem_grp)
		{
			this.service_num = service_num;
			this.mem_num = mem_num;
			this.mem_grp = mem_grp;
		}
	}
	public abstract class BtnPwdHintOnClickListener implements View.OnClickListener
	{
		/**
		 * Hint text kept per row for the anonymous handler that shows it.
		 */
		protected String pwd_hint;

		public BtnPwdHintOnClickListener(String pwd_hint)
		{
			this.pwd_hint = pwd_hint;
		}
	}
	public abstract class BtnHomeOnClickListener implements View.OnClickListener
	{
		/**
		 * Link kept for a click handler built from this base.
		 */
		protected String url;

		public BtnHomeOnClickListener(String url)
		{
			this.url = url;
		}
	}
	public abstract class BtnAddOnClickListener implements View.OnClickListener
	{
		/**
		 * School number kept per header for the add handler.
		 */
		protected int cus_num;

		public BtnAddOnClickListener(int cus_num)
		{
			this.cus_num = cus_num;
		}
	}
	public abstract class UserOnClickListener implements View.OnClickListener
	{
		/**
		 * The row's account data; the anonymous handlers in updateServiceUserList pass this field
		 * to goSite.
		 */
		protected ServiceUserData serviceUserData;

		public UserOnClickListener(ServiceUserData serviceUserData)
		{
			this.serviceUserData = serviceUserData;
		}
	}

}
