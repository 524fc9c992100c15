// Stand-in for the framework's MongoDB (GridFS) file store: files kept in the MariaDB table mongo_file.
package cn.cerc.db.mongo;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.mysql.MysqlServer;

import com.mongodb.client.gridfs.model.GridFSFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Optional;

import org.bson.BsonString;
import org.bson.Document;

/** mongo_file (name_ primary key, content_, length_, upload_date_); a file's id is its name. */
public class MongoOSS {

    public static Optional<GridFSFile> findByName(String name) {
        String sql = "select length_, upload_date_ from mongo_file where name_=?";
        try (Connection conn = MysqlServer.openConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return Optional.empty();
                Date uploaded = new Date(new Datetime(rs.getString(2)).getTimestamp());
                // The chunk size is a fixed 255 KiB (the GridFS default) and the metadata is null,
                // because this stub stores no chunks and drops metadata on upload; a file read
                // from real GridFS reports the chunk size and metadata it was stored with.
                return Optional.of(new GridFSFile(new BsonString(name), name, rs.getLong(1), 255 * 1024, uploaded, null));
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** The content of the file; throws when there is no file of that name. */
    public static InputStream download(String name) {
        String sql = "select content_ from mongo_file where name_=?";
        try (Connection conn = MysqlServer.openConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    throw new RuntimeException("file not found: " + name);
                byte[] data = rs.getBytes(1);
                return new ByteArrayInputStream(data == null ? new byte[0] : data);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /** Stores (or replaces) the file; metadata is not kept. Returns the file name. */
    public static String upload(String name, InputStream in, Document metadata) {
        byte[] data;
        try {
            data = in.readAllBytes();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        String sql = "replace into mongo_file (name_, content_, length_, upload_date_) values (?, ?, ?, ?)";
        try (Connection conn = MysqlServer.openConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, name);
            ps.setBytes(2, data);
            ps.setLong(3, data.length);
            ps.setString(4, new Datetime().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return name;
    }
}
