/*
 * Tests the captain services end to end. It covers appending, searching and modifying captains,
 * the two-way link between a captain's fleet and the fleet department's captain, and the
 * validation messages. The calls go locally, remotely with a `RemoteToken`, and as a raw JSON
 * request through `TestEnv.service`. Each test starts from `TestEnv.reset` with a handle for the
 * default corp and user. In the fleet test the steps build on one another, so each assertion
 * depends on the state the earlier calls left.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.mis.client.ServiceSign;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.CaptainResourceAuthEntity.CaptainResourceStatus;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;
import site.obvoro.npl.entity.CarCaptainInfoEntity;

/** Captains: SvrCarCaptainAppend / Search / Modify through their signs, locally, remotely and by /services/. */
public class SvrCarCaptainBaseTest {
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    @Test
    public void addFindAndChangeACaptain() throws Exception {
        // No captain code is supplied, so the service generates one. The phone is given with
        // spaces.
        DataSet added = FplServices.SvrCarCaptainBase.append.callLocal(handle,
                DataRow.of("captain_name_", "钱七", "captain_phone_", "135 0000 0000")).getDataOutElseThrow();
        String code = added.getString("captain_user_code_");
        assertFalse(code.isEmpty());
        assertEquals(CarCaptainInfoEntity.CaptainStatus.生效.ordinal(), added.getInt("captain_status_"));
        // the adding user is granted the captain
        assertEquals(TestEnv.USER, FplServices.SvrCaptainResourceAuth.list.callLocal(handle, DataRow.of(
                "captain_user_code_", code, "status_", CaptainResourceStatus.已授权.ordinal())).getDataOutElseThrow()
                .getString("user_code_"));

        // The phone given as "135 0000 0000" is found by its bare digits.
        DataSet found = FplServices.SvrCarCaptainBase.search.callLocal(handle, DataRow.of("captain_phone_", "13500000000",
                "captain_status_", CarCaptainInfoEntity.CaptainStatus.生效.ordinal())).getDataOutElseThrow();
        assertEquals("钱七", found.getString("captain_name_"));

        // The request is a JSON head sent to SvrCarCaptainModify. It renames the captain to 钱八 and
        // sets a remark, and the reply must contain "ok":true.
        String answer = TestEnv.service("SvrCarCaptainModify", "{\"head\":{\"captain_user_code_\":\"" + code
                + "\",\"captain_name_\":\"钱八\",\"remark_\":\"改名\"}}").getContentAsString();
        assertTrue(answer.contains("\"ok\":true"), answer);
        IHandle other = TestEnv.handle(TestEnv.CORP2, TestEnv.USER2);
        // A CORP2 handle with a token for CORP searches CORP's captains. The fragment 八 matches
        // the new name, so the JSON modify was saved.
        DataSet remote = FplServices.SvrCarCaptainBase.search
                .callRemote(new RemoteToken(other, TestEnv.CORP), DataRow.of("captain_name_", "八")).getDataOutElseThrow();
        assertEquals(code, remote.getString("captain_user_code_"));
        assertEquals("改名", remote.getString("remark_"));
        // Called locally, the CORP2 handle searches its own corp and finds no such captain.
        assertTrue(FplServices.SvrCarCaptainBase.search.callLocal(other, DataRow.of("captain_user_code_", code))
                .getDataOutElseThrow().eof());
    }

    /** The captain's fleet of a captain record. */
    private String fleetOf(String captain) throws Exception {
        // Reads `fleet_num_code_` from the first row the search returns for the captain.
        return FplServices.SvrCarCaptainBase.search.callLocal(handle, DataRow.of("captain_user_code_", captain))
                .getDataOutElseThrow().getString("fleet_num_code_");
    }

