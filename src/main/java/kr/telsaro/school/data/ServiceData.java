/*
 * Keeps one service's settings for a customer record as a serializable value: its local _id,
 * customer and service numbers, area, name, homepage, links, grade, class and number limits,
 * allowed login groups, course map and class-name list. It is filled either all at once by the
 * long constructor or field by field through setters, and read through plain getters that return
 * the stored references. Implementing Serializable lets the whole object, including its ArrayList
 * and LinkedHashMap fields, go through Java serialization.
 */
package kr.telsaro.school.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 업체별 서비스 정보
 */
public class ServiceData implements Serializable {

    /**
     * Separate from num and cus_num; only the constructor and set_id write it.
     */
    private int _id;
    private int cus_num;//  customer 테이블의 num 필드값
    private int num;
    private int co_area;
    private String co_area_;
    private String co_name;
    private String homepage;
    private int co_div;
    private int service_code;// 학교 코드 (업체 서비스 코드)
    private String service_code_;// 학교 이름 (업체 서비스 명칭)
    private String link_school;
    private String link_login; // 서비스 로그인 링크 주소
    private int max_grade;
    private int max_class;
    private int max_bunho;

    private ArrayList<Integer> login_grp_list; // 등록 가능한  학생 구분(교직원, 학생, 학부모) 값들

    // 서버에서 옮길때는 JSON형식의 문자열로 전달되고, 사용할때는 class_name_list는 ArrayList<String> 타입, course_list는 LinkedHashMap<String, String> 타입으로 사용됩니다.
    private LinkedHashMap<String, String> course_list;
    private ArrayList<String> class_name_list;

    /**
     * Leaves every int at 0 and every reference, including the three collections, at null until
     * the setters run.
     */
    public ServiceData() {
    }

    /**
     * Argument order differs from field order: num comes after co_div, not after cus_num, so
     * positional calls must follow this list. link_school and link_login are not parameters and
     * stay null until their setters run. Collections are stored by reference, so later changes by
     * the caller show up here.
     */
    public ServiceData(int _id, int cus_num, int co_area, String co_area_, String co_name, String homepage, int co_div, int num,
                       int service_code, String service_code_, LinkedHashMap<String, String> course_list, ArrayList<Integer> login_grp_list, int max_grade, int max_class, int max_bunho, ArrayList<String> class_name_list) {
        this._id = _id;
        this.num = num;
        this.cus_num = cus_num;
        this.co_area = co_area;
        this.co_area_ = co_area_;
        this.co_name = co_name;
        this.homepage = homepage;
        this.co_div = co_div;
        this.service_code = service_code;
        this.service_code_ = service_code_;
        this.course_list = course_list;
        this.login_grp_list = login_grp_list;
        this.max_grade = max_grade;
        this.max_class = max_class;
        this.max_bunho = max_bunho;
        this.class_name_list = class_name_list;
    }

    /**
     * Accessor names keep the field names' underscores, for example get_id and getCo_area_; none
     * of them validates or copies, so an ArrayList or map passed to a setter stays shared with the
     * caller.
     */
    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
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

    /**
     * The returned list is the stored one, so adding to it changes this object without any setter
     * call.
     */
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
