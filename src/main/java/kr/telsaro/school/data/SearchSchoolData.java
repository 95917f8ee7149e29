/*
 * Holds one school search response: a result string, an optional error message wrapped in
 * ErrorsBean, and a list of ListBean entries. Each entry describes a school's service with its
 * area, name, links, grade, class and number limits, allowed login groups, course map and
 * class-name list. The types carry no logic: values enter through the setters and leave through
 * the getters, so a reader gets back exactly what was stored, including null for anything never
 * set.
 */
package kr.telsaro.school.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Getters return the stored references and setters keep the given ones, so a caller that changes a
 * returned list changes this object's state; nothing is copied or checked for null.
 */
public class SearchSchoolData {

    private String result;
    private ErrorsBean errors;
    /**
     * Stays null until setList is called, so callers must check it before iterating, even when
     * result has been set.
     */
    private ArrayList<ListBean> list;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public ErrorsBean getErrors() {
        return errors;
    }

    public void setErrors(ErrorsBean errors) {
        this.errors = errors;
    }

    public ArrayList<ListBean> getList() {
        return list;
    }

    public void setList(ArrayList<ListBean> list) {
        this.list = list;
    }

    /**
     * Wraps only a message string; a message that was never set reads back as null.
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

    /**
     * Carries the same per-service fields, with the same types, as ServiceData except the local
     * _id, so one entry's values can be moved field for field into a ServiceData.
     */
    public static class ListBean {

        /**
         * Numeric fields default to 0 when never set, which cannot be told apart from a real 0.
         */
        private int cus_num;
        private int num;
        private int co_area;
        /**
         * Each number and its same-named String with a trailing underscore (co_area and co_area_,
         * service_code and service_code_) are independent fields; setting one never updates the
         * other.
         */
        private String co_area_;
        private String co_name;
        private String homepage;
        private int co_div;
        private int service_code;
        private String service_code_;
        private String link_school;
        private String link_login;
        private int max_grade;
        private int max_class;
        private int max_bunho;
        /**
         * The three collections default to null rather than empty; course_list is a LinkedHashMap,
         * so iterating it returns keys in insertion order.
         */
        private ArrayList<Integer> login_grp_list;
        private LinkedHashMap<String, String> course_list;
        private ArrayList<String> class_name_list;

        public int getCus_num() {
            return cus_num;
        }

        public void setCus_num(int cus_num) {
            this.cus_num = cus_num;
        }

        public int getNum() {
            return num;
        }

        public void setNum(int num) {
            this.num = num;
        }

        public int getCo_area() {
            return co_area;
        }

        public void setCo_area(int co_area) {
            this.co_area = co_area;
        }

        public String getCo_area_() {
            return co_area_;
        }

        public void setCo_area_(String co_area_) {
            this.co_area_ = co_area_;
        }

        public String getCo_name() {
            return co_name;
        }

        public void setCo_name(String co_name) {
            this.co_name = co_name;
        }

        public String getHomepage() {
            return homepage;
        }

        public void setHomepage(String homepage) {
            this.homepage = homepage;
        }

        public int getCo_div() {
            return co_div;
        }

        public void setCo_div(int co_div) {
            this.co_div = co_div;
        }

        public int getService_code() {
            return service_code;
        }

        public void setService_code(int service_code) {
            this.service_code = service_code;
        }

        public String getService_code_() {
            return service_code_;
        }

        public void setService_code_(String service_code_) {
            this.service_code_ = service_code_;
        }

        public String getLink_school() {
            return link_school;
        }

        public void setLink_school(String link_school) {
            this.link_school = link_school;
        }

        public String getLink_login() {
            return link_login;
        }

        public void setLink_login(String link_login) {
            this.link_login = link_login;
        }

        public int getMax_grade() {
            return max_grade;
        }

        public void setMax_grade(int max_grade) {
            this.max_grade = max_grade;
        }

        public int getMax_class() {
            return max_class;
        }

        public void setMax_class(int max_class) {
            this.max_class = max_class;
        }

        public int getMax_bunho() {
            return max_bunho;
        }

        public void setMax_bunho(int max_bunho) {
            this.max_bunho = max_bunho;
        }

        public ArrayList<Integer> getLogin_grp_list() {
            return login_grp_list;
        }

        public void setLogin_grp_list(ArrayList<Integer> login_grp_list) {
            this.login_grp_list = login_grp_list;
        }

        public LinkedHashMap<String, String> getCourse_list() {
            return course_list;
        }

        public void setCourse_list(LinkedHashMap<String, String> course_list) {
            this.course_list = course_list;
        }

        public ArrayList<String> getClass_name_list() {
            return class_name_list;
        }

        public void setClass_name_list(ArrayList<String> class_name_list) {
            this.class_name_list = class_name_list;
        }
    }
}
