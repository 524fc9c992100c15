/*
 * Tests `searchCarActions`, which lists a car's repair settlements for its detail page. Setup adds
 * corp 100009 as a group with business-centre mode. It points the test corp's group number at that
 * corp and seeds four settlements across the two corps and two plates. The test searches the same
 * plate from the sub-corp and then from the centre, and checks that a missing plate is refused.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.mis.client.ServiceSign;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** The car's actions on its detail page: its repair settlements. */
public class SvrCarBusinessTest {

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        // 100009 is the business centre of 100001
        TestEnv.sql("insert into our_info (CorpNo_, ShortName_, Name_, IsGroup_, BusiCenterMode_, GroupCorpNo_) "
                + "values ('100009', '集团', '集团有限公司', 1, 1, '100009')");
        // Without this link the centre would have no sub-corp, and the second search would find
        // only its own settlement.
        TestEnv.sql("update our_info set GroupCorpNo_='100009' where CorpNo_='%s'", TestEnv.CORP);
        // For the queried plate there are three rows: RS001 (status 1, 11-02) and RS002 (status 2)
        // in the sub-corp, and RS004 (status 0, 11-04) in the centre. RS003 is on another plate.
        TestEnv.sql("insert into p_repair_settle (corp_no_, tb_no_, car_num_, tb_type_, status_, amount_, send_repair_time_)"
                + " values ('%s', 'RS001', '闽A12345', '更换轮胎', 1, 800, '2026-11-02 10:00:00'),"
                + " ('%s', 'RS002', '闽A12345', '保养', 2, 100, '2026-11-05 10:00:00'),"
                + " ('%s', 'RS003', '闽A54321', '保养', 1, 100, '2026-11-05 10:00:00'),"
                + " ('100009', 'RS004', '闽A12345', '大修', 0, 5000, '2026-11-04 10:00:00')",
                TestEnv.CORP, TestEnv.CORP, TestEnv.CORP);
    }

    @Test
    public void repairSettlementsOfTheCar() throws Exception {
        DataSet ds = FplServices.SvrCarBusiness.searchCarActions
                .callLocal(TestEnv.handle(), DataRow.of("car_num_", "闽A12345")).getDataOutElseThrow();
        // the voided settlement and the other car's are left out; the centre's own corp is not the sub-corp's
        assertEquals(1, ds.size());
        assertEquals("RS001", ds.getString("tb_no_"));
        // `type_` is a label from the service, not the stored `tb_type_` value.
        assertEquals("维保", ds.getString("type_"));
        assertEquals(TestEnv.CORP, ds.getString("operate_corp_"));

        // the business centre sees its sub-corps' settlements too, newest first
        ds = FplServices.SvrCarBusiness.searchCarActions
                .callLocal(TestEnv.handle("100009", "10000901"), DataRow.of("car_num_", "闽A12345")).getDataOutElseThrow();
        // The centre gets RS004 and RS001 but not RS002, so status 0 is listed while status 2 is
        // not. RS004 comes first because 11-04 is later than 11-02.
        assertEquals(2, ds.size());
        assertEquals("RS004", ds.getString("tb_no_"));
        // The corp name comes from `ShortName_` of the centre's `our_info` row, not `Name_`.
        assertEquals("集团", ds.getString("corp_name_"));

        // With no `car_num_` the call fails instead of listing every car.
        ServiceSign sign = FplServices.SvrCarBusiness.searchCarActions.callLocal(TestEnv.handle(), new DataRow());
        assertFalse(sign.isOk());
        assertEquals("车牌号 不能为空", sign.message());
    }
}
