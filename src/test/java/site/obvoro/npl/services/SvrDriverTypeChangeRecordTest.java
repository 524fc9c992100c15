/*
 * Checks that SvrDriverInfoBase append and modify keep p_driver_type_change_record in step with a
 * driver's type_. It also checks that SvrDriverTypeChangeRecord finds periods by month, type and
 * name, and lets their times be edited and read back. records reads every period ordered by UID_,
 * and modify sends a one-row change through SvrDriverInfoBase.modify, throwing unless it succeeds.
 * Between calls, start times are rewritten by SQL to put the open period in the past or in the
 * future.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** Driver-type periods: written when a driver's type is set or changed, listed by month, times edited. */
public class SvrDriverTypeChangeRecordTest {
    private IHandle handle;

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        handle = TestEnv.handle();
    }

    private static DataSet records() {
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        // Ordering by UID_ fixes the row order that the index checks below use.
        query.add("select * from p_driver_type_change_record order by UID_");
        query.openReadonly();
        return query;
    }

    private void modify(String userCode, String field, Object value) throws Exception {
        DataSet dataIn = new DataSet();
        dataIn.append().setValue("driver_user_code_", userCode).setValue(field, value);
        FplServices.SvrDriverInfoBase.modify.callLocal(handle, dataIn).getDataOutElseThrow();
    }

    @Test
    public void newDriverAndTypeChangesWritePeriods() throws Exception {
        // Appending a driver with type_ 1 writes one open period of type 1 with no end time.
        DataSet driver = FplServices.SvrDriverInfoBase.append.callLocal(handle, DataRow.of("name_", "张三",
                "phone_num_", "13900000001", "type_", 1)).getDataOutElseThrow();
        String user = driver.getString("driver_user_code_");
        DataSet records = records();
        assertEquals(1, records.size());
        assertEquals(1, records.getInt("type_"));
        assertTrue(records.getString("end_time_").isEmpty());
        // another field changes: no new period
        modify(user, "name_", "张三丰");
        assertEquals(1, records().size());
        // the type changes: the open period ends, one of the new type starts
        TestEnv.sql("update p_driver_type_change_record set start_time_='2024-01-01'");
        modify(user, "type_", 0);
        records = records();
        assertEquals(2, records.size());
        // Index 0, the old period, now has an end time. Index 1 is the new type-0 period and is
        // still open.
        assertTrue(!records.records().get(0).getString("end_time_").isEmpty());
        assertEquals(0, records.records().get(1).getInt("type_"));
        assertTrue(records.records().get(1).getString("end_time_").isEmpty());
        // changed again while the period has not yet begun (same second): it takes the new type
        TestEnv.sql("update p_driver_type_change_record set start_time_='2099-01-01' where end_time_ is null");
        modify(user, "type_", 2);
        assertEquals(2, records().size());
        assertEquals(2, records().records().get(1).getInt("type_"));
    }

    @Test
    public void searchByMonthTypeAndNameThenEditTimes() throws Exception {
        TestEnv.sql("insert into p_driver_info (corp_no_, driver_no_, driver_user_code_, name_, phone_num_) values"
                + " ('%s', 'D1', 'U1', '张三', '13900000001'), ('%s', 'D2', 'U2', '李四', '13900000002')", TestEnv.CORP, TestEnv.CORP);
        // D1 is type 0 until midday on 2024-03-31 and type 1 from then on, still open. D2 is type
        // 0 from 2024-05-01 and still open.
        TestEnv.sql("insert into p_driver_type_change_record (corp_no_, driver_no_, driver_user_code_, type_, start_time_, end_time_)"
                + " values ('%s', 'D1', 'U1', 0, '2024-01-01', '2024-03-31 12:00:00'), ('%s', 'D1', 'U1', 1, '2024-03-31 12:00:00', null),"
                + " ('%s', 'D2', 'U2', 0, '2024-05-01', null)", TestEnv.CORP, TestEnv.CORP, TestEnv.CORP);
        // February overlaps only D1's first period. March overlaps both of D1's periods, because
        // the change falls inside that month.
        assertEquals(1, FplServices.SvrDriverTypeChangeRecord.search.callLocal(handle, DataRow.of("ym_", "2024-02"))
                .getDataOutElseThrow().size());
        assertEquals(2, FplServices.SvrDriverTypeChangeRecord.search.callLocal(handle, DataRow.of("ym_", "2024-03"))
                .getDataOutElseThrow().size());
        // June with type 0 keeps only D2's open period, since D1's open period is type 1.
        DataSet june = FplServices.SvrDriverTypeChangeRecord.search.callLocal(handle, DataRow.of("ym_", "2024-06", "type_", 0))
                .getDataOutElseThrow();
        assertEquals(1, june.size());
        assertEquals("李四", june.getString("name_"));
        // Name 张 without a month returns both of D1's periods.
        assertEquals(2, FplServices.SvrDriverTypeChangeRecord.search.callLocal(handle, DataRow.of("name_", "张"))
                .getDataOutElseThrow().size());
        // edit the times of a period
        String uid = june.getString("UID_");
        // Both times are replaced and then read back through download, whose row also carries the
        // driver's phone.
        FplServices.SvrDriverTypeChangeRecord.modify.callLocal(handle, DataRow.of("UID_", uid, "start_time_",
                "2024-04-01 00:00:00", "end_time_", "2024-07-01 00:00:00")).getDataOutElseThrow();
        DataSet row = FplServices.SvrDriverTypeChangeRecord.download.callLocal(handle, DataRow.of("UID_", uid)).getDataOutElseThrow();
        assertEquals("2024-04-01 00:00:00", row.getString("start_time_"));
        assertEquals("2024-07-01 00:00:00", row.getString("end_time_"));
        assertEquals("13900000002", row.getString("phone_num_"));
        // start_time_ is required. An unknown UID_ that has a start time gets 数据已不存在或已过期.
        assertEquals("起始时间 不能为空", FplServices.SvrDriverTypeChangeRecord.modify.callLocal(handle,
                DataRow.of("UID_", uid)).message());
        assertEquals("数据已不存在或已过期", FplServices.SvrDriverTypeChangeRecord.modify.callLocal(handle,
                DataRow.of("UID_", 999, "start_time_", "2024-04-01")).message());
        // another corp's record is not found
        assertTrue(FplServices.SvrDriverTypeChangeRecord.download.callLocal(TestEnv.handle(TestEnv.CORP2, TestEnv.USER2),
                DataRow.of("UID_", uid)).getDataOutElseThrow().eof());
    }
}
