/*
 * Shows a pick-one grid dialog for a grade, course or class, builds its choices from the host
 * Activity through StudentDialogListener, and reports the choice back to that same host. The
 * dialog_type argument picks which list init builds; onCreateView then hands that list to a
 * SutdentDialogAdapter, whose clicks mark one cell. On confirm, the single entry of the selected
 * cell goes into an Intent passed to onStudentDialogComplete before the dialog is dismissed.
 */
package kr.telsaro.school.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import kr.telsaro.school.MyUtils;
import kr.telsaro.school.R;

public class StudentDialogFragment extends DialogFragment {
    private final static String TAG = "StudentDialogFragment";
    /**
     * Each element is a one-entry map from the choice's number to its display text, the shape
     * SutdentDialogAdapter reads.
     */
    private ArrayList<HashMap<Integer, String>> dataList;
    private SutdentDialogAdapter adapter;

    private String dialog_type, dialog_title;
    /**
     * Passed to both the GridView and the adapter, which needs it to place cell borders.
     */
    private int gridViewNumColumns = 2;

    private StudentDialogListener listener;
    private Context context;

    public interface StudentDialogListener {
        void onStudentDialogComplete(Intent data);
        Integer getMaxGrade();
        String getGradeText(int gradeNum);
        Integer getMaxClass();
        String getClassText(int classNum);
        ArrayList<String> getClassNameList();
        String getCourseText(int courseNum);
        LinkedHashMap<String, String> getCourseList();
    }

    /**
     * Android recreates fragments through a public no-argument constructor, so settings come in
     * through the arguments Bundle instead.
     */
    public StudentDialogFragment() { }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // listener stays null when the host does not implement StudentDialogListener, yet init and
        // the confirm button both call it, so the host must implement it.
        if (context instanceof StudentDialogListener) {
            listener = (StudentDialogListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments dialog_type is empty, none of init's branches match, and the grid
        // shows no cells under a null title.
        if (getArguments() != null) {
            dialog_type = getArguments().getString("dialog_type");
        } else {
            dialog_type = "";
        }
        // Runs before the adapter is built below, since the adapter keeps a reference to the
        // dataList that init creates.
        init();
        View view = inflater.inflate(R.layout.fragment_dialog_student_info, container, false);
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);    // 제목 없애기
        }

        TextView txtTitle = view.findViewById(R.id.dialog_title);
        txtTitle.setText(dialog_title);

        GridView gridView = view.findViewById(R.id.grid_view);
        gridView.setNumColumns(gridViewNumColumns);
        gridView.setAdapter(adapter = new SutdentDialogAdapter(context, dataList, gridViewNumColumns));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.checkItemClick(position);
            }
        });

        Button btnOk = view.findViewById(R.id.dialog_btn_confirm);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<Integer, String> map;
                // With nothing selected the Intent still goes out, carrying key 0 and an empty
                // value.
                int key = 0;
                String val = "";
                if (adapter.getSelPosition() != -1) {
                    map = adapter.getSelectedData();
                    // Each map holds exactly one entry, so the first key is the whole choice;
                    // choosing the second grade gives sel_key 2 and sel_value getGradeText(2).
                    for(int k : map.keySet()) {
                        key = k;
                        val = map.get(k);
                        break;
                    }
                }

                Intent intent = new Intent();
                intent.putExtra("dialog_type", dialog_type);
                intent.putExtra("sel_value", val);
                intent.putExtra("sel_key", key);

                listener.onStudentDialogComplete(intent);

                // getDialog returns null when the fragment is shown embedded rather than as a
                // dialog, and there is then nothing to dismiss.
                if (getDialog() == null) {
                    return;
                }
                getDialog().dismiss();
            }
        });

        Button btnCancel = view.findViewById(R.id.dialog_btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getDialog() == null) {
                    return;
                }
                getDialog().dismiss();
            }
        });

        return view;
    }

    private void init() {
        dataList = new ArrayList<>();
        if (dialog_type.equals("grade")) {
            dialog_title = "학년 선택";

            // Grades are numbered from 1, so a maxGrade of 3 gives keys 1, 2 and 3, and a sel_key
            // of 0 can only mean no selection.
            int maxGrade = listener.getMaxGrade();
            for (int i=0; i<maxGrade; i++) {
                HashMap<Integer, String> map = new HashMap<>();
                map.put(i + 1, listener.getGradeText(i + 1));
                dataList.add(map);
            }
        } else if (dialog_type.equals("course")) {
            dialog_title = "학과 선택";
            LinkedHashMap<String, String> course_list = listener.getCourseList();
            // Keys are read as course_ followed by an integer, so course_4 becomes key 4; a key
            // whose remainder is not a number makes parseInt throw NumberFormatException. Choices
            // appear in the map's insertion order.
            for (String key : course_list.keySet()) {
                int course_num = Integer.parseInt(key.replace("course_", ""));

                HashMap<Integer, String> map = new HashMap<>();
                map.put(course_num, listener.getCourseText(course_num));
                dataList.add(map);
            }
        } else if (dialog_type.equals("class")) {
            dialog_title = "반 선택";

            int maxClass = listener.getMaxClass();
            // Counts from 1 to maxClass inclusive, so, as with grades, class keys start at 1 and
            // never collide with the 0 used for no selection.
            for (int i=1; i<=maxClass; i++) {
                String val = listener.getClassText(i);

                HashMap<Integer, String> map = new HashMap<>();
                map.put(i, val);

                dataList.add(map);
            }
        }
    }

    public void println(String data) {
        MyUtils.println(TAG, data);
    }
}
