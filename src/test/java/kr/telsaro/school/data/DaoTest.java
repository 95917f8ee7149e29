/*
 * Checks the storage rules of CustomerDao and ServiceUserDao against MyApplication.myDatabase.
 * Customers are keyed by their number: adding the same number again overwrites the row and returns
 * that number. Null course or class lists come back as empty collections. Members are keyed by
 * service number, member number and group: the same triple updates one row, and a change in any
 * part makes a new row. getDataList joins members with their school, returns null rather than an
 * empty list when nothing matches, and leaves out members whose school is not stored.
 */
package kr.telsaro.school.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import kr.telsaro.school.AppTest;
import kr.telsaro.school.MyApplication;

/** The insert-or-update, delete and list rules of CustomerDao and ServiceUserDao. */
public class DaoTest extends AppTest {

    @Test
    public void customerIsInsertedOnceAndUpdatedByNum() throws Exception {
        CustomerDao dao = new CustomerDao();
        LinkedHashMap<String, String> courses = new LinkedHashMap<>();
        courses.put("course_1", "인문계열");
        // add answers with the customer number itself, 102, not with a generated row id.
        assertEquals(102, dao.add(new CustomerData(102, "한빛고", 2, "부산", "", courses, 3, 5, 40, new ArrayList<>(Arrays.asList("", "가")))));
        // The same number 102 with changed name, max class and class list updates the stored row;
        // the count query below proves no second row was made.
        assertEquals(102, dao.add(new CustomerData(102, "한빛고등학교", 2, "부산", "h", courses, 3, 6, 40, new ArrayList<>(Arrays.asList("", "가", "나")))));

        CustomerData stored = dao.getData(102);
        assertEquals("한빛고등학교", stored.getCo_name());
        assertEquals(6, stored.getMax_class());
        assertEquals(courses, stored.getCourse_list());
        assertEquals(Arrays.asList("", "가", "나"), stored.getClass_name_list());
        // A raw count over the whole customer table; one row after two adds of 102 is the update
        // rule in action.
        assertEquals(1, MyApplication.myDatabase.rawQuery("SELECT * FROM customer").getCount());

        // Null course map and null class list are accepted on insert and read back as empty, never
        // null.
        dao.add(new CustomerData(101, "한빛초등학교", 1, "서울", "", null, 6, 4, 35, null));
        assertTrue(dao.getData(101).getCourse_list().isEmpty());
        assertTrue(dao.getData(101).getClass_name_list().isEmpty());
        // An unknown customer number gives null rather than an exception.
        assertNull(dao.getData(103));
    }

    @Test
    public void memberIsUpdatedForTheSameServiceNumberAndGroupAndDeletedAlone() throws Exception {
        ServiceUserDao dao = new ServiceUserDao();
        // add assigns a positive row number because the fixture passes 0 as the row number.
        int num = dao.add(member(101, 1001, 1101, 1, "key-1"));
        assertTrue(num > 0);
        // Same service 1001, member 1101 and group 1 with a new key returns the same row number
        // and replaces the autologin key.
        assertEquals(num, dao.add(member(101, 1001, 1101, 1, "key-2")));
        assertEquals("key-2", dao.getData(num).getAutologin_key());
        // checkExist finds the stored triple and returns 1.
        assertEquals(1, dao.checkExist(1001, 1101, 1));

        // Changing only the service number (1002), or only the group (2), each yields a separate
        // row with its own number.
        int otherService = dao.add(member(101, 1002, 1101, 1, "key-3"));
        int otherGroup = dao.add(member(101, 1001, 1101, 2, "key-4"));
        assertTrue(otherService != num && otherGroup != num && otherService != otherGroup);

        // del matches on the full triple and returns the count removed: 1 here and 0 when
        // repeated, while the two rows differing in one part survive.
        assertEquals(1, dao.del(1001, 1101, 1));
        assertNull(dao.getData(1001, 1101, 1));
        assertEquals("key-3", dao.getData(1002, 1101, 1).getAutologin_key());
        assertEquals("key-4", dao.getData(1001, 1101, 2).getAutologin_key());
        assertEquals(0, dao.del(1001, 1101, 1));
    }

