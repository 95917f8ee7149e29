/*
 * Carries one notice as read from the list response, with fields named after the sample's JSON
 * keys so they map one to one. Because it implements Serializable it can be put into an Intent
 * extra, so every field type must stay serializable. All fields are read through getters, and only
 * the read status can be changed after the object is filled, through setRece_status.
 */
package kr.telsaro.school.data;

import java.io.Serializable;

/**
 * One notice of the list response. It travels to NotiViewActivity as an Intent extra.
 */
public class NotiData implements Serializable {
   // {"num":1,"message_id":"..","service_num":1,"cus_num":1,"mem_grp":2,"subject":"..","content":"..","send_date":"yyyy-MM-dd HH:mm:ss","rece_status":1,"link_data":"[..]"}

    private int num;
    private String message_id;
    private int service_num;
    private int cus_num;
    private int mem_grp;
    private String subject;
    private String content;
    private String send_date;
    private int rece_status;
    private String link_data;

    public int getNum() {
        return num;
    }

    public String getMessage_id() {
        return message_id;
    }

    public int getService_num() {
        return service_num;
    }

    public int getCus_num() {
        return cus_num;
    }

    public int getMem_grp() {
        return mem_grp;
    }

    public String getSubject() {
        return subject;
    }

    public String getContent() {
        return content;
    }

    public String getSend_date() {
        return send_date;
    }

    public int getRece_status() {
        return rece_status;
    }

    /**
     * The only mutator here; every other field keeps the value it was filled with.
     */
    public void setRece_status(int rece_status) {
        this.rece_status = rece_status;
    }

    public String getLink_data() {
        return link_data;
    }
}
