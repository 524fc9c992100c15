/*
 * Seeds one car in fleet F2 and a driver whose dept_code_ and matching p_hr staff row are both in
 * F1, linked through hr_code_ P001. It then checks that updateStaffBind, given the car's plate and
 * the driver's user code, moves both dept_code_ and the staff DeptCode_ to F2.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;

import org.junit.jupiter.api.Test;

import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** After a car changes fleet, its bound driver and the driver's staff record follow it. */
public class SvrDriverCarBindingTest {

    @Test
    public void updateStaffBindMovesDriverAndStaff() throws Exception {
        TestEnv.reset();
        TestEnv.sql("insert into p_car_registration (corp_no_, car_no_, car_num_, fleet_num_) values ('%s', 'C01', '闽A30001', 'F2')",
                TestEnv.CORP);
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, hr_code_, dept_code_) values "
                + "('%s', 'D01', 'U01', 'P001', 'F1')", TestEnv.CORP);
        // p_hr uses CorpNo_, Code_ and DeptCode_ columns rather than the snake_case of the driver
        // tables. The query below joins the two through hr_code_ = Code_.
        TestEnv.sql("insert into p_hr (CorpNo_, Code_, DeptCode_) values ('%s', 'P001', 'F1')", TestEnv.CORP);
        assertTrue(FplServices.SvrDriverCarBinding.updateStaffBind.callLocal(TestEnv.handle(),
                DataRow.of("car_num_", "闽A30001", "driver_user_code_", "U01")).isOk());
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        // The join has no corp filter and reads the first row, so it relies on the single driver
        // and single staff row inserted here.
        query.add("select d.dept_code_, h.DeptCode_ from p_driver_info d join p_hr h on h.Code_=d.hr_code_");
        query.openReadonly();
        assertEquals("F2", query.getString("dept_code_"));
        assertEquals("F2", query.getString("DeptCode_"));
    }
}
