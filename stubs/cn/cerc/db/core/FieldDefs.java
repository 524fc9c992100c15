// Stand-in for the framework's ordered collection of field definitions of a data set or row.
package cn.cerc.db.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FieldDefs implements Iterable<FieldMeta> {
    private final Map<String, FieldMeta> items = new LinkedHashMap<>();

    /** Adds the field (or returns the existing definition of that code). */
    public FieldMeta add(String code) {
        return items.computeIfAbsent(code, FieldMeta::new);
    }

    public FieldMeta get(String code) {
        return items.get(code);
    }

    public boolean exists(String code) {
        return items.containsKey(code);
    }

    @Override
    public Iterator<FieldMeta> iterator() {
        return new ArrayList<>(items.values()).iterator();
    }
}
