// Stand-in for the framework's single-entity access: open by key values, by where conditions or by SQL; update, insert, post.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.db.redis.JedisFactory;

import java.util.function.Consumer;
import java.util.function.Supplier;

import redis.clients.jedis.Jedis;

/**
 * open(...) never returns null; at most the first row found is used. Opening by key values of a key with
 * cache = Redis reads/writes a JSON copy of the row in Redis under "entity:<table>:<corp>:<field>=<value>,..."
 * (TTL 1 hour, not written inside a transaction); every write of the table drops those keys.
 */
public class EntityOne<T extends CustomEntity> {
    private static final int CACHE_SECONDS = 3600;
    private final EntityHome<T> home;

    private EntityOne(EntityHome<T> home) {
        this.home = home;
    }

    /** By the key values that follow the corp column (the corp comes from the handle when corpNo = true). */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityHome<T> home = new EntityHome<>(handle, clazz);
        String cacheKey = home.cacheKey(values);
        if (cacheKey != null) {
            String json;
            try (Jedis jedis = JedisFactory.getJedis()) {
                json = jedis.get(cacheKey);
            }
            if (json != null) {
                home.addLoaded(new DataRow().setJson(json));
                home.dataSet.first();
                return new EntityOne<>(home);
            }
        }
        SqlText text = home.keyWhere(values).build();
        text.setMaximum(1);
        home.load(text);
        if (cacheKey != null && !home.entities.isEmpty() && !MysqlServer.inTransaction(handle)) {
            try (Jedis jedis = JedisFactory.getJedis()) {
                jedis.setex(cacheKey, CACHE_SECONDS, home.dataSet.records().get(0).json());
            }
        }
        return new EntityOne<>(home);
    }

    /** By conditions; the corp condition is added first when the key has corpNo = true. */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> where) {
        EntityHome<T> home = new EntityHome<>(handle, clazz);
        SqlWhere w = home.newWhere();
        where.accept(w);
        SqlText text = w.build();
        text.setMaximum(1);
        home.load(text);
        return new EntityOne<>(home);
    }

    /** By a full SELECT (no corp condition is added). */
    public static <T extends CustomEntity> EntityOne<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        EntityHome<T> home = new EntityHome<>(handle, clazz);
        home.load(sql);
        return new EntityOne<>(home);
    }

    public boolean isPresent() {
        return !home.entities.isEmpty();
    }

    public boolean isEmpty() {
        return home.entities.isEmpty();
    }

    /** The entity; null when nothing was found. */
    public T get() {
        return home.entities.isEmpty() ? null : home.entities.get(0);
    }

    public <X extends Throwable> T getElseThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return get();
    }

    public <X extends Throwable> EntityOne<T> isEmptyThrow(Supplier<? extends X> supplier) throws X {
        if (isEmpty())
            throw supplier.get();
        return this;
    }

    public <X extends Throwable> EntityOne<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** When an entity is present: fn changes it and it is saved (UPDATE); when empty nothing happens. */
    public EntityOne<T> update(Consumer<T> fn) {
        if (isPresent()) {
            T entity = get();
            fn.accept(entity);
            home.update(0, entity);
        }
        return this;
    }

    /** When empty: a new entity is filled by fn and inserted; when present nothing changes. Returns the entity. */
    public T orElseInsert(Consumer<T> fn) {
        if (isPresent())
            return get();
        T entity = home.meta.newInstance(home.clazz);
        fn.accept(entity);
        return home.insert(entity);
    }

    /** Saves entity: UPDATE of the loaded row when one was found, else INSERT. */
    public void post(T entity) {
        if (isPresent())
            home.update(0, entity);
        else
            home.insert(entity);
    }

    /** The row(s) behind the entity (after a save: the saved row). */
    public DataSet dataSet() {
        return home.dataSet;
    }

    public DataRow current() {
        return home.dataSet.current();
    }
}
