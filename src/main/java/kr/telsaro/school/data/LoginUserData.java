/*
 * Holds a login response whose fields match the keys in the JSON shown in the class comment: a
 * result string, a login flag, a member number and an auto-login key. Errors are kept in the
 * nested ErrorsBean, which has a message and a code. mem_num starts at 0, and errors stays null
 * until set.
 */
package kr.telsaro.school.data;

public class LoginUserData {
   // {"result":"success","loginOk":true,"mem_num":0,"autologin_key":".."}

    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean getLoginOk() {
        return loginOk;
    }

    public void setLoginOk(boolean loginOk) {
        this.loginOk = loginOk;
    }

    public String getAutologin_key() {
        return autologin_key;
    }

    public void setAutologin_key(String autologin_key) {
        this.autologin_key = autologin_key;
    }

    public int getMem_num() {
        return mem_num;
    }

    public void setMem_num(int mem_num) {
        this.mem_num = mem_num;
    }

    private boolean loginOk;
    private String autologin_key;
    /**
     * Starts at 0, so a record that is never given a member number reads back as 0.
     */
    private int mem_num = 0;

    /**
     * Null unless set; callers must check it before reading the message or code.
     */
    private ErrorsBean errors;


    public ErrorsBean getErrors() {
        return errors;
    }

    public void setErrors(ErrorsBean errors) {
        this.errors = errors;
    }


    /**
     * Static, so it can be created on its own, without a LoginUserData instance.
     */
    public static class ErrorsBean {

        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        private String code;
    }



}
