// Stand-in for the framework's database kinds (only MySQL/MariaDB is used).
package cn.cerc.db.core;

public enum SqlServerType {
    Mysql;
}
