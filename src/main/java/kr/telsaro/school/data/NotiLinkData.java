/*
 * Holds one link entry from a notice's link_data text, with read-only gubun, title and page fields
 * named after the sample's keys.
 */
package kr.telsaro.school.data;

/**
 * One entry of a notice's link_data.
 */
public class NotiLinkData {
   // {"gubun":"sin","title":"..","page":".."}

    private String gubun;
    private String title;
    private String page;

    public String getGubun() {
        return gubun;
    }

    public String getTitle() {
        return title;
    }

    public String getPage() {
        return page;
    }
}
