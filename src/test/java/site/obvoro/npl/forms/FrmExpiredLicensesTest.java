/*
 * Checks the expiring-licence page in its two tabs, cars and drivers, against one car and one
 * driver dated fifteen days ahead and one of each far in the future. The tab comes from the
 * request, or, when none is given, from what the last visited list page stored. Each tab keeps its
 * own licence-type filter.
 */
package site.obvoro.npl.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.Datetime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.npl.TestEnv;

/** The page both list pages link to: licences expiring next month, tab 0 cars, tab 1 drivers. */
public class FrmExpiredLicensesTest {

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        // Fifteen days ahead falls inside the window the page reports, while the far-future rows
        // serve as controls that must stay out.
        Datetime soon = new Datetime().inc(Datetime.DateType.Day, 15);
        // Only C1 has a near date, its mandatory scrap date. C2 must never appear.
        TestEnv.sql("insert into p_car_registration (corp_no_, car_no_, car_num_, status_, date_of_issue_, mandatory_scrap_date_)"
                + " values ('%s', 'C1', '粤A12345', 2, '2015-01-01', '%s'), ('%s', 'C2', '粤B54321', 2, '2015-01-01', '2099-01-01')",
                TestEnv.CORP, soon, TestEnv.CORP);
        // For the first driver the near date is end_time_, while the licence end is far off, so
        // that driver is listed under the ID-card type.
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_, status_, end_time_,"
                + " license_end_time_) values ('%s', 'D1', 'U1', '张三', '13900000001', 2, '%s', '2099-01-01'),"
                + " ('%s', 'D2', 'U2', '李四', '13900000002', 2, '2099-01-01', '2099-01-01')", TestEnv.CORP, soon, TestEnv.CORP);
    }

    @Test
    public void carsFromTheCarListAndDriversFromTheDriverList() throws Exception {
        // the car list links with tab=0
        String page = TestEnv.page("FrmExpiredLicenses?tab=0").getContentAsString();
        // The car tab must list the near car with its licence label, and it must exclude both the
        // far car and any driver.
        assertTrue(page.contains("粤A12345") && page.contains("行驶证") && !page.contains("粤B54321") && !page.contains("张三"));
        // Filtering the car tab by licence type 2 drops C1, because its near date is not of that
        // type.
        assertFalse(TestEnv.page("FrmExpiredLicenses", "tab", "0", "car_license_type_", "2", "submit", "search")
                .getContentAsString().contains("粤A12345"));
        // the driver list remembers tab 1 for this page; the cars' licence type (2 道路运输证) stays with the cars
        TestEnv.page("FrmCorpDriver");
        // No tab is passed, so the page falls back to tab 1, which the FrmCorpDriver visit stored.
        page = TestEnv.page("FrmExpiredLicenses").getContentAsString();
        // The driver row links to the driver edit page by phone number.
        assertTrue(page.contains("张三") && page.contains("身份证") && !page.contains("李四") && !page.contains("粤A12345")
                && page.contains("FrmCorpDriver.modify?phoneNum=13900000001"));
        // Type 3 excludes the driver, while type 1 with part of the phone number keeps the driver
        // listed.
        assertFalse(TestEnv.page("FrmExpiredLicenses", "tab", "1", "driver_license_type_", "3", "submit", "search")
                .getContentAsString().contains("张三"));
        assertTrue(TestEnv.page("FrmExpiredLicenses", "tab", "1", "driver_license_type_", "1", "SearchText_", "1390000000",
                "submit", "search").getContentAsString().contains("张三"));
    }
}
