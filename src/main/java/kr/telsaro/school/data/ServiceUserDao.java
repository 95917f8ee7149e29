/*
 * Reads and writes service-member rows in the local database through MyDatabase, keying each
 * member by the triple service_num, mem_num and mem_grp. add inserts a row when getData finds none
 * for that triple and otherwise updates it through updateData; del and checkExist work on the same
 * triple. Every query result passes through setBindCursor, which turns cursor rows into
 * ServiceUserData objects. For the joined customer query in getDataList, it also decodes the
 * customer's JSON course and class-name columns. All log messages go out through println under one
 * tag.
 */
package kr.telsaro.school.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kr.telsaro.school.MyApplication;
import kr.telsaro.school.MyDatabase;
import kr.telsaro.school.MyUtils;

public class ServiceUserDao {

    private static final String TAG = "ServiceUserDao";
    /**
     * Copied from MyApplication.myDatabase when the DAO is constructed, so a DAO built before that
     * static is set keeps null and its later calls fail.
     */
    private MyDatabase db = MyApplication.myDatabase;

    /**
     * Returns the row's num: the new row id on insert, the existing num on update, or -1 when the
     * lookup throws or the update reports -1. Example: a member already stored as num 7 gets a new
     * name, and add returns 7 even if the update changed zero rows.
     */
    public int add(ServiceUserData data) {
        int result = -1;
        ServiceUserData userData = null;
        Gson gson = new Gson();
        // 데이터 없다면 항목 추가, 있다면 갱신
        ContentValues cv = new ContentValues();
        cv.put("cus_num", data.getCus_num());
        cv.put("service_code", data.getService_code());
        cv.put("service_code_", data.getService_code_());
        cv.put("autologin_key", data.getAutologin_key());
        cv.put("mem_id", data.getMem_id());
        cv.put("mem_name", data.getMem_name());
        cv.put("mem_grade", data.getMem_grade());
        cv.put("mem_course", data.getMem_course());
        cv.put("mem_class", data.getMem_class());
        cv.put("mem_bunho", data.getMem_bunho());
        cv.put("pwd_hint", data.getPwd_hint());

        // A lookup by the key triple decides between insert and update; a failed lookup returns
        // before anything is written.
        try {
            userData = getData(data.getService_num(), data.getMem_num(), data.getMem_grp());
        } catch (Exception e) {
            println("add() : 사용자 검색 오류.\n" + e);
            return result;
        }

        if(userData == null) {
            // Key columns are added only for the insert, so an update never rewrites the triple it
            // matched on.
            cv.put("service_num", data.getService_num());
            cv.put("mem_num", data.getMem_num());
            cv.put("mem_grp", data.getMem_grp());
            result = (int) db.insert(MyDatabase.TABLE_USER, cv);
        }else {
            result = userData.getNum();
            int updateCount = updateData(data.getService_num(), data.getMem_num(), data.getMem_grp(), cv);
            if (updateCount == -1) {
                return -1;
            }
        }

        return result;
    }


    /**
     * Removes every row matching the triple and returns db.delete's result unchanged.
     */
    public int del(int serviceNum, int memNum, int memGrp) {

        String whereClause = "service_num = ? AND mem_num = ? AND mem_grp = ?";
        String[] whereArgs = {String.valueOf(serviceNum), String.valueOf(memNum), String.valueOf(memGrp)};
        int result = db.delete(MyDatabase.TABLE_USER, whereClause, whereArgs);

        return result;
    }
    /**
     * Counts rows for the triple. -1 means the cursor was null, and an empty cursor reads as 0; a
     * value above 1 would mean duplicate triples.
     */
    public int checkExist(int serviceNum, int memNum, int memGrp) {
        String[] selectionArgs = new String[]{String.valueOf(serviceNum), String.valueOf(memNum), String.valueOf(memGrp)};
        String query = "SELECT count(*) FROM " + MyDatabase.TABLE_USER + " WHERE service_num = ? AND mem_num = ? AND mem_grp = ? ";

        Cursor c = db.rawQuery(query, selectionArgs);

        if (c == null) {
            return -1;
        }

        // count(*) 결과 값 읽기
        int resultCount = c.moveToFirst() ? c.getInt(0) : 0;
        c.close();

        return resultCount;
    }


