/*
 * Stand-in for the app's server, not the real one: the actions behind /app/spush, picked by the
 * form field "method", worked out on SpushData and on what each device (device_id) did before.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every answer is a map with "result" ("success" or "fail") and an "errors" object. A failure
 * carries errors.message and errors.code; a success carries an empty errors.message and no code.
 * A request that carries category_list (registration, lists, category) sets the device's
 * categories, which decide the notices it sees and its unread count.
 */
final class SpushActions {
    private static final List<String> CATEGORIES = List.of("sys", "sch", "ser");

    private final SpushData data;
    private final Map<String, Device> devices = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    /** A member the app registered, as service number, member number and group. */
    private record Registered(int serviceNum, int memNum, int memGrp) {
    }

    /** What the server keeps for one device_id. */
    private static final class Device {
        String token = "";
        List<String> categories = CATEGORIES;
        final Map<String, Registered> autologinKeys = new HashMap<>();
        List<Registered> members = new ArrayList<>();
        final Set<Integer> read = new HashSet<>();
        final Set<Integer> deleted = new HashSet<>();
        final Set<Integer> noticeShownFor = new HashSet<>();
    }

    SpushActions(SpushData data) {
        this.data = data;
    }

    synchronized Map<String, Object> answer(Map<String, String> form) {
        String deviceId = form.getOrDefault("device_id", "");
        if (deviceId.isEmpty()) {
            return fail("no_device_id", "기기 정보가 없습니다.");
        }
        Device device = devices.computeIfAbsent(deviceId, id -> new Device());
        if (form.containsKey("category_list")) {
            device.categories = categories(form.get("category_list"));
        }

        String method = form.getOrDefault("method", "");
        switch (method) {
            case "search": return search(form);
            case "login": return login(device, form);
            case "otp": return otp(device, form);
            case "registration": return registration(device, form);
            case "lists": return lists(device, form);
            case "del": return del(device, form);
            case "status": return status(device, form);
            case "category": return category(device);
            default: return fail("unknown_method", "알 수 없는 요청입니다.");
        }
    }

    // ---- search: the services of the schools whose name holds sch_name, or of school cus_num

    private Map<String, Object> search(Map<String, String> form) {
        String name = form.getOrDefault("sch_name", "").replaceAll("\\s", "");
        int cusNum = intOf(form.get("cus_num"));
        int serviceNum = intOf(form.get("service_num"));
        if (name.isEmpty() && cusNum == 0) {
            return fail("no_sch_name", "학교명을 입력하세요.");
        }

        List<SpushData.School> schools = new ArrayList<>();
        for (SpushData.School school : data.schools) {
            boolean match = name.isEmpty()
                    ? school.cus_num == cusNum
                    : school.co_name.replaceAll("\\s", "").contains(name);
            if (match) schools.add(school);
        }
        schools.sort(Comparator.<SpushData.School>comparingInt(s -> s.co_area).thenComparing(s -> s.co_name));

        List<Map<String, Object>> list = new ArrayList<>();
        for (SpushData.School school : schools) {
            for (SpushData.Service service : school.services) {
                if (serviceNum != 0 && service.num != serviceNum) continue;

                Map<String, Object> row = new LinkedHashMap<>();
                row.put("cus_num", school.cus_num);
                row.put("num", service.num);
                row.put("co_area", school.co_area);
                row.put("co_area_", school.co_area_);
                row.put("co_name", school.co_name);
                row.put("homepage", school.homepage);
                row.put("co_div", school.co_div);
                row.put("service_code", service.service_code);
                row.put("service_code_", service.service_name);
                row.put("max_grade", school.max_grade);
                row.put("max_class", school.max_class);
                row.put("max_bunho", school.max_bunho);
                row.put("login_grp_list", service.login_grp_list);
                row.put("course_list", school.course_list);
                row.put("class_name_list", school.class_name_list);
                list.add(row);
            }
        }

        Map<String, Object> answer = success();
        answer.put("list", list);
        return answer;
    }

    // ---- login: a staff member by login_id, a student by grade/course/class/number/name

