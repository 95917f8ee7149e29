/*
 * Mirrors the one-time password response: result, mem_data, the password itself, the member map
 * chk_mem_data, and an errors object carrying message and code. Every field is read-only through a
 * getter. chk_mem_data is kept as a LinkedHashMap, so its keys come back in the order they were
 * inserted.
 */
package kr.telsaro.school.data;

import java.util.LinkedHashMap;

/**
 * Holder for the one-time password response. chk_mem_data is the member as the server holds it.
 */
public class OtpData {
   // {"result":"success","mem_data":"..","one_time_passwd":"..","chk_mem_data":{"mem_name":".."},"errors":{"code":"","message":""}}

    private String result;
    private String mem_data;
    private String one_time_passwd;
    private LinkedHashMap<String, String> chk_mem_data;

    public String getResult() {
        return result;
    }

    public String getMem_data() {
        return mem_data;
    }

    public String getOne_time_passwd() {
        return one_time_passwd;
    }

    public LinkedHashMap<String, String> getChk_mem_data() {
        return chk_mem_data;
    }

    private ErrorsBean errors;


    public ErrorsBean getErrors() {
        return errors;
    }


    public static class ErrorsBean {

        private String message;

        private String code;

        public String getMessage() {
            return message;
        }

        public String getCode() {
            return code;
        }
    }
}
