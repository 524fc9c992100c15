// Stand-in for the platform's history retention levels: append writes one row to table s_history.
package site.obvoro.mis.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

public enum HistoryLevel {
    /** kept one year */
    Year1,
    /** kept for ever */
    Forever;

    /** Writes a history row for the handle's corp. */
    public void append(IHandle handle, HistoryType type, String msg) {
        append(handle, handle.getCorpNo(), type, msg);
    }

    /** Writes a history row for the given corp, on the handle's connection (inside its transaction). */
    public void append(IHandle handle, String corpNo, HistoryType type, String msg) {
        ISession session = handle.getSession();
        try {
            Connection conn = MysqlServer.getConnection(session);
            try (PreparedStatement ps = conn.prepareStatement("insert into s_history "
                    + "(CorpNo_,Level_,Type_,Log_,AppUser_,AppName_,AppDate_) values (?,?,?,?,?,?,?)")) {
                ps.setString(1, corpNo);
                ps.setInt(2, ordinal());
                ps.setInt(3, type.ordinal());
                ps.setString(4, msg);
                ps.setString(5, session.getUserCode());
                ps.setString(6, session.getUserName());
                ps.setTimestamp(7, new Timestamp(System.currentTimeMillis() / 1000 * 1000));
                ps.executeUpdate();
            }
        } catch (Exception e) {
            throw new RuntimeException("写入历史记录失败：" + e.getMessage(), e);
        }
    }
}