    private Map<String, Object> login(Device device, Map<String, String> form) {
        int serviceNum = intOf(form.get("service_num"));
        SpushData.Service service = data.service(serviceNum);
        SpushData.School school = data.school(serviceNum);
        int cusNum = intOf(form.get("cus_num"));
        if (service == null || (cusNum != 0 && cusNum != school.cus_num)) {
            return loginFail("no_service", "서비스 정보를 찾을 수 없습니다.");
        }

        int grp = intOf(form.get("login_user_grp"));
        if (!service.login_grp_list.contains(grp)) {
            return loginFail("not_allowed_grp", "이 서비스에 등록할 수 없는 사용자 구분입니다.");
        }

        SpushData.Member member = null;
        for (SpushData.Member candidate : school.members) {
            if (candidate.mem_grp != grp) continue;
            boolean match;
            if (grp == 2) {
                match = candidate.mem_name.equals(form.getOrDefault("login_stu_name", "").trim())
                        && candidate.mem_grade == intOf(form.get("login_stu_grade"))
                        && (school.course_list.isEmpty() || candidate.mem_course == intOf(form.get("login_stu_course")))
                        && candidate.mem_class == intOf(form.get("login_stu_class"))
                        && candidate.mem_bunho == intOf(form.get("login_stu_bunho"));
            } else {
                match = candidate.mem_id.equals(form.getOrDefault("login_id", "").trim());
            }
            if (match) {
                member = candidate;
                break;
            }
        }
        if (member == null) {
            return loginFail("no_member", "일치하는 사용자 정보가 없습니다.<br />입력한 정보를 확인해 주세요.");
        }

        // The app URL-encodes the password itself, before the form encoding.
        String passwd;
        try {
            passwd = URLDecoder.decode(form.getOrDefault("login_passwd", ""), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            passwd = form.getOrDefault("login_passwd", "");
        }
        if (!member.passwd.equals(passwd)) {
            return loginFail("wrong_passwd", "비밀번호가 일치하지 않습니다.");
        }

        Registered who = new Registered(serviceNum, member.mem_num, member.mem_grp);
        device.autologinKeys.values().removeIf(who::equals);
        String key = randomHex(16);
        device.autologinKeys.put(key, who);

        Map<String, Object> answer;
        if (member.tmp_passwd) {
            answer = fail("use_tmp_pwd", "임시 비밀번호로 로그인하였습니다.<br />비밀번호를 변경한 후 다시 등록해 주세요.");
        } else {
            answer = success();
        }
        answer.put("loginOk", !member.tmp_passwd);
        answer.put("mem_num", member.mem_num);
        answer.put("autologin_key", key);
        return answer;
    }

    private Map<String, Object> loginFail(String code, String message) {
        Map<String, Object> answer = fail(code, message);
        answer.put("loginOk", false);
        return answer;
    }

    // ---- otp: a one-time password for the member behind an autologin key of this device

    private Map<String, Object> otp(Device device, Map<String, String> form) {
        Registered who = device.autologinKeys.get(form.getOrDefault("autologin_key", ""));
        int serviceNum = intOf(form.get("service_num"));
        if (who == null || who.serviceNum() != serviceNum) {
            return fail("no_autologin_key", "사용자 인증 정보가 만료되었습니다.<br />사용자를 다시 등록하시겠습니까?");
        }
        SpushData.School school = data.school(serviceNum);
        SpushData.Member member = school == null ? null : SpushData.member(school, who.memNum(), who.memGrp());
        if (member == null) {
            return fail("no_member", "사용자 정보를 찾을 수 없습니다.");
        }

        Map<String, String> chk = new LinkedHashMap<>();
        chk.put("mem_name", member.mem_name);
        chk.put("mem_id", member.mem_id);
        chk.put("mem_grade", Integer.toString(member.mem_grade));
        chk.put("mem_course", Integer.toString(member.mem_course));
        chk.put("mem_class", Integer.toString(member.mem_class));
        chk.put("mem_bunho", Integer.toString(member.mem_bunho));

        String memData = serviceNum + ":" + member.mem_num + ":" + member.mem_grp;
        Map<String, Object> answer = success();
        answer.put("mem_data", Base64.getUrlEncoder().withoutPadding().encodeToString(memData.getBytes(StandardCharsets.UTF_8)));
        answer.put("one_time_passwd", randomHex(8));
        answer.put("chk_mem_data", chk);
        return answer;
    }

    // ---- registration: the members stored in the app, the push token and the categories

    private Map<String, Object> registration(Device device, Map<String, String> form) {
        List<Registered> members = new ArrayList<>();
        try {
            JsonElement list = JsonParser.parseString(form.getOrDefault("service_list", ""));
            if (list.isJsonArray()) {
                for (JsonElement element : list.getAsJsonArray()) {
                    JsonObject user = element.getAsJsonObject();
                    Registered who = new Registered(intOf(user, "service_num"), intOf(user, "mem_num"), intOf(user, "mem_grp"));
                    SpushData.School school = data.school(who.serviceNum());
                    if (school != null && SpushData.member(school, who.memNum(), who.memGrp()) != null && !members.contains(who)) {
                        members.add(who);
                    }
                }
            }
        } catch (RuntimeException e) {
            return fail("bad_service_list", "사용자 목록을 읽을 수 없습니다.");
        }
        device.members = members;
        device.token = form.getOrDefault("device_token", "");

        Set<SpushData.School> schools = new LinkedHashSet<>();
        for (Registered who : members) {
            schools.add(data.school(who.serviceNum()));
        }

        List<Map<String, Object>> cusList = new ArrayList<>();
        SpushData.ServerNotice notice = null;
        for (SpushData.School school : schools) {
            Map<String, Object> services = new LinkedHashMap<>();
            for (SpushData.Service service : school.services) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("service_code", service.service_code);
                entry.put("service_name", service.service_name);
                services.put(Integer.toString(service.num), entry);
            }
            Map<String, Object> cus = new LinkedHashMap<>();
            cus.put("num", school.cus_num);
            cus.put("service_list", services);
            cusList.add(cus);

            if (notice == null && school.notice != null && device.noticeShownFor.add(school.cus_num)) {
                notice = school.notice;
            }
        }

        Map<String, Object> answer = success();
        answer.put("cus_list", cusList);
        if (notice != null) {
            Map<String, Object> shown = new LinkedHashMap<>();
            shown.put("title", notice.title);
            shown.put("message", notice.message);
            answer.put("notice", shown);
        }
        return answer;
    }

