// Stand-in for the framework's kind of entity change handed to a history logger.
package cn.cerc.db.core;

public enum HistoryTypeEnum {
    INSERT, UPDATE, DELETE;
}
