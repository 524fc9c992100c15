// Stand-in for the platform's form base: the framework form plus the form id and the corp's industry.
package site.obvoro.common.ui;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.util.ClassUtils;

import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.AbstractForm;

public abstract class CustomForm extends AbstractForm {

    /** The form id: its class name, e.g. "FrmCorpDriver". */
    public String getId() {
        return ClassUtils.getUserClass(getClass()).getSimpleName();
    }

    /** The industry code of the current corp (our_info.Industry_), "" when none. */
    public String getIndustry() {
        Connection conn = MysqlServer.getConnection(getSession());
        try (PreparedStatement ps = conn.prepareStatement("select Industry_ from our_info where CorpNo_=?")) {
            ps.setString(1, getCorpNo());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String value = rs.getString(1);
                    return value == null ? "" : value;
                }
                return "";
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
