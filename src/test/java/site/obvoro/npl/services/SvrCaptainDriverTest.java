/*
 * Tests the driver–captain binding service through local calls as driver U1 (driver number D1).
 * Setup seeds two active captains in the test corp, and the helper `bind` sends one binding
 * request per call. The first test binds U1 to both captains and reads the bindings back, both
 * from the test corp and from a second corp. The second test checks the refusal messages and that
 * refused calls leave no binding history.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;
import site.obvoro.npl.entity.CaptainDriverBindingEntity.BindingType;

/** Driver–captain bindings: an ordinary captain binds a driver alone, a settlement captain besides him. */
public class SvrCaptainDriverTest {

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        // Both captains have status 1, but C1 has captain type 0 and C2 has captain type 1; the
        // binding-type assertion in the first test depends on that difference. `%1$s` reuses the
        // single corp argument for both rows.
        TestEnv.sql("insert into p_car_captain_info (corp_no_, captain_user_code_, captain_name_, captain_phone_, "
                + "captain_status_, captain_type_) values ('%1$s', 'C1', '老陈', '13900000001', 1, 0), "
                + "('%1$s', 'C2', '老林', '13900000002', 1, 1)", TestEnv.CORP);
    }

    /**
     * The status goes in as a string: "0" asks to bind and "1" asks to unbind, since unbinding an
     * unbound pair is refused. Other values such as "5" are rejected.
     */
    private static ServiceSign bind(String captain, String status) {
        return FplServices.SvrCaptainDriver.updateDriverCaptainBindStatus.callLocal(TestEnv.handle(),
                DataRow.of("driver_user_code_", "U1", "driver_no_", "D1", "captain_user_code_", captain,
                        "binding_status_", status));
    }

    @Test
    public void settlementCaptainBindsBesideOrdinaryOne() throws Exception {
        assertTrue(bind("C1", "0").isOk());
        assertTrue(bind("C2", "0").isOk());
        DataSet ds = FplServices.SvrCaptainDriver.search.callLocal(TestEnv.handle(),
                DataRow.of("driver_user_code_", "U1", "binding_status_", 0)).dataOut();
        // Two rows means binding to C2 kept the earlier C1 binding instead of replacing it.
        assertEquals(2, ds.size());
        assertTrue(ds.locate("captain_user_code_", "C2"));
        // The expected value is an enum ordinal, so reordering the BindingType constants changes
        // this assertion.
        assertEquals(BindingType.结算型绑定.ordinal(), ds.getInt("binding_type_"));
        assertEquals("老林", ds.getString("captain_name_"));
        // the other corp sees none of it
        assertTrue(FplServices.SvrCaptainDriver.searchCaptainBindDriver.callLocal(
                TestEnv.handle(TestEnv.CORP2, TestEnv.USER2), DataRow.of("driver_user_code_", "U1")).dataOut().eof());
    }

    @Test
    public void refusedCalls() throws Exception {
        // Nothing is bound yet, so an unbind request for C1 fails.
        ServiceSign sign = bind("C1", "1");
        assertFalse(sign.isOk());
        assertEquals("该司机未绑定此车队长，无需解绑", sign.message());
        assertEquals("未查询到车队长信息", bind("C9", "0").message());
        assertEquals("绑定状态不正确", bind("C1", "5").message());
        // None of the three refused calls wrote a history row for U1.
        assertTrue(FplServices.SvrCaptainDriverBindHistory.search.callLocal(TestEnv.handle(),
                DataRow.of("driver_user_code_", "U1")).dataOut().eof());
    }
}