    /**
     * @param num 서비스 회원 레코드 번호
     * @return 해당 회원 정보, 없으면 null
     */

    public ServiceUserData getData(int num) throws Exception {
        // 데이터 쿼리할 쿼리 정의
        String[] selectionArgs = new String[]{String.valueOf(num)};
        // Looks up by the row's own num, the value add returns; a null cursor becomes an
        // exception, while no match becomes a null result.
        String sql = "SELECT * FROM " + MyDatabase.TABLE_USER + " WHERE num = ? ";

        // 데이터 쿼리
        Cursor c = db.rawQuery(sql, selectionArgs);
        if (c == null) {
            throw new Exception("Fail At rawQuery");
        }

        c.moveToFirst();

        // Only service_user columns are bound here, so customer fields in the result stay at their
        // defaults.
        ArrayList<ServiceUserData> userDataList = setBindCursor(c, false);
        c.close();
        if (userDataList.size() > 0) {
            return userDataList.get(0);
        }else {
            return null;
        }
    }

    /**
     * @param service_num 서비스번호
     * @param mem_num     회원번호 (아이디 아님)
     * @param mem_grp     회원 그룹
     * @return 해당 회원 정보, 없으면 null
     */
    public ServiceUserData getData(int service_num, int mem_num, int mem_grp) throws Exception {
        // 데이터 쿼리할 쿼리 정의
        String[] selectionArgs = new String[]{String.valueOf(service_num), String.valueOf(mem_num), String.valueOf(mem_grp)};
        // Same shape as getData(num) but keyed by the triple; if several rows share it, only the
        // first row the cursor returns is used.
        String sql = "SELECT * FROM " + MyDatabase.TABLE_USER + " WHERE service_num = ? AND mem_num = ? AND mem_grp = ? ";

        // 데이터 쿼리
        Cursor c = db.rawQuery(sql, selectionArgs);
        if (c == null) {
            throw new Exception("Fail At rawQuery");
        }

        c.moveToFirst();

        ArrayList<ServiceUserData> userDataList = setBindCursor(c, false);
        c.close();
        if (userDataList.size() > 0) {
            return userDataList.get(0);
        }else {
            return null;
        }
    }

    /**
     * Passing 0 selects every customer, since the filter applies only to values above 0.
     */
    public ArrayList<ServiceUserData> getDataList() throws Exception {
        return getDataList(0);
    }

    public ArrayList<ServiceUserData> getDataList(int customerNum) throws Exception {
        String[] selectionArgs = new String[]{};
        // Joins each service_user row to its customer on su.cus_num = cu.num, so members whose
        // cus_num has no customer row are left out. The tables are named literally here instead of
        // through MyDatabase.TABLE_USER.
        String sql = "SELECT cu.co_name, cu.co_area_, cu.co_area, cu.homepage, cu.course_list, cu.max_grade, cu.max_class, cu.max_bunho, cu.class_name_list, su.* FROM service_user as su INNER JOIN customer as cu ON su.cus_num = cu.num ";

        if(customerNum > 0) {
            // Negative values skip this filter just as 0 does.
            sql += "WHERE su.cus_num = " + customerNum + " ";
        }
        // Rows come sorted by area, company name, group, member and service, so rows for one
        // customer sit next to each other.
        sql += "ORDER BY cu.co_area, cu.co_name, su.mem_grp, su.mem_num, su.service_num";

        // 데이터 쿼리
        Cursor c = db.rawQuery(sql, selectionArgs);
        if (c == null) {
            throw new Exception("Fail At rawQuery");
        }

        c.moveToFirst();

        boolean withCustomerInfo = true;
        ArrayList<ServiceUserData> userDataList = setBindCursor(c, withCustomerInfo);
        c.close();
        // An empty result returns null, not an empty list, so callers must check before calling
        // size or logListInfo.
        if (userDataList.size() > 0) {
            return userDataList;
        }else {
            return null;
        }
    }

