/*
 * Mirrors the read-status response: the notice number, the count of notices still unviewed, and an
 * errors object with its message.
 */
package kr.telsaro.school.data;

/**
 * Holder for the read-status response.
 */
public class ResNotiStatusData {
   // {"result":"success","num":"3","unviewed_cnt":"0","errors":{"code":"","message":""}}

    private int num;

    /**
     * Starts at 0, so it reads as 0 when nothing sets it.
     */
    private int unviewed_cnt = 0;

    public int getNum() {
        return num;
    }

    public int getUnviewed_cnt() {
        return unviewed_cnt;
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
