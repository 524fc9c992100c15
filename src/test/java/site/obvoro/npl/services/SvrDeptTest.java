package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

/** Job 93: the fleet services other parts and other corps call by their signs. */
public class SvrDeptTest {
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    @Test
    public void appendThenLookUpByNameAndCode() throws Exception {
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
        assertTrue(again.isFail());
        assertEquals("部门名称已经存在！", again.message());
    }

    @Test
    public void lookupsNeedANameOrCode() {
        ServiceSign svr = FplServices.SvrDept.downloadDeptInfo.callLocal(handle, new DataRow());
        assertTrue(svr.isFail());
        assertEquals("车队名称或车队编号不允许为空", svr.message());
        assertTrue(FplServices.SvrDept.searchName.callLocal(handle, new DataRow()).isFail());
    }

    @Test
    public void anotherCorpAppendsThroughRemoteToken() throws Exception {
        // corp 100002 creates a fleet in corp 100001, then finds it there but not in its own corp
        IHandle other = TestEnv.handle(TestEnv.CORP2, TestEnv.USER2);
        DataRow row = DataRow.of("Name_", "远程车队", "fleet_", true, "Remark_", "同步");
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
        String code = FplServices.SvrDeptBase.append.callLocal(handle, DataRow.of("Name_", "丁", "fleet_", true,
                "affiliated_type_", 2)).getDataOutElseThrow().getString("Code_");
        ServiceSign svr = FplServices.SvrDeptBase.modify.callLocal(handle, DataRow.of("Code_", code, "Name_", "丁改",
                "fleet_", true, "affiliated_type_", 1, "Disable_", true, "Remark_", "停用"));
        assertTrue(svr.isOk(), svr.message());
        DataSet ds = FplServices.SvrDept.download.callLocal(handle, DataRow.of("Code_", code)).getDataOutElseThrow();
        assertEquals("丁改", ds.getString("Name_"));
        assertTrue(ds.getBoolean("Disable_"));
        assertEquals(1, ds.getInt("affiliated_type_"));
        ServiceSign tooLong = FplServices.SvrDeptBase.modify.callLocal(handle, DataRow.of("Code_", code,
                "Name_", "丁", "captain_token_", "x".repeat(51)));
        assertEquals("车队长令牌超出最大允许长度：50", tooLong.message());
    }
}
