// Stand-in for the framework's batch entity cache: every row of the corp loaded once and looked up by key value.
package cn.cerc.mis.ado;

import cn.cerc.db.core.EntityMeta;
import cn.cerc.db.core.IHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/** The lookup key is the value of the key field(s) after the corp column (several joined with "."). */
public class BatchCache<T extends CustomEntity> {
    private final IHandle handle;
    private final Class<T> clazz;
    private Map<String, T> items;

    BatchCache(IHandle handle, Class<T> clazz) {
        this.handle = handle;
        this.clazz = clazz;
    }

    private Map<String, T> items() {
        if (items == null) {
            items = new HashMap<>();
            EntityMeta meta = EntityMeta.of(clazz);
            String[] keys = meta.valueKeyFields();
            for (T entity : EntityMany.open(handle, clazz)) {
                List<String> parts = new ArrayList<>();
                for (String k : keys)
                    parts.add(EntityMeta.text(meta.get(entity, k)));
                items.putIfAbsent(String.join(".", parts), entity);
            }
        }
        return items;
    }

    public Optional<T> get(String key) {
        return Optional.ofNullable(items().get(key == null ? "" : key));
    }

    /** getter(entity) of the entity with that key; "" when there is none (or the getter gives null). */
    public String getOrDefault(Function<T, String> getter, String key) {
        T entity = items().get(key == null ? "" : key);
        if (entity == null)
            return "";
        String value = getter.apply(entity);
        return value == null ? "" : value;
    }
}
