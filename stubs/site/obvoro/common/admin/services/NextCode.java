// Stand-in for the other servers' code numbering: the next serial of codes "prefix + N digits" in a table.
package site.obvoro.common.admin.services;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import site.obvoro.common.core.WorkingException;

/**
 * Shared by the stand-in services that number new records (users, object types, categories, car
 * types, positions).
 */
public class NextCode {

    /**
     * The highest serial among the codes of the table that are prefix followed by exactly digits
     * digits; 0 when there is none. corpField null = every corp.
     */
    public static int maxSerial(IHandle handle, String table, String corpField, String corpNo, String codeField,
            String prefix, int digits) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select max(%s) as MaxCode_ from %s", codeField, table);
        query.add("where %s regexp %s", codeField, SqlWhere.literal("^" + prefix + "[0-9]{" + digits + "}$"));
        if (corpField != null)
            query.add("and %s=%s", corpField, SqlWhere.literal(corpNo));
        query.openReadonly();
        String max = query.getString("MaxCode_");
        if (max.isEmpty())
            return 0;
        return Utils.strToIntDef(max.substring(prefix.length()), 0);
    }

    /** prefix + the serial, zero-padded to digits digits; fails when the serial no longer fits. */
    public static String format(String prefix, int serial, int digits) throws WorkingException {
        String text = String.valueOf(serial);
        if (text.length() > digits)
            throw new WorkingException("编号 %s 已用完，无法生成新编号", prefix);
        return prefix + "0".repeat(digits - text.length()) + text;
    }

    /** The next code of the table: prefix + (highest serial + 1). */
    public static String next(IHandle handle, String table, String corpField, String corpNo, String codeField,
            String prefix, int digits) throws WorkingException {
        return format(prefix, maxSerial(handle, table, corpField, corpNo, codeField, prefix, digits) + 1, digits);
    }
}
