// Stand-in for the framework's MongoDB access: a MongoDatabase stand-in (java.lang.reflect.Proxy) keeping documents in MariaDB.
package cn.cerc.db.mongo;

import cn.cerc.db.mysql.MysqlServer;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonNumber;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

/**
 * Documents live in table mongo_document (collection_, id_, json_ = canonical extended JSON, so types such as
 * Long and Integer survive). The stand-in answers only: MongoDatabase.getCollection(name);
 * MongoCollection.find(filter).first() (filter = equality on top-level fields), updateOne(filter, Updates.set(..))
 * (only $set) and insertOne(document) (an ObjectId _id is added when missing). Anything else throws
 * UnsupportedOperationException.
 */
public class MongoConfig {
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();

    public static MongoDatabase getDatabase() {
        return (MongoDatabase) proxy(MongoDatabase.class, (p, method, args) -> {
            if ("getCollection".equals(method.getName()) && args != null && args.length == 1)
                return collection((String) args[0]);
            throw unsupported(method);
        });
    }

    private static Object proxy(Class<?> iface, InvocationHandler handler) {
        return Proxy.newProxyInstance(MongoConfig.class.getClassLoader(), new Class<?>[] { iface }, (p, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> p == args[0];
                    case "hashCode" -> System.identityHashCode(p);
                    default -> iface.getSimpleName() + " stand-in";
                };
            }
            return handler.invoke(p, method, args);
        });
    }

    private static UnsupportedOperationException unsupported(Method method) {
        return new UnsupportedOperationException("the MongoDB stand-in does not support " + method.getName());
    }

    @SuppressWarnings("unchecked")
    private static MongoCollection<Document> collection(String name) {
        return (MongoCollection<Document>) proxy(MongoCollection.class, (p, method, args) -> {
            int n = args == null ? 0 : args.length;
            switch (method.getName()) {
                case "find":
                    if (n == 1 && args[0] instanceof Bson filter)
                        return findIterable(name, filter);
                    break;
                case "updateOne":
                    if (n == 2 && args[0] instanceof Bson filter && args[1] instanceof Bson update)
                        return updateOne(name, filter, update);
                    break;
                case "insertOne":
                    if (n == 1 && args[0] instanceof Document doc)
                        return insertOne(name, doc);
                    break;
                default:
                    break;
            }
            throw unsupported(method);
        });
    }

    private static FindIterable<?> findIterable(String collection, Bson filter) {
        return (FindIterable<?>) proxy(FindIterable.class, (p, method, args) -> {
            if ("first".equals(method.getName()) && (args == null || args.length == 0)) {
                Row row = findFirst(collection, filter);
                return row == null ? null : Document.parse(row.json);
            }
            throw unsupported(method);
        });
    }

    private record Row(String id, String json) {
    }

    private static BsonDocument toBson(Bson bson) {
        return bson.toBsonDocument(BsonDocument.class, MongoClientSettings.getDefaultCodecRegistry());
    }

    private static Row findFirst(String collection, Bson filter) {
        BsonDocument cond = toBson(filter);
        for (Row row : rows(collection)) {
            if (matches(BsonDocument.parse(row.json), cond))
                return row;
        }
        return null;
    }

    /**
     * Each filter key is looked up as a single top-level name, so "a.b" matches only a field
     * literally named that, while MongoDB follows it into nested documents. A missing field never
     * matches, even for a null filter value, while MongoDB's {x: null} also matches documents
     * without x. An array field must equal the filter value whole, while MongoDB also matches an
     * array holding it.
     */
    private static boolean matches(BsonDocument doc, BsonDocument cond) {
        for (Map.Entry<String, BsonValue> e : cond.entrySet()) {
            if (e.getKey().startsWith("$") || e.getValue().isDocument()
                    && e.getValue().asDocument().keySet().stream().anyMatch(k -> k.startsWith("$")))
                throw new UnsupportedOperationException("the MongoDB stand-in supports only equality filters");
            BsonValue v = doc.get(e.getKey());
            if (v == null)
                return false;
            if (v.isNumber() && e.getValue().isNumber()) {
                if (((BsonNumber) v).doubleValue() != ((BsonNumber) e.getValue()).doubleValue())
                    return false;
            } else if (!v.equals(e.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static UpdateResult updateOne(String collection, Bson filter, Bson update) {
        Row row = findFirst(collection, filter);
        if (row == null)
            return UpdateResult.acknowledged(0, 0L, null);
        BsonDocument doc = BsonDocument.parse(row.json);
        for (Map.Entry<String, BsonValue> op : toBson(update).entrySet()) {
            if (!"$set".equals(op.getKey()))
                throw new UnsupportedOperationException("the MongoDB stand-in supports only $set updates");
            // Each $set key is stored as a top-level name, so "a.b" adds a field of that name
            // where MongoDB would set b inside a. Setting _id is accepted here, while MongoDB
            // rejects changing _id.
            for (Map.Entry<String, BsonValue> e : op.getValue().asDocument().entrySet())
                doc.put(e.getKey(), e.getValue());
        }
        String sql = "update mongo_document set json_=? where collection_=? and id_=?";
        try (Connection conn = MysqlServer.openConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, doc.toJson(JSON));
            ps.setString(2, collection);
            ps.setString(3, row.id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // One modified document is reported whenever a match is found, even when $set leaves every
        // value unchanged, where MongoDB reports a modified count of 0.
        return UpdateResult.acknowledged(1, 1L, null);
    }

    private static InsertOneResult insertOne(String collection, Document doc) {
        if (!doc.containsKey("_id"))
            doc.put("_id", new ObjectId());
        Object id = doc.get("_id");
        String idText = id instanceof ObjectId oid ? oid.toHexString() : String.valueOf(id);
        String sql = "insert into mongo_document (collection_, id_, json_) values (?, ?, ?)";
        try (Connection conn = MysqlServer.openConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, collection);
            ps.setString(2, idText);
            ps.setString(3, doc.toJson(JSON));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return InsertOneResult.acknowledged(toBson(doc).get("_id"));
    }

    private static List<Row> rows(String collection) {
        List<Row> list = new ArrayList<>();
        String sql = "select id_, json_ from mongo_document where collection_=? order by id_";
        try (Connection conn = MysqlServer.openConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, collection);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    list.add(new Row(rs.getString(1), rs.getString(2)));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return list;
    }
}
