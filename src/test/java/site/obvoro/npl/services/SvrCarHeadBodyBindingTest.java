/*
 * Checks that SvrCarHeadBodyBinding keeps one current trailer per head, whichever plate is given
 * as car_num_. setUp registers head H01 with vehicle_fabric_ 1 and trailers T01 and T02 with 2.
 * append() always asks for a current binding; current() asserts that exactly one current row
 * exists for the head and returns its trailer.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.client.ServiceSign;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** One current trailer per head at a time, whichever side the binding is made from. */
public class SvrCarHeadBodyBindingTest {

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        TestEnv.sql("insert into p_car_registration (corp_no_, car_no_, car_num_, vehicle_fabric_) values "
                + "('%1$s', 'H01', '闽A10001', 1), ('%1$s', 'T01', '闽A2001挂', 2), ('%1$s', 'T02', '闽A2002挂', 2)",
                TestEnv.CORP);
    }

    private static ServiceSign append(String carNum, String bindingNum) {
        return FplServices.SvrCarHeadBodyBinding.append.callLocal(TestEnv.handle(),
                DataRow.of("car_num_", carNum, "binding_num_", bindingNum, "current_binding_", true));
    }

    /**
     * It asserts rather than merely returns, so every call also fails the test if the head has
     * zero or several current rows.
     */
    private static String current() {
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        query.add("select binding_num_ from p_car_binding where car_num_='闽A10001' and current_binding_=1");
        query.openReadonly();
        assertEquals(1, query.size());
        return query.getString("binding_num_");
    }

    @Test
    public void newCurrentBindingEndsThePreviousOne() {
        assertTrue(append("闽A10001", "闽A2001挂").isOk());
        // from the trailer's side: the head is still stored as car_num_
        assertTrue(append("闽A2002挂", "闽A10001").isOk());
        // The second append, given from the trailer's side, ended the first current binding.
        assertEquals("闽A2002挂", current());
        // switching the first one on again ends the second
        assertTrue(FplServices.SvrCarHeadBodyBinding.modify.callLocal(TestEnv.handle(),
                DataRow.of("car_num_", "闽A10001", "binding_num_", "闽A2001挂", "current_binding_", true)).isOk());
        // modify on the first pair made T01 current again, which ended T02's binding.
        assertEquals("闽A2001挂", current());
        // T02 has two log records, and the first row read carries action_ 1.
        DataSet records = FplServices.SvrCarHeadBodyBinding.searchRecord.callLocal(TestEnv.handle(),
                DataRow.of("car_num_", "闽A2002挂")).dataOut();
        assertEquals(2, records.size());
        assertEquals(1, records.getInt("action_"));
    }

    @Test
    public void refusesASecondBindingOfThePairAndUnknownCars() {
        append("闽A10001", "闽A2001挂");
        // The pair is matched in either order, so binding the same two cars from the trailer's
        // side is refused.
        assertEquals("车辆 闽A10001 与 闽A2001挂 已有绑定记录", append("闽A2001挂", "闽A10001").message());
        // A plate with no registration is refused by name before any binding is written.
        assertEquals("未查询到车辆 闽X99999 的信息", append("闽A10001", "闽X99999").message());
    }
}
