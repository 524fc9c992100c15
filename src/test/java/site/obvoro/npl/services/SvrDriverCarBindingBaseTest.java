/*
 * Checks SvrDriverCarBindingBase's search, append and modify against rows written directly into
 * p_car_registration, p_driver_binding_record and p_driver_info. The first test seeds bindings by
 * SQL and filters search by driver user code, by the current flag and by plate number. The second
 * builds bindings only through append and modify and reads them back through search. Each test
 * starts with TestEnv.reset, and its size checks assume only the rows it inserts.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import org.junit.jupiter.api.Test;

import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** Driver–car binding records as the driver, car and list pages ask for them. */
public class SvrDriverCarBindingBaseTest {

    @Test
    public void searchByPlateAndCurrentBinding() throws Exception {
        TestEnv.reset();
        // %1$s reuses the single corp argument in every tuple, so the one TestEnv.CORP fills
        // corp_no_ for both cars.
        TestEnv.sql("insert into p_car_registration (corp_no_, car_no_, car_num_) values ('%1$s', 'C1', '闽A12345'), "
                + "('%1$s', 'C2', '闽A12346')", TestEnv.CORP);
        // U1 gets two bindings: C1, ended and not current, and C2, current. C1 also has a current
        // binding to D2. Only the non-current row carries binding_status_ 1.
        TestEnv.sql("insert into p_driver_binding_record (corp_no_, car_no_, driver_no_, driver_user_code_, binding_date_, "
                + "binding_status_, current_binding_) values ('%1$s', 'C1', 'D1', 'U1', '2026-01-01', 1, 0), "
                + "('%1$s', 'C2', 'D1', 'U1', '2026-02-01', 0, 1), ('%1$s', 'C1', 'D2', 'U2', '2026-03-01', 0, 1)",
                TestEnv.CORP);
        // Searching by driver_user_code_ U1 returns both of U1's bindings, with plate numbers
        // joined in from the car registration. The row ds reads from carries C2's plate.
        DataSet ds = FplServices.SvrDriverCarBindingBase.search.callLocal(TestEnv.handle(),
                DataRow.of("driver_user_code_", "U1")).dataOut();
        assertEquals(2, ds.size());
        assertEquals("闽A12346", ds.getString("car_num_"));
        // Adding current_binding_ true narrows U1's two rows to the single current one, C2.
        ds = FplServices.SvrDriverCarBindingBase.search.callLocal(TestEnv.handle(),
                DataRow.of("driver_user_code_", "U1", "current_binding_", true)).dataOut();
        assertEquals(1, ds.size());
        assertEquals("C2", ds.getString("car_no_"));
        // The plate is resolved through p_car_registration to C1, which has bindings with both D1
        // and D2. The row read first belongs to D2.
        ds = FplServices.SvrDriverCarBindingBase.search.callLocal(TestEnv.handle(), DataRow.of("car_num_", "闽A12345"))
                .dataOut();
        assertEquals("D2", ds.getString("driver_no_"));
        assertEquals(2, ds.size());
    }

    /** A new current binding ends the current ones of that car and of that driver (未绑定, with an unbinding date). */
    @Test
    public void oneCurrentBindingPerCarAndDriver() throws Exception {
        TestEnv.reset();
        TestEnv.sql("insert into p_car_registration (corp_no_, car_no_, car_num_) values ('%1$s', 'C1', '闽A12345'), "
                + "('%1$s', 'C2', '闽A12346')", TestEnv.CORP);
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_) values ('%1$s', 'D1', 'U1'), "
                + "('%1$s', 'D2', 'U2')", TestEnv.CORP);
        // Each pair is (plate, driver). D1 takes C1, then C2, and then D2 takes C2, so each append
        // has an earlier current binding sharing its driver or its car.
        String[][] binds = { { "闽A12345", "D1" }, { "闽A12346", "D1" }, { "闽A12346", "D2" } };
        for (String[] bind : binds) {
            assertTrue(FplServices.SvrDriverCarBindingBase.append.callLocal(TestEnv.handle(),
                    DataRow.of("car_num_", bind[0], "driver_no_", bind[1], "current_binding_", true)).isOk());
        }
        // After the three appends only D2–C2 is current. The second append ended D1–C1 (same
        // driver), and the third ended D1–C2 (same car).
        DataSet ds = FplServices.SvrDriverCarBindingBase.search.callLocal(TestEnv.handle(), DataRow.of("current_binding_", true))
                .dataOut();
        assertEquals(1, ds.size());
        assertEquals("D2", ds.getString("driver_no_"));
        // The two ended bindings are the rows with binding_status_ 1, and the row read carries an
        // unbinding date that is not empty.
        ds = FplServices.SvrDriverCarBindingBase.search.callLocal(TestEnv.handle(), DataRow.of("binding_status_", 1)).dataOut();
        assertEquals(2, ds.size());
        assertFalse(ds.getString("unbinding_date_").isEmpty());
        // switching D1's binding of C2 on again through modify ends D2's
        ds.locate("car_no_", "C2");
        // Only UID_, status 0 and the current flag are sent. The UID_ is D1–C2's, because locate
        // put ds on the ended row for car C2, and that row belongs to D1.
        assertTrue(FplServices.SvrDriverCarBindingBase.modify.callLocal(TestEnv.handle(), DataRow.of("UID_",
                ds.getString("UID_"), "binding_status_", 0, "current_binding_", true)).isOk());
        // Now D1–C2 is the only current row, and its unbinding date is empty again. Reviving a
        // binding therefore clears the date that ending it had set.
        ds = FplServices.SvrDriverCarBindingBase.search.callLocal(TestEnv.handle(), DataRow.of("current_binding_", true))
                .dataOut();
        assertEquals(1, ds.size());
        assertEquals("D1", ds.getString("driver_no_"));
        assertTrue(ds.getString("unbinding_date_").isEmpty());
    }
}
