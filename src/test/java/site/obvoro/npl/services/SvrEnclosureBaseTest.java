/*
 * Checks the base attachment service end to end. append stores each body row of its input as an
 * attachment for the caller's corp. search reads the rows back, filtered by object code, type,
 * object type and status. The same search is reached three ways: by a local call, by the JSON
 * services path, and by a remote call that carries a token for another corp. Each path is checked
 * against the same two stored rows.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.common.admin.RemoteToken;
import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;
import site.obvoro.npl.entity.PAccessorysEntity;
import site.obvoro.npl.entity.PAccessorysEntity.ObjType;
import site.obvoro.npl.entity.PAccessorysEntity.Status;
import site.obvoro.npl.entity.PAccessorysEntity.Type;

/** Attachment rows: plain insert of the body rows, found by object, type and status, also from another corp. */
public class SvrEnclosureBaseTest {
    /**
     * Handle of the default test user, rebuilt before each test so every local call acts for
     * TestEnv.CORP.
     */
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        // The reset runs before each test, and the exact counts asserted below assume no
        // attachment rows are left from other tests.
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    @Test
    public void appendRowsThenSearchAsEntities() throws Exception {
        DataSet dataIn = new DataSet();
        // The first row leaves status_ unset and the second sets it to 替补. The later search on
        // status 未删除 finds only a.png, so an unset status is stored as 未删除.
        dataIn.append().setValue("obj_code_", "D001").setValue("type_", Type.司机).setValue("obj_type_", ObjType.身份证.ordinal())
                .setValue("path_", "a.png").setValue("site_", 12L).setValue("scan_type_", 0);
        dataIn.append().setValue("obj_code_", "D001").setValue("type_", Type.司机).setValue("obj_type_", ObjType.驾驶证.ordinal())
                .setValue("path_", "b.png").setValue("status_", Status.替补.ordinal());
        DataSet out = FplServices.SvrEnclosureBase.append.callLocal(handle, dataIn).getDataOutElseThrow();
        assertEquals(2, out.size());
        // out holds the appended rows with their generated keys, and the row under the cursor must
        // carry a positive UID_.
        assertTrue(out.getInt("UID_") > 0);

        DataSet found = FplServices.SvrEnclosureBase.search.callLocal(handle, DataRow.of("obj_code_", "D001",
                "type_", Type.司机, "status_", Status.未删除.ordinal())).getDataOutElseThrow();
        assertEquals(1, found.size());
        PAccessorysEntity item = found.current().asEntity(PAccessorysEntity.class);
        assertEquals("a.png", item.getPath_());
        assertEquals(TestEnv.CORP, item.getCorp_no_());
        // obj_type_ goes in as an ordinal int but the entity hands it back as a String, hence the
        // String.valueOf comparison.
        assertEquals(String.valueOf(ObjType.身份证.ordinal()), item.getObj_type_());

        String answer = TestEnv.service("SvrEnclosureBase.search", "{\"head\":{\"obj_code_\":\"D001\",\"obj_type_\":"
                + ObjType.驾驶证.ordinal() + "}}").getContentAsString();
        // Searching by obj_type_ 驾驶证 alone, with no type_ or status_, returns b.png even though
        // its status is 替补.
        assertTrue(answer.contains("b.png") && !answer.contains("a.png"), answer);
        IHandle other = TestEnv.handle(TestEnv.CORP2, TestEnv.USER2);
        // A remote call from CORP2 whose RemoteToken names TestEnv.CORP sees both rows, while the
        // same user calling locally sees none. The search is scoped to the corp the token names,
        // not to the caller's own corp.
        assertEquals(2, FplServices.SvrEnclosureBase.search.callRemote(new RemoteToken(other, TestEnv.CORP),
                DataRow.of("obj_code_", "D001")).getDataOutElseThrow().size());
        assertTrue(FplServices.SvrEnclosureBase.search.callLocal(other, DataRow.of("obj_code_", "D001"))
                .getDataOutElseThrow().eof());
        // a row without its object is refused
        DataSet bad = new DataSet();
        bad.append().setValue("path_", "c.png");
        // The refusal for a body row without obj_code_ comes back as the sign's message, not as an
        // exception.
        assertEquals("附件对象代码不允许为空", FplServices.SvrEnclosureBase.append.callLocal(handle, bad).message());
    }
}
