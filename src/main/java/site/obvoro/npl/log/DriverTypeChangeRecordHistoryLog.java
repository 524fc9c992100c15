/*
 * Builds history text for an inserted, updated or deleted driver type change record and appends it
 * at HistoryLevel.Year1 under 司机管理. The optional plugin runs before the text is built. So it still
 * runs when an unsupported type throws afterwards. If the plugin throws, no history entry is
 * written.
 */
package site.obvoro.npl.log;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HistoryTypeEnum;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.LastModified;

import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.mis.other.HistoryType;
import site.obvoro.mis.other.SystemHistoryLog;

@LastModified(name = "赵强", date = "2023-12-06")
public class DriverTypeChangeRecordHistoryLog extends SystemHistoryLog {
    protected void execute(SqlQuery dsMaster, HistoryTypeEnum type, String entityName, StringBuffer masterContent, StringBuffer msgContent) {
        // dsMaster serves both as the handle and as the data set given to the plugin.
        DriverTypeChangeRecordHistoryLog_executeImpl plugin = (DriverTypeChangeRecordHistoryLog_executeImpl) Application.getBean(dsMaster, DriverTypeChangeRecordHistoryLog_executeImpl.class);
        if (plugin != null) {
            plugin.otherOpera(dsMaster, dsMaster, type);
        }

        String historyStr;
        // msgContent appears only in the UPDATE text; any other type value throws, leaving the
        // plugin call already done.
        switch (type) {
            case INSERT:
                historyStr = String.format("新增了 %s 新增内容=> %s；", entityName, masterContent.toString());
                break;
            case UPDATE:
                historyStr = String.format("更新了 %s 更新内容=> %s；更改了：%s", entityName, masterContent.toString(), msgContent.toString());
                break;
            case DELETE:
                historyStr = String.format("删除了 %s 删除内容=> %s；", entityName, masterContent.toString());
                break;
            default:
                throw new IncompatibleClassChangeError();
        }

        // Reached only for INSERT, UPDATE or DELETE, after the plugin call.
        HistoryLevel.Year1.append(dsMaster, HistoryType.司机管理, historyStr);
    }

    public interface DriverTypeChangeRecordHistoryLog_executeImpl {
        void otherOpera(IHandle handle, DataSet ds, HistoryTypeEnum type);
    }
}
