// Stand-in for the framework's data set: a head row, ordered records with a cursor, a state and a message.
package cn.cerc.db.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Cursor: recNo() is 1-based (0 = no record). After open/first/setJson the cursor is on record 1 and the
 * next fetch() returns that same record; each later fetch() moves on; at the end fetch() returns false and
 * eof() is true. A set that was never fetched (for example one built with append()) is visited from its first
 * record by a while (fetch()) loop. delete() inside such a loop does not skip the next record.
 * state(): 0 = not set, 1 = ok (setOk()/setState(1)), -1 = error (setError()).
 * json(): {"state":n,"message":"..","head":{..},"records":[{..},..]}.
 */
public class DataSet implements Iterable<DataRow> {
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final DataRow head = new DataRow();
    private final List<DataRow> records = new ArrayList<>();
    private final FieldDefs fields = new FieldDefs();
    private int recNo = 0;
    /** 0-based index of the record the running fetch() loop is on; -1 = no loop started. */
    private int fetchIndex = -1;
    private int state = 0;
    private String message = "";
    /** Saves an edited record (as it was, as it is now) to the table it was read from; null = not attached. */
    private BiConsumer<DataRow, DataRow> storage;
    private DataRow editing;

    public DataRow head() {
        return head;
    }

    public FieldDefs fields() {
        return fields;
    }

    public List<DataRow> records() {
        return records;
    }

    public int size() {
        return records.size();
    }

    public int recNo() {
        return recNo;
    }

    public boolean eof() {
        return records.isEmpty() || recNo < 1 || recNo > records.size();
    }

    /** The current record (live: writes go into the set); null when there is none. */
    public DataRow current() {
        return eof() ? null : records.get(recNo - 1);
    }

    /** Moves to record 1; the next fetch() returns it. */
    public boolean first() {
        recNo = records.isEmpty() ? 0 : 1;
        fetchIndex = -1;
        return !records.isEmpty();
    }

    public boolean fetch() {
        fetchIndex++;
        if (fetchIndex < records.size()) {
            recNo = fetchIndex + 1;
            return true;
        }
        recNo = records.size() + 1;
        fetchIndex = -1;
        return false;
    }

    /** Adds an empty record at the end and makes it current. */
    public DataSet append() {
        DataRow row = new DataRow(this);
        records.add(row);
        recNo = records.size();
        return this;
    }

    /** append().current(). */
    public DataRow createDataRow() {
        return append().current();
    }

    /** Removes the current record. */
    public void delete() {
        if (eof())
            throw new RuntimeException("no current record to delete");
        int index = recNo - 1;
        records.remove(index);
        if (fetchIndex >= index)
            fetchIndex--;
        recNo = records.isEmpty() ? 0 : Math.min(index + 1, records.size());
    }

    protected void onLoaded() {
        recNo = records.isEmpty() ? 0 : 1;
        fetchIndex = -1;
    }

    protected DataRow newRecord() {
        DataRow row = new DataRow(this);
        records.add(row);
        return row;
    }

    private void clear() {
        head.clear();
        records.clear();
        recNo = 0;
        fetchIndex = -1;
    }

    /** Finds the first record whose fields ("a;b;c") equal the values and makes it current. */
    public boolean locate(String fieldNames, Object... values) {
        String[] names = fieldNames.split(";");
        if (names.length != values.length)
            throw new IllegalArgumentException("locate: " + names.length + " fields but " + values.length + " values");
        for (int i = 0; i < records.size(); i++) {
            DataRow row = records.get(i);
            boolean match = true;
            for (int j = 0; j < names.length && match; j++)
                match = DataRow.sameValue(row.getValue(names[j].trim()), values[j]);
            if (match) {
                recNo = i + 1;
                return true;
            }
        }
        return false;
    }

    // ---- current record ----

    private DataRow readRow() {
        DataRow row = current();
        return row != null ? row : EMPTY;
    }

    private static final DataRow EMPTY = new DataRow();

    public DataSet setValue(String field, Object value) {
        DataRow row = current();
        if (row == null)
            throw new RuntimeException("no current record: call append() first (field " + field + ")");
        row.setValue(field, value);
        return this;
    }

    public Object getValue(String field) {
        return readRow().getValue(field);
    }

    public boolean hasValue(String field) {
        return readRow().hasValue(field);
    }

    public boolean isNull(String field) {
        return readRow().isNull(field);
    }

    public String getString(String field) {
        return readRow().getString(field);
    }

    public int getInt(String field) {
        return readRow().getInt(field);
    }

    public long getLong(String field) {
        return readRow().getLong(field);
    }

    public double getDouble(String field) {
        return readRow().getDouble(field);
    }

