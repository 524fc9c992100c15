// Stand-in for the platform's document-number generator: TB prefix + yyMMdd + a daily serial per corp.
package site.obvoro.common.core;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class BuildTBNo {

    /**
     * A new number such as IM24060100001. The serial is kept in table s_tbno per corp, type and
     * day; LAST_INSERT_ID makes the increment and the read one step, so concurrent calls never
     * get the same number.
     */
    public static String CreateOfTB(IHandle handle, TBType tb) throws WorkingException {
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
        try {
            Connection conn = MysqlServer.getConnection(handle.getSession());
            try (PreparedStatement ps = conn.prepareStatement("insert into s_tbno (CorpNo_,TB_,Date_,MaxNo_) "
                    + "values (?,?,?,LAST_INSERT_ID(1)) on duplicate key update MaxNo_=LAST_INSERT_ID(MaxNo_+1)")) {
                ps.setString(1, handle.getCorpNo());
                ps.setString(2, tb.name());
                ps.setString(3, date);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("select LAST_INSERT_ID()");
                    ResultSet rs = ps.executeQuery()) {
                rs.next();
                return String.format("%s%s%05d", tb.name(), date, rs.getLong(1));
            }
        } catch (Exception e) {
            throw new WorkingException("单号生成失败：%s", e.getMessage());
        }
    }
}
