/*
 * Checks SvrCarHeadBodyBindingBase.search and the FrmPCarRegistration page against three
 * p_car_binding rows seeded before each test. Head H1 in CORP has trailer T1 current and T2 not;
 * head H2 in CORP2 has one current trailer.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** The trailers bound to heads, as the cars list reads them. */
public class SvrCarHeadBodyBindingBaseTest {

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        // The CORP2 row is there so the counts show that search stays within the caller's corp.
        TestEnv.sql("insert into p_car_binding (corp_no_, car_num_, car_no_, binding_num_, binding_no_, current_binding_)"
                + " values ('%s', '闽A12345', 'H1', '闽A0001挂', 'T1', 1), ('%s', '闽A12345', 'H1', '闽A0002挂', 'T2', 0),"
                + " ('%s', '闽A54321', 'H2', '闽A0003挂', 'T3', 1)", TestEnv.CORP, TestEnv.CORP, TestEnv.CORP2);
    }

    @Test
    public void currentBindingsOfTheCorp() throws Exception {
        // current_binding_ true keeps only T1. With no filter both CORP rows come back, and the
        // CORP2 row never does.
        DataSet ds = FplServices.SvrCarHeadBodyBindingBase.search
                .callLocal(TestEnv.handle(), DataRow.of("current_binding_", true)).getDataOutElseThrow();
        assertEquals(1, ds.size());
        assertEquals("闽A0001挂", ds.getString("binding_num_"));
        ds = FplServices.SvrCarHeadBodyBindingBase.search.callLocal(TestEnv.handle(), new DataRow()).getDataOutElseThrow();
        assertEquals(2, ds.size());
    }

    @Test
    public void listShowsTheCurrentTrailerOfAHead() throws Exception {
        // A registration row for H1 is needed for the list to show the head at all.
        TestEnv.sql("insert into p_car_registration (corp_no_, car_no_, car_num_, vehicle_fabric_, status_, affiliated_type_,"
                + " approved_load_, sort_, load_status_, trans_lic_years_, car_type_) values ('%s', 'H1', '闽A12345', 1, 2, 2, 40,"
                + " 0, 0, 4, '')", TestEnv.CORP);
        String html = TestEnv.page("FrmPCarRegistration").getContentAsString();
        // The current trailer must appear as a cell's whole text, and the non-current one must not
        // appear anywhere in the page.
        assertTrue(html.contains(">闽A0001挂<") && !html.contains("闽A0002挂"));
    }
}