    public boolean getBoolean(String field) {
        return readRow().getBoolean(field);
    }

    public Datetime getDatetime(String field) {
        return readRow().getDatetime(field);
    }

    public FastDate getFastDate(String field) {
        return readRow().getFastDate(field);
    }

    public <E extends Enum<E>> E getEnum(String field, Class<E> clazz) {
        return readRow().getEnum(field, clazz);
    }

    /** Copies the given fields (all fields when none are given) of source into the current record. */
    public DataSet copyRecord(DataRow source, String... fieldNames) {
        DataRow row = current();
        if (row == null)
            throw new RuntimeException("no current record to copy into");
        if (fieldNames == null || fieldNames.length == 0) {
            row.copyValues(source);
        } else {
            for (String f : fieldNames)
                row.setValue(f, source.getValue(f));
        }
        return this;
    }

    public DataSet copyRecord(DataRow source, FieldDefs defs) {
        DataRow row = current();
        if (row == null)
            throw new RuntimeException("no current record to copy into");
        for (FieldMeta meta : defs)
            row.setValue(meta.code(), source.getValue(meta.code()));
        return this;
    }

    /** Appends a copy of every record of source. */
    public DataSet appendDataSet(DataSet source) {
        for (DataRow r : new ArrayList<>(source.records))
            append().current().copyValues(r);
        return this;
    }

    // ---- whole set ----

    /** Sorts the records: each item "field", "field asc" or "field desc". */
    public DataSet setSort(String... items) {
        Comparator<DataRow> cmp = null;
        for (String item : items) {
            String[] parts = item.trim().split("\\s+");
            String field = parts[0];
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<DataRow> c = (a, b) -> DataRow.compareValues(a.getValue(field), b.getValue(field));
            if (desc)
                c = c.reversed();
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null)
            return setSort(cmp);
        return this;
    }

    public DataSet setSort(Comparator<DataRow> comparator) {
        DataRow cur = current();
        records.sort(comparator);
        recNo = cur == null ? (records.isEmpty() ? 0 : 1) : records.indexOf(cur) + 1;
        fetchIndex = -1;
        return this;
    }

    /** One entry per record (later records overwrite equal keys), in record order. */
    public LinkedHashMap<String, String> toMap(String keyField, String valueField) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        for (DataRow row : records)
            map.put(row.getString(keyField), row.getString(valueField));
        return map;
    }

    /** Detaches the records from the table they were read from; a plain data set is never attached. */
    public DataSet disableStorage() {
        storage = null;
        return this;
    }

    /** Attaches the records to the table they were read from: post() then saves the edited record. */
    public DataSet setStorage(BiConsumer<DataRow, DataRow> storage) {
        this.storage = storage;
        return this;
    }

    /** Starts editing the current record. */
    public void edit() {
        editing = new DataRow().copyValues(current());
    }

    /** Ends editing the current record and, when attached, saves it. */
    public void post() {
        if (storage != null && editing != null)
            storage.accept(editing, current());
        editing = null;
    }

    public DataSet setOk() {
        this.state = 1;
        return this;
    }

    public DataSet setError() {
        this.state = -1;
        return this;
    }

    public DataSet setState(int state) {
        this.state = state;
        return this;
    }

    public int state() {
        return state;
    }

    public DataSet setMessage(String message) {
        this.message = message == null ? "" : message;
        return this;
    }

    public String message() {
        return message;
    }

    @Override
    public Iterator<DataRow> iterator() {
        return new ArrayList<>(records).iterator();
    }

    public String json() {
        JsonObject obj = new JsonObject();
        obj.addProperty("state", state);
        obj.addProperty("message", message);
        obj.add("head", head.toJson());
        JsonArray list = new JsonArray();
        for (DataRow row : records)
            list.add(row.toJson());
        obj.add("records", list);
        return GSON.toJson(obj);
    }

    /** Replaces head, records, state and message with those of a json() text; the cursor goes to record 1. */
    public DataSet setJson(String json) {
        clear();
        state = 0;
        message = "";
        if (json != null && !json.isBlank()) {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            if (obj.has("state") && !obj.get("state").isJsonNull())
                state = obj.get("state").getAsInt();
            if (obj.has("message") && !obj.get("message").isJsonNull())
                message = obj.get("message").getAsString();
            if (obj.has("head") && obj.get("head").isJsonObject())
                head.loadJson(obj.getAsJsonObject("head"));
            if (obj.has("records") && obj.get("records").isJsonArray()) {
                for (JsonElement e : obj.getAsJsonArray("records"))
                    newRecord().loadJson(e.getAsJsonObject());
            }
        }
        onLoaded();
        return this;
    }

    @Override
    public String toString() {
        return json();
    }
}
