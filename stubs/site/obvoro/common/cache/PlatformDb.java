// Stand-in helper of the platform caches: reads the platform tables on one shared connection.
package site.obvoro.common.cache;

import cn.cerc.db.core.Session;
import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * The caches are static (no handle), so they keep one session of their own. Every call reads the
 * table again, so a change to our_info or s_userinfo is seen by the next call.
 */
final class PlatformDb {

    interface RowMapper<T> {
        T map(ResultSet rs) throws Exception;
    }

    private static Session session;

    private PlatformDb() {
    }

    static synchronized <T> List<T> query(String sql, RowMapper<T> mapper, Object... params) {
        try {
            try (PreparedStatement ps = connection().prepareStatement(sql)) {
                for (int i = 0; i < params.length; i++)
                    ps.setObject(i + 1, params[i]);
                List<T> items = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next())
                        items.add(mapper.map(rs));
                }
                return items;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static Connection connection() throws Exception {
        if (session != null) {
            Object conn = session.getProperty(Session.CONNECTION);
            if (conn instanceof Connection c && c.isValid(2))
                return c;
            session.close();
        }
        session = new Session("", "", "");
        return MysqlServer.getConnection(session);
    }
}