    /**
     * Matches the same triple as del and returns db.update's result. The log line shows the clause
     * with real values in place of each ?, e.g. service_num = 5 AND mem_num = 12 AND mem_grp = 2.
     */
    public int updateData(int serviceNum, int memNum, int memGrp, ContentValues cv) {
        int result = -1;
        String whereClause = "service_num = ? AND mem_num = ? AND mem_grp = ?";

        println(whereClause.replace("service_num = ?", "service_num = " + serviceNum).replace("mem_num = ?", "mem_num = " + memNum).replace("mem_grp = ?", "mem_grp = " + memGrp));
        String[] whereArgs = new String[]{String.valueOf(serviceNum), String.valueOf(memNum), String.valueOf(memGrp)};
        result = db.update(MyDatabase.TABLE_USER, cv, whereClause, whereArgs);
        return result;
    }

    /**
     * Updates only this customer's rows with the given service code whose stored service_code_
     * differs from serviceCodeName. With cusNum 3, code 10 and name "A", a row holding "B" changes
     * and one holding "A" is left alone. Rows whose service_code_ is NULL are not matched, since a
     * NULL comparison is never true. The new values are whatever cv holds.
     */
    public int updateServiceName(int cusNum, int serviceCode, String serviceCodeName, ContentValues cv) {
        int result = -1;
        String whereClause = "cus_num = ? AND service_code = ? AND service_code_ != ?";

        String[] whereArgs = new String[]{String.valueOf(cusNum), String.valueOf(serviceCode), serviceCodeName};
        result = db.update(MyDatabase.TABLE_USER, cv, whereClause, whereArgs);
        return result;
    }

