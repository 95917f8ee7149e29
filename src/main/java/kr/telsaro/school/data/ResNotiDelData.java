/*
 * Holds the response to a notification delete request: a result string, the unviewed count, the
 * list of numbers handled and the list of numbers that failed. Errors are kept in a nested
 * ErrorsBean that has only a message. unviewed_cnt starts at 0, while both lists and errors start
 * null, so callers need null checks before iterating or reading them.
 */
package kr.telsaro.school.data;

import java.util.ArrayList;

public class ResNotiDelData {
   // {"result":"success","unviewed_cnt":?,"num_list":[]}

    private String result;

    private int unviewed_cnt =0;

    /**
     * Null until set, unlike an empty list, so check for null before iterating.
     */
    private ArrayList<Integer> num_list =null;

    /**
     * Also null until set; it is kept separate from num_list, so both lists must be checked.
     */
    private ArrayList<Integer> fail_list =null;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getUnviewed_cnt() {
        return unviewed_cnt;
    }

    public void setUnviewed_cnt(int unviewed_cnt) {
        this.unviewed_cnt = unviewed_cnt;
    }

    public ArrayList<Integer> getNum_list() {
        return num_list;
    }

    public void setNum_list(ArrayList<Integer> num_list) {
        this.num_list = num_list;
    }

    public ArrayList<Integer> getFail_list() {
        return fail_list;
    }

    public void setFail_list(ArrayList<Integer> fail_list) {
        this.fail_list = fail_list;
    }

    /**
     * This ErrorsBean has a message but no code.
     */
    private ErrorsBean errors;


    public ErrorsBean getErrors() {
        return errors;
    }

    public void setErrors(ErrorsBean errors) {
        this.errors = errors;
    }


    /**
     * Static nested class with only a message field, so it can be created without a ResNotiDelData
     * instance.
     */
    public static class ErrorsBean {

        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

    }



}
