/*
 * Checks the named methods of SvrPCarRegistration, each called through a ServiceSign built from
 * its name, mostly locally as TestEnv.CORP. The static car helper seeds cars straight into
 * p_car_registration, and SvrPCarRegistrationSubBaseSearchTest uses it too. Bindings, drivers,
 * repair settlements, depts and our_info group settings are added by SQL wherever a method reads
 * them. The tests cover load listings, quick creation by plate, certification, lookups and
 * pickers, per-fleet counts, QR codes, repair statistics, group versus sub-company comparisons,
 * expiring licences and one call through the services path.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.npl.TestEnv;

/** The car services other servers and accounts call by name. */
public class SvrPCarRegistrationTest {
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    /**
     * The method name is joined to the service with a dot, as in
     * SvrPCarRegistration.searchAllLoad.
     */
    private static ServiceSign sign(String method) {
        return new ServiceSign("SvrPCarRegistration." + method);
    }

    /** A car: fabric 1 货车头 / 2 挂车厢, status 2 使用中 / 4 已停用, affiliated 0 自有 / 2 挂靠. */
    static void car(String corp, String no, String num, int fabric, int status, int affiliated, String fleet)
            throws Exception {
        // Columns the tests don't vary get fixed values: approved_load_ 10, and 0 for sort_,
        // nature_of_use_, cost_type_ and acquisition_status_. String arguments are quoted in the
        // SQL, and the ints are formatted by %d.
        TestEnv.sql("insert into p_car_registration (corp_no_, car_no_, car_num_, vehicle_fabric_, status_,"
                + " affiliated_type_, fleet_num_, approved_load_, sort_, nature_of_use_, cost_type_, acquisition_status_)"
                + " values ('%s', '%s', '%s', %d, %d, %d, '%s', 10, 0, 0, 0, 0)",
                corp, no, num, fabric, status, affiliated, fleet);
    }

