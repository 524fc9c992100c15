// Stand-in for the framework's entity base: write hooks, history logger and post() of a loaded entity.
package cn.cerc.mis.ado;

import cn.cerc.db.core.HistoryLoggerImpl;
import cn.cerc.db.core.IHandle;

/**
 * Mapping rules: see cn.cerc.db.core.EntityMeta (table from @Table, column = Java field name). Fields declared
 * here are not columns.
 */
public class CustomEntity {
    /** The EntityOne/EntityMany that loaded or inserted this entity (null for a new one). */
    transient EntityHome<?> home;

    /** Called right before this entity is inserted. */
    public void onInsertPost(IHandle handle) {
    }

    /** Called right before this entity is updated. */
    public void onUpdatePost(IHandle handle) {
    }

    /** The logger told about every insert and update of this entity; null = none. */
    public HistoryLoggerImpl getHistoryLogger() {
        return null;
    }

    /** Saves this entity back to its row (an UPDATE); it must come from an EntityOne/EntityMany. */
    public void post() {
        if (home == null)
            throw new IllegalStateException(getClass().getSimpleName() + " was not loaded by EntityOne/EntityMany: post() is not possible");
        home.save(this);
    }
}
