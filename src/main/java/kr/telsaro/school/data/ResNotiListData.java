package kr.telsaro.school.data;

import java.util.ArrayList;

/**
 * Holder for the notice list response. last is true when no older notice is left.
 */
public class ResNotiListData {
   // {"result":"success","unviewed_cnt":0,"lists":[],"last":true}

    private int unviewed_cnt = 0;

    private ArrayList<NotiData> lists;

    private boolean last;

    public int getUnviewed_cnt() {
        return unviewed_cnt;
    }

    public ArrayList<NotiData> getLists() {
        return lists;
    }

    public boolean getLast() {
        return last;
    }

    private ErrorsBean errors;


    public ErrorsBean getErrors() {
        return errors;
    }


    public static class ErrorsBean {

        private String message;

        public String getMessage() {
            return message;
        }
    }
}