    @Test
    public void listJoinsTheSchoolsAndGroupsMembersBySchool() throws Exception {
        CustomerDao customers = new CustomerDao();
        customers.add(new CustomerData(101, "한빛초등학교", 1, "서울", "", new LinkedHashMap<>(), 6, 4, 35, new ArrayList<>()));
        customers.add(new CustomerData(102, "한빛고등학교", 2, "부산", "", new LinkedHashMap<>(), 3, 5, 40, new ArrayList<>()));
        customers.add(new CustomerData(104, "가람초등학교", 1, "서울", "", new LinkedHashMap<>(), 6, 4, 35, new ArrayList<>()));
        ServiceUserDao dao = new ServiceUserDao();
        // With no members stored, the list lookup returns null, not an empty list.
        assertNull(dao.getDataList());
        dao.add(member(102, 2001, 2101, 1, "a"));
        dao.add(member(101, 1002, 1102, 2, "b"));
        dao.add(member(101, 1001, 1102, 2, "c"));
        dao.add(member(101, 1001, 1101, 1, "d"));
        dao.add(member(104, 4001, 4101, 1, "e"));
        // School 999 has no customer row, so this member must not appear in the joined list.
        dao.add(member(999, 9001, 9101, 1, "f"));

        // Member 999 is absent and each school's members sit together. Within school 101 the rows
        // run service 1001 before 1002, and member 1101 before 1102.
        assertEquals(Arrays.asList("가람초등학교 4001", "한빛초등학교 1001", "한빛초등학교 1001", "한빛초등학교 1002", "한빛고등학교 2001"),
                names(dao.getDataList()));
        // Filtering by school 101 keeps the same order: key d (1001/1101), c (1001/1102), b
        // (1002/1102).
        assertEquals(Arrays.asList("d", "c", "b"), keys(dao.getDataList(101)));
        ServiceUserData first = dao.getDataList(102).get(0);
        assertEquals(102, first.getCus_num());
        // Area and max class are not in the member fixture; they come from customer 102's row
        // through the join.
        assertEquals("부산", first.getCo_area_());
        assertEquals(5, first.getMax_class());

        // Removing the only member of school 102 makes its filtered list null again and shrinks
        // the full list from 5 to 4.
        dao.del(2001, 2101, 1);
        assertNull(dao.getDataList(102));
        assertEquals(4, dao.getDataList().size());
    }

    @Test
    public void lookupsCloseTheirCursors() throws Exception {
        // ShadowCloseGuard keeps the CloseGuard errors raised by resources that were never closed.
        // An unchanged count after the lookups shows each lookup closed its cursor.
        int open = ShadowCloseGuard.getErrors().size();
        new CustomerDao().add(new CustomerData(101, "한빛초등학교", 1, "서울", "", null, 6, 4, 35, null));
        ServiceUserDao dao = new ServiceUserDao();
        dao.getData(dao.add(member(101, 1001, 1101, 1, "a")));
        dao.checkExist(1001, 1101, 1);
        dao.getDataList(101);
        assertEquals(open, ShadowCloseGuard.getErrors().size());
    }

    /**
     * Row number 0 lets add assign one. Service name and the trailing fields are fixed, so a test
     * varies only school, service, member, group and key.
     */
    private static ServiceUserData member(int cusNum, int serviceNum, int memNum, int grp, String key) {
        return new ServiceUserData(0, cusNum, serviceNum, memNum, 1, "가정통신문", grp, key, "id", "name", 0, 0, 0, 0, "");
    }

    private static List<String> names(List<ServiceUserData> list) {
        List<String> names = new ArrayList<>();
        // Each label is school name plus service number, so the assertion checks both the join and
        // the order.
        for (ServiceUserData user : list) names.add(user.getCo_name() + " " + user.getService_num());
        return names;
    }

    private static List<String> keys(List<ServiceUserData> list) {
        List<String> keys = new ArrayList<>();
        for (ServiceUserData user : list) keys.add(user.getAutologin_key());
        return keys;
    }
}
