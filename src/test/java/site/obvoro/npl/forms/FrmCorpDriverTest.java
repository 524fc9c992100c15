/*
 * Tests the single-account driver pages. Drivers are added through the same service calls that the
 * pages' scripts post, and then the list, detail, document, payee, captain and phone pages are
 * opened as a browser would. append and save post JSON to two services and parse the reply with
 * Gson, so the tests can read its ok, message and records. scanned puts an image document into the
 * MongoDB enclosure collection, which lets an object_id_N field in a save find it. Every test
 * starts from TestEnv.reset.
 */
package site.obvoro.npl.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mongo.MongoConfig;
import cn.cerc.db.mysql.MysqlQuery;

import java.io.ByteArrayInputStream;

import jxl.Sheet;
import jxl.Workbook;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import site.obvoro.common.MongoTable;
import site.obvoro.npl.TestEnv;

/** The driver pages and the saves their scripts post, as a browser runs them. */
public class FrmCorpDriverTest {

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
    }

    /** The save of the add page (batchSave "append" posts to SvrCorpDriver.append). */
    private static JsonObject append(String driverNo, String name, String phone, String more) throws Exception {
        String json = String.format("{\"head\":{\"driver_no_\":\"%s\",\"name_\":\"%s\",\"phone_num_\":\"%s\","
                + "\"status_\":\"0\",\"type_\":\"1\",\"start_time_\":\"\",\"end_time_\":\"\"%s}}", driverNo, name, phone, more);
        return JsonParser.parseString(TestEnv.service("SvrCorpDriver.append", json).getContentAsString())
                .getAsJsonObject();
    }

    /** The save of the document pages (batchSave posts to SvrDriverDetalis.saveDrivercertificateNew). */
    private static JsonObject save(String headJson) throws Exception {
        // headJson is placed between the braces as given, so it needs no leading comma.
        return JsonParser.parseString(TestEnv.service("SvrDriverDetalis.saveDrivercertificateNew",
                "{\"head\":{" + headJson + "}}").getContentAsString()).getAsJsonObject();
    }

    /** An image as the upload page keeps it in the MongoDB stand-in; answers its object id. */
    private static String scanned(String id) {
        MongoConfig.getDatabase().getCollection(MongoTable.ObjectEnclosure()).insertOne(new Document("corp_no_",
                TestEnv.CORP).append("object_id_", id).append("file_stream_", "md5" + id)
                .append("path_", "FrmDriverEnclosure.file?name=" + id).append("name_", id + ".png")
                .append("suffix_", "png").append("site_", 10L).append("scan_type_", 0).append("final_", false));
        // Returning the id lets a call sit inline in the JSON it feeds.
        return id;
    }

    private static DataSet query(String sql) {
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        query.add(sql);
        query.openReadonly();
        return query;
    }

    private static String html(MockHttpServletResponse response) throws Exception {
        return response.getContentAsString();
    }

    @Test
    public void listTabsSearchAndCount() throws Exception {
        append("D1", "张一", "13800000001", ",\"type_\":\"0\"");
        append("D2", "李二", "13800000002", "");
        String page = html(TestEnv.page("FrmCorpDriver"));
        // Neither driver is stopped, so the count shows 2.
        assertTrue(page.contains("司机数量(未停用) <strong>2"));
        assertTrue(page.contains(">张一") && page.contains(">李二"));
        page = html(TestEnv.page("FrmCorpDriver", "tabs", "0", "submit", "search"));
        assertTrue(page.contains(">张一") && !page.contains(">李二"));
        // Tab 3 with search text "李" keeps only 李二.
        page = html(TestEnv.page("FrmCorpDriver", "tabs", "3", "search_text_", "李", "submit", "search"));
        assertTrue(!page.contains(">张一") && page.contains(">李二"));
        TestEnv.sql("update p_driver_info set status_=4 where driver_no_='D2'");
        // With D2 set to status 4, tab 4 and an empty search list only the stopped driver.
        page = html(TestEnv.page("FrmCorpDriver", "tabs", "4", "search_text_", "", "submit", "search"));
        assertTrue(!page.contains(">张一") && page.contains(">李二"));
    }

    @Test
    public void exportWritesHistoryAndFile() throws Exception {
        append("D1", "张一", "13800000001", "");
        String page = html(TestEnv.page("FrmCorpDriver"));
        // (?s) lets .* cross line breaks. The replace keeps only the hex key from the list page's
        // export link.
        String key = page.replaceAll("(?s).*exportKey=([0-9a-f]+).*", "$1");
        MockHttpServletResponse resp = TestEnv.page("FrmCorpDriver.export?exportKey=" + key);
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(resp.getContentAsByteArray())).getSheet(0);
        assertEquals("司机姓名", sheet.getCell(1, 0).getContents());
        assertEquals("张一", sheet.getCell(1, 1).getContents());
        assertFalse(query("select * from s_history where Log_ like '%执行了司机导出'").eof());
    }

    @Test
    public void addWithIdImagesAndItsChecks() throws Exception {
        JsonObject out = append("D1", "张一", "13800000001", ",\"identity_card_\":\"350102199001011234\","
                + "\"object_id_0\":\"" + scanned("a1") + "\",\"object_id_1\":\"" + scanned("a2") + "\"");
        assertTrue(out.get("ok").getAsBoolean(), out.toString());
        DataSet ds = query("select obj_type_, status_ from p_accessory where obj_code_='D1' and type_='0' order by obj_type_");
        assertEquals(2, ds.size());
        assertEquals(0, ds.getInt("obj_type_"));
        assertEquals(0, ds.getInt("status_"));
        assertTrue(html(TestEnv.page("FrmCorpDriver")).contains(">张一"));
        // the checks of the add page's save
        assertEquals("姓名 不能为空", append("D2", "", "13800000002", "").get("message").getAsString());
        assertEquals("手机号 不能为空", append("D2", "李二", "", "").get("message").getAsString());
        assertEquals("手机号 13800000001 ，在系统中已存在，不允许重复添加",
                append("D2", "李二", "13800000001", "").get("message").getAsString());
        assertEquals("司机身份证号不允许超过18位", append("D2", "李二", "13800000002",
                ",\"identity_card_\":\"3501021990010112345\"").get("message").getAsString());
        assertEquals("扫描的附件已过期，请重新上传之后再保存。",
                append("D2", "李二", "13800000002", ",\"object_id_0\":\"none\"").get("message").getAsString());
    }

    @Test
    public void detailPage() throws Exception {
        append("D1", "张一", "13800000001", "");
        String page = html(TestEnv.page("FrmCorpDriver.modify?phoneNum=13800000001"));
        assertTrue(page.contains("张一") && page.contains("未绑定"));
        // its two parts, as their own pages read them
        assertTrue(page.contains("href=\"FrmCorpDriver.payeeDetail?phoneNum=13800000001&amp;driverNo=D1\"")
                && page.contains("href=\"FrmCorpDriver.otherInformation?phoneNum=13800000001\""), page);
        assertTrue(html(TestEnv.page("FrmCorpDriver.modify?phoneNum=13899999999"))
                .contains("手机号: 13899999999 的司机不存在或您没权限查看"));
    }

    @Test
    public void documentsSaveFieldsAndImages() throws Exception {
        append("D1", "张一", "13800000001", ",\"identity_card_\":\"350102199001011234\",\"object_id_0\":\""
                + scanned("a1") + "\"");
        // The UID_ of the ID image made by append; the ID page tags that image with it.
        String uid = query("select UID_ from p_accessory where obj_code_='D1'").getString("UID_");
        assertTrue(html(TestEnv.page("FrmCorpDriver.idLicense?driverNo=D1&phoneNum=13800000001"))
                .contains("data-uid='" + uid + "'"));
        // uid_0 names the old image that the new object_id_0 replaces. After the save the old row
        // has status_ 1 and the new row status_ 0.
        JsonObject out = save("\"driver_no_\":\"D1\",\"name_\":\"张一\",\"identity_card_\":\"350102199001011234\","
                + "\"identity_address_\":\"厦门\",\"object_id_0\":\"" + scanned("a2") + "\",\"uid_0\":\"" + uid + "\"");
        assertTrue(out.get("ok").getAsBoolean(), out.toString());
        DataSet ds = query("select status_ from p_accessory where obj_code_='D1' order by UID_");
        assertEquals(1, ds.getInt("status_"));
        ds.fetch();
        ds.fetch();
        assertEquals(0, ds.getInt("status_"));
        assertTrue(html(TestEnv.page("FrmCorpDriver.idLicense?driverNo=D1&phoneNum=13800000001")).contains("厦门"));
        // driving licence and qualification fields reach the driver record too
        assertTrue(save("\"driver_no_\":\"D1\",\"patente_name_\":\"张一\",\"patente_no_\":\"350102199001011234\","
                + "\"license_type_\":\"A2\",\"business_qualification_no_\":\"350102199001011234\","
                + "\"qualification_end_date_\":\"2030-01-01\"").get("ok").getAsBoolean());
        assertTrue(html(TestEnv.page("FrmCorpDriver.modify?phoneNum=13800000001")).contains("A2"));
    }

    @Test
    public void mismatchedDocumentsAndTooLongIdCard() throws Exception {
        append("D1", "张一", "13800000001", ",\"identity_card_\":\"350102199001011234\"");
        // The name differs from the stored 张一. The reply names the field in records so the page
        // can mark it.
        JsonObject out = save("\"driver_no_\":\"D1\",\"name_\":\"张三\"");
        assertEquals("OCR识别身份证姓名 张三 与原司机姓名 张一 不一致，请核对司机姓名并修改", out.get("message").getAsString());
        assertEquals("name_", out.getAsJsonArray("records").get(0).getAsJsonObject().get("field_name_").getAsString());
        out = save("\"driver_no_\":\"D1\",\"patente_no_\":\"123\"");
        assertEquals("保存的驾驶证号 123 与原司机身份证号 350102199001011234 不一致，请核驾驶证号并修改",
                out.get("message").getAsString());
        out = save("\"driver_no_\":\"D1\",\"patente_name_\":\"张三\"");
        assertEquals("保存的驾驶证姓名 张三 与原司机身份证姓名 张一 不一致，请核对司机姓名并修改", out.get("message").getAsString());
        out = save("\"driver_no_\":\"D1\",\"business_qualification_no_\":\"9\"");
        assertEquals("保存的从业证号 9 与原司机身份证号 350102199001011234 不一致，请核对从业证号并修改",
                out.get("message").getAsString());
        out = save("\"driver_no_\":\"D1\",\"name_\":\"张一\",\"identity_card_\":\"3501021990010112345\"");
        assertEquals("司机身份证号不允许超过18位", out.get("message").getAsString());
        assertEquals("350102199001011234", query("select identity_card_ from p_driver_info").getString("identity_card_"));
    }

    @Test
    public void payeeBankCardAndSwitch() throws Exception {
        append("D1", "张一", "13800000001", "");
        // The image sent as object_id_41 is stored with obj_type_ 41, the type the payee page
        // shows.
        assertTrue(save("\"driver_no_\":\"D1\",\"bank_card_\":\"6222020000000000\",\"object_id_41\":\""
                + scanned("b1") + "\"").get("ok").getAsBoolean());
        assertEquals(41, query("select obj_type_ from p_accessory where obj_code_='D1'").getInt("obj_type_"));
        String page = html(TestEnv.page("FrmCorpDriver.payeeDetail?phoneNum=13800000001&driverNo=D1"));
        assertTrue(page.contains("6222020000000000") && page.contains("FrmDriverEnclosure.file?name=b1"));
        // &#39; is the escaped quote around D1 in the onclick call.
        assertTrue(page.contains("司机本人收款") && page.contains("updatePayee(&#39;D1&#39;, true)"));
        // updatePayee(driverNo, true) posts enable_designated_ to the same save
        save("\"driver_no_\":\"D1\",\"enable_designated_\":true");
        assertTrue(html(TestEnv.page("FrmCorpDriver.payeeDetail?phoneNum=13800000001&driverNo=D1"))
                .contains("指定收款人收款"));
        assertEquals("6222020000000000", query("select bank_card_ from p_driver_info").getString("bank_card_"));
    }

    @Test
    public void carsBoundToDriver() throws Exception {
        append("D1", "张一", "13800000001", "");
        // append generates the user code, so it is read back for the URLs.
        String user = query("select driver_user_code_ from p_driver_info").getString("driver_user_code_");
        TestEnv.sql("insert into p_car_registration (corp_no_, car_no_, car_num_) values ('%s', 'C1', '闽A12345')",
                TestEnv.CORP);
        // binding_status_ 0 with current_binding_ 1 is a current binding, shown as "是" on the bind
        // list and as the plate on the detail page.
        TestEnv.sql("insert into p_driver_binding_record (corp_no_, car_no_, driver_no_, driver_user_code_, "
                + "binding_date_, binding_status_, current_binding_) values ('%s', 'C1', 'D1', '%s', now(), 0, 1)",
                TestEnv.CORP, user);
        String page = html(TestEnv.page("FrmCorpDriver.bindCarList?driverUserCode=" + user + "&phoneNum=13800000001"));
        assertTrue(page.contains("闽A12345") && page.contains("是"));
        assertTrue(html(TestEnv.page("FrmCorpDriver.modify?phoneNum=13800000001")).contains("闽A12345"));
    }

    @Test
    public void fleetAndWorkPhone() throws Exception {
        append("D1", "张一", "13800000001", "");
        TestEnv.sql("insert into dept (CorpNo_, Code_, Name_) values ('%s', 'F1', '一车队')", TestEnv.CORP);
        // fleet_ 1 in fpl_dept marks dept F1 as a fleet.
        TestEnv.sql("insert into fpl_dept (corp_no_, dept_code_, fleet_) values ('%s', 'F1', 1)", TestEnv.CORP);
        // The GET opens the form for this phone. The POST below carries no phone, yet it redirects
        // to this phone's detail page.
        TestEnv.page("FrmCorpDriver.otherInformation?phoneNum=13800000001");
        MockHttpServletResponse resp = TestEnv.page("FrmCorpDriver.otherInformation", "dept_code_", "F1",
                "dept_code__name", "一车队", "is_work_phone_", "1", "opera", "");
        assertEquals("FrmCorpDriver.modify?phoneNum=13800000001", resp.getRedirectedUrl());
        DataSet ds = query("select dept_code_, is_work_phone_ from p_driver_info");
        assertEquals("F1", ds.getString("dept_code_"));
        assertTrue(ds.getBoolean("is_work_phone_"));
        // The success message appears after the redirect, and the list shows the fleet by name.
        assertTrue(html(TestEnv.page("FrmCorpDriver.modify?phoneNum=13800000001")).contains("保存成功"));
        assertTrue(html(TestEnv.page("FrmCorpDriver", "search_text_", "", "submit", "search")).contains(">一车队<"));
    }

    private static String bindUrl(String user, String captain, int status) {
        return String.format("FrmCorpDriver.bindCaptainMiddle?driverUserCode=%s&driverNo=D1&phoneNum=13800000001"
                + "&captainUserCode=%s&bindingStatus=%s", user, captain, status);
    }

    @Test
    public void bindUnbindCaptainAndHistory() throws Exception {
        append("D1", "张一", "13800000001", "");
        String user = query("select driver_user_code_ from p_driver_info").getString("driver_user_code_");
        // Both captains have status 1 and type 0, so both are ordinary captains.
        TestEnv.sql("insert into p_car_captain_info (corp_no_, captain_user_code_, captain_name_, captain_phone_, "
                + "captain_status_, captain_type_) values ('%1$s', 'C1', '老陈', '13900000001', 1, 0), "
                + "('%1$s', 'C2', '老林', '13900000002', 1, 0)", TestEnv.CORP);
        assertTrue(html(TestEnv.page("FrmCorpDriver.addBindCaptain?phoneNum=13800000001")).contains("老陈"));
        assertEquals("FrmCorpDriver.otherInformation?phoneNum=13800000001",
                TestEnv.page(bindUrl(user, "C1", 0)).getRedirectedUrl());
        String page = html(TestEnv.page("FrmCorpDriver.otherInformation?phoneNum=13800000001"));
        assertTrue(page.contains("绑定成功") && page.contains("老陈"));
        // an ordinary captain binds a driver alone
        assertEquals("FrmCorpDriver.addBindCaptain?phoneNum=13800000001",
                TestEnv.page(bindUrl(user, "C2", 0)).getRedirectedUrl());
        assertTrue(html(TestEnv.page("FrmCorpDriver.addBindCaptain?phoneNum=13800000001"))
                .contains("该司机已绑定其他普通车队长，无法绑定"));
        TestEnv.page(bindUrl(user, "C1", 1));
        page = html(TestEnv.page("FrmCorpDriver.otherInformation?phoneNum=13800000001"));
        assertTrue(page.contains("解绑成功") && !page.contains("老陈"));
        // Unbinding keeps the binding row and sets its binding_status_ to 1.
        assertEquals(1, query("select binding_status_ from p_captain_driver_binding").getInt("binding_status_"));
        page = html(TestEnv.page("FrmCorpDriver.captainBindHistory?phoneNum=13800000001"));
        // The history is listed newest first, so the unbind comes before the bind.
        assertTrue(page.indexOf("客服手动解绑") < page.indexOf("客服手动绑定") && page.contains("13900000001"));
        // a missing parameter: the last failing check is reported
        TestEnv.page("FrmCorpDriver.bindCaptainMiddle?phoneNum=13800000001&driverUserCode=" + user);
        assertTrue(html(TestEnv.page("FrmCorpDriver.addBindCaptain?phoneNum=13800000001")).contains("绑定类型不允许为空"));
    }

    @Test
    public void changePhone() throws Exception {
        append("D1", "张一", "13800000001", "");
        append("D2", "李二", "13800000002", "");
        String user = query("select driver_user_code_ from p_driver_info where driver_no_='D1'")
                .getString("driver_user_code_");
        String url = "FrmCorpDriver.updateDriverPhone?driverUserCode=" + user + "&phoneNum=13800000001";
        // The checks run in order: an empty phone, the same phone as before, and a phone that
        // belongs to another driver.
        assertTrue(html(TestEnv.page(url, "new_phone_num_", "", "opera", "modify")).contains("新手机号不能为空"));
        assertTrue(html(TestEnv.page(url, "new_phone_num_", "13800000001", "opera", "modify"))
                .contains("新手机号不能与旧手机号一致"));
        assertTrue(html(TestEnv.page(url, "new_phone_num_", "13800000002", "opera", "modify"))
                .contains("手机号 13800000002 已被司机 李二 使用，手机号不允许重复"));
        // Success redirects to the detail page under the new phone, which then shows the message
        // and the name.
        MockHttpServletResponse resp = TestEnv.page(url, "new_phone_num_", "13800000009", "opera", "modify");
        assertEquals("FrmCorpDriver.modify?phoneNum=13800000009", resp.getRedirectedUrl());
        assertEquals("13800000009", query("select phone_num_ from p_driver_info where driver_no_='D1'")
                .getString("phone_num_"));
        String page = html(TestEnv.page("FrmCorpDriver.modify?phoneNum=13800000009"));
        assertTrue(page.contains("修改成功！") && page.contains("张一"));
    }

    @Test
    public void driversWithMissingDocuments() throws Exception {
        // D1 has only the image for type 0, so it is listed with a link to the qualification page.
        append("D1", "张一", "13800000001", ",\"object_id_0\":\"" + scanned("a1") + "\"");
        String page = html(TestEnv.page("FrmCorpDriver.missAttachmentDriver"));
        assertTrue(page.contains("张一") && page.contains("FrmCorpDriver.pqcLicense?driverNo=D1"));
        // another user's drivers are not listed
        TestEnv.sql("insert into s_userinfo (CorpNo_, Code_, Name_) values ('%s', '10000102', '王五')", TestEnv.CORP);
        // The other user of the same account does not see 张一, so the list is limited by user and
        // not only by account.
        assertFalse(html(TestEnv.pageAs(TestEnv.CORP, "10000102", "FrmCorpDriver.missAttachmentDriver")).contains("张一"));
    }
}
