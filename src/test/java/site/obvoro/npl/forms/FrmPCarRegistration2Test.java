/*
 * Exercises the head–trailer and car–driver binding pages of FrmPCarRegistration, checking
 * redirects, page text and the binding tables written behind them. setUp writes one truck head,
 * two trailers, one plain car and two drivers straight into the tables. The tests chain page calls
 * in an order that matters, since each bind, switch or unbind changes what later pages list. html
 * returns page text, and rows opens a read-only query so assertions can read p_car_binding,
 * p_trailer_binding_record and p_driver_binding_record directly.
 */
package site.obvoro.npl.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.npl.TestEnv;

/** Head–trailer bindings, driver bindings with their history, cars with missing documents. */
public class FrmPCarRegistration2Test {

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        // 货车头 H, 挂车厢 T / T2, 普通车辆 C (vehicle_fabric_ ordinals 1, 2, 0)
        TestEnv.sql("insert into p_car_registration (corp_no_, car_no_, car_num_, vehicle_fabric_, fleet_num_, create_user_) "
                + "values ('%1$s', 'H01', '闽A10001', 1, '', ''), ('%1$s', 'T01', '闽A2001挂', 2, '', ''), "
                + "('%1$s', 'T02', '闽A2002挂', 2, '', ''), ('%1$s', 'C01', '闽A30001', 0, 'F1', '%2$s')",
                TestEnv.CORP, TestEnv.USER);
        // Both drivers share one status_ and each has a user code; the binding record later copies
        // that code.
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_, status_) "
                + "values ('%1$s', 'D01', 'U01', '王一', '13800000001', 2), ('%1$s', 'D02', 'U02', '王二', '13800000002', 2)",
                TestEnv.CORP);
    }

    private static String html(String path, String... params) throws Exception {
        return TestEnv.page(path, params).getContentAsString();
    }

    /**
     * Returns the opened query itself. Callers read fields of its first row directly or use size
     * for the row count.
     */
    private static DataSet rows(String sql) {
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        query.add(sql);
        query.openReadonly();
        return query;
    }

    /** The trailer candidates of a head, then the bind link. */
    @Test
    public void headTrailerAppend() throws Exception {
        // The append page of the head lists the trailers it can take, and T01's plate is among
        // them.
        assertTrue(html("FrmPCarRegistration.carHeadBodyBindingAppend?carNum=闽A10001").contains("闽A2001挂"));
        // The middle step writes the binding and then redirects to the head's binding list instead
        // of rendering a page.
        String location = TestEnv.page("FrmPCarRegistration.carHeadBodyBindingAppendMiddle?carNum=闽A10001&bindingNum=闽A2001挂")
                .getRedirectedUrl();
        assertTrue(location.startsWith("FrmPCarRegistration.carHeadBodyBinding?"), location);
        DataSet ds = rows("select * from p_car_binding");
        assertEquals(1, ds.size());
        assertEquals("闽A2001挂", ds.getString("binding_num_"));
        // The binding keeps both the trailer's plate and its car_no_, which is found from the
        // plate.
        assertEquals("T01", ds.getString("binding_no_"));
        assertTrue(ds.getBoolean("current_binding_"));
        // Binding also writes exactly one history row with action_ 0.
        assertEquals(1, rows("select * from p_trailer_binding_record where action_=0").size());
        // The success message appears on the list that the redirect points to.
        assertTrue(html("FrmPCarRegistration.carHeadBodyBinding?carNum=闽A10001").contains("新增成功"));
    }

    /** The list shows the current binding; the switch link ends it. */
    @Test
    public void headTrailerListAndSwitch() throws Exception {
        TestEnv.page("FrmPCarRegistration.carHeadBodyBindingAppendMiddle?carNum=闽A10001&bindingNum=闽A2001挂");
        String page = html("FrmPCarRegistration.carHeadBodyBinding?carNum=闽A10001");
        assertTrue(page.contains("闽A2001挂") && page.contains("<span>是</span>"), page);
        // The switch link carries the current state, currentBinding=true, and the update endpoint
        // turns it off.
        assertTrue(page.contains("currentBinding=true"));
        TestEnv.page("FrmPCarRegistration.carHeadBodyBindingUpdate?carNum=闽A10001&bindingNum=闽A2001挂&currentBinding=true");
        // The single binding row is no longer current after the update.
        assertFalse(rows("select * from p_car_binding").getBoolean("current_binding_"));
        page = html("FrmPCarRegistration.carHeadBodyBinding?carNum=闽A10001");
        assertTrue(page.contains("操作成功") && page.contains("<span>否</span>"), page);
    }

    /** The edit page offers the trailer picker; saving replaces the trailer. */
    @Test
    public void headTrailerModify() throws Exception {
        TestEnv.page("FrmPCarRegistration.carHeadBodyBindingAppendMiddle?carNum=闽A10001&bindingNum=闽A2001挂");
        // The edit page renders the trailer picker hook rather than a plain field.
        assertTrue(html("FrmPCarRegistration.carHeadBodyBindingModify?carNum=闽A10001&bindingNum=闽A2001挂")
                .contains("showCarBodyDialog"));
        // The picker posts the trailer's car_no_ together with its display name in
        // binding_no__name. The save replaces the trailer on the existing row, and the row count
        // stays at one.
        String location = TestEnv.page("FrmPCarRegistration.carHeadBodyBindingModify?carNum=闽A10001&bindingNum=闽A2001挂",
                "opera", "modify", "binding_no_", "T02", "binding_no__name", "闽A2002挂", "current_binding_", "1",
                "remark_", "换挂").getRedirectedUrl();
        // The redirect goes back to the edit page, keyed by the new plate, which then shows the
        // message.
        assertTrue(location.contains("bindingNum="), location);
        DataSet ds = rows("select * from p_car_binding");
        assertEquals(1, ds.size());
        assertEquals("闽A2002挂", ds.getString("binding_num_"));
        assertEquals("换挂", ds.getString("remark_"));
        assertTrue(html("FrmPCarRegistration.carHeadBodyBindingModify?carNum=闽A10001&bindingNum=闽A2002挂").contains("修改成功"));
    }

    /** Bind, switch off, bind another: each action is listed for the head and for the trailer. */
    @Test
    public void headTrailerHistory() throws Exception {
        TestEnv.page("FrmPCarRegistration.carHeadBodyBindingAppendMiddle?carNum=闽A10001&bindingNum=闽A2001挂");
        TestEnv.page("FrmPCarRegistration.carHeadBodyBindingUpdate?carNum=闽A10001&bindingNum=闽A2001挂&currentBinding=true");
        TestEnv.page("FrmPCarRegistration.carHeadBodyBindingAppendMiddle?carNum=闽A10001&bindingNum=闽A2002挂");
        String page = html("FrmPCarRegistration.carHeadBodyBindingHistory?carNum=闽A10001");
        // Bind T01, unbind it, then bind T02 gives the head three history rows. Splitting on the
        // row id prefix counts the table rows.
        assertEquals(3, page.split("<tr id=\"tr").length - 1, page);
        assertTrue(page.contains("闽A2002挂") && page.contains("解绑"));
        // The first trailer's own history has two rows: its bind and its unbind.
        assertEquals(2, html("FrmPCarRegistration.carHeadBodyBindingHistory?carNum=闽A2001挂").split("<tr id=\"tr").length - 1);
    }

    /** The add page saves a binding; the list shows the driver. */
    @Test
    public void driverBindingAppendAndList() throws Exception {
        // The driver append page offers the driver picker.
        assertTrue(html("FrmPCarRegistration.carDriverBindingAppend?carNo=C01").contains("showDriverInfoDialog"));
        // Posted with opera=append, the same page saves the binding and renders the message
        // directly.
        String page = html("FrmPCarRegistration.carDriverBindingAppend?carNo=C01", "opera", "append", "fleet_num_", "F1",
                "car_num_", "闽A30001", "driver_no_", "D01", "driver_no__name", "王一", "current_binding_", "1", "remark_", "");
        assertTrue(page.contains("新增成功"), page);
        DataSet ds = rows("select * from p_driver_binding_record");
        assertEquals("C01", ds.getString("car_no_"));
        // The record stores the driver's user code, looked up from driver_no_: D01 gives U01.
        assertEquals("U01", ds.getString("driver_user_code_"));
        assertTrue(ds.getBoolean("current_binding_"));
        page = html("FrmPCarRegistration.carDriverBinding?carNo=C01");
        assertTrue(page.contains("王一") && page.contains("13800000001"), page);
    }

    /** Setting 未绑定 on the edit page. */
    @Test
    public void driverBindingModify() throws Exception {
        // This append leaves out the fleet and the display name, and the save still stores the
        // binding.
        html("FrmPCarRegistration.carDriverBindingAppend?carNo=C01", "opera", "append", "car_num_", "闽A30001",
                "driver_no_", "D01", "current_binding_", "1");
        String url = "FrmPCarRegistration.carDriverBindingModify?carNo=C01&carNum=闽A30001&driverNo=D01";
        assertTrue(html(url).contains("王一"));
        // Posting binding_status_ 1 from the edit page redirects to that page again, and the
        // record is then no longer current.
        String location = TestEnv.page(url, "opera", "modify", "binding_status_", "1", "remark_", "离职").getRedirectedUrl();
        assertTrue(location.startsWith("FrmPCarRegistration.carDriverBindingModify?"), location);
        DataSet ds = rows("select * from p_driver_binding_record");
        assertEquals(1, ds.getInt("binding_status_"));
        assertFalse(ds.getBoolean("current_binding_"));
        // The unbinding stamps unbinding_date_, so the field is no longer empty.
        assertFalse(ds.getString("unbinding_date_").isEmpty());
        assertTrue(html(url).contains("修改成功"));
    }

    /** Two drivers one after the other; the first one's unbinding date is shown and corrected. */
    @Test
    public void driverBindingHistoryAndCorrection() throws Exception {
        TestEnv.sql("update our_info set IsGroup_=1 where CorpNo_='%s'", TestEnv.CORP);
        // Binds D01 and then D02 to the same car, so the history holds two records.
        for (String driver : new String[] { "D01", "D02" }) {
            html("FrmPCarRegistration.carDriverBindingAppend?carNo=C01", "opera", "append", "car_num_", "闽A30001",
                    "driver_no_", driver, "current_binding_", "1");
        }
        // Fixed times replace the real stamps so the page text can be matched. D01's unbinding
        // equals D02's binding, and the correction below keeps these two in step.
        TestEnv.sql("update p_driver_binding_record set binding_date_='2026-01-01 08:00:00', unbinding_date_="
                + "'2026-02-01 08:00:00' where driver_no_='D01'");
        TestEnv.sql("update p_driver_binding_record set binding_date_='2026-02-01 08:00:00' where driver_no_='D02'");
        String page = html("FrmPCarRegistration.carDriverBindingHistory?car_no_=C01");
        assertTrue(page.contains("王一") && page.contains("王二") && page.contains("2026-02-01 08:00:00"), page);
        String uid = rows("select UID_ from p_driver_binding_record where driver_no_='D01'").getString("UID_");
        String detail = "FrmPCarRegistration.carDriverBindingRecordDetail?UID_=" + uid + "&driverNo=D01&carNo=C01";
        // The history page builds its link with the parameters in another order and HTML-escapes
        // the & signs.
        assertTrue(page.contains("carDriverBindingRecordDetail?driverNo=D01&amp;carNo=C01&amp;UID_=" + uid), page);
        assertTrue(html(detail).contains("2026-02-01 08:00:00"));
        // With changeBeforeAndAfterOne=1, moving D01's unbinding time also moves the next record:
        // D02's binding becomes the same new time.
        TestEnv.page(detail, "opera", "submit", "UID_", uid, "binding_date_", "2026-01-01 08:00:00", "unbinding_date_", "2026-02-03 09:00:00",
                "changeBeforeAndAfterOne", "1");
        assertEquals("2026-02-03 09:00:00",
                rows("select binding_date_ from p_driver_binding_record where driver_no_='D02'").getString("binding_date_"));
        // Without parameters, the detail page shows the stored save message.
        assertTrue(html("FrmPCarRegistration.carDriverBindingRecordDetail").contains("保存成功"));
        // a missing key goes back to the history page of the same car
        String location = TestEnv.page("FrmPCarRegistration.carDriverBindingRecordDetail?UID_=&driverNo=&carNo=C01")
                .getRedirectedUrl();
        // An empty UID_ and driverNo redirect to the history of the car given in carNo.
        assertEquals("FrmPCarRegistration.carDriverBindingHistory?car_no_=C01", location);
        assertTrue(html(location).contains("司机编号不能为空"));
    }

    /** My car without a 道路运输证 image is listed with its 去补充 link. */
    @Test
    public void missAttachmentCar() throws Exception {
        String page = html("FrmPCarRegistration.missAttachmentCar");
        // C01 is the seeded car with a fleet and the test user as create_user_. The head H01 has
        // no creator and stays off the list, though no image is seeded for it either.
        assertTrue(page.contains("闽A30001") && page.contains("FrmPCarRegistration.wayLicense?carNum=闽A30001&carNo=C01"), page);
        assertFalse(page.contains("闽A10001"));
    }
}
