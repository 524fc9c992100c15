/*
 * Checks SvrDept and SvrDeptBase. The tests cover creating fleets and finding them by name and
 * code, refusing duplicate names, doing the same from another corp through RemoteToken, and edits
 * that keep a department and its fleet fields in step. The last test seeds dept, fpl_dept, user
 * and staff rows by SQL. It then calls the older department services by plain sign names: single
 * download, modify, child listing, staff path, subordinates and the dept-with-staff list.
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
import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** The fleet services other parts and other corps call by their signs. */
public class SvrDeptTest {
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    @Test
    public void appendThenLookUpByNameAndCode() throws Exception {
        // appendDept answers the new code in lowercase code_, while searchName and
        // downloadDeptInfo answer in Code_. The code is eight characters long.
        DataSet out = FplServices.SvrDept.appendDept.callLocal(handle, DataRow.of("Name_", "丙", "fleet_", true))
                .getDataOutElseThrow();
        String code = out.getString("code_");
        assertEquals(8, code.length());
        assertEquals(code, FplServices.SvrDept.searchName.callLocal(handle, DataRow.of("Name_", "丙"))
                .getDataOutElseThrow().getString("Code_"));
        DataSet info = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, DataRow.of("Code_", code))
                .getDataOutElseThrow();
        assertEquals("丙", info.getString("Name_"));
        // the same name again is refused
        ServiceSign again = FplServices.SvrDept.appendDept.callLocal(handle, DataRow.of("Name_", "丙"));
        // A second top-level append with the same name fails with a message instead of creating
        // another row.
        assertTrue(again.isFail());
        assertEquals("部门名称已经存在！", again.message());
        // also under a parent
        String parent = FplServices.SvrDept.appendDept.callLocal(handle, DataRow.of("Name_", "丁", "fleet_", true))
                .getDataOutElseThrow().getString("code_");
        // A name already used at the top level is refused under a parent too, so uniqueness is not
        // limited to siblings.
        again = FplServices.SvrDept.appendDept.callLocal(handle, DataRow.of("Name_", "丙", "PCode_", parent));
        assertEquals("部门名称已经存在！", again.message());
    }

    @Test
    public void lookupsNeedANameOrCode() {
        // With neither Name_ nor Code_, downloadDeptInfo fails with this message, and searchName
        // fails as well.
        ServiceSign svr = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, new DataRow());
        assertTrue(svr.isFail());
        assertEquals("车队名称或车队编号不允许为空", svr.message());
        assertTrue(FplServices.SvrDept.searchName.callLocal(handle, new DataRow()).isFail());
    }

    @Test
    public void anotherCorpAppendsThroughRemoteToken() throws Exception {
        // corp 100002 creates a fleet in corp 100001, then finds it there but not in its own corp
        IHandle other = TestEnv.handle(TestEnv.CORP2, TestEnv.USER2);
        // This is a fleet with a remark, created through the remote append.
        DataRow row = DataRow.of("Name_", "远程车队", "fleet_", true, "Remark_", "同步");
        // The remote append returns the new code in the data set's head, not in its rows.
        String code = FplServices.SvrDept.append.callRemote(new RemoteToken(other, TestEnv.CORP), row)
                .getDataOutElseThrow().head().getString("code_");
        DataSet found = FplServices.SvrDept.downloadDeptInfo
                .callRemote(new RemoteToken(other, TestEnv.CORP), DataRow.of("Name_", "远程车队")).getDataOutElseThrow();
        assertEquals(code, found.getString("Code_"));
        assertTrue(FplServices.SvrDept.downloadDeptInfo.callLocal(other, DataRow.of("Name_", "远程车队"))
                .getDataOutElseThrow().eof());
    }

    @Test
    public void baseAppendAndModifyKeepDeptAndFleetTogether() throws Exception {
        // SvrDeptBase.append answers the code in Code_, unlike appendDept above.
        String code = FplServices.SvrDeptBase.append.callLocal(handle, DataRow.of("Name_", "丁", "fleet_", true,
                "affiliated_type_", 2)).getDataOutElseThrow().getString("Code_");
        // A single modify changes the name, moves affiliated_type_ from 2 to 1 and disables the
        // fleet, all read back through SvrDept.download.
        ServiceSign svr = FplServices.SvrDeptBase.modify.callLocal(handle, DataRow.of("Code_", code, "Name_", "丁改",
                "fleet_", true, "affiliated_type_", 1, "Disable_", true, "Remark_", "停用"));
        assertTrue(svr.isOk(), svr.message());
        DataSet ds = FplServices.SvrDept.download.callLocal(handle, DataRow.of("Code_", code)).getDataOutElseThrow();
        assertEquals("丁改", ds.getString("Name_"));
        assertTrue(ds.getBoolean("Disable_"));
        assertEquals(1, ds.getInt("affiliated_type_"));
        // Fifty-one characters exceed the captain_token_ limit, and the message names the limit of
        // 50.
        ServiceSign tooLong = FplServices.SvrDeptBase.modify.callLocal(handle, DataRow.of("Code_", code,
                "Name_", "丁", "captain_token_", "x".repeat(51)));
        assertEquals("车队长令牌超出最大允许长度：50", tooLong.message());
    }

    @Test
    public void legacyDepartmentServices() throws Exception {
        // The three codes extend one another by four digits, and searchDept below lists the
        // longest as a child of the middle one.
        TestEnv.sql("insert into dept (CorpNo_, Code_, Name_, Disable_) values ('%1$s', '10010001', '总部', 0),"
                + " ('%1$s', '100100011001', '一队', 0), ('%1$s', '1001000110011001', '一组', 0)", TestEnv.CORP);
        // Only the middle department has a fleet row, which downloadSingle reports as fleet_ true.
        TestEnv.sql("insert into fpl_dept (corp_no_, dept_code_, fleet_) values ('%s', '100100011001', 1)", TestEnv.CORP);
        // Placing the default user in the middle department makes searchDept list that user next
        // to the child department.
        TestEnv.sql("update s_userinfo set DeptCode_='100100011001' where Code_='%s'", TestEnv.USER);
        TestEnv.sql("insert into p_hr (CorpNo_, Code_, Name_, DeptCode_, WorkStatus_) values ('%s', 'P001', '张三', '100100011001', 1)",
                TestEnv.CORP);
        DataSet one = new ServiceSign("SvrDept.downloadSingle").callLocal(handle, DataRow.of("Code_", "100100011001"))
                .getDataOutElseThrow();
        assertEquals("一队", one.head().getString("Name_"));
        assertTrue(one.head().getBoolean("fleet_"));
        assertEquals("部门基本资料不存在", new ServiceSign("SvrDept.downloadSingle").callLocal(handle,
                DataRow.of("Code_", "X")).message());
        // The legacy modify updates both the department name and fleet fields such as contacts_,
        // read back through SvrDept.download.
        assertTrue(new ServiceSign("SvrDept.modify").callLocal(handle, DataRow.of("Code_", "100100011001", "Name_", "一车队",
                "contacts_", "李四", "fleet_", true, "affiliated_type_", 1)).isOk());
        DataSet fleet = FplServices.SvrDept.download.callLocal(handle, DataRow.of("Code_", "100100011001")).getDataOutElseThrow();
        assertEquals("一车队", fleet.getString("Name_"));
        assertEquals("李四", fleet.getString("contacts_"));
        // An unknown code is reported with the code in the message; a request with no Code_ at all
        // also fails.
        assertEquals("部门代码  X 不存在！", new ServiceSign("SvrDept.modify").callLocal(handle,
                DataRow.of("Code_", "X", "Name_", "甲")).message());
        assertTrue(new ServiceSign("SvrDept.modify").callLocal(handle, DataRow.of("Name_", "甲")).isFail());
        // children of a department here, then its staff from the admin centre
        DataSet dept = new ServiceSign("SvrDept.searchDept").callLocal(handle, DataRow.of("DeptCode_", "100100011001"))
                .getDataOutElseThrow();
        // Two rows: the child department, marked type true, and the user, marked type false.
        assertEquals(2, dept.size());
        assertTrue(dept.locate("Code_", "1001000110011001"));
        assertTrue(dept.getBoolean("type"));
        assertTrue(dept.locate("Code_", TestEnv.USER));
        assertFalse(dept.getBoolean("type"));
        // DeptName_ is a path joined with '>'. Its first name is not among these inserts, and its
        // last shows the rename made above, so the path is read after modify.
        DataSet staff = new ServiceSign("SvrDept.searchStaff").callLocal(handle, DataRow.of("DeptCode_", "1001"))
                .getDataOutElseThrow();
        assertEquals("总公司>总部>一车队", staff.getString("DeptName_"));
        // With empty input, searchSubordinate returns two rows.
        assertEquals(2, new ServiceSign("SvrDept.searchSubordinate").callLocal(handle, new DataRow())
                .getDataOutElseThrow().size());
        // The dept-with-staff list's first row carries the renamed fleet.
        assertEquals("一车队", new ServiceSign("SvrDept.getDeptAndHRList").callLocal(handle, new DataRow())
                .getDataOutElseThrow().getString("Name_"));
    }
}
