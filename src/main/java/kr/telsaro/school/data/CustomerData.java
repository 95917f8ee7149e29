/*
 * Plain record for one school, mirroring the customer table columns that CustomerDao reads and
 * writes. The no-argument constructor sets numbers to 0 and strings to empty, but leaves
 * course_list and class_name_list null. The full constructor and the setters keep the collections
 * they are given, and the getters return those same instances, so changes made through a getter
 * reach the record.
 */
package kr.telsaro.school.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CustomerData {

    private int num;  //회사일련번호
    private String co_name;  //회사명(학교명)
    private int co_area;  //지역구분코드
    private String co_area_;  //회사 구분값
    private String homepage; //홈페이지
    private int max_grade;  //최대 학년수
    private int max_class;  //최대 반수
    private int max_bunho;  //최대 번호수
    /**
     * Stored by CustomerDao as JSON text. LinkedHashMap keeps insertion order, so logListInfo
     * prints courses in the order they were added.
     */
    private LinkedHashMap<String, String> course_list;  //과목정보
    /**
     * Read by CustomerDao.logListInfo from index 1, so index 0 does not name any class.
     */
    private ArrayList<String> class_name_list;  //반이름목록

    /**
     * course_list and class_name_list are left null here; records loaded by CustomerDao always get
     * non-null collections.
     */
    public CustomerData(){
        this.num = 0;  //회사일련번호
        this.co_name = "";  //회사명(학교명)
        this.co_area = 0;  //지역구분코드
        this.co_area_ = "";  //회사 구분값
        this.homepage = ""; //홈페이지
        this.max_grade = 0;  //최대 학년수
        this.max_class = 0;  //최대 반수
        this.max_bunho = 0;  //최대 번호수

    }

    /**
     * The parameter order differs from the field order (course_list comes before max_grade), so
     * check it when calling.
     */
    public CustomerData(int num, String co_name, int co_area, String co_area_, String homepage, LinkedHashMap<String, String> course_list,
                        int max_grade, int max_class, int max_bunho, ArrayList<String> class_name_list) {
        this.num = num;  //회사일련번호
        this.co_name = co_name;  //회사명(학교명)
        this.co_area = co_area;  //지역구분코드
        this.co_area_ = co_area_;  //회사 구분값
        this.homepage = homepage; //홈페이지
        this.course_list = course_list;  //과목정보
        this.max_grade = max_grade;  //최대 학년수
        this.max_class = max_class;  //최대 반수
        this.max_bunho = max_bunho;  //최대 번호수
        this.class_name_list = class_name_list;  //반이름목록
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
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
