// Stand-in for the admin centre's view of a caller: the corp of the calling user (table s_userinfo).
package site.obvoro.common.admin.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

/**
 * A call to the centre runs as the centre's corp with the caller's user code; the caller's corp is
 * the corp of that user.
 */
public class CallerCorp {

    /** The corp of the session's user; the session's own corp when the user is unknown. */
    public static String of(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_ from s_userinfo");
        query.addWhere().eq("Code_", handle.getUserCode()).build();
        query.openReadonly();
        return query.eof() ? handle.getCorpNo() : query.getString("CorpNo_");
    }
}
