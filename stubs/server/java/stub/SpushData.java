/*
 * Stand-in for the app's server, not the real one: the data file of the stand-in
 * (stubs/server/data.json) as Java objects, read once with Gson.
 */
package stub;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Schools with their services and members, and the notices sent to a service's member group.
 * Field names are the keys of the data file.
 */
final class SpushData {
    List<School> schools;
    List<Notice> notices;

    static final class School {
        int cus_num;
        String co_name;
        int co_area;
        String co_area_;
        int co_div;
        String homepage;
        int max_grade;
        int max_class;
        int max_bunho;
        /** Keys "course_1", "course_2", ...; empty when the school has no courses. */
        LinkedHashMap<String, String> course_list;
        /** Class names by class number; index 0 is not a class. */
        List<String> class_name_list;
        /** Shown once per device by registration; may be absent. */
        ServerNotice notice;
        List<Service> services;
        List<Member> members;
    }

    static final class Service {
        int num;
        int service_code;
        String service_name;
        List<Integer> login_grp_list;
    }

    /** Group 2 members (students) are found by grade, course, class, number and name, others by id. */
    static final class Member {
        int mem_num;
        int mem_grp;
        String mem_id;
        String mem_name;
        int mem_grade;
        int mem_course;
        int mem_class;
        int mem_bunho;
        String passwd;
        boolean tmp_passwd;
    }

    static final class ServerNotice {
        String title;
        String message;
    }

    /** A notice for the members of one group of one service; category is sys, sch or ser. */
    static final class Notice {
        int num;
        String message_id;
        int service_num;
        int mem_grp;
        String category;
        String subject;
        String content;
        String send_date;
        List<Link> links;
    }

    static final class Link {
        String gubun;
        String title;
        String page;
    }

    static SpushData load(Path file) throws IOException {
        SpushData data;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, SpushData.class);
        }
        if (data == null || data.schools == null) {
            throw new IOException("no schools in " + file);
        }
        if (data.notices == null) {
            data.notices = new ArrayList<>();
        }
        for (School school : data.schools) {
            if (school.course_list == null) school.course_list = new LinkedHashMap<>();
            if (school.class_name_list == null) school.class_name_list = new ArrayList<>();
            if (school.services == null) school.services = new ArrayList<>();
            if (school.members == null) school.members = new ArrayList<>();
            for (Service service : school.services) {
                if (service.login_grp_list == null) service.login_grp_list = new ArrayList<>();
            }
            for (Member member : school.members) {
                if (member.mem_id == null) member.mem_id = "";
                if (member.mem_name == null) member.mem_name = "";
            }
        }
        for (Notice notice : data.notices) {
            if (data.school(notice.service_num) == null) {
                throw new IOException("notice " + notice.num + " names unknown service " + notice.service_num);
            }
            if (notice.links == null) notice.links = new ArrayList<>();
        }
        return data;
    }

    Service service(int serviceNum) {
        for (School school : schools) {
            for (Service service : school.services) {
                if (service.num == serviceNum) return service;
            }
        }
        return null;
    }

    /** The school that offers the service, or null. */
    School school(int serviceNum) {
        for (School school : schools) {
            for (Service service : school.services) {
                if (service.num == serviceNum) return school;
            }
        }
        return null;
    }

    School schoolByCusNum(int cusNum) {
        for (School school : schools) {
            if (school.cus_num == cusNum) return school;
        }
        return null;
    }

    Notice notice(int num) {
        for (Notice notice : notices) {
            if (notice.num == num) return notice;
        }
        return null;
    }

    static Member member(School school, int memNum, int memGrp) {
        for (Member member : school.members) {
            if (member.mem_num == memNum && member.mem_grp == memGrp) return member;
        }
        return null;
    }
}
