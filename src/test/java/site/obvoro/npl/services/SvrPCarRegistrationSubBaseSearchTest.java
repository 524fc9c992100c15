/*
 * Checks the driver-app search for cars by plate across accounts. Cars with the same plate are
 * seeded in three corps, each with a binding record for driver user U1. The service returns only
 * the currently bound ones. It is called remotely with a DriverToken and locally, and the second
 * half shows a member corp of a business-centre group being dropped.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.driver.DriverToken;
import site.obvoro.npl.TestEnv;

/** The driver app asks for the cars of a plate the driver is bound to, across accounts. */
public class SvrPCarRegistrationSubBaseSearchTest {
    private static final ServiceSign SIGN = new ServiceSign("SvrPCarRegistrationSubBaseSearch");

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
    }

    @Test
    public void keepsCurrentBindingsOutsideBusinessCentreGroups() throws Exception {
        // The same plate exists under three corps, but only C1 and C2 have current_binding_ 1, so
        // the first search returns two cars.
        SvrPCarRegistrationTest.car(TestEnv.CORP, "C1", "闽A10001", 1, 2, 0, "F1");
        SvrPCarRegistrationTest.car(TestEnv.CORP2, "C2", "闽A10001", 1, 2, 0, "F1");
        SvrPCarRegistrationTest.car("100003", "C3", "闽A10001", 1, 2, 0, "F1");
        TestEnv.sql("insert into our_info (CorpNo_, ShortName_) values ('100003', '三号')");
        TestEnv.sql("insert into p_driver_binding_record (corp_no_, car_no_, driver_no_, driver_user_code_, binding_status_,"
                + " current_binding_) values ('%s', 'C1', 'D1', 'U1', 0, 1), ('%s', 'C2', 'D2', 'U1', 0, 1),"
                + " ('100003', 'C3', 'D3', 'U1', 0, 0)", TestEnv.CORP, TestEnv.CORP2);
        DataRow in = DataRow.of("car_num_", "闽A10001", "driver_user_code_", "U1");
        DataSet out = SIGN.callRemote(new DriverToken(TestEnv.handle()), in).getDataOutElseThrow();
        assertEquals(2, out.size());
        // a corp whose group runs in business-centre mode is left out
        TestEnv.sql("update our_info set IsGroup_=1, BusiCenterMode_=1 where CorpNo_='%s'", TestEnv.CORP);
        // CORP becomes a group in business-centre mode with CORP2 as its member. After that, C2
        // under CORP2 is left out while C1 under the group corp stays.
        TestEnv.sql("update our_info set GroupCorpNo_='%s' where CorpNo_='%s'", TestEnv.CORP, TestEnv.CORP2);
        out = SIGN.callLocal(TestEnv.handle(), in).getDataOutElseThrow();
        assertEquals(1, out.size());
        assertEquals("C1", out.getString("car_no_"));
        // car_num_ is required, and the refusal is prefixed with 查询车辆信息失败.
        assertEquals("查询车辆信息失败：车牌号 不能为空", SIGN.callLocal(TestEnv.handle(),
                DataRow.of("driver_user_code_", "U1")).message());
    }
}