    // ---- lists: the device's notices, newest first, a page at a time

    private Map<String, Object> lists(Device device, Map<String, String> form) {
        String mode = form.getOrDefault("mode", "");
        if (!mode.isEmpty() && !mode.equals("top") && !mode.equals("bottom")) {
            return fail("bad_mode", "알 수 없는 목록 요청입니다.");
        }
        int count = intOf(form.get("display_count"));
        if (count < 1) count = 20;
        int tnum = intOf(form.get("tnum"));
        int bnum = intOf(form.get("bnum"));

        List<SpushData.Notice> visible = visible(device);
        List<SpushData.Notice> page = new ArrayList<>();
        for (SpushData.Notice notice : visible) {
            if (mode.equals("top") && tnum > 0) {
                if (notice.num > tnum) page.add(notice);
            } else if (mode.equals("bottom") && bnum > 0) {
                if (notice.num < bnum && page.size() < count) page.add(notice);
            } else if (page.size() < count) {
                page.add(notice);
            }
        }

        // The oldest notice the app holds after this answer; "" replaces what it held.
        int oldest = Integer.MAX_VALUE;
        if (!mode.isEmpty() && bnum > 0) oldest = bnum;
        for (SpushData.Notice notice : page) {
            oldest = Math.min(oldest, notice.num);
        }
        boolean last = true;
        for (SpushData.Notice notice : visible) {
            if (notice.num < oldest) {
                last = false;
                break;
            }
        }

        List<Map<String, Object>> rows = new ArrayList<>();
        for (SpushData.Notice notice : page) {
            rows.add(row(device, notice));
        }
        Map<String, Object> answer = success();
        answer.put("unviewed_cnt", unviewed(device));
        answer.put("lists", rows);
        answer.put("last", last);
        return answer;
    }

