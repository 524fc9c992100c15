/*
 * Exercises SyncUtils copying between TestEnv.CORP, TestEnv.CORP2 and account 220701, which setUp
 * registers in our_info and the tests use as the driver platform. Each test seeds rows with
 * TestEnv.sql, calls one SyncUtils method, and checks the target account's tables through open().
 * The tests cover fleets, then attachments, then a driver and finally the driver's bound car.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.npl.TestEnv;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.utils.SyncUtils;

/** utils/SyncUtils: how accounts copy each other's fleets, attachments, drivers and cars. */
public class SyncUtilsTest {
    /**
     * Handle of the default account TestEnv.CORP, fetched after the reset; the fleet and
     * attachment syncs run through it.
     */
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        TestEnv.sql("insert into our_info (CorpNo_, ShortName_) values ('220701', '司机之家')");
        handle = TestEnv.handle();
    }

    /**
     * Arguments are spliced by String.format, so callers quote them in the SQL text. Callers read
     * the first row straight after opening.
     */
    private static MysqlQuery open(String sql, Object... args) {
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        query.add(String.format(sql, args));
        query.openReadonly();
        return query;
    }

    /** A live attachment (status_ 0) of obj_type_ ordinal type. */
    private static void file(String corp, String objCode, int type, String path) throws Exception {
        // obj_type_ is written as the number the caller gives. type_ is '0' and version_ is 1 for
        // every attachment.
        TestEnv.sql("insert into p_accessory (corp_no_, obj_code_, obj_type_, type_, path_, status_, version_)"
                + " values ('%s', '%s', '%d', '0', '%s', 0, 1)", corp, objCode, type, path);
    }

    @Test
    public void fleetIsFoundOrCreatedByTheSourceName() throws Exception {
        TestEnv.sql("insert into dept (CorpNo_, Code_, Name_) values ('%s', 'F9', '远程车队')", TestEnv.CORP2);
        // F9 exists only in CORP2, so this call has to create a fleet in CORP carrying the same
        // name and return its new code.
        String code = SyncUtils.getFleetCode(handle, "F9", TestEnv.CORP2);
        assertEquals("远程车队", open("select Name_ from dept where CorpNo_='%s' and Code_='%s'", TestEnv.CORP, code)
                .getString("Name_"));
        // A second call must return the same code, so a fleet already created under that name is
        // reused rather than duplicated.
        assertEquals(code, SyncUtils.getFleetCode(handle, "F9", TestEnv.CORP2));
        // changeFleet, called through CORP2's handle towards CORP, lands on the same fleet.
        assertEquals(code, SyncUtils.changeFleet(TestEnv.handle(TestEnv.CORP2, TestEnv.USER2), "F9", TestEnv.CORP2, TestEnv.CORP));
    }

    @Test
    public void attachmentsFollowTheSource() throws Exception {
        file(TestEnv.CORP, "D1", 0, "a/1.jpg");
        file(TestEnv.CORP, "D1", 2, "a/2.jpg");
        file(TestEnv.CORP2, "E1", 0, "b/3.jpg");
        // Source D1 has live attachments of obj_type_ 0 and 2, and target E1 already has one of
        // type 0.
        SyncUtils.syncEnclosure(handle, TestEnv.CORP, "D1", TestEnv.CORP2, "E1");
        // E1 ends with exactly the two copied attachments live, and its old b/3.jpg is set to
        // status_ 1, so the sync replaces the target's set instead of merging into it.
        assertEquals(2, open("select * from p_accessory where corp_no_='%s' and obj_code_='E1' and status_=0", TestEnv.CORP2).size());
        assertEquals(1, open("select * from p_accessory where path_='b/3.jpg' and status_=1").size());
        // to the driver platform through its own service
        SyncUtils.syncEnclosure(handle, TestEnv.CORP, "D1", "220701", "H1");
        // Two live attachments appear under H1 in 220701.
        assertEquals(2, open("select * from p_accessory where corp_no_='220701' and obj_code_='H1' and status_=0").size());
        // supplementing adds only the types the target lacks
        file(TestEnv.CORP2, "E2", 0, "b/4.jpg");
        // E2 already holds an attachment of obj_type_ 0. Of the two listed types, only a/2.jpg is
        // added after b/4.jpg; a/1.jpg is not copied.
        SyncUtils.supplementEnclosure(handle, TestEnv.CORP, "D1", TestEnv.CORP2, "E2",
                List.of(PAccessorysEntity.ObjType.身份证, PAccessorysEntity.ObjType.驾驶证));
        assertEquals("b/4.jpg,a/2.jpg", String.join(",", open("select path_ from p_accessory where obj_code_='E2' order by UID_")
                .records().stream().map(row -> row.getString("path_")).toList()));
    }

    @Test
    public void driverIsCopiedFromTheDriverPlatformToTheCaptainAccount() throws Exception {
        // The sync runs as the platform account, not as the captain account that receives the
        // data.
        IHandle platform = TestEnv.handle("220701", "10000101");
        // The platform driver H1 and the captain's driver D1 share only driver_user_code_ U1,
        // which links them. H1 carries an identity card, status 2 and type 0. D1 has no identity
        // card and belongs to fleet F1.
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_, identity_card_,"
                + " status_, type_) values ('220701', 'H1', 'U1', '张三', '13900000001', '11010519491231002X', 2, 0)");
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_, status_, type_,"
                + " dept_code_) values ('%s', 'D1', 'U1', '张三', '13900000001', 0, 0, 'F1')", TestEnv.CORP);
        file("220701", "H1", 0, "h/1.jpg");
        // After the sync D1 gains H1's identity card, keeps its own status 0 and fleet F1, and has
        // type_ 1.
        SyncUtils.syncDriverCarToSingleCaptain(platform, "U1", TestEnv.CORP, false);
        MysqlQuery driver = open("select * from p_driver_info where corp_no_='%s' and driver_user_code_='U1'", TestEnv.CORP);
        assertEquals("11010519491231002X", driver.getString("identity_card_"));
        assertEquals(0, driver.getInt("status_"));
        assertEquals(1, driver.getInt("type_"));
        assertEquals("F1", driver.getString("dept_code_"));
        // H1's single attachment is copied onto D1 in the captain account.
        assertEquals(1, open("select * from p_accessory where corp_no_='%s' and obj_code_='D1'", TestEnv.CORP).size());

        // the car the driver (not the signed-in user) is bound to on the platform follows, its type and fleet by name
        TestEnv.sql("insert into p_car_type (corp_no_, code_, name_, enable_) values ('220701', 'T1', '牵引车', 1)");
        TestEnv.sql("insert into dept (CorpNo_, Code_, Name_) values ('220701', 'HF', '平台车队')");
        TestEnv.sql("insert into p_car_registration (corp_no_, car_no_, car_num_, car_type_, fleet_num_, status_)"
                + " values ('220701', 'HC1', '闽A55555', 'T1', 'HF', 2)");
        TestEnv.sql("insert into p_driver_binding_record (corp_no_, car_no_, driver_no_, driver_user_code_, binding_date_,"
                + " binding_status_, current_binding_) values ('220701', 'HC1', 'H1', 'U1', now(), 0, 1),"
                + " ('%s', 'C0', 'D1', 'U1', now(), 0, 1)", TestEnv.CORP);
        // On this second run the platform binding of H1 to HC1 exists, so HC1's registration is
        // copied into CORP as well.
        SyncUtils.syncDriverCarToSingleCaptain(platform, "U1", TestEnv.CORP, false);
        // The joins look up the copied car's type and fleet codes inside CORP itself. They resolve
        // only when matching rows with the platform's names were created there.
        MysqlQuery car = open("select t.name_ as type_name_, d.Name_ as fleet_name_ from p_car_registration c"
                + " left join p_car_type t on t.corp_no_=c.corp_no_ and t.code_=c.car_type_"
                + " left join dept d on d.CorpNo_=c.corp_no_ and d.Code_=c.fleet_num_"
                + " where c.corp_no_='%s' and c.car_num_='闽A55555'", TestEnv.CORP);
        assertEquals("牵引车", car.getString("type_name_"));
        assertEquals("平台车队", car.getString("fleet_name_"));
    }
}
