/*
 * Saves school records (CustomerData) in the customer table of the app-wide database and reads
 * them back. add inserts or updates by num, and first calls getData to see whether a row already
 * exists. The course map and the class-name list are stored as JSON text through Gson.
 * setBindCursor turns cursor rows back into objects, and a JSON value that is null or fails to
 * parse becomes an empty collection. logListInfo only writes records to the log.
 */
package kr.telsaro.school.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import kr.telsaro.school.MyApplication;
import kr.telsaro.school.MyDatabase;
import kr.telsaro.school.MyUtils;

public class CustomerDao {  // 클라이언트 정보 처리 객체

    private static final String TAG = "CustomerDao";  //디버깅 TAG

    /**
     * Read from the static MyApplication.myDatabase when the DAO is constructed, so that field
     * must be set before any CustomerDao is created.
     */
    private MyDatabase db = MyApplication.myDatabase;

    /**
     * Returns -1 if the lookup throws or the update returns -1. Otherwise it returns the value
     * from db.insert for a new row, or the existing num after an update.
     */
    public int add(CustomerData cusData){

        int result = -1;
        Gson gson = new Gson();

        //데이터 추가
        ContentValues cv = new ContentValues();
        cv.put("co_name", cusData.getCo_name());  //학교명
        cv.put("co_area", cusData.getCo_area());  //지역 구분 코드
        cv.put("co_area_", cusData.getCo_area_());  //지역 구분 값
        cv.put("homepage", cusData.getHomepage());  //홈페이지
        cv.put("max_grade", cusData.getMax_grade());  //최대 학년
        cv.put("max_class", cusData.getMax_class());  //최대 반수
        cv.put("max_bunho", cusData.getMax_bunho());  //최대 번호수
        // Gson writes a null collection as the text "null"; setBindCursor later reads that back as
        // an empty collection.
        cv.put("course_list", gson.toJson(cusData.getCourse_list()));  //과목정보
        cv.put("class_name_list", gson.toJson(cusData.getClass_name_list()));  //반이름목록

        CustomerData cd = null;
        try {
            cd = getData(cusData.getNum());
        }catch (Exception ex){
            println("add() : 학교 검색 오류.\n" + ex);
            result = -1;
            return result;
        }
        // num is put into the values only for an insert; an update matches on num and leaves the
        // key unchanged.
        if(cd == null){
            cv.put("num", cusData.getNum());  //학교별 일련번호
            result = (int)db.insert(MyDatabase.TABLE_CUSTOMER, cv);
        }else{
            int num = cd.getNum();
            int update_result = updateData(num, cv);
            if(update_result == -1){
                result = -1;
            }else{
                result = num;
            }
        }

        return result;
    }

    //데이터 검색(where 대상키(Primary Key, num))
    public CustomerData getData(int key) throws Exception{
        // Returns null when no row has this num, and the first row otherwise; it throws only when
        // rawQuery returns null, which add turns into -1.
        CustomerData cd = null;

        String[] args = {String.valueOf(key)};
        String SQL = "SELECT * FROM " + MyDatabase.TABLE_CUSTOMER + " WHERE num = ?";
        Cursor c = db.rawQuery(SQL, args);

        if (c==null) {
            throw new Exception("Fail At rawQuery");
        }
        c.moveToFirst();

        ArrayList<CustomerData> entryList = setBindCursor(c);
        // The cursor is closed after setBindCursor has copied every row into objects, so the
        // returned data does not depend on it.
        c.close();
        if( !(entryList.isEmpty()) ) cd = entryList.get(0);
        return cd;
    }

    //데이터 수정함수(Data Update, table명, 수정data, 조건값)
    public int updateData(int num, ContentValues cv){

        // Updates the rows whose num matches and passes back the result of db.update unchanged;
        // add treats -1 as failure.
        String[] args = {String.valueOf(num)};
        String SQL = "num = ?" ;
        //num를 기준으로 수정함
        return db.update(MyDatabase.TABLE_CUSTOMER, cv, SQL, args);

    }