    private Map<String, Object> row(Device device, SpushData.Notice notice) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("num", notice.num);
        row.put("message_id", notice.message_id);
        row.put("service_num", notice.service_num);
        row.put("cus_num", data.school(notice.service_num).cus_num);
        row.put("mem_grp", notice.mem_grp);
        row.put("subject", notice.subject);
        row.put("content", notice.content);
        row.put("send_date", notice.send_date);
        row.put("rece_status", device.read.contains(notice.num) ? 2 : 1);
        row.put("link_data", gson.toJson(notice.links));
        return row;
    }

    // ---- del: deletes notices for this device only

    private Map<String, Object> del(Device device, Map<String, String> form) {
        if (!form.getOrDefault("mode", "").equals("trash")) {
            return fail("bad_mode", "알 수 없는 삭제 요청입니다.");
        }
        List<Integer> nums = new ArrayList<>();
        int one = intOf(form.get("num"));
        if (one > 0) nums.add(one);
        for (String part : form.getOrDefault("num_list", "").split(",")) {
            int num = intOf(part.trim());
            if (num > 0 && !nums.contains(num)) nums.add(num);
        }

        List<Integer> done = new ArrayList<>();
        List<Integer> failed = new ArrayList<>();
        for (int num : nums) {
            SpushData.Notice notice = data.notice(num);
            if (notice != null && isFor(device, notice) && device.deleted.add(num)) {
                done.add(num);
            } else {
                failed.add(num);
            }
        }

        Map<String, Object> answer = success();
        answer.put("num_list", done);
        answer.put("fail_list", failed);
        answer.put("unviewed_cnt", unviewed(device));
        return answer;
    }

    // ---- status: marks a notice read for this device

    private Map<String, Object> status(Device device, Map<String, String> form) {
        int num = intOf(form.get("num"));
        SpushData.Notice notice = data.notice(num);
        Map<String, Object> answer;
        if (notice != null && isFor(device, notice) && !device.deleted.contains(num)) {
            device.read.add(num);
            answer = success();
        } else {
            answer = fail("no_notice", "알림 정보를 찾을 수 없습니다.");
        }
        answer.put("num", num);
        answer.put("unviewed_cnt", unviewed(device));
        return answer;
    }

    // ---- category: the categories were stored in answer(); this reports them

    private Map<String, Object> category(Device device) {
        Map<String, Object> answer = success();
        answer.put("category_list", String.join(",", device.categories));
        return answer;
    }

    // ---- helpers

    /** The notices for the device's members in its categories, not deleted, newest first. */
    private List<SpushData.Notice> visible(Device device) {
        List<SpushData.Notice> list = new ArrayList<>();
        for (SpushData.Notice notice : data.notices) {
            if (isFor(device, notice) && device.categories.contains(notice.category) && !device.deleted.contains(notice.num)) {
                list.add(notice);
            }
        }
        list.sort(Comparator.comparingInt((SpushData.Notice n) -> n.num).reversed());
        return list;
    }

    private static boolean isFor(Device device, SpushData.Notice notice) {
        for (Registered who : device.members) {
            if (who.serviceNum() == notice.service_num && who.memGrp() == notice.mem_grp) return true;
        }
        return false;
    }

    private int unviewed(Device device) {
        int count = 0;
        for (SpushData.Notice notice : visible(device)) {
            if (!device.read.contains(notice.num)) count++;
        }
        return count;
    }

    /** The known categories named in a comma list, in the order sys, sch, ser. */
    private static List<String> categories(String commaList) {
        List<String> named = List.of(commaList.split(","));
        List<String> list = new ArrayList<>();
        for (String category : CATEGORIES) {
            if (named.contains(category)) list.add(category);
        }
        return list;
    }

    private static Map<String, Object> success() {
        Map<String, Object> errors = new LinkedHashMap<>();
        errors.put("message", "");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", "success");
        answer.put("errors", errors);
        return answer;
    }

    private static Map<String, Object> fail(String code, String message) {
        Map<String, Object> errors = new LinkedHashMap<>();
        errors.put("message", message);
        errors.put("code", code);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", "fail");
        answer.put("errors", errors);
        return answer;
    }

    private static int intOf(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int intOf(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }

    private String randomHex(int bytes) {
        byte[] buf = new byte[bytes];
        random.nextBytes(buf);
        StringBuilder hex = new StringBuilder();
        for (byte b : buf) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
