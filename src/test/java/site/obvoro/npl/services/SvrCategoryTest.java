/*
 * Checks SvrCategory and SvrCategoryBase on energy-type categories. Codes are the type code
 * followed by a four-digit sequence, a repeated name returns its existing code, and lookups work
 * by code and by name, remotely too. The second test marks CORP as a group in business-centre mode
 * with CORP2 as its member, then expects syncAppend to create the category in the member corp as
 * well.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.common.admin.entity.CategoryEntity;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** The corp's own categories (energy types): codes under the type, one per name, synced from the business centre. */
public class SvrCategoryTest {
    /**
     * Numeric code of the energy category type. It serves both as parent_code_ and as the prefix
     * of each child code, e.g. ENERGY + "0001" for the first one.
     */
    private static final int ENERGY = CategoryEntity.CategoryType.车辆能源类型.getCode();
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    @Test
    public void appendOncePerNameThenLookUp() throws Exception {
        String code = FplServices.SvrCategory.append.callLocal(handle, DataRow.of("parent_code_", ENERGY, "name_", "氢能"))
                .getDataOutElseThrow().getString("code_");
        assertEquals(ENERGY + "0001", code);
        // The Base append of the same name returns the existing code instead of issuing ENERGY +
        // "0002". The next new name then takes 0002.
        assertEquals(code, FplServices.SvrCategoryBase.append.callLocal(handle, DataRow.of("parent_code_", ENERGY,
                "name_", "氢能", "disable_", false)).getDataOutElseThrow().getString("code_"));
        assertEquals(ENERGY + "0002", FplServices.SvrCategoryBase.append.callLocal(handle, DataRow.of("parent_code_",
                ENERGY, "name_", "甲醇", "disable_", false)).getDataOutElseThrow().getString("code_"));
        assertEquals("氢能", FplServices.SvrCategory.download.callLocal(handle, DataRow.of("code_", code))
                .getDataOutElseThrow().getString("name_"));
        assertEquals(code, FplServices.SvrCategory.getCategoryByName.callLocal(handle, DataRow.of("name_", "氢能"))
                .getDataOutElseThrow().getString("code_"));
        // A request without parent_code_ is refused.
        assertEquals("上级代码 不能为空", FplServices.SvrCategory.append.callLocal(handle, DataRow.of("name_", "x")).message());
        // another corp reads through RemoteToken; its own list stays empty
        IHandle other = TestEnv.handle(TestEnv.CORP2, TestEnv.USER2);
        // Through the RemoteToken, CORP2 reads CORP's category, while the same call made locally
        // in CORP2 returns no row.
        assertEquals("氢能", FplServices.SvrCategory.download.callRemote(new RemoteToken(other, TestEnv.CORP),
                DataRow.of("code_", code)).getDataOutElseThrow().getString("name_"));
        assertTrue(FplServices.SvrCategory.download.callLocal(other, DataRow.of("code_", code)).getDataOutElseThrow().eof());
    }

    @Test
    public void syncAppendReachesTheSubCorps() throws Exception {
        // These two updates make CORP2 a member of group CORP, giving syncAppend a member corp to
        // reach.
        TestEnv.sql("update our_info set IsGroup_=1, BusiCenterMode_=1 where CorpNo_='%s'", TestEnv.CORP);
        TestEnv.sql("update our_info set GroupCorpNo_='%s' where CorpNo_='%s'", TestEnv.CORP, TestEnv.CORP2);
        FplServices.SvrCategory.syncAppend.callLocal(handle, DataRow.of("parent_code_", ENERGY, "name_", "氢能"))
                .getDataOutElseThrow();
        IHandle sub = TestEnv.handle(TestEnv.CORP2, TestEnv.USER2);
        // The member corp holds the category under the same code, the first one under ENERGY.
        assertEquals(ENERGY + "0001", FplServices.SvrCategory.getCategoryByName.callLocal(sub,
                DataRow.of("parent_code_", ENERGY, "name_", "氢能")).getDataOutElseThrow().getString("code_"));
    }
}
