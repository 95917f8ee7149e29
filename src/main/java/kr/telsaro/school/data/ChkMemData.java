/*
 * Plain record for a member, holding the member number, group, id, name, grade, course (both as a
 * number and as text), class and bunho, plus a customer number and co_name. Each mem_ field starts
 * at 0 or an empty string, cus_num starts at Java's default of 0, and co_name starts as null.
 */
package kr.telsaro.school.data;

public class ChkMemData {

    public int getCus_num() {
        return cus_num;
    }

    public void setCus_num(int cus_num) {
        this.cus_num = cus_num;
    }

    private int cus_num;

    /**
     * Unlike the mem_ strings, this has no initializer, so getCo_name returns null until
     * setCo_name is called.
     */
    private String co_name;

    public String getCo_name() {
        return co_name;
    }

    public void setCo_name(String co_name) {
        this.co_name = co_name;
    }

    public int getMem_num() {
        return mem_num;
    }

    public void setMem_num(int mem_num) {
        this.mem_num = mem_num;
    }

    /**
     * The member fields are given explicit starting values, so a record whose setters are never
     * called reads back as 0 or "" rather than null.
     */
    private int mem_num=0 ;
    private int mem_grp =0;
    private String mem_id="";
    private String mem_name="";
    private int mem_grade=0;
    private int mem_course=0;
    /**
     * Text form of the course, kept next to the numeric mem_course; the two are separate fields
     * and nothing here keeps them in step.
     */
    private String mem_course_="";

    public int getMem_grp() {
        return mem_grp;
    }

    public void setMem_grp(int mem_grp) {
        this.mem_grp = mem_grp;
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

    public String getMem_course_() {
        return mem_course_;
    }

    public void setMem_course_(String mem_course_) {
        this.mem_course_ = mem_course_;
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

    /**
     * These two also start at 0; they are declared after their accessors, which makes no
     * difference in Java.
     */
    private int mem_class=0;
    private int mem_bunho=0;

}
