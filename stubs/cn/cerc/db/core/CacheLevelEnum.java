// Stand-in for the framework's entity cache level: whether rows found by an entity key may be kept in Redis.
package cn.cerc.db.core;

public enum CacheLevelEnum {
    Disabled, Redis;
}
