// Stand-in for the platform's common helpers: edition setting and the corps of a group.
package site.obvoro.common;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlQuery;

import java.util.LinkedHashMap;
import java.util.Map;

import site.obvoro.common.core.GroupToken;

public class ObvoroCommon {

    /** The "net" edition (setting net.version=true) hides driver types and affiliation. */
    public static boolean isNetVersion() {
        return "true".equalsIgnoreCase(ServerConfig.getProperty("net.version", "false"));
    }

    /** The current corp is the business (service) centre of its group. */
    public static boolean isServiceCenter(IHandle handle) {
        return new GroupToken(handle).isGroupCorp();
    }

    /** Sub-corps of the group (the group itself excluded): corp number -> short name; empty when none. */
    public static Map<String, String> getCorpMap(IHandle handle, String groupCorpNo) {
        Map<String, String> items = new LinkedHashMap<>();
        if (groupCorpNo == null || groupCorpNo.isEmpty())
            return items;
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select CorpNo_,ShortName_ from %s", "our_info");
        query.addWhere().eq("GroupCorpNo_", groupCorpNo).neq("CorpNo_", groupCorpNo).build();
        query.add("order by CorpNo_");
        query.openReadonly();
        while (query.fetch())
            items.put(query.getString("CorpNo_"), query.getString("ShortName_"));
        return items;
    }

    /** Sub-corps of the current corp (a group corp): corp number -> short name. */
    public static Map<String, String> getSubCorpMap(IHandle handle) {
        return getCorpMap(handle, handle.getCorpNo());
    }
}
