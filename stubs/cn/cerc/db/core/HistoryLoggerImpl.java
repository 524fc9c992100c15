// Stand-in for the framework's entity history logger: told about every insert, update and delete of an entity.
package cn.cerc.db.core;

import cn.cerc.mis.ado.CustomEntity;

public interface HistoryLoggerImpl {

    /**
     * Called after an entity row was written through the session of handle.
     * type: INSERT, UPDATE or DELETE; entity: the entity as written (as deleted for DELETE);
     * before: the column values as they were loaded before the write (an empty row for INSERT).
     */
    void execute(IHandle handle, CustomEntity entity, HistoryTypeEnum type, DataRow before);
}
