// Stand-in for the platform's MongoDB collection names.
package site.obvoro.common;

public class MongoTable {

    /** Collection of uploaded objects (scanned attachments), queried by corp_no_ and object_id_. */
    public static String ObjectEnclosure() {
        return "ObjectEnclosure";
    }
}
