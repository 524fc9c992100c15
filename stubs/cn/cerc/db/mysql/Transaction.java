// Stand-in for the framework's database transaction on the handle's session connection (nested ones join the outer one).
package cn.cerc.db.mysql;

import cn.cerc.db.core.IHandle;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The outermost Transaction of a session turns autocommit off; commit() commits, close() without commit()
 * rolls back; both turn autocommit on again. A Transaction opened while another is open on the same
 * session joins it: its commit() and close() do nothing.
 */
public class Transaction implements AutoCloseable {
    private final IHandle handle;
    private final Connection conn;
    private final boolean outer;
    private boolean finished;

    public Transaction(IHandle handle) {
        this.handle = handle;
        this.conn = MysqlServer.getConnection(handle);
        try {
            this.outer = conn.getAutoCommit();
            if (outer)
                conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public void commit() {
        if (!outer || finished)
            return;
        try {
            conn.commit();
            finished = true;
            conn.setAutoCommit(true);
            MysqlServer.transactionEnded(handle);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        if (!outer || finished)
            return;
        finished = true;
        try {
            conn.rollback();
            conn.setAutoCommit(true);
            MysqlServer.transactionEnded(handle);
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
