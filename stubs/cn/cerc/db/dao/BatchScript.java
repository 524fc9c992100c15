// Stand-in for the framework's batch of SQL statements, sent together in one exec().
package cn.cerc.db.dao;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlServer;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class BatchScript {
    private final IHandle handle;
    private final List<String> statements = new ArrayList<>();
    private final StringBuilder current = new StringBuilder();

    public BatchScript(IHandle handle) {
        this.handle = handle;
    }

    public BatchScript add(String text) {
        if (current.length() > 0)
            current.append(" ");
        current.append(text);
        return this;
    }

    public BatchScript add(String format, Object... args) {
        return add(String.format(format, args));
    }

    /** Ends the current statement. */
    public BatchScript addSemicolon() {
        if (current.length() > 0) {
            statements.add(current.toString());
            current.setLength(0);
        }
        return this;
    }

    /** Sends every statement as one JDBC batch on the handle's connection. */
    public void exec() {
        addSemicolon();
        if (statements.isEmpty())
            return;
        try (Statement st = MysqlServer.getConnection(handle).createStatement()) {
            for (String s : statements)
                st.addBatch(s);
            st.executeBatch();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage() + "\nSQL: " + String.join(";\n", statements), e);
        } finally {
            statements.clear();
        }
    }
}