    /**
     * Rewinds the cursor to its first row itself and reads exactly getCount rows. Column indexes
     * are resolved by name once, before the loop.
     */
    private ArrayList<ServiceUserData> setBindCursor(Cursor c, boolean withCustomerInfo) {
        ArrayList<ServiceUserData> serviceUserDataList = new ArrayList<>();
        int count = c.getCount();
        println("setBindCursor : c.getCount()=" + count);
        c.moveToFirst();

        Gson gson = new Gson();

        int num_index = c.getColumnIndex("num");
        int service_num_index = c.getColumnIndex("service_num");
        int mem_num_index = c.getColumnIndex("mem_num");
        int service_code_index = c.getColumnIndex("service_code");
        int service_code__index = c.getColumnIndex("service_code_");
        int mem_grp_index = c.getColumnIndex("mem_grp");
        int autologin_key_index = c.getColumnIndex("autologin_key");
        int mem_id_index = c.getColumnIndex("mem_id");
        int mem_name_index = c.getColumnIndex("mem_name");
        int mem_grade_index = c.getColumnIndex("mem_grade");
        int mem_course_index = c.getColumnIndex("mem_course");
        int mem_class_index = c.getColumnIndex("mem_class");
        int mem_bunho_index = c.getColumnIndex("mem_bunho");
        int pwd_hint_index = c.getColumnIndex("pwd_hint");

        // These stay 0 unless withCustomerInfo is true and are read only under the same flag, so a
        // plain service_user query never touches them.
        int cus_num_index = 0;
        int co_name_index = 0;
        int co_area_index = 0;
        int co_area__index = 0;
        int homepage_index = 0;
        int max_grade_index = 0;
        int max_class_index = 0;
        int max_bunho_index = 0;
        int course_list_index = 0;
        int class_name_list_index = 0;

        if(withCustomerInfo) {
            // In the joined query, cus_num comes from su.*, because the selected customer columns
            // do not include it.
            cus_num_index = c.getColumnIndex("cus_num");
            co_name_index = c.getColumnIndex("co_name");
            co_area_index = c.getColumnIndex("co_area");
            co_area__index = c.getColumnIndex("co_area_");
            homepage_index = c.getColumnIndex("homepage");
            max_grade_index = c.getColumnIndex("max_grade");
            max_class_index = c.getColumnIndex("max_class");
            max_bunho_index = c.getColumnIndex("max_bunho");
            course_list_index = c.getColumnIndex("course_list");
            class_name_list_index = c.getColumnIndex("class_name_list");
        }

        for (int i = 0; i < count; i++) {

            ServiceUserData serviceUserData = new ServiceUserData();

            serviceUserData.setNum(c.getInt(num_index));
            serviceUserData.setService_num(c.getInt(service_num_index));
            serviceUserData.setMem_num(c.getInt(mem_num_index));
            serviceUserData.setService_code(c.getInt(service_code_index));
            serviceUserData.setService_code_(c.getString(service_code__index));
            serviceUserData.setMem_grp(c.getInt(mem_grp_index));
            serviceUserData.setAutologin_key(c.getString(autologin_key_index));
            serviceUserData.setMem_id(c.getString(mem_id_index));
            serviceUserData.setMem_name(c.getString(mem_name_index));
            serviceUserData.setMem_grade(c.getInt(mem_grade_index));
            serviceUserData.setMem_course(c.getInt(mem_course_index));
            serviceUserData.setMem_class(c.getInt(mem_class_index));
            serviceUserData.setMem_bunho(c.getInt(mem_bunho_index));
            serviceUserData.setPwd_hint(c.getString(pwd_hint_index));

            if (withCustomerInfo) {
                serviceUserData.setCus_num(c.getInt(cus_num_index));
                serviceUserData.setCo_name(c.getString(co_name_index));
                serviceUserData.setCo_area(c.getInt(co_area_index));
                serviceUserData.setCo_area_(c.getString(co_area__index));
                serviceUserData.setHomepage(c.getString(homepage_index));
                serviceUserData.setMax_grade(c.getInt(max_grade_index));
                serviceUserData.setMax_class(c.getInt(max_class_index));
                serviceUserData.setMax_bunho(c.getInt(max_bunho_index));
                LinkedHashMap<String, String> course_list = new LinkedHashMap<>();
                try {
                    // A missing JSON value (Gson's fromJson gives null for a null string) and
                    // unparsable text both end as an empty map, so course_list is never null after
                    // binding with customer info. Parsing uses the raw LinkedHashMap class, with
                    // no generic type arguments.
                    course_list = gson.fromJson(c.getString(course_list_index), course_list.getClass());
                    if(course_list == null) {
                        course_list = new LinkedHashMap<>();
                        println("course_list : null");
                    }
                }catch (Exception e) {
                    course_list = new LinkedHashMap<>();
                    println("course_list 변환 오류\n" + e);
                }
                serviceUserData.setCourse_list(course_list);

                ArrayList<String> class_name_list = new ArrayList<>();
                try {
                    // Same fallback as course_list: null or malformed JSON becomes an empty list.
                    class_name_list = gson.fromJson(c.getString(class_name_list_index), class_name_list.getClass());
                    if(class_name_list == null) {
                        class_name_list = new ArrayList<>();
                        println("class_name_list : null");
                    }

                }catch (Exception e){
                    class_name_list = new ArrayList<>();
                    println("class_name_list 변환 오류\n" + e);
                }
                serviceUserData.setClass_name_list(class_name_list);

            }

            serviceUserDataList.add(serviceUserData);

            // Advancing at the end of each pass keeps the cursor aligned with the loop counter.
            c.moveToNext();
        }
        return serviceUserDataList;
    }


    /**
     * Logs a count line, one line per entry with its toString and key fields, then an end line;
     * company area and name are added only when the flag is set. A null list throws on the first
     * size call.
     */
    public void logListInfo(ArrayList<ServiceUserData> serviceUserDataList, boolean withCustomerInfo) {
        println("*** List Begin *** Results:" + serviceUserDataList.size());
        for (ServiceUserData data : serviceUserDataList) {
            String resultStr = data.toString() + ", " + data.getNum() + ", " + data.getService_num() + ", " + data.getService_code_() + ", " + data.getMem_num() + ", " + data.getMem_id() + ", " + data.getMem_name() + ", " + data.getMem_grp();
            if (withCustomerInfo) {
                resultStr += ", " + data.getCo_area_() + ", " + data.getCo_name();
            }
            println("DATAS: " + resultStr);
        }
        println("*** List End ***");

    }




    /**
     * Sends the message to MyUtils.println together with this class's TAG.
     */
    public void println(String message) {
        MyUtils.println(TAG, message);
    }
}
