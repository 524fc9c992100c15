/*
 * Calls SvrDriverDetalis services by method name through ServiceSign, mostly with callLocal on the
 * test handle, and checks both the returned data and the rows left in MySQL. setUp resets the
 * environment and gives corp 220701 an our_info row. Corp 220701 plays the driver platform, whose
 * p_driver_info rows several services read or write alongside the caller's corp. Tests seed data
 * with the static driver helper or raw SQL, call a service, and then inspect tables through open.
 * Failures are checked by comparing message() with the exact text the service returns.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mongo.MongoOSS;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.npl.TestEnv;

/** The driver services the driver app, other servers and accounts call by name. */
public class SvrDriverDetalisTest {
    /**
     * Default TestEnv handle, taken in setUp after reset so every test calls services with a
     * handle made on the fresh environment.
     */
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        // Gives corp 220701, used below as the driver platform, a row in our_info.
        TestEnv.sql("insert into our_info (CorpNo_, ShortName_) values ('220701', '司机之家')");
        handle = TestEnv.handle();
    }

    /**
     * Each call names its service method as a string. A renamed service method therefore surfaces
     * only when a test runs.
     */
    private static ServiceSign sign(String method) {
        return new ServiceSign("SvrDriverDetalis." + method);
    }

    /** A driver; status 0 未认证 / 2 已认证 / 4 已停用, type 0 员工 / 1 挂靠. */
    static void driver(String corp, String no, String user, String name, String phone, int status, int type)
            throws Exception {
        // All three timestamps are set to now(). Columns such as dept_code_, identity_card_ and
        // the end dates keep their defaults until a test updates them.
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_, status_, type_,"
                + " post_time_, create_time_, update_time_) values ('%s', '%s', '%s', '%s', '%s', %d, %d, now(), now(), now())",
                corp, no, user, name, phone, status, type);
    }

    /**
     * The arguments are formatted into sql before the query opens read-only. Callers read the
     * first row's fields or size() from the result.
     */
    private static MysqlQuery open(String sql, Object... args) {
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        query.add(String.format(sql, args));
        query.openReadonly();
        return query;
    }

    @Test
    public void driversExpiringNextMonth() throws Exception {
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 2, 1);
        driver(TestEnv.CORP, "D2", "U2", "李四", "13900000002", 2, 1);
        // D1's ID card ends in 20 days and D2's licence in 10. Both fall inside the window the
        // service searches, since both are expected back.
        TestEnv.sql("update p_driver_info set end_time_='%s' where driver_no_='D1'", new Datetime().inc(Datetime.DateType.Day, 20));
        TestEnv.sql("update p_driver_info set license_end_time_='%s' where driver_no_='D2'", new Datetime().inc(Datetime.DateType.Day, 10));
        // With no filter both drivers are returned, and the row that comes from the ID-card expiry
        // is labelled 身份证 in license_type_.
        DataSet out = sign("searchNextMonthExpiredDrivers").callLocal(handle, new DataRow()).getDataOutElseThrow();
        assertEquals(2, out.size());
        assertTrue(out.locate("name_", "张三"));
        assertEquals("身份证", out.getString("license_type_"));
        // license_type_ 2 keeps only the licence expiry, so only D2 comes back, labelled 驾驶证.
        DataSet licence = sign("searchNextMonthExpiredDrivers").callLocal(handle, DataRow.of("license_type_", 2))
                .getDataOutElseThrow();
        assertEquals(1, licence.size());
        assertEquals("驾驶证", licence.getString("license_type_"));
    }

    @Test
    public void legacyCertificateSave() throws Exception {
        // Both drivers start unauthenticated (status 0). D2 is given an ID card number so the
        // later duplicate check has a row to hit.
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 0, 1);
        driver(TestEnv.CORP, "D2", "U2", "李四", "13900000002", 0, 1);
        TestEnv.sql("update p_driver_info set identity_card_='110105194912310029' where driver_no_='D2'");
        // D1 has one attachment under driver/old/. The same path is also uploaded to MongoOSS, so
        // the save has a stored object to move when the ID card changes.
        TestEnv.sql("insert into p_accessory (corp_no_, obj_code_, obj_type_, type_, path_, status_) values"
                + " ('%s', 'D1', '0', '0', 'driver/old/1.jpg', 0)", TestEnv.CORP);
        MongoOSS.upload("driver/old/1.jpg", new ByteArrayInputStream(new byte[] { 1 }), null);
        // The start date arrives as 2020.01.01 and the end as 长期. The service must accept both
        // forms.
        ServiceSign svr = sign("saveDrivercertificate").callLocal(handle, DataRow.of("driver_no_", "D1", "name_", "张三",
                "identity_card_", "11010519491231002X", "start_time_", "2020.01.01", "end_time_", "长期"));
        assertTrue(svr.isOk(), svr.message());
        // The left join names the driver's fleet from dept. D1 was inserted with no dept_code_, so
        // the expected 默认车队 shows that the save assigned a default fleet.
        MysqlQuery row = open("select d.*, t.Name_ as fleet_name_ from p_driver_info d left join dept t on t.CorpNo_=d.corp_no_"
                + " and t.Code_=d.dept_code_ where d.driver_no_='D1'");
        assertEquals("11010519491231002X", row.getString("identity_card_"));
        // An end time of 长期 is stored as 2119-01-01.
        assertEquals("2119-01-01", row.getDatetime("end_time_").format("yyyy-MM-dd"));
        assertEquals("默认车队", row.getString("fleet_name_"));
        // the attachment moves under the new ID card
        assertEquals("driver/11010519491231002X/1.jpg", open("select path_ from p_accessory where obj_code_='D1'")
                .getString("path_"));
        // the driver platform holds a copy under the same phone
        assertEquals("11010519491231002X", open("select * from p_driver_info where corp_no_='220701' and phone_num_='13900000001'")
                .getString("identity_card_"));
        // An unknown driver_no_ D9 is rejected with 司机信息不存在.
        assertEquals("司机信息不存在", sign("saveDrivercertificate").callLocal(handle, DataRow.of("driver_no_", "D9",
                "name_", "王五")).message());
        // A name that differs from the stored one is refused, and both names appear in the
        // message.
        assertEquals("OCR识别身份证姓名 王五 与原司机姓名 张三 不一致，请核对姓名并修改", sign("saveDrivercertificate")
                .callLocal(handle, DataRow.of("driver_no_", "D1", "name_", "王五")).message());
        // An ID card already held by another driver in the corp is refused, and the message names
        // that driver and the number.
        assertEquals("李四 110105194912310029 已经存在", sign("saveDrivercertificate").callLocal(handle,
                DataRow.of("driver_no_", "D1", "identity_card_", "110105194912310029")).message());
    }

    @Test
    public void legacyListWithDriverHomeFallback() throws Exception {
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 2, 1);
        // D2 matches the name filter but has status 4 (已停用), and it is expected to drop out of the
        // search.
        driver(TestEnv.CORP, "D2", "U2", "张停", "13900000002", 4, 1);
        // Only D1 is placed in dept F1, whose name 一队 the search returns as dept_name_.
        TestEnv.sql("insert into dept (CorpNo_, Code_, Name_) values ('%s', 'F1', '一队')", TestEnv.CORP);
        TestEnv.sql("update p_driver_info set dept_code_='F1' where driver_no_='D1'");
        // Both inserted names begin with 张, so the single result shows that the stopped driver is
        // excluded.
        DataSet out = sign("searchDriverNoAuthInfo").callLocal(handle, DataRow.of("name_", "张")).getDataOutElseThrow();
        assertEquals(1, out.size());
        assertEquals("一队", out.getString("dept_name_"));
        // nothing here: the driver platform is asked with the full name and phone
        driver("220701", "H1", "U9", "赵六", "13900000009", 2, 1);
        // When the caller's corp has no driver with this full name and phone, the result is
        // flagged isFromDriverHome in its head and carries the platform driver's user code U9.
        DataSet home = sign("searchDriverNoAuthInfo").callLocal(handle, DataRow.of("driver_name_", "赵六",
                "driver_phone_", "13900000009")).getDataOutElseThrow();
        assertTrue(home.head().getBoolean("isFromDriverHome"));
        assertEquals("U9", home.getString("driver_user_code_"));
    }

    @Test
    public void quickCreate() throws Exception {
        // saveDriver creates a driver with status 0 and returns the new driver_no_.
        DataSet out = sign("saveDriver").callLocal(handle, DataRow.of("name_", "张三", "phone_num_", "13900000001",
                "type_", 1)).getDataOutElseThrow();
        String driverNo = out.getString("driver_no_");
        assertEquals(0, out.getInt("status_"));
        // Calling again with the same name and phone, this time without type_, returns the same
        // driver_no_ rather than a second driver.
        assertEquals(driverNo, sign("saveDriver").callLocal(handle, DataRow.of("name_", "张三", "phone_num_", "13900000001"))
                .getDataOutElseThrow().getString("driver_no_"));
        // A missing name and a missing phone each get their own message.
        assertEquals("姓名不能为空", sign("saveDriver").callLocal(handle, DataRow.of("phone_num_", "1")).message());
        assertEquals("手机号不能为空", sign("saveDriver").callLocal(handle, DataRow.of("name_", "张三")).message());

        // saveNamePhone writes both an s_userinfo user and a p_driver_info row in corp 220701. The
        // two rows are linked by the returned driver_user_code_.
        DataSet named = sign("saveNamePhone").callLocal(handle, DataRow.of("name_", "李四", "phone_num_", "13900000002"))
                .getDataOutElseThrow();
        String userCode = named.getString("driver_user_code_");
        assertFalse(userCode.isEmpty());
        assertEquals(1, open("select * from s_userinfo where CorpNo_='220701' and Code_='%s'", userCode).size());
        assertEquals(1, open("select * from p_driver_info where corp_no_='220701' and driver_user_code_='%s'", userCode).size());
        // The phone must have 11 digits, so 139 is refused.
        assertEquals("司机手机号必须为11位", sign("saveNamePhone").callLocal(handle, DataRow.of("name_", "李四",
                "phone_num_", "139")).message());
        // A phone already used by a driver with another name is refused, and the message names the
        // existing driver.
        assertEquals("手机号 13900000002 已经被司机 李四 使用，请填入正确的司机手机号和姓名", sign("saveNamePhone")
                .callLocal(handle, DataRow.of("name_", "王五", "phone_num_", "13900000002")).message());
    }

    @Test
    public void lookupsAndPickers() throws Exception {
        // The three drivers have statuses 2, 0 and 3. With an empty input, getDriverInfosByCode
        // returns exactly one of them.
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 2, 1);
        driver(TestEnv.CORP, "D2", "U2", "张四", "13900000002", 0, 1);
        driver(TestEnv.CORP, "D3", "U3", "张拒", "13900000003", 3, 1);
        assertEquals(1, sign("getDriverInfosByCode").callLocal(handle, new DataRow()).getDataOutElseThrow().size());
        // drivers already arranged on the cargo order are left out, except cancelled ones (status 2)
        TestEnv.sql("insert into t_cargo_order (corp_no_, cargo_no_) values ('%s', 'H001')", TestEnv.CORP);
        // D1's arrangement has status 0 and D2's has status 2, so for cargo H001 only D2 remains
        // selectable.
        TestEnv.sql("insert into t_arrange_car (corp_no_, cargo_no_, driver_no_, arrange_car_status_) values"
                + " ('%1$s', 'H001', 'D1', 0), ('%1$s', 'H001', 'D2', 2)", TestEnv.CORP);
        DataSet send = sign("getSendCarDriver").callLocal(handle, DataRow.of("cargo_no_", "H001")).getDataOutElseThrow();
        assertEquals(1, send.size());
        assertEquals("D2", send.getString("driver_no_"));
        // Without cargo_no_, no arrangement filter applies, and two of the three drivers are
        // returned.
        assertEquals(2, sign("getSendCarDriver").callLocal(handle, new DataRow()).getDataOutElseThrow().size());
        // maxRecord must parse as a positive integer, so a is refused.
        assertEquals("载入笔数格式错误，应当是正整数", sign("getSendCarDriver").callLocal(handle,
                DataRow.of("maxRecord", "a")).message());
        // The captain picker returns all three drivers matching 张, across statuses 0, 2 and 3.
        assertEquals(3, sign("searchCaptainDriverWindow").callLocal(handle, DataRow.of("name_", "张"))
                .getDataOutElseThrow().size());
        // D1 was inserted without identity_card_, and check_status_ comes back false.
        assertFalse(sign("checkIdCard").callLocal(handle, DataRow.of("driver_no_", "D1")).getDataOutElseThrow()
                .getBoolean("check_status_"));
        assertEquals("司机信息不存在", sign("checkIdCard").callLocal(handle, DataRow.of("driver_no_", "D9")).message());
        // the same phone in another enabled corp
        driver(TestEnv.CORP2, "E1", "U1", "张三", "13900000001", 2, 1);
        // E1 has the same phone as D1 but sits in CORP2. The lookup by CORP and phone returns one
        // row that carries 企业认证 as Grade_ and CORP2's short name.
        DataSet prove = sign("searchDeiverCorpNoAndPhoneNumProve").callLocal(handle, DataRow.of("corp_no_", TestEnv.CORP,
                "phone_num_", "13900000001")).getDataOutElseThrow();
        assertEquals(1, prove.size());
        assertEquals("企业认证", prove.getString("Grade_"));
        assertEquals("二号物流", prove.getString("ShortName_"));
        // corp_no_ and phone_num_ are both required, and each has its own message.
        assertEquals("公司别不能为空", sign("searchDeiverCorpNoAndPhoneNumProve").callLocal(handle,
                DataRow.of("phone_num_", "1")).message());
        assertEquals("手机号不能为空", sign("searchDeiverCorpNoAndPhoneNumProve").callLocal(handle,
                DataRow.of("corp_no_", "1")).message());
    }

    @Test
    public void authenticationDashboards() throws Exception {
        // CORP has one driver each at status 2, 1 and 0. CORP2 has two drivers at status 2.
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 2, 1);
        driver(TestEnv.CORP, "D2", "U2", "李四", "13900000002", 1, 1);
        driver(TestEnv.CORP, "D3", "U3", "王五", "13900000003", 0, 1);
        driver(TestEnv.CORP2, "E1", "U1", "张三", "13900000001", 2, 1);
        driver(TestEnv.CORP2, "E2", "U2", "李四", "13900000002", 2, 1);
        // The expected 2 and 1 match CORP's own drivers: two at status 0 or 1, and one at status
        // 2.
        DataSet stat = sign("queryDriverStatistics").callLocal(handle, new DataRow()).getDataOutElseThrow();
        assertEquals(2, stat.getInt("未审核"));
        assertEquals(1, stat.getInt("已审核"));
        // number limits the corp ranking. The top row holds CORP2's full name in corp_no_ and num
        // 2, matching its two drivers.
        DataSet top = sign("queryCorpStatistics").callLocal(handle, DataRow.of("number", 5)).getDataOutElseThrow();
        assertEquals("二号物流有限公司", top.getString("corp_no_"));
        assertEquals(2, top.getInt("num"));
        // The expected 1 and 1 match CORP's single status-1 driver and single status-2 driver. The
        // status-0 driver counts in neither.
        DataSet verify = sign("getAllVerify").callLocal(handle, new DataRow()).getDataOutElseThrow();
        assertEquals(1, verify.getInt("waitVerify"));
        assertEquals(1, verify.getInt("passVerify"));
        // kept in Redis for two minutes
        driver(TestEnv.CORP, "D4", "U4", "赵六", "13900000004", 1, 1);
        // The new status-1 driver is not counted: the second call still returns 1, served from the
        // cached result.
        assertEquals(1, sign("getAllVerify").callLocal(handle, new DataRow()).getDataOutElseThrow().getInt("waitVerify"));
    }

    @Test
    public void syncOneDriverToHr() throws Exception {
        // A type-0 driver with no dept_code_ cannot be synced while its fleet is empty.
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 2, 0);
        assertEquals("司机 张三 所属车队为空，请维护后再生成报销单！", sign("syncOneDriverToHr").callLocal(handle,
                DataRow.of("driver_user_code_", "U1")).message());
        TestEnv.sql("update p_driver_info set dept_code_='F1' where driver_no_='D1'");
        // Once dept F1 is set, the sync returns the staff Code_, and the same code is written back
        // as the driver's hr_code_.
        String hrCode = sign("syncOneDriverToHr").callLocal(handle, DataRow.of("driver_user_code_", "U1"))
                .getDataOutElseThrow().getString("Code_");
        assertEquals(hrCode, open("select hr_code_ from p_driver_info where driver_no_='D1'").getString("hr_code_"));
        // The staff row is created in F1 with WorkStatus_ 1.
        assertEquals(1, open("select * from p_hr where Code_='%s' and DeptCode_='F1' and WorkStatus_=1", hrCode).size());
        // With the staff row's DeptCode_ cleared, the next sync is refused because the staff
        // department is empty. The existing p_hr row is therefore checked rather than rebuilt from
        // the driver.
        TestEnv.sql("update p_hr set DeptCode_='' where Code_='%s'", hrCode);
        assertEquals("司机 张三 对应的员工部门为空，请维护后再生成报销单!", sign("syncOneDriverToHr").callLocal(handle,
                DataRow.of("driver_user_code_", "U1")).message());
        // An unknown user code U9 gives 查询不到司机信息.
        assertEquals("查询不到司机信息", sign("syncOneDriverToHr").callLocal(handle,
                DataRow.of("driver_user_code_", "U9")).message());

        // a driver of another type goes in as 离职, quitting when his last 员工 period ended
        driver(TestEnv.CORP, "D2", "U2", "李四", "13900000002", 2, 1);
        // The closed type-0 period ending 2023-06-30 supplies the QuitDate_ checked below.
        TestEnv.sql("insert into p_driver_type_change_record (corp_no_, driver_no_, driver_user_code_, type_, start_time_,"
                + " end_time_) values ('%s', 'D2', 'U2', 0, '2023-01-01', '2023-06-30')", TestEnv.CORP);
        // This entry point finds the driver by name and phone, and returns the user code together
        // with the hr_code_ it created.
        DataSet out = sign("syncDriverToHrByNamePhone").callLocal(handle, DataRow.of("driver_name_", "李四",
                "driver_phone_", "13900000002")).getDataOutElseThrow();
        assertEquals("U2", out.getString("driver_user_code_"));
        MysqlQuery hr = open("select * from p_hr where Code_='%s'", out.getString("hr_code_"));
        // WorkStatus_ is 2 here, against 1 for the type-0 driver synced above.
        assertEquals(2, hr.getInt("WorkStatus_"));
        assertEquals("2023-06-30", hr.getDatetime("QuitDate_").format("yyyy-MM-dd"));
    }

    @Test
    public void setWorkingStatus() throws Exception {
        driver(TestEnv.CORP, "D1", "U1", "张三", "13900000001", 2, 1);
        // driver_code_ carries the driver_no_, and driver_status_ is written to p_driver_info.
        assertTrue(sign("updateDriverStatus").callLocal(handle, DataRow.of("driver_code_", "D1", "driver_status_", 1)).isOk());
        assertEquals(1, open("select driver_status_ from p_driver_info where driver_no_='D1'").getInt("driver_status_"));
        // A missing driver code is refused, and an unknown code is named in the message.
        assertEquals("司机编号 不能为空", sign("updateDriverStatus").callLocal(handle, new DataRow()).message());
        assertEquals("司机：D9 不存在，无法变更状态！", sign("updateDriverStatus").callLocal(handle,
                DataRow.of("driver_code_", "D9")).message());
    }

    @Test
    public void copyDrivers() throws Exception {
        // The source driver lives in platform corp 220701 with status 2.
        driver("220701", "H1", "U9", "赵六", "13900000009", 2, 1);
        // Copying by user code creates a driver in CORP with a new driver_no_. The local copy has
        // status 0 although the source has status 2.
        DataSet copied = sign("driverCopyCorporation").callLocal(handle, DataRow.of("driver_user_code_", "U9"))
                .getDataOutElseThrow();
        assertFalse(copied.getString("driver_no_").isEmpty());
        MysqlQuery local = open("select * from p_driver_info where corp_no_='%s' and driver_user_code_='U9'", TestEnv.CORP);
        assertEquals(1, local.size());
        assertEquals(0, local.getInt("status_"));
        // a second copy changes the local driver instead of adding one
        TestEnv.sql("update p_driver_info set name_='赵七' where corp_no_='220701'");
        // This time the copy is looked up by phone, and the name changed on the platform row
        // reaches the local row.
        sign("driverCopyCorporation").callLocal(handle, DataRow.of("phone_num_", "13900000009")).getDataOutElseThrow();
        assertEquals("赵七", open("select * from p_driver_info where corp_no_='%s' and driver_user_code_='U9'", TestEnv.CORP)
                .getString("name_"));

        // Two rows match the name and phone.
        DataSet exist = sign("checkDriverDataExistence").callLocal(handle, DataRow.of("name_", "赵七",
                "phone_num_", "13900000009")).getDataOutElseThrow();
        assertEquals(2, exist.size());
        // checkDriverDataExistence also leaves one s_driver_resource_auth row for TestEnv.USER.
        assertEquals(1, open("select * from s_driver_resource_auth where user_code_='%s'", TestEnv.USER).size());
        // Phone and name are both required, and each has its own message.
        assertEquals("手机号 不允许为空", sign("checkDriverDataExistence").callLocal(handle, DataRow.of("name_", "赵七")).message());
        assertEquals("姓名 不允许为空", sign("checkDriverDataExistence").callLocal(handle, DataRow.of("phone_num_", "1")).message());

        // another account hands over its driver rows
        DataSet rows = new DataSet();
        // One driver row as another account would hand it over, carrying its own driver_no_ X1 and
        // user code.
        rows.append().setValue("driver_no_", "X1").setValue("driver_user_code_", "U7").setValue("name_", "钱八")
                .setValue("phone_num_", "13900000007");
        // The caller is CORP2's user, and RemoteToken directs the call at CORP, so the rows are
        // written into CORP.
        IHandle other = TestEnv.handle(TestEnv.CORP2, TestEnv.USER2);
        assertTrue(sign("batchCopyDriver").callRemote(new RemoteToken(other, TestEnv.CORP), rows).isOk());
        // X1 keeps the driver_no_ and name it was sent with.
        assertEquals(1, open("select * from p_driver_info where corp_no_='%s' and driver_no_='X1' and name_='钱八'", TestEnv.CORP)
                .size());
    }
}