    //지금 커서를 통해 얻는 최종결과를 반환해준다.
    private ArrayList<CustomerData> setBindCursor(Cursor c){
        ArrayList<CustomerData> entryList = new ArrayList<>();
        CustomerData cd = null;

        // Column indexes are looked up once before the loop, and the loop advances one row per
        // pass, getCount times in total, for example 0 passes and an empty list when nothing
        // matched.
        int getCount = c.getCount();
        println("setBindCursor : c.getCount()=" + getCount);
        c.moveToFirst();
        Gson gson = new Gson();
        //Cursor로 검색된 문자열 값을 1개씩 변수에 저장하여 entryList에 저장
        int cur_num = c.getColumnIndex("num");
        int cur_co_name = c.getColumnIndex("co_name");
        int cur_co_area = c.getColumnIndex("co_area");
        int cur_co_area_ = c.getColumnIndex("co_area_");
        int cur_homepage = c.getColumnIndex("homepage");
        int cur_max_grade = c.getColumnIndex("max_grade");
        int cur_max_class = c.getColumnIndex("max_class");
        int cur_max_bunho = c.getColumnIndex("max_bunho");
        int cur_course_list = c.getColumnIndex("course_list");
        int cur_class_name_list = c.getColumnIndex("class_name_list");
        for (int i=0; i < getCount; i++) {
            cd = new CustomerData();

            cd.setNum(c.getInt(cur_num));
            cd.setCo_name(c.getString(cur_co_name));
            cd.setCo_area(c.getInt(cur_co_area));
            cd.setCo_area_(c.getString(cur_co_area_));
            cd.setHomepage(c.getString(cur_homepage));
            cd.setMax_grade(c.getInt(cur_max_grade));
            cd.setMax_class(c.getInt(cur_max_class));
            cd.setMax_bunho(c.getInt(cur_max_bunho));

            //과목정보
            LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
            // The raw LinkedHashMap class is passed as the target type, so Gson receives no
            // String-to-String type arguments.
            Type type = linkedHashMap.getClass();
            LinkedHashMap<String, String> courseList = null;
            try{
                String course_list = c.getString(cur_course_list);
                courseList = gson.fromJson(course_list, type);
                // A stored "null" or an empty column makes fromJson return null, so the record
                // always gets a non-null map, as it does when parsing fails.
                if(courseList == null){
                    println("course_list : null");
                    courseList = new LinkedHashMap<>();
                }
            }catch (Exception ex){
                println("course_list 변환 오류\n" + ex);
                courseList = new LinkedHashMap<>();
            }
            cd.setCourse_list(courseList);

            //클래스이름리스트
            ArrayList<String> arrayList = new ArrayList<>();
            type = arrayList.getClass();
            ArrayList<String> classNameList = null;
            try{
                String class_name_list = c.getString(cur_class_name_list);
                classNameList = gson.fromJson(class_name_list, type);
                // Same rule as for the course map: null or unparsable JSON gives an empty list,
                // never null.
                if(classNameList == null){
                    println("class_name_list : null");
                    classNameList = new ArrayList<>();
                }
            }catch (Exception ex){
                println("class_name_list 변환 오류\n" + ex);
                classNameList = new ArrayList<>();
            }
            cd.setClass_name_list(classNameList);

            //entryList에 저장
            entryList.add(cd);
            c.moveToNext();
        }

        return entryList;
    }

    //로그 리스트 표시
    public void logListInfo(ArrayList<CustomerData> entryList){

        // Only logs; the records are not changed.
        println("*** List Begin *** Results:" + entryList.size());
        for (CustomerData cd : entryList) {
            //과목정보
            LinkedHashMap<String, String> courseList = cd.getCourse_list();
            if( courseList != null && !(courseList.isEmpty()) ){
                Set<String> keySet = courseList.keySet();
                Iterator<String> keys = keySet.iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = courseList.get(key);
                    println("course_list." + key + " : " + value);
                }
            }

            //최대반
            ArrayList<String> classNameList = cd.getClass_name_list();

            // Index 0 of the list is skipped, and a class number past the list falls back to the
            // number itself. For example, with 4 names and max_class 5, classes 1–3 print names at
            // indexes 1–3, and classes 4 and 5 print "4반" and "5반".
            int sz_classNameList = classNameList.size();
            int max_class = sz_classNameList - 1;
            String str_class_name = "";
            for(int i = 1; i <= cd.getMax_class(); i++ ){
                str_class_name = "";
                if(i <= max_class) str_class_name += classNameList.get(i);
                else str_class_name += i;
                println("class_name : " + str_class_name + "반");
            }
        }
        println("*** List End ***");

    }


    //프린트 로그정보
    public void println(String data) {
        // Every log line from this DAO goes through MyUtils with the CustomerDao tag.
        MyUtils.println(TAG, data);
    }
}