    @Test
    public void usableTrucksWithDriverAndTrailer() throws Exception {
        // C1 is a usable truck head, C2 a usable trailer and C3 a stopped truck head with status
        // 4, so only C1 can be listed.
        car(TestEnv.CORP, "C1", "闽A10001", 1, 2, 0, "F1");
        car(TestEnv.CORP, "C2", "闽A2001挂", 2, 2, 0, "F1");
        car(TestEnv.CORP, "C3", "闽A10003", 1, 4, 0, "F1");
        TestEnv.sql("update p_car_registration set approved_load_=32 where car_no_='C2'");
        // C1 is currently bound to trailer C2. The listing reports the trailer's plate as
        // car_body_num_ and the trailer's approved_load_, 32, rather than C1's default of 10.
        TestEnv.sql("insert into p_car_binding (corp_no_, car_no_, binding_no_, current_binding_) values ('%s', 'C1', 'C2', 1)",
                TestEnv.CORP);
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, name_, phone_num_, status_) values ('%s', 'D1', '张司机', '13900000001', 2)",
                TestEnv.CORP);
        TestEnv.sql("insert into p_driver_binding_record (corp_no_, car_no_, driver_no_, binding_status_, current_binding_)"
                + " values ('%s', 'C1', 'D1', 0, 1)", TestEnv.CORP);
        DataSet out = sign("searchAllLoad").callLocal(handle, new DataRow()).getDataOutElseThrow();
        assertEquals(1, out.size());
        // total_ in the head holds 1, matching the single listed row.
        assertEquals(1, out.head().getInt("total_"));
        assertEquals("张司机", out.getString("driver_name_"));
        assertEquals("闽A2001挂", out.getString("car_body_num_"));
        assertEquals(32, out.getDouble("approved_load_"));
        // a driver name typed in sql_text_ keeps only cars whose driver matches
        assertEquals(0, sign("searchAllLoad").callLocal(handle, DataRow.of("sql_text_", "李"))
                .getDataOutElseThrow().size());
    }

    @Test
    public void quickCreateByPlate() throws Exception {
        // Only a plate is given, and the service fills in defaults: car_length_ 13.5,
        // vehicle_fabric_ 1 (truck head) and a non-empty fleet.
        DataSet out = sign("appendCarNum").callLocal(handle, DataRow.of("car_num_", "闽A12346"))
                .getDataOutElseThrow();
        String carNo = out.getString("car_no_");
        assertEquals(13.5, out.getDouble("car_length_"));
        assertEquals(1, out.getInt("vehicle_fabric_"));
        assertFalse(out.getString("fleet_num_").isEmpty());
        // the same plate again, as typed with spaces and in lower case, answers the stored car
        assertEquals(carNo, sign("appendCarNum").callLocal(handle, DataRow.of("car_num_", " 闽a12346"))
                .getDataOutElseThrow().getString("car_no_"));
        assertEquals("车牌号 不能为空", sign("appendCarNum").callLocal(handle, new DataRow()).message());
        // "AB" fails the plate format check, which has its own message, distinct from the
        // empty-plate one.
        assertEquals("车牌号不规范", sign("appendCarNum").callLocal(handle, DataRow.of("car_num_", "AB")).message());
    }

    @Test
    public void certificationAtCorp220001() throws Exception {
        // The car is stored under corp 220001, not the caller's corp, yet the lookup by plate from
        // the test handle finds it. auth_type_ 0 in the table comes back as true in the answer's
        // head.
        car("220001", "K1", "闽A30001", 1, 2, 0, "F1");
        TestEnv.sql("update p_car_registration set auth_type_=0 where car_no_='K1'");
        assertTrue(sign("queryCarCertification").callLocal(handle, DataRow.of("car_num_", "闽A30001"))
                .getDataOutElseThrow().head().getBoolean("auth_type_"));
        // A plate with no car answers false, not an error.
        assertFalse(sign("queryCarCertification").callLocal(handle, DataRow.of("car_num_", "闽A30002"))
                .getDataOutElseThrow().head().getBoolean("auth_type_"));
    }

    @Test
    public void lookupsAndPickers() throws Exception {
        // C3 is a stopped trailer and C4 belongs to CORP2, so getCarBody returns only C2 and
        // getCarHead only C1.
        car(TestEnv.CORP, "C1", "闽A10001", 1, 2, 0, "F1");
        car(TestEnv.CORP, "C2", "闽A2001挂", 2, 2, 0, "F1");
        car(TestEnv.CORP, "C3", "闽A2002挂", 2, 4, 0, "F2");
        car(TestEnv.CORP2, "C4", "闽A10004", 1, 2, 0, "F1");
        DataSet bodies = sign("getCarBody").callLocal(handle, new DataRow()).getDataOutElseThrow();
        assertEquals(1, bodies.size());
        assertEquals("C2", bodies.records().get(0).getString("car_no_"));
        assertEquals("C1", sign("getCarHead").callLocal(handle, new DataRow()).getDataOutElseThrow().getString("car_no_"));
        assertEquals("C2", sign("downloadWithCarNum").callLocal(handle, DataRow.of("car_num_", "闽A2001挂"))
                .getDataOutElseThrow().getString("car_no_"));
        // downloadCarNo takes the corp in corpNo, so a local caller reads CORP2's car C4.
        assertEquals("C4", sign("downloadCarNo").callLocal(handle, DataRow.of("corpNo", TestEnv.CORP2, "car_num_", "闽A10004"))
                .getDataOutElseThrow().getString("car_no_"));
        // getCarsByDeptCode filters on the fleet it is given, and names the bound driver, also one without a phone
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_, status_, type_)"
                + " values ('%s', 'D1', 'U1', '张三', '', 0, 0)", TestEnv.CORP);
        // Driver D1 has an empty phone_num_ and is still named as C1's driver.
        TestEnv.sql("insert into p_driver_binding_record (corp_no_, car_no_, driver_no_, driver_user_code_, binding_status_,"
                + " current_binding_) values ('%s', 'C1', 'D1', 'U1', 0, 1)", TestEnv.CORP);
        DataSet fleetCars = sign("getCarsByDeptCode").callLocal(handle, DataRow.of("fleet_num_", "F1")).getDataOutElseThrow();
        // Fleet F1 holds C1 and C2; C3 in F2 and C4 under CORP2 are not included.
        assertEquals(2, fleetCars.size());
        assertTrue(fleetCars.locate("car_no_", "C1"));
        assertEquals("张三", fleetCars.getString("driver_name_"));
        // car_num_ 10001 is only part of the plate 闽A10001, and still matches that one car.
        assertEquals(1, sign("getCarsAndHrCodeByDeptCode").callLocal(handle, DataRow.of("car_num_", "10001"))
                .getDataOutElseThrow().size());
        // Besides checking the plate, this call leaves a resource-auth row for the calling user,
        // which is read back below.
        sign("appendCheckCarNumAndAuth").callLocal(handle, DataRow.of("car_num_", "闽A10001")).getDataOutElseThrow();
        MysqlQuery auth = new MysqlQuery(handle);
        auth.add("select * from s_car_resource_auth where user_code_='%s' and car_num_='闽A10001'", TestEnv.USER);
        auth.open();
        assertFalse(auth.eof());
        // maxRecord must be a positive integer, and "x" is rejected with this message.
        assertEquals("载入笔数格式错误，应当是正整数", sign("getCarHead").callLocal(handle, DataRow.of("maxRecord", "x")).message());
        assertEquals("车辆编号 不能为空", sign("download").callLocal(handle, new DataRow()).message());
        // download requires car_no_, and it names an unknown car_no_ in its message.
        assertEquals("该车辆 car_no_: C9 不存在", sign("download").callLocal(handle, DataRow.of("car_no_", "C9")).message());
    }

    @Test
    public void countPerFleet() throws Exception {
        // Fleet names come from dept by code: F1 is 一队 and F2 is 二队.
        TestEnv.sql("insert into dept (CorpNo_, Code_, Name_) values ('%s', 'F1', '一队'), ('%s', 'F2', '二队')",
                TestEnv.CORP, TestEnv.CORP);
        car(TestEnv.CORP, "C1", "闽A10001", 1, 2, 0, "F2");
        car(TestEnv.CORP, "C2", "闽A10002", 1, 2, 0, "F1");
        car(TestEnv.CORP, "C3", "闽A10003", 1, 2, 0, "F1");
        DataSet out = sign("countByFleetNum").callLocal(handle, new DataRow()).getDataOutElseThrow();
        // Two fleets come back: 一队 with C2 and C3 is first with count 2, and 二队 with C1 comes
        // after.
        assertEquals(2, out.size());
        out.first();
        assertEquals("一队", out.getString("fleet_num__name"));
        assertEquals(2, out.getInt("count_"));
        // SearchText_ matches the fleet name, so "二" keeps only 二队.
        assertEquals(1, sign("countByFleetNum").callLocal(handle, DataRow.of("SearchText_", "二"))
                .getDataOutElseThrow().size());
    }

    @Test
    public void qrCodes() throws Exception {
        car(TestEnv.CORP, "C1", "闽A10001", 1, 2, 0, "F1");
        // class_ is passed on creation, and the next call, made without it, still gets the stored
        // code.
        String code = sign("buildQrCode").callLocal(handle, DataRow.of("car_no_", "C1", "class_", "FrmCarQrCode"))
                .getDataOutElseThrow().getString("code_");
        assertFalse(code.isEmpty());
        // the stored code is answered again while it is valid
        assertEquals(code, sign("buildQrCode").callLocal(handle, DataRow.of("car_no_", "C1"))
                .getDataOutElseThrow().getString("code_"));
        // an expired code is replaced by a new one, which the car keeps
        TestEnv.sql("update s_qrcode set expiration_time_='2020-01-01' where code_='%s'", code);
        String renewed = sign("buildQrCode").callLocal(handle, DataRow.of("car_no_", "C1", "class_", "FrmCarQrCode"))
                .getDataOutElseThrow().getString("code_");
        assertFalse(renewed.isEmpty() || renewed.equals(code));
        assertEquals(renewed, sign("buildQrCode").callLocal(handle, DataRow.of("car_no_", "C1"))
                .getDataOutElseThrow().getString("code_"));
        assertEquals("【C9】车牌号不存在", sign("buildQrCode").callLocal(handle, DataRow.of("car_no_", "C9")).message());

        car(TestEnv.CORP2, "C4", "闽A10004", 1, 2, 0, "F1");
        // The switch-driver code is for a car of the corp named by bind_corp_no_. The code is 10
        // characters long and expires more than 90 years ahead.
        DataSet sw = sign("buildSwitchDriverQRCode").callLocal(handle, DataRow.of("car_num_", "闽A10004",
                "original_driver_", "D1", "bind_corp_no_", TestEnv.CORP2)).getDataOutElseThrow();
        assertEquals(10, sw.getString("code_").length());
        assertTrue(sw.getDatetime("expiration_time_").compareTo(new Datetime().inc(Datetime.DateType.Year, 90)) > 0);
        // The plate is looked up under bind_corp_no_, where no car has 闽A10001.
        assertEquals("在企业 100002 下未查询到该车辆：闽A10001", sign("buildSwitchDriverQRCode").callLocal(handle,
                DataRow.of("car_num_", "闽A10001", "bind_corp_no_", TestEnv.CORP2)).message());
    }

    @Test
    public void repairStatistics() throws Exception {
        car(TestEnv.CORP, "C1", "闽A10001", 1, 2, 0, "F1");
        car(TestEnv.CORP, "C2", "闽A10002", 1, 2, 2, "F1");
        // R1 and R2 are received (is_receive_ 1) and R3 is not, so the count is 2 and the amount
        // 100 + 50 = 150. The format string reuses its first argument through %1$s.
        TestEnv.sql("insert into p_repair_settle (corp_no_, tb_no_, car_num_, amount_, is_receive_, status_) values"
                + " ('%1$s', 'R1', '闽A10001', 100, 1, 1), ('%1$s', 'R2', '闽A10001', 50, 1, 1), ('%1$s', 'R3', '闽A10001', 70, 0, 1)",
                TestEnv.CORP);
        DataSet out = sign("queryCarAndRepair").callLocal(handle, new DataRow()).getDataOutElseThrow();
        assertEquals(1, out.size());
        assertEquals(2, out.getInt("repair_count_"));
        assertEquals(150, out.getDouble("repair_amount_"));
        // queryAppointCarRepair needs IsGroup_ set in our_info. It is refused before the update
        // and returns the same repair count, 2, after it.
        assertEquals("您的公司还不是集团，没有权限执行此操作，请联系平台申请成为集团",
                sign("queryAppointCarRepair").callLocal(handle, new DataRow()).message());
        TestEnv.sql("update our_info set IsGroup_=1 where CorpNo_='%s'", TestEnv.CORP);
        assertEquals(2, sign("queryAppointCarRepair").callLocal(handle, new DataRow()).getDataOutElseThrow()
                .getInt("repair_count_"));
    }

    @Test
    public void groupComparison() throws Exception {
        // With no sub-company set under the account, the comparison refuses with this message.
        assertEquals("该帐套还没有设置所属子公司！", sign("searchDifferences").callLocal(handle, new DataRow()).message());
        TestEnv.sql("update our_info set IsGroup_=1 where CorpNo_='%s'", TestEnv.CORP);
        // CORP becomes the group with CORP2 as a sub-company, and 100003 is added below as another
        // sub-company.
        TestEnv.sql("update our_info set GroupCorpNo_='%s' where CorpNo_='%s'", TestEnv.CORP, TestEnv.CORP2);
        // a later sub-company whose car is the same as the group's is not listed
        TestEnv.sql("insert into our_info (CorpNo_, ShortName_, Name_, GroupCorpNo_) values ('100003', '三号', '三号', '%s')",
                TestEnv.CORP);
        car(TestEnv.CORP, "G1", "闽A10001", 1, 2, 0, "F1");
        car(TestEnv.CORP, "G2", "闽A10002", 1, 2, 0, "F1");
        // S1 and T1 share G1's plate, and S1 differs only in the engine_no_ set below. S3 has a
        // plate the group lacks, and G2 has one that no sub-company has.
        car(TestEnv.CORP2, "S1", "闽A10001", 1, 2, 0, "F1");
        car("100003", "T1", "闽A10001", 1, 2, 0, "F1");
        car(TestEnv.CORP2, "S3", "闽A10003", 1, 2, 0, "F1");
        TestEnv.sql("update p_car_registration set engine_no_='E2' where car_no_='S1'");
        DataSet diff = sign("searchDifferences").callLocal(handle, new DataRow()).getDataOutElseThrow();
        // Two rows come back, S1 among them, with diff_engine_no_ naming the column that differs.
        assertEquals(2, diff.size());
        assertTrue(diff.locate("car_no_", "S1"));
        assertEquals("engine_no_", diff.getString("diff_engine_no_"));
        // groupCheckSub lists the group car with no sub-company match, G2, and subCheckGroup lists
        // the sub-company car missing from the group, S3.
        assertEquals("G2", sign("groupCheckSub").callLocal(handle, new DataRow()).getDataOutElseThrow().getString("car_no_"));
        assertEquals("S3", sign("subCheckGroup").callLocal(handle, new DataRow()).getDataOutElseThrow().getString("car_no_"));
    }

    @Test
    public void carsExpiringNextMonth() throws Exception {
        car(TestEnv.CORP, "C1", "闽A10001", 1, 2, 0, "F1");
        car(TestEnv.CORP, "C2", "闽A10002", 1, 2, 0, "F1");
        // Scrap dates are set 20 and 60 days ahead. Only C1, at 20 days, is reported.
        TestEnv.sql("update p_car_registration set mandatory_scrap_date_='%s' where car_no_='C1'",
                new Datetime().inc(Datetime.DateType.Day, 20));
        TestEnv.sql("update p_car_registration set mandatory_scrap_date_='%s' where car_no_='C2'",
                new Datetime().inc(Datetime.DateType.Day, 60));
        DataSet out = sign("searchNextMonthExpiredCars").callLocal(handle, new DataRow()).getDataOutElseThrow();
        assertEquals(1, out.size());
        assertEquals("闽A10001", out.getString("car_num_"));
        // The scrap date is reported under the licence type 行驶证, and asking for license_type_ 2
        // returns nothing for these cars.
        assertEquals("行驶证", out.getString("license_type_"));
        assertTrue(sign("searchNextMonthExpiredCars").callLocal(handle, DataRow.of("license_type_", 2))
                .getDataOutElseThrow().eof());
    }

    @Test
    public void servicesAnswerThroughTheServicesPath() throws Exception {
        car(TestEnv.CORP, "C1", "闽A10001", 1, 2, 0, "F1");
        // The services path takes a JSON body with head and records, and the method is addressed
        // as Service.method.
        String body = TestEnv.service("SvrPCarRegistration.downloadWithCarNum",
                "{\"head\":{\"car_num_\":\"闽A10001\"},\"records\":[]}").getContentAsString();
        assertTrue(body.contains("\"car_no_\":\"C1\""), body);
    }
}
