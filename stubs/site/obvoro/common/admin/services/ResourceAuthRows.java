// Stand-in helper of the admin centre's resource authorisations: one user's rows of an authorisation table.
package site.obvoro.common.admin.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;

final class ResourceAuthRows {

    private ResourceAuthRows() {
    }

    /** The rows of user_code_ in the caller's corp, of status status_ when given, ordered by keyField. */
    static DataSet list(IHandle handle, DataRow headIn, String table, String keyField) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        SqlWhere where = query.addWhere();
        where.eq("corp_no_", handle.getCorpNo()).eq("user_code_", headIn.getString("user_code_"));
        if (headIn.hasValue("status_"))
            where.eq("status_", headIn.getInt("status_"));
        where.build();
        query.add("order by %s", keyField);
        query.openReadonly();
        return query.setOk();
    }

    /**
     * Sets status_ of the head on user_code_'s authorisation of every keyField value of the rows (added
     * when missing); each of the optional fields is stored when a row gives it.
     */
    static DataSet batchSave(IHandle handle, DataSet dataIn, String table, String keyField, String... optional) {
        String userCode = dataIn.head().getString("user_code_");
        int status = dataIn.head().getInt("status_");
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("corp_no_", handle.getCorpNo()).eq("user_code_", userCode).build();
        query.open();
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn.records()) {
                String key = row.getString(keyField);
                if (key.isEmpty())
                    continue;
                if (query.locate(keyField, key)) {
                    query.edit();
                } else {
                    query.append();
                    query.setValue("corp_no_", handle.getCorpNo());
                    query.setValue("user_code_", userCode);
                    query.setValue(keyField, key);
                    query.setValue("create_user_", handle.getUserCode());
                    query.setValue("create_date_", new Datetime());
                }
                for (String field : optional) {
                    if (row.hasValue(field))
                        query.setValue(field, row.getString(field));
                }
                query.setValue("status_", status);
                query.setValue("update_user_", handle.getUserCode());
                query.setValue("update_date_", new Datetime());
                query.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }
}
