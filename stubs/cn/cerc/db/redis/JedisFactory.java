// Stand-in for the framework's Redis access: pooled Jedis connections (redis.host, redis.port, redis.db).
package cn.cerc.db.redis;

import cn.cerc.db.core.ServerConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class JedisFactory {
    private static JedisPool pool;

    private static synchronized JedisPool pool() {
        if (pool == null) {
            JedisPoolConfig config = new JedisPoolConfig();
            config.setMaxTotal(64);
            config.setJmxEnabled(false);
            pool = new JedisPool(config, ServerConfig.getProperty("redis.host", "127.0.0.1"),
                    Integer.parseInt(ServerConfig.getProperty("redis.port", "6379")), 5000, null,
                    Integer.parseInt(ServerConfig.getProperty("redis.db", "0")));
        }
        return pool;
    }

    /** A pooled connection on the configured database; close() returns it to the pool. */
    public static Jedis getJedis() {
        return pool().getResource();
    }
}
