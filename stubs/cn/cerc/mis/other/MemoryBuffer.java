// Stand-in for the framework's per-key buffer: a Redis hash "buff:<type>:<parts joined by '.'>", written through, kept 1 day.
package cn.cerc.mis.other;

import cn.cerc.db.redis.JedisFactory;
import redis.clients.jedis.Jedis;

public class MemoryBuffer implements AutoCloseable {
    private static final int TTL = 24 * 3600;
    private final String key;
    private boolean closed;

    public MemoryBuffer(Enum<?> type, String... parts) {
        this.key = buildKey(type, parts);
    }

    /** The Redis key of a buffer. */
    public static String buildKey(Enum<?> type, String... parts) {
        return "buff:" + type.name() + ":" + String.join(".", parts);
    }

    /** Removes the stored record of that key. */
    public static void delete(Enum<?> type, String... parts) {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(buildKey(type, parts));
        }
    }

    /** A Redis key for an object cached by its owner class, used with Jedis directly. */
    public static String buildObjectKey(Class<?> owner, String prefix, int version) {
        return String.format("obj:%s:%s:%d", owner.getName(), prefix, version);
    }

    public String getKey() {
        return key;
    }

    /** Stores a value as text (enums as their ordinal, null as ""). */
    public void setValue(String name, Object value) {
        String text;
        if (value == null)
            text = "";
        else if (value instanceof Enum<?> item)
            text = String.valueOf(item.ordinal());
        else
            text = value.toString();
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.hset(key, name, text);
            jedis.expire(key, TTL);
        }
    }

    /** The stored text, "" when absent. */
    public String getString(String name) {
        String value;
        try (Jedis jedis = JedisFactory.getJedis()) {
            value = jedis.hget(key, name);
        }
        return value == null ? "" : value;
    }

    /** True when a non-empty value is stored. */
    public boolean hasValue(String name) {
        return !getString(name).isEmpty();
    }

    /** Removes every value of this buffer. */
    public void clear() {
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.del(key);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** Values are already stored on setValue; closing twice is harmless. */
    @Override
    public void close() {
        closed = true;
    }
}
