// Stand-in for the product-data helpers: whether department access is limited per user.
package site.obvoro.common.pdm;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;

public class PdmTools {

    /**
     * Department accreditation is on for a corp once it has any UserAccredit row; users then see
     * only the departments granted to them there.
     */
    public static boolean enableUserAccredit(IHandle handle) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_ from %s", "UserAccredit");
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).build();
        query.setMaximum(1);
        query.openReadonly();
        return !query.eof();
    }
}
