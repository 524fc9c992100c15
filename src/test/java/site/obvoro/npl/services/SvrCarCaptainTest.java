/*
 * Exercises the SvrCarCaptain service methods by name through ServiceSign. Each test seeds rows
 * with TestEnv.sql, then checks one of three things: the service's output data set, its failure
 * message, or row counts read back through a readonly MysqlQuery. Calls run locally under the
 * default corp handle or under a handle for a specific user code (a driver, a captain or an
 * owner); the last test also calls remotely through RemoteToken and DriverToken. Every test relies
 * on setUp having called TestEnv.reset() and refreshed the handle first.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.driver.DriverToken;
import site.obvoro.npl.TestEnv;

/** The captain services the driver app, owners and other accounts call by name. */
public class SvrCarCaptainTest {
    /**
     * Default handle, taken anew before every test; calls that must run as a particular signed-in
     * user build their own handle instead.
     */
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    /**
     * Builds the sign "SvrCarCaptain." plus the method, so sign("modify") addresses
     * SvrCarCaptain.modify.
     */
    private static ServiceSign sign(String method) {
        return new ServiceSign("SvrCarCaptain." + method);
    }

    /** A 生效 captain (captain_status_ 1) of the corp, 未认证, 普通车队长. */
    private static void captain(String corp, String code, String name, String phone) throws Exception {
        // The three status columns are fixed literals, so captains made this way differ only by
        // corp, user code, name and phone.
        TestEnv.sql("insert into p_car_captain_info (corp_no_, captain_user_code_, captain_name_, captain_phone_,"
                + " captain_status_, register_status_, captain_type_) values ('%s', '%s', '%s', '%s', 1, 0, 0)",
                corp, code, name, phone);
    }

    /**
     * Static and independent of the field: it opens the query with a fresh default handle and
     * returns the row count. The SQL always passes through String.format, even with no args, so a
     * literal percent sign in it would have to be written as %%.
     */
    private static int count(String sql, Object... args) {
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        query.add(String.format(sql, args));
        query.openReadonly();
        return query.size();
    }

