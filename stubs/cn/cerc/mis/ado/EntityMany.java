// Stand-in for the framework's multi-entity access: open by key values, where conditions or SQL; iterate, insert, update.
package cn.cerc.mis.ado;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlText;
import cn.cerc.db.core.SqlWhere;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class EntityMany<T extends CustomEntity> implements Iterable<T> {
    private final EntityHome<T> home;

    private EntityMany(EntityHome<T> home) {
        this.home = home;
    }

    /** Rows matching the leading key values (after the corp column); no values = every row of the corp. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, String... values) {
        EntityHome<T> home = new EntityHome<>(handle, clazz);
        home.load(home.keyWhere(values).build());
        return new EntityMany<>(home);
    }

    /** Rows matching the conditions; the corp condition is added first when the key has corpNo = true. */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, Consumer<SqlWhere> where) {
        EntityHome<T> home = new EntityHome<>(handle, clazz);
        SqlWhere w = home.newWhere();
        where.accept(w);
        home.load(w.build());
        return new EntityMany<>(home);
    }

    /** Rows of a full SELECT (no corp condition is added). */
    public static <T extends CustomEntity> EntityMany<T> open(IHandle handle, Class<T> clazz, SqlText sql) {
        EntityHome<T> home = new EntityHome<>(handle, clazz);
        home.load(sql);
        return new EntityMany<>(home);
    }

    public DataSet dataSet() {
        return home.dataSet;
    }

    public int size() {
        return home.entities.size();
    }

    public boolean isEmpty() {
        return home.entities.isEmpty();
    }

    public boolean isPresent() {
        return !home.entities.isEmpty();
    }

    public T get(int index) {
        return home.entities.get(index);
    }

    public Stream<T> stream() {
        return new ArrayList<>(home.entities).stream();
    }

    @Override
    public Iterator<T> iterator() {
        return new ArrayList<>(home.entities).iterator();
    }

    public <X extends Throwable> EntityMany<T> isPresentThrow(Supplier<? extends X> supplier) throws X {
        if (isPresent())
            throw supplier.get();
        return this;
    }

    /** A new entity filled by fn is inserted and added to this list. */
    public void insert(Consumer<T> fn) {
        T entity = home.meta.newInstance(home.clazz);
        fn.accept(entity);
        home.insert(entity);
    }

    /** Each given entity is inserted and added to this list. */
    public void insert(List<T> entities) {
        for (T entity : entities)
            home.insert(entity);
    }

    /** Saves entity: UPDATE when it belongs to this list, else INSERT. */
    public void post(T entity) {
        home.save(entity);
    }

    /** fn changes every entity and each one is saved (UPDATE). */
    public void updateAll(Consumer<T> fn) {
        for (int i = 0; i < home.entities.size(); i++) {
            T entity = home.entities.get(i);
            fn.accept(entity);
            home.update(i, entity);
        }
    }
}
