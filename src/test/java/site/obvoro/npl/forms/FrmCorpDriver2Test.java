/*
 * Drives the group driver pages through TestEnv as a browser would, then checks the HTML, JSON,
 * redirects, buffered messages and database rows they leave behind. setUp rebuilds a three-company
 * group before every test: CORP is the group and business centre, and CORP2 and CORP3 belong to
 * it. The helper driver inserts driver rows, and query opens read-only MySQL queries. buffered
 * reads the messages that pages park in the user's form buffer before they redirect. Each test
 * changes the group's rows only after setUp, and it relies on TestEnv.reset to undo the previous
 * test.
 */
package site.obvoro.npl.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.redis.JedisFactory;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.queue.AbstractObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import site.obvoro.common.core.BufferType;
import site.obvoro.npl.TestEnv;
import site.obvoro.npl.queue.QueueDriverSyncOrderCorp;
import site.obvoro.npl.queue.QueueDriverSyncOrderCorpData;

/**
 * The driver pages of a group (CORP is the business centre, CORP2 and
 * CORP3 its sub-companies), as a browser runs them.
 */
public class FrmCorpDriver2Test {
    private static final String CORP3 = "100003";

    @BeforeEach
    public void setUp() throws Exception {
        // This must run first because it clears what the earlier tests wrote. The group flags
        // below would be lost if it ran after them.
        TestEnv.reset();
        TestEnv.sql("update our_info set IsGroup_=1, BusiCenterMode_=1 where CorpNo_='%s'", TestEnv.CORP);
        TestEnv.sql("update our_info set GroupCorpNo_='%s' where CorpNo_='%s'", TestEnv.CORP, TestEnv.CORP2);
        TestEnv.sql("insert into our_info (CorpNo_, ShortName_, GroupCorpNo_) values ('%s', '三号物流', '%s')", CORP3,
                TestEnv.CORP);
    }

