/*
 * Supplies the dialog's grid cells from a list of one-entry maps, builds each cell once and keeps
 * it, and tracks which single cell is selected. checkItemClick recolours the kept cells and
 * records the selection, which the fragment then reads through getSelPosition and getSelectedData.
 */
package kr.telsaro.school.login;

import android.content.Context;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import kr.telsaro.school.MyUtils;
import kr.telsaro.school.R;

public class SutdentDialogAdapter extends BaseAdapter {
    private final static String TAG = "SutdentDialogAdapter";
    private Context context;
    /**
     * The same list object the fragment filled; the adapter only reads it.
     */
    private final ArrayList<HashMap<Integer, String>> dataList;
    /**
     * Cells are cached here by position rather than recycled, so the colours set by checkItemClick
     * stay on them while the grid scrolls.
     */
    private ArrayList<View> viewList;
    private int numColumns;
    /**
     * -1 means no cell has been selected yet.
     */
    private int selPosition = -1;

    private LayoutInflater inflater;
    /**
     * Scratch field reused by getView for the map of the cell being built.
     */
    private HashMap<Integer, String> data;

    public SutdentDialogAdapter(Context context, ArrayList<HashMap<Integer, String>> dataList, int numColumns) {
        this.context = context;
        this.dataList = dataList;
        this.numColumns = numColumns;

        viewList = new ArrayList<>();

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getItemView(int position) {
        return viewList.get(position);
    }

    public int getSelPosition() {
        return selPosition;
    }

    /**
     * Returns null while selPosition is -1, so callers check getSelPosition first.
     */
    public HashMap<Integer, String> getSelectedData() {
        if (selPosition != -1) {
            return dataList.get(selPosition);
        } else {
            return null;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each view is kept at its position's index, in whatever order the positions are first
        // requested; positions not built yet hold null.
        if (position >= viewList.size() || viewList.get(position) == null) {
            // convertView is ignored; a fresh view is inflated only the first time a position is
            // asked for.
            View view = inflater.inflate(R.layout.student_info_item, null);

            data = dataList.get(position);
            String str = "";
            for (int key : data.keySet()) {
                str = data.get(key);
                break;
            }

            TextView txtLabel = view.findViewById(R.id.grid_item_label);
            txtLabel.setText(str);
            setItemBackground(position, view);

            while (viewList.size() <= position) viewList.add(null);
            viewList.set(position, view);
            return view;
        }

        return viewList.get(position);
    }

    // Shifts the border layer so cells outside the first row/column don't draw doubled borders
    public void setItemBackground(int position, View view) {
        int first_col = 0;
        int first_row = -1;
        LayerDrawable layerDrawable = (LayerDrawable)view.getBackground();

        // With numColumns 2, position 0 gets insets (0, 0), 1 gets (-1dp, 0), 2 gets (0, -1dp) and
        // 3 gets (-1dp, -1dp); the background must be a LayerDrawable or the cast throws.
        if (position >= numColumns) {
            first_row = -1;
        } else {
            first_row = 0;
        }

        if (position % numColumns == 0) {
            first_col = 0;
        } else {
            first_col = -1;
        }

        layerDrawable.setLayerInset(0, MyUtils.dpToPx(context, first_col), MyUtils.dpToPx(context, first_row), 0, 0);
        view.setBackground(layerDrawable);
    }

    public void checkItemClick(int position) {
        int colorTransparent = ContextCompat.getColor(context, android.R.color.transparent);
        int colorGray = ContextCompat.getColor(context, R.color.colorPrimaryGray1);
        int colorPrimary = ContextCompat.getColor(context, R.color.colorPrimary);
        int colorWhite = ContextCompat.getColor(context, android.R.color.white);

        // Only cells already built are visited, so selPosition changes only if the clicked
        // position's view exists; clicking the selected cell again leaves it selected.
        for (int i=0; i<viewList.size(); i++) {
            View view = viewList.get(i);
            if (view == null) continue;
            TextView txtLabel = view.findViewById(R.id.grid_item_label);
            if (i == position) {
                txtLabel.setBackgroundColor(colorPrimary);
                txtLabel.setTextColor(colorWhite);
                selPosition = i;
            } else {
                txtLabel.setBackgroundColor(colorTransparent);
                txtLabel.setTextColor(colorGray);
            }
        }
    }

    public void println(String data) {
        MyUtils.println(TAG, data);
    }
}
