// Stand-in for the fleet platform's entity history logger: records changed @History fields under a history type.
package site.obvoro.common.fpl.sync.entity;

import site.obvoro.mis.other.HistoryType;
import site.obvoro.mis.other.SystemHistoryLog;

public class EntityHistoryLog extends SystemHistoryLog {

    public EntityHistoryLog(HistoryType historyType) {
        super(historyType);
    }
}
