// Stand-in for the framework's MySQL query: a SqlQuery run on the handle's session connection.
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlQuery;

public class MysqlQuery extends SqlQuery {

    public MysqlQuery(IHandle handle) {
        super(handle);
    }

    @Override
    public MysqlQuery open() {
        super.open();
        return this;
    }

    @Override
    public MysqlQuery openReadonly() {
        super.openReadonly();
        return this;
    }
}