    /** A driver; status 2 已认证 / 4 已停用, type 0 员工 / 1 挂靠. */
    private static void driver(String corp, String no, String user, String name, String phone, int status, int type)
            throws Exception {
        // status and type are ints formatted with %d, so they are written unquoted. identity_card_
        // is left empty and all three times are the database's now().
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_, status_, type_,"
                + " identity_card_, post_time_, create_time_, update_time_) values ('%s', '%s', '%s', '%s', '%s', %d, %d,"
                + " '', now(), now(), now())", corp, no, user, name, phone, status, type);
    }

    private static DataSet query(String sql, Object... args) {
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        query.add(String.format(sql, args));
        query.openReadonly();
        return query;
    }

    private static String html(MockHttpServletResponse response) throws Exception {
        return response.getContentAsString();
    }

    private static String buffered(String key, String field) {
        // The key is the form that a page redirects to. The buffer is closed by try-with-resources
        // after the single field is read.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, TestEnv.USER, key)) {
            return buff.getString(field);
        }
    }

    @Test
    public void changeTypeInSubCorps() throws Exception {
        // The same user code U1 and phone in all three accounts make the driver a group driver.
        // The page can then list both sub-companies for it.
        for (String corp : List.of(TestEnv.CORP, TestEnv.CORP2, CORP3)) {
            driver(corp, "D1", "U1", "张三", "13900000001", 2, 1);
        }
        String url = "FrmCorpDriver.modifyDriverType?phoneNum=13900000001&driverUserCode=U1";
        String page = html(TestEnv.page(url));
        assertTrue(page.contains("二号物流") && page.contains("三号物流") && page.contains("FrmCorpDriver.saveData"));
        String data = "{\"head\":{\"driver_user_code_\":\"U1\"},\"records\":[{\"corp_no_\":\"100002\",\"type_\":\"0\"}]}";
        assertEquals("{\"result\":true,\"message\":\"保存成功\"}", html(TestEnv.page("FrmCorpDriver.saveData", "data", data)));
        assertEquals(0, query("select type_ from p_driver_info where corp_no_='100002'").getInt("type_"));
        assertEquals(1, query("select type_ from p_driver_info where corp_no_='100003'").getInt("type_"));
        // the change opens a record of the new type in that sub-company
        DataSet record = query("select * from p_driver_type_change_record where corp_no_='100002'");
        assertEquals(1, record.size());
        assertEquals(0, record.getInt("type_"));
        // a sub-company without the driver
        TestEnv.sql("delete from p_driver_info where corp_no_='100003'");
        data = "{\"head\":{\"driver_user_code_\":\"U1\"},\"records\":[{\"corp_no_\":\"100003\",\"type_\":\"0\"}]}";
        assertTrue(html(TestEnv.page("FrmCorpDriver.saveData", "data", data))
                .contains("\"result\":false,\"message\":\"未查找到账套 100003 下 code为 U1 的司机\""));
        // the checks of the page
        assertTrue(html(TestEnv.page("FrmCorpDriver.modifyDriverType?driverUserCode=U1")).contains("司机手机号不允许为空"));
        assertTrue(html(TestEnv.page("FrmCorpDriver.modifyDriverType?phoneNum=13900000001")).contains("司机用户代码不允许为空"));
        assertTrue(html(TestEnv.page("FrmCorpDriver.modifyDriverType?phoneNum=13900000009&driverUserCode=U9"))
                .contains("未查询到当前司机信息"));
        // The same URL opened as CORP2 is refused, because CORP2 lacks the business-centre flags
        // set on CORP.
        assertTrue(html(TestEnv.pageAs(TestEnv.CORP2, TestEnv.USER2, url))
                .contains("当前帐套 100002 不是业务中心帐套，请前往业务中心执行该操作"));
    }

    @Test
    public void syncEmployeeDriversToHr() throws Exception {
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 2, 0);
        driver(TestEnv.CORP, "D2", "U2", "李四", "13900000002", 2, 1);
        MockHttpServletResponse resp = TestEnv.page("FrmCorpDriver.syncToHr");
        // The page redirects to the list and leaves its result under the "FrmCorpDriver" key of
        // the buffer.
        assertEquals("FrmCorpDriver", resp.getRedirectedUrl());
        DataSet hr = query("select * from p_hr where CorpNo_='%s'", TestEnv.CORP);
        assertEquals(1, hr.size());
        assertEquals("张三", hr.getString("Name_"));
        // The new staff code is written back into the driver row, which links the two records.
        assertEquals(hr.getString("Code_"), query("select hr_code_ from p_driver_info where driver_no_='D1'").getString("hr_code_"));
        // Position_ points at a p_hr_position row whose name is the driver position.
        assertEquals("司机", query("select Name_ from p_hr_position where Code_='%s'", hr.getString("Position_")).getString("Name_"));
        assertEquals("同步成功", buffered("FrmCorpDriver", "msg"));
        // an HR staff member of position 司机 who is no longer an employee driver
        TestEnv.sql("update p_driver_info set type_=1 where driver_no_='D1'");
        TestEnv.page("FrmCorpDriver.syncToHr");
        assertEquals("员工：张三。在司机资料中不存在或已停用，需要手动去员工档案进行离职操作", buffered("FrmCorpDriver", "msg"));
    }

    @Test
    public void typeChangeRecordsListAndEditTimes() throws Exception {
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 2, 0);
        TestEnv.sql("insert into p_driver_type_change_record (corp_no_, driver_no_, driver_user_code_, type_, start_time_)"
                + " values ('%s', 'D1', 'U1', 0, '2024-01-01 08:00:00')", TestEnv.CORP);
        String uid = query("select UID_ from p_driver_type_change_record").getString("UID_");
        String page = html(TestEnv.page("FrmCorpDriver.driverTypeChangeRecord"));
        assertTrue(page.contains("张三") && page.contains("员工") && page.contains("UID_=" + uid));
        // Searching for type 1 hides this type-0 record.
        assertFalse(html(TestEnv.page("FrmCorpDriver.driverTypeChangeRecord", "type_", "1", "submit", "search")).contains("张三"));
        // edit the times
        String url = "FrmCorpDriver.driverTypeChangeRecordModify?UID_=" + uid;
        assertTrue(html(TestEnv.page(url)).contains("2024-01-01 08:00:00"));
        // Posting with opera=submit saves both times and redirects to the same URL. The following
        // GET shows the success message, so the message survives the redirect.
        MockHttpServletResponse resp = TestEnv.page(url, "start_time_", "2024-01-01 08:00:00", "end_time_", "2024-06-30 18:00:00",
                "opera", "submit");
        assertEquals(url, resp.getRedirectedUrl());
        assertEquals("2024-06-30 18:00:00", query("select end_time_ from p_driver_type_change_record").getString("end_time_"));
        assertTrue(html(TestEnv.page(url)).contains("修改成功"));
        // An unknown UID_ gives the "no longer exists or expired" message rather than an empty
        // form.
        assertTrue(html(TestEnv.page("FrmCorpDriver.driverTypeChangeRecordModify?UID_=999")).contains("数据已不存在或已过期"));
        // a sub-company of a business centre sees the record without 保存
        TestEnv.sql("update p_driver_type_change_record set corp_no_='%s'", TestEnv.CORP2);
        // The driver row is added to CORP2 so that the name the assertion looks for exists in that
        // account.
        driver(TestEnv.CORP2, "D1", "U1", "张三", "13900000001", 2, 0);
        page = html(TestEnv.pageAs(TestEnv.CORP2, TestEnv.USER2, url));
        assertTrue(page.contains("张三") && !page.contains("保存"));
    }

    @Test
    public void usersAuthorisedToSeeADriver() throws Exception {
        // Authorises USER to see driver D1, keyed by the identity card that the page is given
        // below.
        TestEnv.sql("insert into s_driver_resource_auth (corp_no_, user_code_, driver_no_, identity_card_, status_, create_user_,"
                + " create_date_, update_user_, update_date_) values ('%s', '%s', 'D1', '110101199003070011', 1, '%s', now(),"
                + " '%s', now())", TestEnv.CORP, TestEnv.USER, TestEnv.USER, TestEnv.USER);
        String page = html(TestEnv.page("FrmCorpDriver.driverAuthList?name=王五&identityCard=110101199003070011"));
        assertTrue(page.contains("当前选择司机") && page.contains("王五") && page.contains("张三")
                && page.contains("UserInfo?code=" + TestEnv.USER));
        // A different identity card matches no authorisation, so no user is listed.
        assertFalse(html(TestEnv.page("FrmCorpDriver.driverAuthList?name=王五&identityCard=110101199003080025")).contains("张三"));
    }

    @Test
    public void driverTotalsPerCompany() throws Exception {
        TestEnv.sql("insert into our_info (CorpNo_, ShortName_) values ('222018', '集团物流')");
        // Account 222018 holds two affiliated certified drivers, one employee certified driver,
        // and one stopped employee (status 4). The expected row is |集团物流|222018|2|1|3|: 2
        // affiliated plus 1 employee makes 3, so the stopped D4 is not counted.
        driver("222018", "D1", "U1", "甲", "13900000001", 2, 1);
        driver("222018", "D2", "U2", "乙", "13900000002", 2, 1);
        driver("222018", "D3", "U3", "丙", "13900000003", 2, 0);
        driver("222018", "D4", "U4", "丁", "13900000004", 4, 0);
        String page = html(TestEnv.page("FrmCorpDriver.statisticsDriver"));
        // The first replace turns every tag, with the whitespace around it, into '|', and the
        // second collapses runs of '|'. The table cells thus become one pipe-separated string. The
        // page is passed as the failure message.
        assertTrue(page.replaceAll("\\s*<[^>]+>\\s*", "|").replaceAll("\\|+", "|").contains("|集团物流|222018|2|1|3|"), page);
    }

    @Test
    public void groupDriverCheckAndItsExport() throws Exception {
        // U1 is in all three accounts, but CORP2 holds it under another phone. U2 is only in CORP2
        // and U3 only in CORP, which gives each tab one case to find.
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 2, 1);
        driver(TestEnv.CORP2, "S1", "U1", "张三", "13900000009", 2, 1);
        driver(CORP3, "T1", "U1", "张三", "13900000001", 2, 1);
        driver(TestEnv.CORP2, "S2", "U2", "李四", "13900000002", 2, 1);
        driver(TestEnv.CORP, "D3", "U3", "王五", "13900000003", 2, 1);
        // tab 0: the phone differs in the second account only
        String page = html(TestEnv.page("FrmCorpDriver.groupDriverCheck", "tabs", "0", "submit", "search"));
        // Tab 0 marks the differing phone in red and lists the pair as account`code, the value
        // that syncToOrderCorp accepts. CORP3's copy matches, so it is absent.
        assertTrue(page.contains("<span class='redColor'>13900000009</span>") && page.contains("100002`U1")
                && !page.contains("100003`U1") && !page.contains("李四"), page);
        // tab 1: only in a sub-company
        page = html(TestEnv.page("FrmCorpDriver.groupDriverCheck", "tabs", "1", "submit", "search"));
        assertTrue(page.contains("李四") && !page.contains("王五"));
        // tab 2: only in the group; a driver every account holds is not listed
        page = html(TestEnv.page("FrmCorpDriver.groupDriverCheck", "tabs", "2", "submit", "search"));
        // Tab 2 flags 王五 as missing from the other accounts. 张三, who is held by every account, is
        // not listed.
        assertTrue(page.contains(">王五<") && page.contains("缺少该司机") && !page.contains("张三"), page);
        // the last report as a workbook
        MockHttpServletResponse resp = TestEnv.page("FrmCorpDriver.exportReportExcel");
        assertTrue(resp.getHeader("Content-Disposition").contains(".xls"));
        // The workbook is read back with jxl: row 0 holds the headers and 王五 is in the first data
        // row, column 1. Exporting also writes a history row.
        Sheet sheet = Workbook.getWorkbook(new ByteArrayInputStream(resp.getContentAsByteArray())).getSheet(0);
        assertEquals("账套名称", sheet.getCell(0, 0).getContents());
        assertEquals(4, sheet.getRows());
        assertEquals("王五", sheet.getCell(1, 1).getContents());
        assertFalse(query("select * from s_history where Log_ like '%%对司机差异报表进行了导出%%'").eof());
        // a corp without sub-companies
        assertTrue(html(TestEnv.pageAs(TestEnv.CORP2, TestEnv.USER2, "FrmCorpDriver.groupDriverCheck")).contains("该帐套还没有设置所属子公司！"));
    }

    @Test
    public void queueAttachmentSyncAndConsumeIt() throws Exception {
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 2, 1);
        driver(TestEnv.CORP2, "S1", "U1", "张三", "13900000001", 2, 1);
        driver(CORP3, "T1", "U1", "张三", "13900000001", 2, 1);
        // The attachment belongs to S1 in CORP2, the account named in the item below.
        TestEnv.sql("insert into p_accessory (corp_no_, obj_code_, obj_type_, type_, path_, status_) values"
                + " ('%s', 'S1', '0', '0', 'a.png', 0)", TestEnv.CORP2);
        // Selects one account`code item. The page queues it, redirects to the check page and
        // buffers its message there.
        MockHttpServletResponse resp = TestEnv.page("FrmCorpDriver.syncToOrderCorp", "items", "100002`U1");
        assertEquals("FrmCorpDriver.groupDriverCheck", resp.getRedirectedUrl());
        assertEquals("发送同步队列成功，请3秒后刷新页面！", buffered("FrmCorpDriver.groupDriverCheck", "msg"));
        String key = new QueueDriverSyncOrderCorp().getQueueKey();
        try (var jedis = JedisFactory.getJedis()) {
            // The queue is a Redis list under the queue's key, and sending put exactly one entry
            // on it.
            assertEquals(1, jedis.llen(key));
        }
        // Consumes what is pending and reports that one message was run.
        assertEquals(1, AbstractObjectQueue.runPending());
        // no plugin sends the attachments, so no account is recorded as synced
        assertTrue(query("select Log_ from s_history where Log_ like '同步司机附件到其他帐套%%'").eof());
        // the checks of the page
        TestEnv.page("FrmCorpDriver.syncToOrderCorp", "x", "");
        assertEquals("请选择需要同步的记录！", buffered("FrmCorpDriver.groupDriverCheck", "msg"));
        // An item without the backtick separator cannot be split, so it is rejected as a bad form
        // value.
        TestEnv.page("FrmCorpDriver.syncToOrderCorp", "items", "100002");
        assertEquals("表单传值有误！", buffered("FrmCorpDriver.groupDriverCheck", "msg"));
        // Two items, one in the query string and one in the form, share user code U1. The page
        // refuses to sync the same driver twice.
        MockHttpServletResponse twice = TestEnv.page("FrmCorpDriver.syncToOrderCorp?items=100002`U1", "items", "100003`U1");
        assertEquals("FrmCorpDriver.groupDriverCheck", twice.getRedirectedUrl());
        assertEquals("不可重复勾选 U1 ！", buffered("FrmCorpDriver.groupDriverCheck", "msg"));
    }

    @Test
    public void consumerSkipsAccountsOutsideAGroupAndMissingDrivers() throws Exception {
        driver(TestEnv.CORP2, "S1", "U1", "张三", "13900000001", 2, 1);
        TestEnv.sql("insert into p_accessory (corp_no_, obj_code_, obj_type_, type_, path_, status_) values"
                + " ('%s', 'S1', '0', '0', 'a.png', 0)", TestEnv.CORP2);
        QueueDriverSyncOrderCorp queue = new QueueDriverSyncOrderCorp();
        // The data holds the same account and user code pairs that the page sends as account`code
        // items.
        var data = new QueueDriverSyncOrderCorpData(List.of(Map.of("corp_no_", TestEnv.CORP2, "driver_user_code_", "U1")));
        // sent from a sub-company: not a group account
        assertTrue(queue.execute(TestEnv.handle(TestEnv.CORP2, TestEnv.USER2), data));
        // sent from the group, but no other account holds the driver
        assertTrue(queue.execute(TestEnv.handle(), data));
        // the driver is not in the source account
        assertTrue(queue.execute(TestEnv.handle(), new QueueDriverSyncOrderCorpData(
                List.of(Map.of("corp_no_", CORP3, "driver_user_code_", "U1")))));
        assertTrue(query("select * from s_history where Log_ like '同步司机附件到其他帐套%%'").eof());
    }

    @Test
    public void watermarkPhotoAlbum() throws Exception {
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 2, 1);
        // The photo is tied to the driver by user code U1. info_ carries the address shown on the
        // page, and category_ is 1.
        TestEnv.sql("insert into t_watermark_camera (corp_no_, driver_user_code_, src_, info_, category_, remark_, user_name_,"
                + " create_time_) values ('220701', 'U1', 'w1.jpg', '{\"address_\":\"北京市朝阳区\"}', 1, '磅单', '张三', now())");
        String page = html(TestEnv.page("FrmCorpDriver.watermarkCamera?driverNo=D1"));
        assertTrue(page.contains("北京市朝阳区") && page.contains("w1.jpg"));
        // Filtering on category 2 hides the category-1 photo.
        assertFalse(html(TestEnv.page("FrmCorpDriver.watermarkCamera?driverNo=D1", "category_", "2", "opera", "submit"))
                .contains("北京市朝阳区"));
        // An unknown driverNo redirects to the modify page, with the message buffered under that
        // form's key.
        assertEquals("FrmCorpDriver.modify", TestEnv.page("FrmCorpDriver.watermarkCamera?driverNo=D9").getRedirectedUrl());
        assertEquals("未查询到司机信息", buffered("FrmCorpDriver.modify", "msg"));
    }

    @Test
    public void importDriversFromExcel() throws Exception {
        TestEnv.sql("insert into our_info (CorpNo_, ShortName_) values ('220701', '司机之家')");
        TestEnv.sql("insert into p_car_captain_info (corp_no_, captain_user_code_, captain_name_, captain_phone_, identity_card_)"
                + " values ('%s', 'C1', '赵六', '13700000001', '110101198001010037')", TestEnv.CORP);
        String[] titles = {"司机姓名*", "联系电话*", "身份证号*", "从业证发证机关", "车队长姓名", "车队长身份证号", "所属车队", "所有人"};
        String[][] rows = {{"张三", "13900000001", "110101199003070011", "北京市交通委", "赵六", "110101198001010037", "一车队", "王五"},
                {"李四", "13900000002", "110101199003080026", "", "", "", "", ""}};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WritableWorkbook book = Workbook.createWorkbook(out);
        WritableSheet sheet = book.createSheet("Sheet1", 0);
        // Column by column, row 0 gets the title and rows 1 and 2 get the two drivers' cells.
        for (int c = 0; c < titles.length; c++) {
            sheet.addCell(new Label(c, 0, titles[c]));
            for (int r = 0; r < rows.length; r++) {
                sheet.addCell(new Label(c, r + 1, rows[r][c]));
            }
        }
        // The bytes in out are complete only after write and close, so both must come before
        // toByteArray.
        book.write();
        book.close();
        String page = html(TestEnv.upload("FrmCorpDriver.importExcel", "file", "drivers.xls", out.toByteArray()));
        // Two rows are read: the first is saved and the second is rejected. The message names the
        // second row's identity card.
        assertTrue(page.contains("共 2 行，成功 1 行，失败 1 行") && page.contains("110101199003080026】不正确"), page);
        DataSet driver = query("select * from p_driver_info where corp_no_='%s'", TestEnv.CORP);
        assertEquals(1, driver.size());
        assertEquals("Excel导入", driver.getString("source_"));
        assertEquals("北京市交通委", driver.getString("qualification_issuing_authority_"));
        assertEquals("C1", driver.getString("payee_no_"));
        assertEquals("王五", driver.getString("plate_name_"));
        // The fleet name in the sheet is resolved to a dept row named 一车队, and its code is stored
        // on the driver.
        assertEquals(driver.getString("dept_code_"), query("select Code_ from dept where Name_='一车队'").getString("Code_"));
        assertFalse(driver.getString("dept_code_").isEmpty());
        DataSet log = query("select * from p_import_log");
        assertEquals("drivers.xls", log.getString("file_name_"));
        assertEquals(2, log.getInt("import_total_"));
        // the same driver again
        page = html(TestEnv.upload("FrmCorpDriver.importExcel", "file", "drivers.xls", out.toByteArray()));
        assertTrue(page.contains("司机【张三】，身份证号【110101199003070011】存在已认证，请检查！"), page);
    }
}
