/*
 * Checks the service an upstream account calls to copy one of its cars into this account. The call
 * comes from CORP2 with a RemoteToken naming TestEnv.CORP, and it passes CORP2's own car type and
 * fleet codes. The test checks that the copy in TestEnv.CORP points at local codes whose names
 * match the upstream ones. A second copy of the same plate is checked only for its ok answer.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.npl.TestEnv;

/** An upstream account copies one of its cars into this account. */
public class SvrPCarRegistrationSyncAppendVehicleTest {
    private static final ServiceSign SIGN = new ServiceSign("SvrPCarRegistrationSyncAppendVehicle");

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
    }

    @Test
    public void carTypeAndFleetAreMappedByName() throws Exception {
        // upstream corp 100002 holds type T9 "半挂牵引车" and fleet F9 "远程车队"
        TestEnv.sql("insert into p_car_type (corp_no_, code_, name_, enable_) values ('%s', 'T9', '半挂牵引车', 1)", TestEnv.CORP2);
        TestEnv.sql("insert into dept (CorpNo_, Code_, Name_) values ('%s', 'F9', '远程车队')", TestEnv.CORP2);
        IHandle upstream = TestEnv.handle(TestEnv.CORP2, TestEnv.USER2);
        // T9 and F9 exist only under CORP2, and old_corp_no_ names that corp as the place where
        // they are defined.
        ServiceSign svr = SIGN.callRemote(new RemoteToken(upstream, TestEnv.CORP), DataRow.of("car_num_", "闽A12346",
                "car_type_", "T9", "fleet_num_", "F9", "old_corp_no_", TestEnv.CORP2, "approved_load_", 30));
        assertTrue(svr.isOk(), svr.message());
        MysqlQuery car = new MysqlQuery(TestEnv.handle());
        // Type and fleet are joined within TestEnv.CORP, so their names come out only if the copy
        // points at codes that exist in this account.
        car.add("select c.*, t.name_ as type_name_, d.Name_ as fleet_name_ from p_car_registration c");
        car.add("left join p_car_type t on t.corp_no_=c.corp_no_ and t.code_=c.car_type_");
        car.add("left join dept d on d.CorpNo_=c.corp_no_ and d.Code_=c.fleet_num_");
        car.add("where c.corp_no_='%s' and c.car_num_='闽A12346'", TestEnv.CORP);
        car.open();
        assertEquals(1, car.size());
        assertEquals("半挂牵引车", car.getString("type_name_"));
        assertEquals("远程车队", car.getString("fleet_name_"));
        // a second copy of the same plate still answers ok; the error is only logged
        assertTrue(SIGN.callRemote(new RemoteToken(upstream, TestEnv.CORP), DataRow.of("car_num_", "闽A12346",
                "old_corp_no_", TestEnv.CORP2)).isOk());
    }
}