    @Test
    public void captainsOnThePlatformWhereTheDriverIs() throws Exception {
        // The same name and phone exist in two corps, but only the CORP captain is bound to driver
        // D1. The single expected row shows the match is narrowed to captains tied to this driver.
        captain(TestEnv.CORP, "CAP00001", "王队", "13800000001");
        captain(TestEnv.CORP2, "CAP00002", "王队", "13800000001");
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_) values ('%s', 'D1', 'U1', '张三')",
                TestEnv.CORP);
        TestEnv.sql("insert into p_captain_driver_binding (corp_no_, captain_user_code_, driver_no_, driver_user_code_,"
                + " binding_status_) values ('%s', 'CAP00001', 'D1', 'U1', 0)", TestEnv.CORP);
        // the driver app calls as the driver: without driver_user_code_ the signed-in driver is meant
        IHandle driver = TestEnv.handle("220701", "U1");
        // The handle's corp, 220701, is neither CORP nor CORP2, yet the answer carries the CORP
        // binding's driver and corp name. The lookup therefore follows the driver's user code U1
        // across corps rather than the caller's corp.
        DataSet out = sign("getAllPlatformCaptain").callLocal(driver, DataRow.of("captain_phone_", "13800000001",
                "captain_name_", "王队")).getDataOutElseThrow();
        assertEquals(1, out.size());
        assertEquals("D1", out.getString("driver_no_"));
        // The binding's status, 0 as seeded, is passed through in the output.
        assertEquals(0, out.getInt("binding_status_"));
        assertEquals("一号物流", out.getString("corp_name_"));
        // "abc" is both non-numeric and the wrong length, yet it gets the format message while
        // "138" gets the 11-digit message. The format check therefore runs before the length
        // check.
        assertEquals("请输入正确的手机号码", sign("getAllPlatformCaptain").callLocal(driver,
                DataRow.of("captain_phone_", "abc", "captain_name_", "王队")).message());
        assertEquals("请输入11位数的手机号", sign("getAllPlatformCaptain").callLocal(driver,
                DataRow.of("captain_phone_", "138", "captain_name_", "王队")).message());
    }

    @Test
    public void maintainCaptainRecords() throws Exception {
        // appendCaptain writes the same defaults the captain() helper inserts by SQL (status 1,
        // register 0, type 0), which the count checks.
        sign("appendCaptain").callLocal(handle, DataRow.of("captain_user_code_", "CAP00001", "captain_name_", "王队",
                "captain_phone_", "13800000001")).getDataOutElseThrow();
        assertEquals(1, count("select * from p_car_captain_info where captain_user_code_='CAP00001' and captain_status_=1"
                + " and register_status_=0 and captain_type_=0"));
        // A captain not yet registered can have name and bank_card_ overwritten with a short card
        // number; compare the certified case further down.
        sign("modify").callLocal(handle, DataRow.of("captain_user_code_", "CAP00001", "captain_name_", "王队长",
                "captain_phone_", "13800000001", "bank_card_", "6222")).getDataOutElseThrow();
        assertEquals(1, count("select * from p_car_captain_info where captain_name_='王队长' and bank_card_='6222'"));
        // payment_type_ 1 without a supplier is refused, so that option needs one in the same
        // request.
        assertEquals("开启企业收款需要选择供应商", sign("modify").callLocal(handle, DataRow.of("captain_user_code_", "CAP00001",
                "captain_name_", "王队", "captain_phone_", "13800000001", "payment_type_", 1)).message());
        // An unknown captain_user_code_ fails on the lookup before anything is written.
        assertEquals("未查询到车队长信息", sign("modify").callLocal(handle, DataRow.of("captain_user_code_", "X",
                "captain_name_", "王队", "captain_phone_", "13800000001")).message());
        // full carries the identity and bank fields for registration. The test then expects three
        // results: register_status_ 1, a supinfo row, and a sup_bank_info row, each keyed by the
        // captain's user code.
        DataRow full = DataRow.of("captain_user_code_", "CAP00001", "captain_name_", "王队长", "captain_phone_", "13800000001",
                "identity_card_", "11010519491231002X", "valid_start_", "2020-01-01", "valid_end_", "2040-01-01",
                "identity_address_", "北京", "bank_card_", "6222020200000005", "bank_area1_", "北京", "bank_area2_", "北京",
                "bank_phone_", "13800000001", "bank_cnaps_", "102100099996", "bank_name_", "工商银行", "bank_gateways_", "北京分行");
        assertTrue(sign("captainApplyRegister").callLocal(handle, full).isOk());
        assertEquals(1, count("select * from p_car_captain_info where captain_user_code_='CAP00001' and register_status_=1"));
        assertEquals(1, count("select * from supinfo where Code_='CAP00001' and Name_='王队长'"));
        assertEquals(1, count("select * from sup_bank_info where SupCode_='CAP00001' and AccountNo_='6222020200000005'"));
        // a certified captain is checked against the bank three elements (master, the default server type)
        assertTrue(sign("modify").callLocal(handle, DataRow.of().copyValues(full).setValue("bank_card_", "6222020200000001")).message()
                .startsWith("三元素校验失败"));
        // update accepts payee_corp_no_ and payment_method_ along with a new name and phone, and
        // the count confirms both stored values.
        assertTrue(sign("update").callLocal(handle, DataRow.of("captain_user_code_", "CAP00001", "payee_corp_no_", TestEnv.CORP,
                "captain_name_", "王五", "captain_phone_", "13800000002", "payment_method_", 2)).isOk());
        assertEquals(1, count("select * from p_car_captain_info where captain_name_='王五' and captain_phone_='13800000002'"));
        // Twelve digits exceed the phone limit, while the eleven-digit phone above passed.
        assertEquals("联系方式超过规定长度", sign("update").callLocal(handle, DataRow.of("captain_user_code_", "CAP00001",
                "captain_phone_", "138000000021")).message());
        // A card of 29 characters is rejected with a length message.
        assertEquals("银行卡号长度不正确", sign("update").callLocal(handle, DataRow.of("captain_user_code_", "CAP00001",
                "bank_card_", "1".repeat(29))).message());
    }

    @Test
    public void captainOwnerRelations() throws Exception {
        // captainUser is the signed-in captain, which appendApply uses to find the caller's
        // captain record.
        captain(TestEnv.CORP, "CAP00001", "王队", "13800000001");
        IHandle captainUser = TestEnv.handle(TestEnv.CORP, "CAP00001");
        DataRow apply = DataRow.of("owner_user_code_", "OWN001", "owner_phone_", "13900000001", "owner_name_", "货主甲");
        // One successful apply leaves three rows: a relation with status_ 1, a log entry, and an
        // s_message addressed to the owner.
        assertTrue(sign("appendApply").callLocal(captainUser, apply).isOk());
        assertEquals(1, count("select * from p_captain_owner_relation where owner_user_code_='OWN001' and status_=1"));
        assertEquals(1, count("select * from p_captain_relation_log where owner_user_code_='OWN001'"));
        assertEquals(1, count("select * from s_message where ToUser_='OWN001'"));
        // Repeating the identical apply is refused as an existing binding.
        assertEquals("你已经绑定该客户！", sign("appendApply").callLocal(captainUser, apply).message());
        assertEquals("货主手机长度要求11位", sign("appendApply").callLocal(captainUser,
                DataRow.of("owner_user_code_", "OWN002", "owner_phone_", "139")).message());
        // The default handle's user is not a captain, so a valid owner still fails on the captain
        // lookup.
        assertEquals("未查询到车队长信息", sign("appendApply").callLocal(handle,
                DataRow.of("owner_user_code_", "OWN002", "owner_phone_", "13900000002")).message());
        // Looked up from the owner's code with the default handle, the binding resolves to
        // CAP00001.
        assertEquals("CAP00001", sign("searchOwnerBindCaptain").callLocal(handle, DataRow.of("owner_user_code_", "OWN001"))
                .getDataOutElseThrow().getString("captain_user_code_"));
        // With empty input the captain's customers are listed, the owner's name appearing in
        // cargo_owner_name_.
        assertEquals("货主甲", sign("captainSearchOwnerCus").callLocal(captainUser, new DataRow())
                .getDataOutElseThrow().getString("cargo_owner_name_"));
        // Two drivers are bound to the captain, D1 with binding_status_ 0 and D2 with 1.
        TestEnv.sql("insert into p_captain_driver_binding (corp_no_, captain_user_code_, driver_no_, driver_user_code_,"
                + " binding_status_) values ('%1$s', 'CAP00001', 'D1', 'U1', 0), ('%1$s', 'CAP00001', 'D2', 'U2', 1)", TestEnv.CORP);
        DataSet mine = sign("ownerSearchCaption").callLocal(TestEnv.handle(TestEnv.CORP, "OWN001"), new DataRow())
                .getDataOutElseThrow();
        assertEquals("CAP00001", mine.getString("captain_user_code_"));
        // number is 1 of the two bindings, so only the binding_status_ 0 row is counted.
        assertEquals(1, mine.getInt("number"));
    }

    @Test
    public void captainPickers() throws Exception {
        captain(TestEnv.CORP, "CAP00001", "王队", "13800000001");
        captain(TestEnv.CORP, "CAP00002", "李队", "13800000002");
        // Both drivers share the surname used as the search text below; each is bound with status
        // 0 to a different captain.
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_, status_) values"
                + " ('%1$s', 'D1', 'U1', '张三', '13900000001', 2), ('%1$s', 'D2', 'U2', '张四', '13900000002', 2)", TestEnv.CORP);
        TestEnv.sql("insert into p_captain_driver_binding (corp_no_, captain_user_code_, driver_no_, driver_user_code_,"
                + " binding_status_, binding_type_) values ('%1$s', 'CAP00001', 'D1', 'U1', 0, 0), ('%1$s', 'CAP00002', 'D2', 'U2', 0, 0)",
                TestEnv.CORP);
        // The partial name "张" returns both drivers, each with a status label relative to
        // CAP00001.
        DataSet drivers = sign("searchAllDriverInfo").callLocal(handle, DataRow.of("captain_user_code_", "CAP00001",
                "name_", "张")).getDataOutElseThrow();
        assertTrue(drivers.locate("driver_user_code_", "U1"));
        // U1 is bound to the captain asked about and reads 已绑定; U2 is bound to the other captain
        // and reads 无法绑定.
        assertEquals("已绑定", drivers.getString("status"));
        assertTrue(drivers.locate("driver_user_code_", "U2"));
        assertEquals("无法绑定", drivers.getString("status"));
        // not in this corp: the driver platform is asked with the full name and phone
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_, status_) values"
                + " ('220701', 'H1', 'U9', '赵六', '13900000009', 2)");
        // With both the full name and the phone, a driver from corp 220701, outside CORP, is
        // returned with status 绑定.
        DataSet home = sign("searchAllDriverInfo").callLocal(handle, DataRow.of("captain_user_code_", "CAP00001",
                "name_", "赵六", "phone_num_", "13900000009")).getDataOutElseThrow();
        assertEquals("U9", home.getString("driver_user_code_"));
        assertEquals("绑定", home.getString("status"));
        // The name alone does not reach outside the corp; the message asks for the complete name
        // and phone.
        assertEquals("当前账套未查询到该司机，请完整输入正确的姓名和手机号来查询司机之家下的该司机信息！", sign("searchAllDriverInfo")
                .callLocal(handle, DataRow.of("captain_user_code_", "CAP00001", "name_", "赵六")).message());

        TestEnv.sql("insert into p_captain_car_binding (corp_no_, captain_user_code_, car_no_, car_num_, binding_status_)"
                + " values ('%s', 'CAP00001', 'C1', '闽A10001', 0)", TestEnv.CORP);
        // The current binding of car C1 resolves to CAP00001 from the car number alone.
        assertEquals("CAP00001", sign("searchCurrentBinding").callLocal(handle, DataRow.of("car_no_", "C1"))
                .getDataOutElseThrow().getString("captain_user_code_"));
        // Empty input fails because car_no_ is required.
        assertEquals("车辆编号 不能为空", sign("searchCurrentBinding").callLocal(handle, new DataRow()).message());
        // search_text_ matching the second captain's phone yields exactly one row.
        assertEquals(1, sign("getCaptain").callLocal(handle, DataRow.of("search_text_", "13800000002"))
                .getDataOutElseThrow().size());
        // With empty input, both captains of the corp are listed.
        assertEquals(2, sign("getPayeeCaptainCode").callLocal(handle, new DataRow()).getDataOutElseThrow().size());
        // another account asks for the captains of its signed-in driver
        DataSet my = sign("searchMyPayeeCaptain").callRemote(new RemoteToken(TestEnv.handle("220701", "U2"), TestEnv.CORP),
                new DataRow()).getDataOutElseThrow();
        // The RemoteToken wraps the handle of U2 from corp 220701 and targets CORP. Only the
        // captain bound to U2's driver D2 comes back.
        assertEquals(1, my.size());
        assertEquals("李队", my.getString("captain_name_"));
        // Only success is checked for a DriverToken over the default handle; its rows are not
        // inspected.
        assertFalse(sign("searchMyPayeeCaptain").callRemote(new DriverToken(TestEnv.handle()), new DataRow()).isFail());
    }
}
