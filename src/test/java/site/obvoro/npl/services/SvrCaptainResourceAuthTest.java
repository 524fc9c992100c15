/*
 * Tests granting captains to users, in both directions, through the SvrCaptainResourceAuth
 * services. A grant of C01 to the current user is first seeded directly in SQL. The test then
 * appends C01 again and C02 through the service. It reads the grants back by captain from one
 * service and by user from the common service. It also checks the empty-input refusal and that a
 * second corp sees none of the grants.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.entity.CaptainResourceAuthEntity.CaptainResourceStatus;
import site.obvoro.common.fpl.FplCommonServices;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** A user granted a captain is listed for the captain and the captain for the user, once. */
public class SvrCaptainResourceAuthTest {
    /**
     * Handle for the default test corp and user, rebuilt before each test.
     */
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    @Test
    public void grantTheCurrentUserOnce() throws Exception {
        // The seeded row already grants C01, so the append of C01 below meets an existing grant.
        TestEnv.sql("insert into s_captain_resource_auth (corp_no_, user_code_, captain_user_code_, status_) "
                + "values ('%s', '%s', 'C01', 0)", TestEnv.CORP, TestEnv.USER);
        // `getDataOutElseThrow` throws on a failed call, so a repeated grant is accepted here, not
        // refused.
        FplServices.SvrCaptainResourceAuth.append.callLocal(handle, DataRow.of("captain_user_code_", "C01"))
                .getDataOutElseThrow();
        FplServices.SvrCaptainResourceAuth.append.callLocal(handle, DataRow.of("captain_user_code_", "C02"))
                .getDataOutElseThrow();
        int granted = CaptainResourceStatus.已授权.ordinal();
        DataSet users = FplServices.SvrCaptainResourceAuth.list.callLocal(handle,
                DataRow.of("captain_user_code_", "C01", "status_", granted)).getDataOutElseThrow();
        // Only one user row for C01, even though it was seeded and then appended, shows the repeat
        // did not add a duplicate.
        assertEquals(1, users.size());
        assertEquals(TestEnv.USER, users.getString("user_code_"));
        // The service fills `update_date_` on the grant it returns.
        assertTrue(!users.getDatetime("update_date_").isEmpty());
        DataSet captains = FplCommonServices.SvrCaptainResourceAuth.list.callLocal(handle,
                DataRow.of("user_code_", TestEnv.USER, "status_", granted)).getDataOutElseThrow();
        // Both grants are returned by user: the seeded C01 and the appended C02.
        assertEquals(2, captains.size());
        assertTrue(captains.locate("captain_user_code_", "C02"));
        assertEquals("车队长账号 不能为空", FplServices.SvrCaptainResourceAuth.append.callLocal(handle, new DataRow()).message());
        // Under CORP2 the same user has no grants listed.
        assertTrue(FplServices.SvrCaptainResourceAuth.list.callLocal(TestEnv.handle(TestEnv.CORP2, TestEnv.USER2),
                DataRow.of("user_code_", TestEnv.USER)).getDataOutElseThrow().eof());
    }
}
