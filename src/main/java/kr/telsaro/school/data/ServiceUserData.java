/*
 * Holds one user's account and school record as plain fields, with a getter and setter for each,
 * so an object can be built by either constructor and then completed field by field. The second
 * constructor takes the fifteen member fields and leaves the co_, max_ and list fields at their
 * defaults, so those must be set afterwards. It can be serialized whole, since its LinkedHashMap
 * and ArrayList types are themselves serializable.
 */
package kr.telsaro.school.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ServiceUserData implements Serializable {
    /**
     * Both constructors start every int field not passed in at 0, so 0 is what a caller reads for
     * any number never set.
     */
    private int num, cus_num, service_num, mem_num, service_code, mem_grp;
    private int mem_grade, mem_course, mem_class, mem_bunho, co_area, max_grade, max_class, max_bunho;
    /**
     * service_code_ and co_area_ are String fields kept beside the int service_code and co_area;
     * nothing here derives one from the other, so each setter changes only its own field and a
     * caller must set both.
     */
    private String service_code_, mem_id, mem_name, autologin_key, pwd_hint;
    private String co_name, co_area_, homepage;

    /**
     * LinkedHashMap keeps insertion order, so iterating the keys returns the entries in the order
     * they were put in.
     */
    private LinkedHashMap<String, String> course_list;
    private ArrayList<String> class_name_list;

    /**
     * Gives every String field an empty string, so before any setter runs only the two collections
     * can read as null.
     */
    public ServiceUserData() {
        num = 0;
        cus_num = 0;
        service_num = 0;
        mem_num = 0;
        service_code = 0;
        service_code_ = "";
        mem_grp = 0;
        autologin_key = "";
        mem_id = "";
        mem_name = "";
        mem_grade = 0;
        mem_course = 0;
        mem_class = 0;
        mem_bunho = 0;
        pwd_hint = "";
        co_name = "";
        co_area = 0;
        co_area_ = "";
        homepage = "";
        max_grade = 0;
        max_class = 0;
        max_bunho = 0;
        course_list = null;
        class_name_list = null;
    }

    /**
     * String arguments are stored as given, so a null passed here stays null, unlike the empty
     * string the no-argument constructor uses.
     */
    public ServiceUserData(int num, int cus_num, int service_num, int mem_num, int service_code, String service_code_, int mem_grp, String autologin_key, String mem_id, String mem_name, int mem_grade, int mem_course, int mem_class, int mem_bunho, String pwd_hint) {
        this.num = num;
        this.cus_num = cus_num;
        this.service_num = service_num;
        this.mem_num = mem_num;
        this.service_code = service_code;
        this.service_code_ = service_code_;
        this.mem_grp = mem_grp;
        this.autologin_key = autologin_key;
        this.mem_id = mem_id;
        this.mem_name = mem_name;
        this.mem_grade = mem_grade;
        this.mem_course = mem_course;
        this.mem_class = mem_class;
        this.mem_bunho = mem_bunho;
        this.pwd_hint = pwd_hint;

        // The fields not taken as arguments get the same defaults as in the no-argument
        // constructor, including null collections.
        co_name = "";
        co_area = 0;
        co_area_ = "";
        homepage = "";
        max_grade = 0;
        max_class = 0;
        max_bunho = 0;
        course_list = null;
        class_name_list = null;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getCus_num() {
        return cus_num;
    }

    public void setCus_num(int cus_num) {
        this.cus_num = cus_num;
    }

    public int getService_num() {
        return service_num;
    }

    public void setService_num(int service_num) {
        this.service_num = service_num;
    }

    public int getMem_num() {
        return mem_num;
    }

    public void setMem_num(int mem_num) {
        this.mem_num = mem_num;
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

    public int getMem_grp() {
        return mem_grp;
    }

    public void setMem_grp(int mem_grp) {
        this.mem_grp = mem_grp;
    }

    public String getAutologin_key() {
        return autologin_key;
    }

    public void setAutologin_key(String autologin_key) {
        this.autologin_key = autologin_key;
    }

    public String getMem_id() {
        return mem_id;
    }

    public void setMem_id(String mem_id) {
        this.mem_id = mem_id;
    }

    public String getMem_name() {
        return mem_name;
    }

    public void setMem_name(String mem_name) {
        this.mem_name = mem_name;
    }

    public int getMem_grade() {
        return mem_grade;
    }

    public void setMem_grade(int mem_grade) {
        this.mem_grade = mem_grade;
    }

    public int getMem_course() {
        return mem_course;
    }

    public void setMem_course(int mem_course) {
        this.mem_course = mem_course;
    }

    public int getMem_class() {
        return mem_class;
    }

    public void setMem_class(int mem_class) {
        this.mem_class = mem_class;
    }

    public int getMem_bunho() {
        return mem_bunho;
    }

    public void setMem_bunho(int mem_bunho) {
        this.mem_bunho = mem_bunho;
    }

    public String getPwd_hint() {
        return pwd_hint;
    }

    public void setPwd_hint(String pwd_hint) {
        this.pwd_hint = pwd_hint;
    }

    public String getCo_name() {
        return co_name;
    }

    public void setCo_name(String co_name) {
        this.co_name = co_name;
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

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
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
     * Returns the stored map itself, not a copy, so changes the caller makes to it show up in this
     * object; it is null until setCourse_list is called.
     */
    public LinkedHashMap<String, String> getCourse_list() {
        return course_list;
    }

    /**
     * Stores the reference without copying, so later changes to the caller's map are seen here
     * too.
     */
    public void setCourse_list(LinkedHashMap<String, String> course_list) {
        this.course_list = course_list;
    }

    /**
     * Like getCourse_list, returns the live list, or null when it was never set.
     */
    public ArrayList<String> getClass_name_list() {
        return class_name_list;
    }

    public void setClass_name_list(ArrayList<String> class_name_list) {
        this.class_name_list = class_name_list;
    }
}
