/*
 * Checks the attachment service that keeps one main image per object, type and object type. Each
 * appendAccessorysAndReplacement call adds images; the newest becomes the main image with status
 * 未删除 and older ones drop to 替补. searchAccessorysAndReplacement lists main and replacement images
 * together. delete removes attachments given as a comma-joined UID_ list, checked against
 * obj_code_. modifyReplacement promotes a replacement to main. The helpers share no state except
 * the database, which is reset before each test.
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
import site.obvoro.npl.entity.PAccessorysEntity.ObjType;
import site.obvoro.npl.entity.PAccessorysEntity.Status;
import site.obvoro.npl.entity.PAccessorysEntity.Type;

/** Attachments: one main image per object and kind, the others kept as replacements. */
public class SvrEnclosureTest {

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
    }

    /**
     * Appends one 驾驶证 driver image per path for object D1 in a single call and returns the
     * service's output rows. If the service refuses, the test fails here with the service's
     * message, so later asserts never run against a half-written state.
     */
    private static DataSet append(String... paths) {
        DataSet dataIn = new DataSet();
        for (String path : paths) {
            dataIn.append().setValue("obj_code_", "D1").setValue("type_", Type.司机)
                    .setValue("obj_type_", ObjType.驾驶证.ordinal()).setValue("path_", path).setValue("name_", path)
                    .setValue("site_", 10L).setValue("scan_type_", 0);
        }
        ServiceSign sign = FplServices.SvrEnclosure.appendAccessorysAndReplacement.callLocal(TestEnv.handle(), dataIn);
        assertTrue(sign.isOk(), sign.message());
        return sign.dataOut();
    }

    /**
     * Lists every image of D1 for type 司机 and object type 驾驶证, main and replacements alike; here
     * obj_type_ is passed as the enum, not its ordinal.
     */
    private static DataSet images() {
        return FplServices.SvrEnclosure.searchAccessorysAndReplacement.callLocal(TestEnv.handle(),
                DataRow.of("obj_code_", "D1", "type_", Type.司机, "obj_type_", ObjType.驾驶证)).dataOut();
    }

    @Test
    public void newImageBecomesMainAndOldOneReplacement() throws Exception {
        append("a.jpg");
        append("b.jpg");
        DataSet ds = images();
        assertEquals(2, ds.size());
        assertTrue(ds.locate("path_", "a.jpg"));
        // After two separate appends, a.jpg, the older one, has been demoted to 替补.
        assertEquals(Status.替补.ordinal(), ds.getInt("status_"));
        assertTrue(ds.locate("path_", "b.jpg"));
        assertEquals(Status.未删除.ordinal(), ds.getInt("status_"));
        // images_path_, read on b.jpg's row, names the current main image, which is b.jpg.
        assertEquals("b.jpg", ds.getString("images_path_"));
        // the detail pages see only the main image, not in another corp
        DataSet main = FplServices.SvrEnclosure.authSearch.callLocal(TestEnv.handle(),
                DataRow.of("corp_no_", TestEnv.CORP, "obj_code_", "D1", "type_", Type.司机)).dataOut();
        // With corp_no_ given, authSearch returns the main image only, one row for the 驾驶证 object
        // type, and that row is b.jpg.
        assertEquals(1, main.size());
        assertTrue(main.locate("obj_type_", ObjType.驾驶证.ordinal()));
        assertEquals("b.jpg", main.getString("path_"));
        // A plain local search from CORP2 finds nothing for D1.
        assertTrue(FplServices.SvrEnclosure.search.callLocal(TestEnv.handle(TestEnv.CORP2, TestEnv.USER2),
                DataRow.of("obj_code_", "D1")).dataOut().eof());
    }

    @Test
    public void deleteMainThenPromoteReplacement() throws Exception {
        // Three paths in one call leave c.jpg, the last one, as main and a.jpg and b.jpg as
        // replacements. That is why deleting c.jpg and a.jpg below leaves no main image.
        append("a.jpg", "b.jpg", "c.jpg");
        DataSet ds = images();
        ds.locate("path_", "c.jpg");
        String uidC = ds.getString("UID_");
        ds.locate("path_", "a.jpg");
        String uidA = ds.getString("UID_");
        // UID_ takes a comma-separated list, so both attachments go in one call, and obj_code_
        // must name the object they belong to.
        assertTrue(FplServices.SvrEnclosure.delete.callLocal(TestEnv.handle(),
                DataRow.of("UID_", uidC + "," + uidA, "obj_code_", "D1")).isOk());
        // Only b.jpg is left, and it stays a replacement until modifyReplacement runs.
        assertEquals(1, images().size());
        // with no main image left, the newest replacement (or the one named by path_) is promoted
        FplServices.SvrEnclosure.modifyReplacement.callLocal(TestEnv.handle(),
                DataRow.of("obj_code_", "D1", "type_", Type.司机, "obj_type_", ObjType.驾驶证, "path_", ""));
        ds = images();
        assertEquals("b.jpg", ds.getString("path_"));
        assertEquals(Status.未删除.ordinal(), ds.getInt("status_"));
        // unknown attachment or another object's: refused
        ServiceSign sign = FplServices.SvrEnclosure.delete.callLocal(TestEnv.handle(),
                DataRow.of("UID_", ds.getString("UID_"), "obj_code_", "D2"));
        // The UID exists but belongs to D1, not D2, and the refusal uses the same "does not exist"
        // message as an unknown UID.
        assertFalse(sign.isOk());
        assertEquals("附件 " + ds.getString("UID_") + " 不存在", sign.message());
    }

    @Test
    public void chosenReplacementBecomesMain() throws Exception {
        append("a.jpg", "b.jpg");
        // a.jpg chosen (设为主图); choosing it again, now the main image, changes nothing
        for (int i = 0; i < 2; i++) {
            FplServices.SvrEnclosure.modifyReplacement.callLocal(TestEnv.handle(),
                    DataRow.of("obj_code_", "D1", "type_", Type.司机, "obj_type_", ObjType.驾驶证, "path_", "a.jpg"));
        }
        DataSet ds = images();
        ds.locate("path_", "a.jpg");
        assertEquals(Status.未删除.ordinal(), ds.getInt("status_"));
        ds.locate("path_", "b.jpg");
        // b.jpg, the main image after the append, ends up as the replacement.
        assertEquals(Status.替补.ordinal(), ds.getInt("status_"));
    }
}
