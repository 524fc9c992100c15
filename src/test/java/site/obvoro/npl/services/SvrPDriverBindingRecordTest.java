/*
 * Seeds three back-to-back binding records for car C01, edits the middle one through
 * modifyGroupHistory, then reads every record's date range back to see which neighbours moved.
 * Each test pairs modify(), which returns only the service message (expected empty on success),
 * with dates(), which renders the whole table in UID_ order.
 */
package site.obvoro.npl.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.mysql.MysqlQuery;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import site.obvoro.npl.FplServices;
import site.obvoro.npl.TestEnv;

/** The date cascade of a car's driver binding history: the record before and the one after follow when asked. */
public class SvrPDriverBindingRecordTest {

    @BeforeEach
    public void setUp() throws Exception {
        TestEnv.reset();
        // The rows form a chain: record 1 ends when record 2 begins, and record 2 ends when record
        // 3 begins. Record 3 has no unbinding date and is the current binding. The one argument
        // fills all three %1$s slots.
        TestEnv.sql("insert into p_driver_binding_record (UID_, corp_no_, car_no_, driver_no_, driver_user_code_, "
                + "binding_date_, unbinding_date_, binding_status_, current_binding_) values "
                + "(1, '%1$s', 'C01', 'D01', 'U01', '2026-01-01 08:00:00', '2026-02-01 08:00:00', 1, 0), "
                + "(2, '%1$s', 'C01', 'D02', 'U02', '2026-02-01 08:00:00', '2026-03-01 08:00:00', 1, 0), "
                + "(3, '%1$s', 'C01', 'D01', 'U01', '2026-03-01 08:00:00', null, 0, 1)", TestEnv.CORP);
    }

    private static String modify(boolean cascade, String binding, String unbinding) {
        // Always edits UID_ 2, the only record with a neighbour on both sides; the cascade flag
        // travels as changeBeforeAndAfterOne.
        return FplServices.SvrPDriverBindingRecord.modifyGroupHistory.callLocal(TestEnv.handle(), DataRow.of("UID_", "2",
                "binding_date_", binding, "unbinding_date_", unbinding, "changeBeforeAndAfterOne", cascade)).message();
    }

    private static String dates() {
        MysqlQuery query = new MysqlQuery(TestEnv.handle());
        query.add("select * from p_driver_binding_record order by UID_");
        query.openReadonly();
        StringBuilder sb = new StringBuilder();
        while (query.fetch()) {
            // Each row becomes binding~unbinding; the open record 3 renders as "2026-03-01
            // 08:00:00~;".
            sb.append(query.getString("binding_date_")).append('~').append(query.getString("unbinding_date_")).append(';');
        }
        return sb.toString();
    }

    @Test
    public void cascadeMovesTheNeighbours() {
        assertEquals("", modify(true, "2026-02-02 08:00:00", "2026-03-03 08:00:00"));
        // The cascade pulls record 1's unbinding to the new binding (02-02) and pushes record 3's
        // binding to the new unbinding (03-03).
        assertEquals("2026-01-01 08:00:00~2026-02-02 08:00:00;2026-02-02 08:00:00~2026-03-03 08:00:00;"
                + "2026-03-03 08:00:00~;", dates());
    }

    @Test
    public void withoutCascadeOnlyTheRecordChanges() {
        assertEquals("", modify(false, "2026-02-02 08:00:00", "2026-03-03 08:00:00"));
        // Without the cascade, records 1 and 3 keep 02-01 and 03-01, so record 2 now overlaps
        // record 3 and leaves a day's gap after record 1.
        assertEquals("2026-01-01 08:00:00~2026-02-01 08:00:00;2026-02-02 08:00:00~2026-03-03 08:00:00;"
                + "2026-03-01 08:00:00~;", dates());
    }

    @Test
    public void unbindingBeforeBindingIsRefused() {
        // An unbinding of 02-01 against a binding of 02-02 is refused, whether or not the cascade
        // is asked for.
        assertEquals("解绑时间不能早于绑定时间", modify(true, "2026-02-02 08:00:00", "2026-02-01 08:00:00"));
        // a cascade may not move the previous record's unbinding before its binding
        assertEquals("绑定时间不能早于上一条记录的绑定时间", modify(true, "2025-12-01 08:00:00", "2026-03-01 08:00:00"));
        // historyDownload without UID_ is refused with a message rather than an exception.
        assertEquals("唯一主键 不能为空", FplServices.SvrPDriverBindingRecord.historyDownload.callLocal(TestEnv.handle(),
                DataRow.of("car_no_", "C01", "driver_no_", "D01")).message());
        // UID_ 1 belongs to driver D01, so asking for it under D02 finds nothing.
        assertEquals("未查询到司机绑定记录", FplServices.SvrPDriverBindingRecord.historyDownload.callLocal(TestEnv.handle(),
                DataRow.of("car_no_", "C01", "driver_no_", "D02", "UID_", "1")).message());
    }
}
