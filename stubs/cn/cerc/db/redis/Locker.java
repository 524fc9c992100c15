// Stand-in for the framework's Redis lock (SET NX PX); released on close(), message() says who holds it.
package cn.cerc.db.redis;

import cn.cerc.db.core.Datetime;

import java.util.Collections;
import java.util.UUID;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * Lock key "lock:<group>:<key>", value "<token>|<reason>|<time>". A lock expires after 60 seconds in case its
 * holder dies.
 */
public class Locker implements AutoCloseable {
    private static final long EXPIRE_MILLIS = 60_000;
    private static final String RELEASE = "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";
    private final String key;
    private final String lockKey;
    private final String token = UUID.randomUUID().toString();
    private String value;
    private boolean locked;
    private String message = "";

    public Locker(String group, String key) {
        this.key = key;
        this.lockKey = "lock:" + group + ":" + key;
    }

    /** Tries to take the lock, waiting up to waitMillis; false when another holder keeps it. */
    public boolean requestLock(String reason, int waitMillis) {
        if (locked)
            return true;
        this.value = token + "|" + reason + "|" + new Datetime();
        long deadline = System.currentTimeMillis() + Math.max(waitMillis, 0);
        String holder = null;
        try (Jedis jedis = JedisFactory.getJedis()) {
            while (true) {
                String ok = jedis.set(lockKey, value, SetParams.setParams().nx().px(EXPIRE_MILLIS));
                if ("OK".equals(ok)) {
                    locked = true;
                    message = "";
                    return true;
                }
                holder = jedis.get(lockKey);
                if (System.currentTimeMillis() >= deadline)
                    break;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        String[] parts = holder == null ? new String[0] : holder.split("\\|", 3);
        String who = parts.length == 3 ? String.format("%s（%s 开始）", parts[1], parts[2]) : "其它操作";
        message = String.format("%s 正在被 %s 锁定，请稍后再试", key, who);
        return false;
    }

    /** Why the lock was refused (who holds it); "" when the lock was granted. */
    public String message() {
        return message;
    }

    @Override
    public void close() {
        if (!locked)
            return;
        locked = false;
        try (Jedis jedis = JedisFactory.getJedis()) {
            jedis.eval(RELEASE, Collections.singletonList(lockKey), Collections.singletonList(value));
        }
    }
}
