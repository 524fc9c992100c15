/*
 * Turns an insert, update or delete of a driver binding record into history text and stores it at
 * HistoryLevel.Year1 under 车辆管理. It then hands the change to an optional plugin. Because the text
 * is appended first, the plugin runs only after the log entry exists.
 */
package site.obvoro.npl.log;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HistoryTypeEnum;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;
import cn.cerc.mis.core.Application;

import site.obvoro.mis.other.HistoryLevel;
import site.obvoro.mis.other.HistoryType;
import site.obvoro.mis.other.SystemHistoryLog;

public class DriverBindingRecordHistoryLog extends SystemHistoryLog {
    protected void execute(SqlQuery dsMaster, HistoryTypeEnum type, String entityName, StringBuffer masterContent, StringBuffer msgContent) {
        String historyStr;
        // Only the UPDATE text includes msgContent; any other type value throws before anything is
        // logged.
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

        HistoryLevel.Year1.append(dsMaster, HistoryType.车辆管理, historyStr);

        // The null check lets logging work without a plugin; dsMaster is passed both as the handle
        // and as the data set.
        DriverBindingRecordHistoryLog_executeImpl plugin = (DriverBindingRecordHistoryLog_executeImpl) Application.getBean(dsMaster, DriverBindingRecordHistoryLog_executeImpl.class);
        if (plugin != null) {
            plugin.otherOpera(dsMaster, dsMaster, type);
        }
    }

    public interface DriverBindingRecordHistoryLog_executeImpl {
        void otherOpera(IHandle handle, DataSet ds, HistoryTypeEnum type);
    }
}