    @Test
    public void captainTakesAndLeavesAFleet() throws Exception {
        // `fleet_` true makes the new department a fleet. Its generated code is used in every
        // later step.
        String fleet = FplServices.SvrDeptBase.append.callLocal(handle, DataRow.of("Name_", "一队", "fleet_", true))
                .getDataOutElseThrow().getString("Code_");
        // saved once without a captain, the fleet stores '' and still takes the captain chosen on his record
        FplServices.SvrDeptBase.modify.callLocal(handle, DataRow.of("Code_", fleet, "Name_", "一队", "fleet_", true,
                "captain_user_code_", "")).getDataOutElseThrow();
        FplServices.SvrCarCaptainBase.append.callLocal(handle, DataRow.of("captain_name_", "钱七",
                "captain_phone_", "13500000000", "captain_user_code_", "C01")).getDataOutElseThrow();
        // Giving the captain a fleet also writes the captain into the fleet's department record,
        // as the download below shows.
        FplServices.SvrCarCaptainBase.modify.callLocal(handle, DataRow.of("captain_user_code_", "C01",
                "fleet_num_code_", fleet)).getDataOutElseThrow();
        DataRow dept = DataRow.of("Code_", fleet);
        assertEquals("C01", FplServices.SvrDept.download.callLocal(handle, dept).getDataOutElseThrow()
                .getString("captain_user_code_"));
        // Clearing the captain's fleet clears the department's captain to an empty string, not
        // null.
        FplServices.SvrCarCaptainBase.modify.callLocal(handle, DataRow.of("captain_user_code_", "C01",
                "fleet_num_code_", "")).getDataOutElseThrow();
        assertEquals("", FplServices.SvrDept.download.callLocal(handle, dept).getDataOutElseThrow()
                .getString("captain_user_code_"));
        // a captain once unbound ('') takes the fleet that a new or saved fleet names him captain of
        String fleet2 = FplServices.SvrDeptBase.append.callLocal(handle, DataRow.of("Name_", "二队", "fleet_", true,
                "captain_user_code_", "C01")).getDataOutElseThrow().getString("Code_");
        // Creating a fleet that names C01 as captain sets his `fleet_num_code_` from the fleet
        // side.
        assertEquals(fleet2, fleetOf("C01"));
        FplServices.SvrDeptBase.modify.callLocal(handle, DataRow.of("Code_", fleet2, "Name_", "二队", "fleet_", true,
                "captain_user_code_", "")).getDataOutElseThrow();
        // Saving the fleet with no captain clears the fleet on C01's record.
        assertEquals("", fleetOf("C01"));
        FplServices.SvrDeptBase.modify.callLocal(handle, DataRow.of("Code_", fleet, "Name_", "一队", "fleet_", true,
                "captain_user_code_", "C01")).getDataOutElseThrow();
        // The first fleet, saved earlier with '', can still take C01 as captain.
        assertEquals(fleet, fleetOf("C01"));
        // moving straight to another fleet releases the first one
        FplServices.SvrCarCaptainBase.modify.callLocal(handle, DataRow.of("captain_user_code_", "C01",
                "fleet_num_code_", fleet2)).getDataOutElseThrow();
        // C01 is moved straight from the first fleet to fleet2, and the first fleet's captain is
        // cleared.
        assertEquals("", FplServices.SvrDept.download.callLocal(handle, dept).getDataOutElseThrow()
                .getString("captain_user_code_"));
        // a fleet given another captain releases the one it had
        FplServices.SvrCarCaptainBase.append.callLocal(handle, DataRow.of("captain_name_", "孙八",
                "captain_phone_", "13500000001", "captain_user_code_", "C02")).getDataOutElseThrow();
        FplServices.SvrDeptBase.modify.callLocal(handle, DataRow.of("Code_", fleet2, "Name_", "二队", "fleet_", true,
                "captain_user_code_", "C02")).getDataOutElseThrow();
        // Fleet2 was given C02, so C01's fleet becomes empty and C02's becomes fleet2.
        assertEquals("", fleetOf("C01"));
        assertEquals(fleet2, fleetOf("C02"));
    }

    @Test
    public void appendAndModifyChecks() throws Exception {
        // C01 with phone 13500000000 is the record the duplicate checks below collide with.
        FplServices.SvrCarCaptainBase.append.callLocal(handle, DataRow.of("captain_name_", "钱七",
                "captain_phone_", "13500000000", "captain_user_code_", "C01")).getDataOutElseThrow();
        // The name check comes before the phone check, so a one-digit phone still reports the
        // missing name.
        ServiceSign svr = FplServices.SvrCarCaptainBase.append.callLocal(handle, DataRow.of("captain_phone_", "1"));
        assertEquals("车队长姓名不允许为空", svr.message());
        // Twelve digits is one over the eleven-digit limit.
        svr = FplServices.SvrCarCaptainBase.append.callLocal(handle, DataRow.of("captain_name_", "甲",
                "captain_phone_", "135000000001"));
        assertEquals("手机号不允许超过11位", svr.message());
        svr = FplServices.SvrCarCaptainBase.append.callLocal(handle, DataRow.of("captain_name_", "甲",
                "captain_phone_", "13500000000"));
        assertEquals("手机号 13500000000 已存在，不允许重复添加", svr.message());
        // A new phone with the existing code C01 is refused on the code.
        svr = FplServices.SvrCarCaptainBase.append.callLocal(handle, DataRow.of("captain_name_", "甲",
                "captain_phone_", "13600000000", "captain_user_code_", "C01"));
        assertEquals("车队长编号 C01 已存在，不允许重复添加", svr.message());
        // The card has 19 characters, one over the 18 allowed.
        svr = FplServices.SvrCarCaptainBase.append.callLocal(handle, DataRow.of("captain_name_", "甲",
                "captain_phone_", "13600000000", "identity_card_", "3501021990010112345"));
        assertEquals("车队长身份证号不允许超过18位", svr.message());
        // a card that another captain holds is refused, also to a captain that has none yet
        FplServices.SvrCarCaptainBase.append.callLocal(handle, DataRow.of("captain_name_", "乙",
                "captain_phone_", "13700000000", "identity_card_", "11010519491231002X")).getDataOutElseThrow();
        assertEquals("身份证 11010519491231002X 已存在，不允许重复添加", FplServices.SvrCarCaptainBase.modify.callLocal(handle,
                DataRow.of("captain_user_code_", "C01", "identity_card_", "11010519491231002X")).message());

        // A modify without a captain code is refused before any lookup.
        assertEquals("车队长账号不允许为空", FplServices.SvrCarCaptainBase.modify.callLocal(handle,
                DataRow.of("captain_name_", "甲")).message());
        // A code with no captain record gets a not-found message naming the code.
        assertEquals("未查询到车队长 C09 信息", FplServices.SvrCarCaptainBase.modify.callLocal(handle,
                DataRow.of("captain_user_code_", "C09", "captain_name_", "甲")).message());
    }
}
