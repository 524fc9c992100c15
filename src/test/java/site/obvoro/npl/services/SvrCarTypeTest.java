/*
 * Checks SvrCarType and SvrCarTypeBase. Codes are issued per corp as a four-digit sequence, and
 * appending an existing name returns that type instead of creating another. Types can be looked up
 * by code and by name, and another corp can add and read types through a RemoteToken. The last
 * steps check that a rename made directly in the table is visible to download once a service write
 * has happened.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** Car types: numbered per corp, one per name, found by code and name, also from another corp. */
public class SvrCarTypeTest {
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    @Test
    public void appendOncePerNameThenLookUp() throws Exception {
        // The first type in the corp gets 0001; the Base append then takes 0002 and keeps enable_
        // false as given.
        String code = FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", "厢式货车"))
                .getDataOutElseThrow().getString("code_");
        assertEquals("0001", code);
        DataSet flat = FplServices.SvrCarTypeBase.append.callLocal(handle, DataRow.of("name_", "平板车", "enable_", false))
                .getDataOutElseThrow();
        assertEquals("0002", flat.getString("code_"));
        assertFalse(flat.getBoolean("enable_"));
        // the same name answers the type already there
        assertEquals(code, FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", " 厢式货车"))
                .getDataOutElseThrow().getString("code_"));
        // Two types exist, and max_record 1 caps the same search at one row.
        assertEquals(2, FplServices.SvrCarType.search.callLocal(handle).getDataOutElseThrow().size());
        assertEquals(1, FplServices.SvrCarType.search.callLocal(handle, DataRow.of("max_record", 1))
                .getDataOutElseThrow().size());
        assertEquals("平板车", FplServices.SvrCarType.download.callLocal(handle, DataRow.of("code_", "0002"))
                .getDataOutElseThrow().getString("name_"));
        assertEquals("厢式货车", FplServices.SvrCarType.downloadCarType.callLocal(handle, DataRow.of("code_", code))
                .getDataOutElseThrow().getString("name_"));
        assertEquals(code, FplServices.SvrCarType.downloadByName.callLocal(handle, DataRow.of("name_", "厢式货车"))
                .getDataOutElseThrow().getString("code_"));
        // A request without name_ is refused before any code is issued.
        assertEquals("车辆类型名称 不能为空", FplServices.SvrCarType.append.callLocal(handle, new DataRow()).message());
    }

    @Test
    public void anotherCorpAddsAndReadsThroughRemoteToken() throws Exception {
        IHandle other = TestEnv.handle(TestEnv.CORP2, TestEnv.USER2);
        RemoteToken token = new RemoteToken(other, TestEnv.CORP);
        // The RemoteToken makes CORP2's user act in CORP, so the type is created there; the local
        // search in CORP2 then finds nothing.
        String code = FplServices.SvrCarTypeBase.append.callRemote(token, DataRow.of("name_", "冷藏车", "enable_", true))
                .getDataOutElseThrow().getString("code_");
        assertEquals("冷藏车", FplServices.SvrCarType.download.callRemote(token, DataRow.of("code_", code))
                .getDataOutElseThrow().getString("name_"));
        assertTrue(FplServices.SvrCarType.search.callLocal(other, DataRow.of("name_", "冷藏车")).getDataOutElseThrow().eof());
        // a rename in the table is seen by download: writes of the table drop the Redis copy
        TestEnv.sql("update p_car_type set name_='冷链车' where code_='%s'", code);
        // The raw SQL update goes around the service; this append is the service write that
        // precedes the download expected to show the new name.
        FplServices.SvrCarType.append.callLocal(handle, DataRow.of("name_", "半挂车"));
        assertEquals("冷链车", FplServices.SvrCarType.download.callLocal(handle, DataRow.of("code_", code))
                .getDataOutElseThrow().getString("name_"));
    }
}
