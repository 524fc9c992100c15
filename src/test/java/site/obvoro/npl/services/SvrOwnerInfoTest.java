/*
 * Checks the service that binds owners (customers) to captains. setUp seeds two captains, two
 * owners and the matching cusinfo company rows for TestEnv.CORP, where cusinfo.Code_ equals the
 * owner's cus_code_. ownerBindCaptain sets a status between one owner and one captain and writes a
 * log row. downloadOwnerByPhoneAndName lists the corp's owners with the status of each owner's
 * binding to the captain asked for, and 0 where there is no binding.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** SvrOwnerInfo: the customers (owners) of a captain and their binding. */
public class SvrOwnerInfoTest {

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        // There are two captains so the status can be shown to be per captain: OWN1 bound to CAP1
        // still reads 0 when CAP2 asks.
        TestEnv.sql("insert into p_car_captain_info (corp_no_, captain_user_code_, captain_name_, captain_phone_) "
                + "values ('%s', 'CAP1', '王五', '13900000000'), ('%s', 'CAP2', '赵六', '13900000001')", TestEnv.CORP, TestEnv.CORP);
        TestEnv.sql("insert into p_owner_info (corp_no_, cus_code_, owner_user_code_, owner_name_, owner_phone_) values "
                + "('%s', 'C01', 'OWN1', '钱七', '13700000001'), ('%s', 'C02', 'OWN2', '孙八', '13700000002')",
                TestEnv.CORP, TestEnv.CORP);
        // The download takes Name_, the full company name, from these rows, and SearchText_ 七号
        // matches C01's names but not C02's.
        TestEnv.sql("insert into cusinfo (CorpNo_, Code_, ShortName_, Name_, Contact_, Mobile_) values "
                + "('%s', 'C01', '七号货主', '七号货主有限公司', '钱七', '13700000001'), "
                + "('%s', 'C02', '八号货主', '八号货主有限公司', '孙八', '13700000002')", TestEnv.CORP, TestEnv.CORP);
    }

    /**
     * Sends one binding change and returns the sign, which carries ok or the refusal message; the
     * tests use status 1 to bind and 2 to unbind.
     */
    private static ServiceSign bind(String owner, String captain, int status) {
        return FplServices.SvrOwnerInfo.ownerBindCaptain.callLocal(TestEnv.handle(),
                DataRow.of("owner_user_code_", owner, "captain_user_code_", captain, "status_", status));
    }

    @Test
    public void statusIsTheOneToThisCaptain() {
        assertTrue(bind("OWN1", "CAP1", 1).isOk());
        DataSet ds = FplServices.SvrOwnerInfo.downloadOwnerByPhoneAndName.callLocal(TestEnv.handle(),
                DataRow.of("captain_user_code_", "CAP1")).dataOut();
        assertEquals(2, ds.size());
        assertTrue(ds.locate("owner_user_code_", "OWN1"));
        // OWN1 shows 1, the status of its binding to CAP1.
        assertEquals(1, ds.getInt("status_"));
        assertEquals("七号货主有限公司", ds.getString("Name_"));
        assertTrue(ds.locate("owner_user_code_", "OWN2"));
        // OWN2 has never been bound and reads 0.
        assertEquals(0, ds.getInt("status_"));
        ds = FplServices.SvrOwnerInfo.downloadOwnerByPhoneAndName.callLocal(TestEnv.handle(),
                DataRow.of("captain_user_code_", "CAP2", "SearchText_", "七号")).dataOut();
        assertEquals(1, ds.size());
        // The same owner OWN1, asked for by CAP2, reads 0 because its binding is to CAP1 only.
        assertEquals(0, ds.getInt("status_"));
        ServiceSign svr = FplServices.SvrOwnerInfo.downloadOwnerByPhoneAndName.callLocal(TestEnv.handle(),
                DataRow.of("owner_phone_", "1370"));
        assertFalse(svr.isOk());
        // captain_user_code_ is required, so a search by phone alone is refused.
        assertEquals("车队长用户代码 不能为空", svr.message());
    }

    @Test
    public void unbindKeepsTheRowAndLogs() {
        bind("OWN1", "CAP1", 1);
        // Unbinding sends status 2 for the same pair instead of deleting the binding.
        assertTrue(bind("OWN1", "CAP1", 2).isOk());
        DataSet ds = FplServices.SvrOwnerInfo.downloadOwnerByPhoneAndName.callLocal(TestEnv.handle(),
                DataRow.of("captain_user_code_", "CAP1", "owner_phone_", "13700000001")).dataOut();
        // owner_phone_ narrows the list to one owner, whose row is still there with status 2.
        assertEquals(1, ds.size());
        assertEquals(2, ds.getInt("status_"));
        // the log holds 已绑定 then 已解绑
        MysqlQuery log = new MysqlQuery(TestEnv.handle());
        log.add("select operate_ from p_captain_relation_log where captain_user_code_='CAP1' order by UID_");
        log.openReadonly();
        assertEquals(2, log.size());
        // The log's operate_ codes differ from status_: the bind with status 1 is logged as 0 and
        // the unbind with status 2 as 1. Ordering by UID_ gives them in insertion order.
        assertEquals(0, log.records().get(0).getInt("operate_"));
        assertEquals(1, log.records().get(1).getInt("operate_"));
    }

    @Test
    public void unknownOwnerOrCaptain() {
        assertEquals("查不到客户信息：NOBODY", bind("NOBODY", "CAP1", 1).message());
        assertEquals("查不到车队长信息：NOBODY", bind("OWN1", "NOBODY", 1).message());
        // An empty owner code gets the required-field message, not the not-found one.
        assertEquals("货主用户代码 不能为空", bind("", "CAP1", 1).message());
    }
}
